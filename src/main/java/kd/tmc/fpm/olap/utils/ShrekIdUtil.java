/*
 * Names under which fund plan objects are known in the data cube service.
 */
package kd.tmc.fpm.olap.utils;

public class ShrekIdUtil {

    private ShrekIdUtil() {
    }

    /** The cube of a fund plan system: "FPM_" + system number + "_" + system id. */
    public static String getCubeNumber(String systemId, String systemNumber) {
        return "FPM_" + systemNumber + "_" + systemId;
    }

    /** The cube dimension of a fund plan dimension: "D_" + dimension number. */
    public static String getDimNumber(String dimNumber) {
        return "D_" + dimNumber;
    }
}
