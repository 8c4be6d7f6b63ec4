/*
 * Copies the enabled report check rules of a fund body system onto its copy during a body-system
 * copy. handler reads the old and new system ids from the shared copy context and loads every
 * enabled rule of the old system. For each rule, it builds a new rule whose template, dimension
 * and member references are swapped for their copies. The old-to-new id lists for fpm_template,
 * fpm_dimension and fpm_member must already be in the context, so those copy steps have to run
 * first. A rule is saved only when every reference finds its copy; otherwise it is logged and
 * skipped. The old and new ids of the saved rules go back into the context under
 * fpm_reportcheckrule.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRuleDimension;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRuleDimensionMember;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;

/**
 * 复制校验规则。
 */
public class CheckRuleCopyHandler extends BaseDataCopyHandler {

    private static Log logger = LogFactory.getLog(CheckRuleCopyHandler.class);

    @Override
    public void handler() {
        // The first entry is taken as the system being copied, so the list must hold at least one
        // entry.
        BaseDataCopyContext.CopyBaseDataInfo fundSysInfo = context.getCopyBDInfoS("fpm_bodysysmanage").get(0);
        Long oldSystemId = fundSysInfo.getOldId();
        List<BaseDataCopyContext.CopyBaseDataInfo> copyBDInfos = new ArrayList<>();
        //查询出需要复制的校验规则数据
        DynamicObjectCollection dataColl = QueryServiceHelper.query("fpm_reportcheckrule", "id",
                new QFilter[]{new QFilter(String.join(".", "bodysysmanage", "id"), "=", oldSystemId),
                        new QFilter("enable", "=", "1")});
        // When no rule matches, an empty list is still published.
        if(EmptyUtil.isNoEmpty(dataColl)){
            List<Object> idList = dataColl.stream().map(e -> e.get("id")).collect(Collectors.toList());
            // The query returned only ids, but the copy needs every field and entry row, so the
            // rules are loaded in full.
            DynamicObject[] oldDataArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_reportcheckrule"));
            for (DynamicObject oldData : oldDataArr) {
                DynamicObject newData = TmcDataServiceHelper.newDynamicObject("fpm_reportcheckrule");
                boolean copyResult = copyOldData(newData, oldData);
                if(copyResult){
                    // Each rule is saved on its own, so a skipped rule leaves the others
                    // unaffected. A mapping is recorded only when the save returns a saved object.
                    Object[] saveOp = SaveServiceHelper.save(new DynamicObject[]{newData});
                    if (!EmptyUtil.isEmpty(saveOp)) {
                        BaseDataCopyContext.CopyBaseDataInfo copyBaseDataInfo = new BaseDataCopyContext.CopyBaseDataInfo();
                        copyBaseDataInfo.setOldId((Long) oldData.getPkValue());
                        // The new id is read from the saved object that the save returned, not
                        // from newData.
                        copyBaseDataInfo.setNewId(((DynamicObject)saveOp[0]).getLong("id"));
                        copyBDInfos.add(copyBaseDataInfo);
                    }
                }
            }
        }
        // Set even when empty, so later steps always find a list for this type.
        context.setCopyBDInfoS("fpm_reportcheckrule", copyBDInfos);
    }

    /**
     * Returns false at the first reference without a copy. newData may then be partly rewritten,
     * but handler discards it.
     */
    private boolean copyOldData(DynamicObject newData, DynamicObject oldData) {
        BaseDataCopyContext.CopyBaseDataInfo fundSysInfo = context.getCopyBDInfoS("fpm_bodysysmanage").get(0);
        List<BaseDataCopyContext.CopyBaseDataInfo> templateInfos = context.getCopyBDInfoS("fpm_template");
        List<BaseDataCopyContext.CopyBaseDataInfo> dimensionInfos = context.getCopyBDInfoS("fpm_dimension");
        List<BaseDataCopyContext.CopyBaseDataInfo> memberInfos = context.getCopyBDInfoS("fpm_member");
        //复制基础字段值
        DynamicObjectUtil.copy(oldData, newData, new String[]{"id", "bodysysmanage", "number", "createtime", "creator", "modifytime", "modifier"});

        //复制模板范围
        DynamicObjectCollection templateRangeS =  newData.getDynamicObjectCollection("templaterange");
        // These entries were copied from the old rule. Both the base data object and its _id value
        // are repointed; for example, template 1001 copied as 2001 makes the entry reference 2001.
        for (DynamicObject templateRange : templateRangeS) {
            Optional<BaseDataCopyContext.CopyBaseDataInfo> templateOptional = templateInfos.stream()
                    .filter(c -> c.getOldId().equals(templateRange.getLong("fbasedataid.id"))).findFirst();
            if (!templateOptional.isPresent()) {
                logger.info("原模板管理[{}]获取不到新生成的模板管理", templateRange.getLong("fbasedataid.id"));
                return false;
            }
            Long newTemplateId = templateOptional.get().getNewId();
            templateRange.set("fbasedataid", FpmDataServiceHelper.newDynamicObject("fpm_template", newTemplateId));
            templateRange.set("fbasedataid_id", newTemplateId);
        }

        //复制维度及维度成员
        DynamicObjectCollection entryEntity = newData.getDynamicObjectCollection("entryentity");
        // Each entry's dimension is swapped first, then every member in its mulmembers collection.
        for (DynamicObject entity : entryEntity) {
            Optional<BaseDataCopyContext.CopyBaseDataInfo> dimensionOptional =  dimensionInfos.stream()
                    .filter(c->c.getOldId().equals(entity.getLong(String.join(".", "dimension", "id")))).findFirst();
            if (!dimensionOptional.isPresent()) {
                logger.info("原维度管理[{}]获取不到新生成的维度管理", entity.getLong(String.join(".", "dimension", "id")));
                return false;
            } else {
                entity.set("dimension", FpmDataServiceHelper.newDynamicObject("fpm_dimension", dimensionOptional.get().getNewId()));
            }
            DynamicObjectCollection dimMemberS = entity.getDynamicObjectCollection("mulmembers");
            for (DynamicObject dimMember : dimMemberS) {
                Optional<BaseDataCopyContext.CopyBaseDataInfo> memberOptional =  memberInfos.stream()
                        .filter(c->c.getOldId().equals(dimMember.getLong("fbasedataid.id"))).findFirst();
                if (!memberOptional.isPresent()) {
                    logger.info("原维度成员管理[{}]获取不到新生成的维度成员管理", dimMember.getLong("fbasedataid.id"));
                    return false;
                }
                Long newMemberId = memberOptional.get().getNewId();
                dimMember.set("fbasedataid", FpmDataServiceHelper.newDynamicObject("fpm_member", newMemberId));
                dimMember.set("fbasedataid_id", newMemberId);
            }
        }
        //复制校验范围维度
        boolean copyCheckDimensionValueConfigResult = copyCheckDimensionValueConfig(newData, oldData,
                "checkdimensionvalue_tag", dimensionInfos, memberInfos);
        // The && short-circuits, so the checked-dimension JSON is only remapped when the
        // checking-dimension JSON succeeded. One log line covers a failure of either.
        copyCheckDimensionValueConfigResult = copyCheckDimensionValueConfigResult &&
                copyCheckDimensionValueConfig(newData, oldData, "checkeddimensionvalue_tag", dimensionInfos, memberInfos);

        if (!copyCheckDimensionValueConfigResult) {
            logger.info("原规则[{}]-校验维度成员/被校验维度成员备份，获取不到新生成的维度成员管理", oldData.getLong("id"));
            return false;
        }

        // The system, creator and number are set last, only after every mapping has succeeded. The
        // number comes from the code rule applied to the new rule.
        newData.set("bodysysmanage", FpmDataServiceHelper.newDynamicObject("fpm_bodysysmanage", fundSysInfo.getNewId()));
        newData.set("creator", FpmDataServiceHelper.newDynamicObject("bos_user", Long.valueOf(RequestContext.get().getCurrUserId())));
        newData.set("number", CodeRuleHelper.generateNumber("fpm_reportcheckrule", newData, null, ""));
        return true;
    }


    /**
     * Reads the JSON from the old rule and writes the remapped JSON into the new rule, overwriting
     * the copied value. An empty property means there is nothing to remap and counts as success.
     */
    private boolean copyCheckDimensionValueConfig(DynamicObject newData,
                                                  DynamicObject oldData,
                                                  String propKey,
                                                  List<BaseDataCopyContext.CopyBaseDataInfo> dimensionInfos,
                                                  List<BaseDataCopyContext.CopyBaseDataInfo> memberInfos) {
        String oldCheckDimensionJson = oldData.getString(propKey);
        if (EmptyUtil.isEmpty(oldCheckDimensionJson)) {
            return true;
        }
        // Each entry names a dimension and the member parameters selected under it.
        List<ReportVerifyRuleDimension> paramList = SerializationUtils.fromJsonStringToList(oldCheckDimensionJson, ReportVerifyRuleDimension.class);
        for (ReportVerifyRuleDimension dimensionParam : paramList) {
            Long oldDimensionId = dimensionParam.getDimensionId();
            Optional<BaseDataCopyContext.CopyBaseDataInfo> dimensionOptional = dimensionInfos.stream()
                    .filter(c -> Objects.equals(c.getOldId(), oldDimensionId)).findAny();
            if (!dimensionOptional.isPresent()) {
                return false;
            }
            //维度id
            Long newDimensionId = dimensionOptional.get().getNewId();
            // For example, dimension 101 copied as 201 and member 11 copied as 21 give the entry
            // dimension 201. Each member parameter then gets dimension 201 and member 21.
            dimensionParam.setDimensionId(newDimensionId);

            for (ReportVerifyRuleDimensionMember memberParam : dimensionParam.getMemberParams()) {
                Optional<BaseDataCopyContext.CopyBaseDataInfo> memberOptional = memberInfos.stream()
                        .filter(c -> Objects.equals(c.getOldId(), memberParam.getDimensionMemberId())).findAny();
                if (!memberOptional.isPresent()) {
                    return false;
                }
                //维度id
                memberParam.setDimensionId(newDimensionId);
                //维度成员id
                memberParam.setDimensionMemberId(memberOptional.get().getNewId());
            }
        }

        // Written only after every id was found. On false, the property keeps the copied old JSON,
        // but the rule is discarded.
        newData.set(propKey, SerializationUtils.toJsonString(paramList));
        return true;
    }
}
