/*
 * Stand-in for the platform's SyncStatusManager: records, for smart collection, which bills of a
 * source entity changed through an operation. Sync is configured for an entity when an enabled
 * smart-collect scheme (fpm_smartcollect) gathers it. writeBack takes the bills a write-back
 * changed (ids, maps with "id", or data entities); commit marks them waiting in SyncDataManager.
 */
package kd.bos.ext.tmc.bizrule.fpm.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SyncStatusManager {

    private static final String CAS_WRITEBACK = "__CAS_WRITEBACK";

    private final MainEntityType entityType;
    private final List<Long> changedIds = new ArrayList<>();

    public SyncStatusManager(MainEntityType entityType, String opKey, String opName) {
        this.entityType = entityType;
    }

    public static SyncStatusManager getCasWriteBackManager(MainEntityType entityType) {
        return new SyncStatusManager(entityType, CAS_WRITEBACK, CAS_WRITEBACK);
    }

    public boolean hasConfig() {
        return QueryServiceHelper.exists("fpm_smartcollect", new QFilter[]{
                new QFilter("sourcebill.number", "=", entityType.getName()),
                new QFilter("enable", "=", "1")});
    }

    public void writeBack(List<?> bills) {
        for (Object bill : bills) {
            Object id = bill;
            if (bill instanceof DynamicObject) {
                id = ((DynamicObject) bill).getPkValue();
            } else if (bill instanceof Map) {
                id = ((Map<?, ?>) bill).get("id");
            }
            if (id != null && !id.toString().trim().isEmpty()) {
                changedIds.add(Long.valueOf(id.toString().trim()));
            }
        }
    }

    public void commit() {
        SyncDataManager.markChanged(entityType.getName(), changedIds);
        changedIds.clear();
    }
}
