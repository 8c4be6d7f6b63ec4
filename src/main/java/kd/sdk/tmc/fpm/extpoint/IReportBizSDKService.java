/*
 * Extension points of the plan report service. Each default keeps the report as the product
 * builds it; a customer plug-in overrides the points it needs.
 */
package kd.sdk.tmc.fpm.extpoint;

import java.util.List;
import java.util.stream.Collectors;

import kd.sdk.tmc.fpm.param.AfterReportGenerateParam;
import kd.sdk.tmc.fpm.param.BeforeLoadRollReportDataParam;
import kd.sdk.tmc.fpm.param.BeforeLoadRollReportDataResult;
import kd.sdk.tmc.fpm.param.ReportMergeSmartValParam;
import kd.sdk.tmc.fpm.param.ReportMergeSmartValResult;

public interface IReportBizSDKService {

    /** Called after plan reports have been generated, with their ids. */
    default void afterReportGenerate(AfterReportGenerateParam param) {
    }

    /** Decides whether a report loads the rolled-over data of earlier periods; by default it does. */
    default BeforeLoadRollReportDataResult beforeLoadRollReportData(BeforeLoadRollReportDataParam param) {
        return new BeforeLoadRollReportDataResult(false);
    }

    /**
     * Merges the rows that smart collection fetched for a report; the rows returned replace the
     * fetched ones. By default each row is kept with its own amount and source bills.
     */
    default List<ReportMergeSmartValResult> reportMergeSmartVal(List<ReportMergeSmartValParam> params) {
        return params.stream()
                .map(p -> new ReportMergeSmartValResult(p.getSourceDataId(), p.getAmount(), p.getSourceBillIds()))
                .collect(Collectors.toList());
    }
}
