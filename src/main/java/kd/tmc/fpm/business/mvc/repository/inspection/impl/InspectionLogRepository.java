/*
 * Stores inspection logs and reads them back from the "fpm_inspection_log" entity as
 * AmtConsistencyLog records. Insert converts a BaseLog to a DynamicObject and runs the platform
 * "save" operation on it. The query works in two steps. A load selecting only "id" finds the logs
 * by configuration and execution-date range, and a second load by those ids fetches the complete
 * objects for AmtExceptionInfoPOConverter.
 */
package kd.tmc.fpm.business.mvc.repository.inspection.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtConsistencyLog;
import kd.tmc.fpm.business.domain.model.inspection.log.BaseLog;
import kd.tmc.fpm.business.mvc.converter.inspection.AmtExceptionInfoPOConverter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.inspection.IInspectionLogRepository;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * 类功能描述 校验字段规则存储层
 *
 * 
 */
public class InspectionLogRepository implements IInspectionLogRepository {

    @Override
    public void insert(BaseLog baseLog) {
        DynamicObject dynamicObject = ConverterUtils.convert(DynamicObject.class, baseLog);
        TmcOperateServiceHelper.execOperate("save", "fpm_inspection_log",
                new DynamicObject[]{dynamicObject}, OperateOption.create());
    }

    @Override
    public List<AmtConsistencyLog> queryBillInspectionLogByParam(List<Long> configIds,
                                                                 Date executeTimeStart, Date executeTimeEnd) {
        // 校验参数
        FpmAssertUtil.isNotEmpty(configIds, "configIds is null");
        // 根据配置信息先获取主键
        DynamicObject[] ids = BusinessDataServiceHelper.load(
                "fpm_inspection_log", "id", new QFilter[]{
                        new QFilter("inspection_config", "in", configIds),
                        new QFilter("execdate", ">=", executeTimeStart),
                        new QFilter("execdate", "<=", executeTimeEnd)});
        // Both date bounds are inclusive (>= and <=), so a log executed exactly at executeTimeEnd
        // is included. If no log matches, an empty list is returned before the second load.
        if (ids == null || ids.length == 0) {
            return new ArrayList<>(0);
        }
        // The ids are collected into an Object[] because this load overload takes primary-key
        // values together with the entity type.
        Object[] idsProps = Arrays.stream(ids).map(item -> item.getLong("id")).toArray();
        // This load brings in every field of each matched log, which the first load left out by
        // selecting only "id".
        DynamicObject[] configObjs = BusinessDataServiceHelper.load(idsProps,
                EntityMetadataCache.getDataEntityType("fpm_inspection_log"));
        if (configObjs == null || configObjs.length == 0) {
            return new ArrayList<>(0);
        }
        AmtExceptionInfoPOConverter converter = new AmtExceptionInfoPOConverter();
        // The initial capacity comes from the number of config ids, but the list holds one entry
        // per loaded log and grows as needed.
        List<AmtConsistencyLog> result = new ArrayList<>(configIds.size());
        for (DynamicObject configObj: configObjs) {
            AmtConsistencyLog convert = converter.convert(configObj);
            result.add(convert);
        }
        return result;
    }
}
