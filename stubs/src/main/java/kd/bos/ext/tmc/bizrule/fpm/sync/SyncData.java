/*
 * Stand-in for the platform's SyncData: the sync state of one source bill for smart collection.
 * status: 0 waiting to be collected, 1 collected, 2 discarded (the bill is gone); version grows
 * with every change of the bill.
 */
package kd.bos.ext.tmc.bizrule.fpm.sync;

public class SyncData {

    public static final int STATUS_WAIT = 0;
    public static final int STATUS_SYNCED = 1;
    public static final int STATUS_DISCARD = 2;

    private final Long id;
    private final int version;
    private final int status;

    public SyncData(Long id, int version, int status) {
        this.id = id;
        this.version = version;
        this.status = status;
    }

    /** The source bill's id. */
    public Long getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "SyncData{id=" + id + ", version=" + version + ", status=" + status + "}";
    }
}
