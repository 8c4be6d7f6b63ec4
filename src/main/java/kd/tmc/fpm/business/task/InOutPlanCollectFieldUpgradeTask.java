/*
 * Backfills innerinoutflag on existing fpm_inoutcollect rows whose opusertype is an org, customer
 * or supplier. It pages through matching rows in ascending id order and lets InOutCollectHelper
 * decide each row's flag. It then writes back only id and flag for that page.
 */
package kd.tmc.fpm.business.task;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.helper.InOutCollectHelper;
import kd.tmc.fpm.business.task.result.TaskResult;
import kd.tmc.fpm.common.enums.InoutOpUserTypeEnum;

/**
 * 升级新增的字段的脚本
 * 给存量数据设置innerInoutFlag
 */
public class InOutPlanCollectFieldUpgradeTask extends AbstractTraceIdTask {
    @Override
    void doExecute(RequestContext requestContext, Map<String, Object> params, TaskResult taskResult) {
        Set<String> opUserTypeSet = new HashSet<>(4);
        opUserTypeSet.add(InoutOpUserTypeEnum.BOS_ORG.getCode());
        opUserTypeSet.add(InoutOpUserTypeEnum.BD_CUSTOMER.getCode());
        opUserTypeSet.add(InoutOpUserTypeEnum.BD_SUPPLIER.getCode());

        // Keyset paging: each query takes up to 1000 rows with id greater than lastId, ordered by
        // id. It starts from 0 and stops when a page comes back empty.
        final int pageSize = 1000;
        long lastId = 0;
        QFilter qFilter = new QFilter("opusertype", "in", opUserTypeSet);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("fpm_inoutcollect");
        while (true) {
            QFilter pageFilter = new QFilter("id", ">", lastId);
            DynamicObjectCollection waitDealDataColl = QueryServiceHelper.query("fpm_inoutcollect",
                    String.join(",", "id", "opusertype", "opusername", "innerinoutflag"),
                    new QFilter[]{pageFilter, qFilter}, "id", pageSize);
            if (waitDealDataColl.isEmpty()) {
                break;
            }
            // lastId is taken from the last row before saving, so the next page starts after this
            // one regardless of what the update does.
            lastId = waitDealDataColl.get(waitDealDataColl.size() - 1).getLong("id");
            // The flag is read back from these same rows below, so whatever the helper sets on
            // them is what gets saved.
            InOutCollectHelper.setInnerInOutFlagIfNeed(waitDealDataColl);
            DynamicObject[] updateEntities = waitDealDataColl.stream()
                    .map(data -> {
                        // Each update object carries only id and the flag, so this pass sets no
                        // other field.
                        DynamicObject inOutPlanCollectDy = new DynamicObject(entityType);
                        inOutPlanCollectDy.set("id", data.getLong("id"));
                        inOutPlanCollectDy.set("innerinoutflag", data.getBoolean("innerinoutflag"));
                        return inOutPlanCollectDy;
                    }).toArray(DynamicObject[]::new);
            SaveServiceHelper.update(updateEntities);
        }
    }
}
