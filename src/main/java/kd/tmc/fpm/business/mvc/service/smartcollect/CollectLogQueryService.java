/*
 * Reads smart collect logs (fpm_collectlog) created before a given time.
 */
package kd.tmc.fpm.business.mvc.service.smartcollect;

import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.model.smartcollect.CollectLog;

public interface CollectLogQueryService {

    int countCollectLogsByEndTime(Date endTime);

    List<CollectLog> queryCollectLogsByEndTime(Date endTime, Integer limit);
}
