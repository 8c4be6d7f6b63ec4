/*
 * Copies every template of the old fund body system into the new one and records each old-to-new
 * id pair under "fpm_template" in the shared context. It reads the old-to-new pairs under
 * "fpm_dimension" and "fpm_member", so it must run after DimCopyHandler and DimMemberCopyHandler.
 * Each copy points at the new system, and its dimension settings, member ranges, subject settings,
 * users and currency members at the copies of the old dimensions and members. Once all templates
 * are saved, the copies' sub-templates and analysis templates are pointed at the template copies
 * and their subject formulas at the member copies. A reference without a copy, such as a period
 * member, keeps pointing at the old object. CheckRuleCopyHandler later reads the recorded pairs to
 * point copied rules at their new templates.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext.CopyBaseDataInfo;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;

public class TemplateCopyHandler extends BaseDataCopyHandler {

    @Override
    public void handler() {
        CopyBaseDataInfo fundSysInfo = context.getCopyBDInfoS("fpm_bodysysmanage").get(0);
        Long oldSystemId = fundSysInfo.getOldId();
        DynamicObjectCollection templateIdColl = QueryServiceHelper.query("fpm_template", "id",
                new QFilter[]{new QFilter(String.join(".", "model", "id"), "=", oldSystemId)});
        List<CopyBaseDataInfo> copyBDInfoS = new ArrayList<>();
        if (EmptyUtil.isNoEmpty(templateIdColl)) {
            List<Object> idList = templateIdColl.stream().map(e -> e.get("id")).collect(Collectors.toList());
            Map<Object, DynamicObject> templateCacheMap = BusinessDataServiceHelper.loadFromCache(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_template"));
            DynamicObject bSysManage = (DynamicObject)fundSysInfo.getNewObj();
            Map<Long, Long> dimIdMap = getIdMap(context.getCopyBDInfoS("fpm_dimension"));
            Map<Long, Long> memberIdMap = getIdMap(context.getCopyBDInfoS("fpm_member"));
            templateCacheMap.values().forEach(item -> copyTemplate(copyBDInfoS, bSysManage, item, dimIdMap, memberIdMap));
            remapTemplates(getIdMap(copyBDInfoS), memberIdMap);
        }
        context.setCopyBDInfoS("fpm_template", copyBDInfoS);
    }

    private Map<Long, Long> getIdMap(List<CopyBaseDataInfo> copyBDInfoS) {
        return copyBDInfoS.stream()
                .collect(Collectors.toMap(CopyBaseDataInfo::getOldId, CopyBaseDataInfo::getNewId));
    }

    /**
     * Builds a new template from all fields of the old one except id, system, audit fields and
     * masterid, links it to the new system, stamps the current user and time, swaps its dimension
     * and member references for their copies, and saves it on its own. When the save returns an
     * empty first element, no pair is recorded.
     */
    private void copyTemplate(List<CopyBaseDataInfo> copyBDInfoS, DynamicObject bSysManage, DynamicObject template,
                              Map<Long, Long> dimIdMap, Map<Long, Long> memberIdMap) {
        DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("fpm_template");
        DynamicObjectUtil.copy(template, newDyn, new String[]{"id", "model",
                "createtime", "creator", "modifytime", "modifier", "masterid"});
        newDyn.set("model", bSysManage);
        newDyn.set("creator", RequestContext.get().getCurrUserId());
        newDyn.set("createtime", new Date());
        // 维度设置及其成员范围
        for (DynamicObject setting : newDyn.getDynamicObjectCollection("dimsettingentry")) {
            swapRef(setting, "dim", "fpm_dimension", dimIdMap);
            swapRef(setting, "dimbd", "fpm_dimension", dimIdMap);
            swapMembers(setting.getDynamicObjectCollection("plantemplatemember"), memberIdMap);
        }
        // 科目设置
        for (DynamicObject subject : newDyn.getDynamicObjectCollection("subjecttentry")) {
            swapRef(subject, "subject", "fpm_member", memberIdMap);
            swapRef(subject, "parentsubject", "fpm_member", memberIdMap);
        }
        swapMembers(newDyn.getDynamicObjectCollection("user"), memberIdMap);
        swapMembers(newDyn.getDynamicObjectCollection("currencymember"), memberIdMap);
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{newDyn});
        if (EmptyUtil.isEmpty(save[0])) {
            return;
        }
        CopyBaseDataInfo copyBaseDataInfo = new CopyBaseDataInfo();
        copyBaseDataInfo.setOldId((Long)template.getPkValue());
        copyBaseDataInfo.setNewId(((DynamicObject)save[0]).getLong("id"));
        copyBDInfoS.add(copyBaseDataInfo);
    }

    /**
     * Reloads the saved copies, swaps their sub-templates and analysis templates for the template
     * copies and the member ids of their subject formulas for the member copies, and saves them again.
     */
    private void remapTemplates(Map<Long, Long> templateIdMap, Map<Long, Long> memberIdMap) {
        DynamicObject[] newTemplates = BusinessDataServiceHelper.load(templateIdMap.values().toArray(),
                MetadataServiceHelper.getDataEntityType("fpm_template"));
        for (DynamicObject newDyn : newTemplates) {
            for (DynamicObject subject : newDyn.getDynamicObjectCollection("subjecttentry")) {
                swapRef(subject, "subtemplate", "fpm_template", templateIdMap);
                String formula = subject.getString("formula");
                if (EmptyUtil.isNoEmpty(formula)) {
                    subject.set("formula", DimMemberCopyHandler.replaceSubjectIds(formula, memberIdMap::get));
                }
            }
            newDyn.getDynamicObjectCollection("statanalysistpl").forEach(tpl -> swapRef(tpl, "fbasedataid", "fpm_template", templateIdMap));
        }
        SaveServiceHelper.save(newTemplates);
    }

    private void swapMembers(DynamicObjectCollection members, Map<Long, Long> memberIdMap) {
        members.forEach(member -> swapRef(member, "fbasedataid", "fpm_member", memberIdMap));
    }

    private void swapRef(DynamicObject row, String prop, String entityName, Map<Long, Long> idMap) {
        DynamicObject old = row.getDynamicObject(prop);
        Long newId = old == null ? null : idMap.get(old.getLong("id"));
        if (newId != null) {
            row.set(prop, FpmDataServiceHelper.newDynamicObject(entityName, newId));
        }
    }
}
