/*
 * Takes and releases the roll-up locks of a batch of MutexRequestInfo: tryLock requests the
 * distinct summary reports that the batch waits for and succeeds only when it gets all of them;
 * when any is held elsewhere it releases what it got and the batch is queued instead. A batch with
 * no request counts as locked, since it has nothing to wait for.
 */
package kd.tmc.fpm.business.opservice.report.mutex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.helper.MutexServiceHelper;

public class ReportMutexLockService {

    public static final String LOCK_ENTITY = "fpm_report";

    public static final String LOCK_GROUP = "reportSumUpper";

    private final List<MutexRequestInfo> mutexRequestInfoList;

    private final List<String> lockedIds = new ArrayList<>(4);

    private boolean locked;

    public ReportMutexLockService(List<MutexRequestInfo> mutexRequestInfoList) {
        this.mutexRequestInfoList = mutexRequestInfoList;
        this.locked = mutexRequestInfoList.isEmpty();
    }

    public boolean tryLock() {
        if (mutexRequestInfoList.isEmpty()) {
            locked = true;
            return true;
        }
        List<String> lockIds = mutexRequestInfoList.stream().map(MutexRequestInfo::getWaitLockReportId)
                .distinct().collect(Collectors.toList());
        Map<String, Boolean> result = MutexServiceHelper.batchRequest(lockIds, LOCK_ENTITY, LOCK_GROUP);
        result.forEach((id, success) -> {
            if (Boolean.TRUE.equals(success)) {
                lockedIds.add(id);
            }
        });
        locked = lockedIds.containsAll(lockIds);
        if (!locked) {
            unLock();
        }
        return locked;
    }

    public boolean isLocked() {
        return locked;
    }

    public void unLock() {
        if (lockedIds.isEmpty()) {
            return;
        }
        MutexServiceHelper.batchRelease(new ArrayList<>(lockedIds), LOCK_ENTITY, LOCK_GROUP);
        lockedIds.clear();
    }

    public List<MutexRequestInfo> getMutexRequestInfoList() {
        return mutexRequestInfoList;
    }
}
