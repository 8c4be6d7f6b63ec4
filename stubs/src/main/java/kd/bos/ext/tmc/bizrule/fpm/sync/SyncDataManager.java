/*
 * Stand-in for the platform's SyncDataManager: reads the sync records of one source entity. The
 * records live in one in-memory table (entity type -> bill id -> record); SyncStatusManager marks
 * changed bills as waiting, and the product's FpmETLUpdateDataService, which collection registers
 * with ECGlobalSession, marks them collected (markSynced).
 */
package kd.bos.ext.tmc.bizrule.fpm.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SyncDataManager {

    private static final Map<String, TreeMap<Long, SyncData>> TABLE = new LinkedHashMap<>();

    private final String entityType;

    public SyncDataManager(String entityType) {
        this.entityType = entityType;
    }

    /** Records of discarded bills. */
    public List<SyncData> getDiscardIdList() {
        List<SyncData> list = new ArrayList<>();
        for (SyncData d : rows(entityType).values()) {
            if (d.getStatus() == SyncData.STATUS_DISCARD) {
                list.add(d);
            }
        }
        return list;
    }

    /** Up to pageSize waiting records with an id above maxId, by ascending id. */
    public List<SyncData> queryWaitSyncDataByMaxId(Long maxId, int pageSize) {
        List<SyncData> list = new ArrayList<>();
        for (SyncData d : rows(entityType).tailMap(maxId == null ? Long.MIN_VALUE : maxId, false).values()) {
            if (list.size() >= pageSize) {
                break;
            }
            if (d.getStatus() == SyncData.STATUS_WAIT) {
                list.add(d);
            }
        }
        return list;
    }

    /** The records of the given bill ids that exist. */
    public List<SyncData> getSyncInfo(List<Long> ids) {
        List<SyncData> list = new ArrayList<>(ids.size());
        TreeMap<Long, SyncData> rows = rows(entityType);
        for (Long id : ids) {
            SyncData d = rows.get(id);
            if (d != null) {
                list.add(d);
            }
        }
        return list;
    }

    /** Stand-in: sets a record (the runner loads them; SyncStatusManager and the update service write them). */
    public static synchronized void put(String entityType, SyncData data) {
        TABLE.computeIfAbsent(entityType, k -> new TreeMap<>()).put(data.getId(), data);
    }

    /** Stand-in: bills changed: each waits again, with its version raised by one (1 for a new record). */
    public static synchronized void markChanged(String entityType, Collection<Long> ids) {
        TreeMap<Long, SyncData> rows = TABLE.computeIfAbsent(entityType, k -> new TreeMap<>());
        for (Long id : ids) {
            SyncData old = rows.get(id);
            rows.put(id, new SyncData(id, old == null ? 1 : old.getVersion() + 1, SyncData.STATUS_WAIT));
        }
    }

    /**
     * Marks a bill's record collected, as the product's write-back service (FpmETLUpdateDataService)
     * asks, when the record still has the version collected (a bill changed since stays waiting).
     */
    public static synchronized void markSynced(String entityType, Long id, int version) {
        TreeMap<Long, SyncData> rows = TABLE.computeIfAbsent(entityType, k -> new TreeMap<>());
        SyncData old = rows.get(id);
        if (old == null || old.getVersion() == version) {
            rows.put(id, new SyncData(id, version, SyncData.STATUS_SYNCED));
        }
    }

    /** Stand-in: forgets every record (a new data file). */
    public static synchronized void clear() {
        TABLE.clear();
    }

    /** Stand-in: a copy of every record, by entity type, for the runner to print. */
    public static synchronized Map<String, List<SyncData>> snapshot() {
        Map<String, List<SyncData>> copy = new LinkedHashMap<>();
        TABLE.forEach((k, v) -> copy.put(k, new ArrayList<>(v.values())));
        return copy;
    }

    private static synchronized TreeMap<Long, SyncData> rows(String entityType) {
        return new TreeMap<>(TABLE.getOrDefault(entityType, new TreeMap<>()));
    }
}
