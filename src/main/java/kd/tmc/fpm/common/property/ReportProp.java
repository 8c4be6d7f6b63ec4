/*
 * Field names of a plan report (fpm_report).
 */
package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.List;

public class ReportProp {

    private ReportProp() {
    }

    /** The fields that sort reports into main, detail and fixed reports per organization. */
    public static List<String> loadRecalculateAmtProps() {
        return Arrays.asList("id", "reportorg.id", "templatebak.ismaintable", "templatebak.templatetype");
    }
}
