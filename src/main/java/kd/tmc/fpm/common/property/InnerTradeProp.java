/*
 * Field names of an inner trade record (fpm_innertrade).
 */
package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.List;

public class InnerTradeProp {

    private InnerTradeProp() {
    }

    /** The fields that make up an inner trade record when it is read back. */
    public static List<String> loadMainProps() {
        return Arrays.asList("id", "batchid", "bodysys", "reporttype", "reportperiod", "innertraderule",
                "reportorg", "parentorg", "correspondenceorg", "reportid", "reportdataid", "matchsts");
    }
}
