/*
 * Default inspection settings (fpm_inspection_config) of a fund plan system.
 */
package kd.tmc.fpm.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.InspectionScope;

/**
 * Builds default inspection settings for a fund plan system, one per inspection scope; nothing is
 * saved here.
 */
public class InspectionConfigHelper {

    private InspectionConfigHelper() {
    }

    /**
     * New, unsaved settings for the system: one enabled setting per inspection scope, numbered
     * after the system and the scope.
     */
    public static List<DynamicObject> initData(DynamicObject system) {
        // Sized to the scope count, since exactly one setting is built for each scope.
        List<DynamicObject> configs = new ArrayList<>(InspectionScope.values().length);
        for (InspectionScope scope : InspectionScope.values()) {
            DynamicObject config = BusinessDataServiceHelper.newDynamicObject("fpm_inspection_config");
            // The number joins the system number and the scope number with an underscore, so a
            // system S1 and scope X give S1_X.
            config.set("number", system.getString("number") + "_" + scope.getNumber());
            config.set("name", getScopeName(scope));
            config.set("bodysys", system);
            config.set("inspectionscope", scope.getNumber());
            // Each default setting starts enabled.
            config.set("enable", "1");
            config.set("creator", RequestContext.get().getCurrUserId());
            config.set("createtime", new Date());
            configs.add(config);
        }
        // The settings are returned unsaved, so the caller must persist them.
        return configs;
    }

    /**
     * Only REPORT_INSPECTION gets the report name; every other scope falls through to the
     * execution record name.
     */
    private static String getScopeName(InspectionScope scope) {
        if (scope == InspectionScope.REPORT_INSPECTION) {
            return ResManager.loadKDString("编制表巡检", "InspectionConfigHelper_0", "tmc-fpm-common");
        }
        return ResManager.loadKDString("执行记录巡检", "InspectionConfigHelper_1", "tmc-fpm-common");
    }
}
