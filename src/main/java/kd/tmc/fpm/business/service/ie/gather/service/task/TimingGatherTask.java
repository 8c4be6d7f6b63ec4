/*
 * Scheduled job that loads every enabled fpm_smartcollect record, takes their primary keys and
 * runs one FpmCollectService with a ScheduleCollectStrategy over all of them. The "entire" job
 * parameter decides whether that run is an entire collection.
 */
package kd.tmc.fpm.business.service.ie.gather.service.task;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.service.ie.gather.service.gather.FpmCollectService;
import kd.tmc.fpm.business.service.ie.gather.service.gather.impl.ScheduleCollectStrategy;

public class TimingGatherTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // A missing "entire" parameter falls back to "false". parseBoolean ignores case and gives
        // false for anything but "true", so "TRUE" enables it and "yes" does not.
        Object paramObj = params.getOrDefault("entire", "false");
        boolean entireCollect = Boolean.parseBoolean(String.valueOf(paramObj));

        DynamicObject[] smartCollectPlans = TmcDataServiceHelper.load("fpm_smartcollect",
            "sourcebill",
            new QFilter[]{new QFilter("enable", "=", "1")});
        // Null entries are skipped, and each key is parsed to Long from its string form.
        List<Long> list = Arrays.stream(smartCollectPlans)
            .filter(Objects::nonNull)
            .map(scheme -> Long.valueOf(scheme.getPkValue().toString()))
            .collect(Collectors.toList());

        FpmCollectService collectService = new FpmCollectService(list, new ScheduleCollectStrategy(), true);
        collectService.collect(entireCollect);
    }

    @Override
    public boolean isSupportReSchedule() {
        return true;
    }
}
