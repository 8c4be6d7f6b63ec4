/*
 * Creates the new fund body system record as a copy of the old one. It sets the new id and object
 * on the shared "fpm_bodysysmanage" entry, which the dimension and member handlers read
 * afterwards. All fields are copied except identity, number, name, audit and creator fields. The
 * copy is then stamped with the current user, given a code-rule number, the app type and a manual
 * source, and a versioned name. After the save it creates the inspection configuration for the new
 * system.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext.CopyBaseDataInfo;
import kd.tmc.fpm.common.enums.AppTypeEnum;
import kd.tmc.fpm.common.enums.BodySystemSourceEnum;
import kd.tmc.fpm.common.helper.InspectionConfigHelper;

/**
 * 体系管理复制操作
 */
public class FundSystemCopyHandler extends BaseDataCopyHandler  {

    @Override
    public void handler() {
        CopyBaseDataInfo fundSysInfo = context.getCopyBDInfoS("fpm_bodysysmanage").get(0);
        Long oldSystemId = fundSysInfo.getOldId();
        // The old system is loaded from the cache by the old id held in the context entry.
        DynamicObject bodysysmanage = BusinessDataServiceHelper.loadSingleFromCache(oldSystemId,
                "fpm_bodysysmanage");
        DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("fpm_bodysysmanage");
        DynamicObjectUtil.copy(bodysysmanage, newDyn, new String[]{"id", "number", "name",
                "createtime", "creator", "modifytime", "modifier", "creatormanage", "masterid"});
        newDyn.set("orgcontrol", newDyn.get("orgcontrol"));
        newDyn.set("creator", RequestContext.get().getCurrUserId());
        newDyn.set("creatormanage", RequestContext.get().getCurrUserId());
        newDyn.set("createtime", new Date());
        // The number is generated after the other fields are set, because the code rule is given
        // the new object.
        newDyn.set("number", CodeRuleHelper.generateNumber("fpm_bodysysmanage", newDyn, null, ""));
        AppTypeEnum appTypeEnum = AppTypeEnum.getByCode(getAppId());
        // When the app id maps to no known type, the apptype copied from the old system is kept,
        // since apptype is not excluded from the copy.
        if (appTypeEnum != null){
            newDyn.set("apptype", appTypeEnum.getCode());
            newDyn.set("apptypevalue", appTypeEnum.getValue());
        }
        newDyn.set("source", BodySystemSourceEnum.MANUAL.getValue());
        // 生成名称
        if (EmptyUtil.isNoEmpty(bodysysmanage.getString("name"))) {
            // The name is cut at the first "V" and other systems sharing that prefix are counted.
            // For example, "Plan V1.0" with one matching system gives "Plan V3.0". Since name is
            // excluded from the copy, an old system without a name yields a copy without one.
            String[] nameSplit = bodysysmanage.getString("name").split("V");
            int count = TmcDataServiceHelper.count("fpm_bodysysmanage", new QFilter[] {new QFilter("name", "like", nameSplit[0] + "V%")});
            newDyn.set("name",nameSplit[0] + "V" + (count + 2) + ".0");
        }
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{newDyn});
        // The context entry gets its new id and object only when the save returns a result;
        // otherwise the later handlers find no new object.
        if (EmptyUtil.isNoEmpty(save[0])) {
            fundSysInfo.setNewId(((DynamicObject)save[0]).getLong("id"));
            fundSysInfo.setNewObj(newDyn);

            // Default inspection settings are built from the saved system and persisted through
            // the "save" operation of "fpm_inspection_config".
            List<DynamicObject> inspectionConfigList = InspectionConfigHelper.initData((DynamicObject)save[0]);
            TmcOperateServiceHelper.execOperate("save", "fpm_inspection_config", inspectionConfigList.toArray(new DynamicObject[0]), OperateOption.create());
        }
    }

}
