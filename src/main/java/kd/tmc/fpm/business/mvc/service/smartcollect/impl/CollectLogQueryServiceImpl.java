/*
 * Reads collect log rows created before a given time from the fpm_collectlog entity. One method
 * counts the matching rows; the other returns up to limit of them as CollectLog objects that hold
 * only id, bill number and creation time. Both use the same strict createtime < endTime filter, so
 * a row created exactly at endTime is left out of both.
 */
package kd.tmc.fpm.business.mvc.service.smartcollect.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.smartcollect.CollectLog;
import kd.tmc.fpm.business.mvc.service.smartcollect.CollectLogQueryService;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * @Description <p> 采集日志查询服务实现 </p>
 */
public class CollectLogQueryServiceImpl implements CollectLogQueryService {

    @Override
    public int countCollectLogsByEndTime(Date endTime) {
        FpmAssertUtil.isNotNull(endTime, "endTime is null");
        return FpmDataServiceHelper.count("fpm_collectlog", new QFilter[]{new QFilter("createtime", "<", endTime)});
    }

    @Override
    public List<CollectLog> queryCollectLogsByEndTime(Date endTime, Integer limit) {
        FpmAssertUtil.isNotNull(endTime, "endTime is null");
        FpmAssertUtil.isNotNull(limit, "limit is null");
        String prop = String.join(",",
                "id", "billno", "createtime"
        );
        // The order-by string is empty, so this query does not fix which rows fill the limit; with
        // limit 100 and 250 matches, only 100 come back.
        DynamicObjectCollection collectLog = QueryServiceHelper.query("fpm_collectlog", prop,
                new QFilter[]{new QFilter("createtime", "<", endTime)}, "", limit);
        // No rows gives a new empty list, never null.
        if (EmptyUtil.isEmpty(collectLog)) {
            return new ArrayList<>(0);
        }
        return collectLog.stream().map(this::convert).collect(Collectors.toList());
    }

    /**
     * Only the three fields named in prop are read; the other CollectLog fields keep their
     * defaults.
     */
    public CollectLog convert(DynamicObject dynamicObject) {
        CollectLog collectLog = new CollectLog();
        collectLog.setId(dynamicObject.getLong("id"));
        collectLog.setBillNo(dynamicObject.getString("billno"));
        collectLog.setCreateTime(dynamicObject.getDate("createtime"));
        return collectLog;
    }
}
