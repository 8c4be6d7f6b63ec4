/*
 * Data cube sync state of a fund plan system, dimension or member (the shreksyncstatus field, kept
 * by constant name).
 */
package kd.tmc.fpm.olap.enums;

public enum ShrekSyncStatus {

    SYNC_DONE,
    SYNC_FAILED
}
