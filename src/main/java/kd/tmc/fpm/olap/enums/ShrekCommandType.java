/*
 * Kinds of commands sent to the data cube service.
 */
package kd.tmc.fpm.olap.enums;

public enum ShrekCommandType {

    /** Replaces the members of the given dimensions of a cube. */
    SYNC_DIMENSION
}
