/*
 * The collection write-back service of app fpm that FpmCollectService registers with the global
 * session under the name FpmETLUpdateDataService; the platform runs it once the collecting
 * transaction commits. Operate type UPDATE marks the sync record of each collected bill of
 * __ENTITY_TYPE (__DATA rows of __KEY_DATA_ID and __KEY_VERSION) as synced; a record whose bill
 * changed since its version was read keeps waiting.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather;

import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncDataManager;
import kd.bos.kdtx.common.CommonParam;

public class FpmETLUpdateDataService {

    public void execute(CommonParam param) {
        Object operateType = param.get("__OPERATE_TYPE");
        if (!"UPDATE".equals(operateType)) {
            throw new KDBizException("unsupported operate type " + operateType);
        }
        String entityType = (String) param.get("__ENTITY_TYPE");
        for (Object item : (List<?>) param.get("__DATA")) {
            Map<?, ?> row = (Map<?, ?>) item;
            SyncDataManager.markSynced(entityType, Long.valueOf(String.valueOf(row.get("__KEY_DATA_ID"))),
                    Integer.parseInt(String.valueOf(row.get("__KEY_VERSION"))));
        }
    }
}
