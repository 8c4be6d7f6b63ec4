/*
 * Runs submit and audit of fpm_report on reports from the example data and a case file, checking
 * the single error each call gives. Between calls the tests change state: a mutex on the main
 * report is held, a summary report is marked effective and saved, or a report is put into status B
 * by setSubmitted before audit.
 */
package kd.tmc.fpm.business.validate.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.errors;
import static standin.JobTestSupport.load;
import static standin.JobTestSupport.op;
import static standin.JobTestSupport.stored;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The submit and audit validators of fpm_report: main and sub tables, plan type, effective summary plans. */
class ReportPlanSubmitValidatorTest {

    @Test
    void aMainTableWaitsForItsSubTablesAndASubTableForItsMainTableEditor() {
        load(EXAMPLE, "src/test/resources/jobsB1-cases.json");
        assertEquals(Collections.singletonList("“华东公司下一编报月资金计划”所对应的“华东公司下一编报月补充表”尚未审核，请确认所有子表均已审核后，才能提交本报表。"),
                errors(op("fpm_report", "submitop", 40101L)));
        // The user name is set on the current context before the lock is taken; the expected
        // message shows this name as the user editing the main report.
        RequestContext.get().setUserName("张三");
        DataMutex.create().require("40101", "lockMainReport", "fpm_report");
        try {
            assertEquals(Collections.singletonList("用户“张三”正在编辑“华东公司下一编报月补充表”所对应的主表“华东公司下一编报月资金计划”，退出主表编辑方可提交本报表。"),
                    errors(op("fpm_report", "submitop", 40104L)));
        } finally {
            // Released in finally, so a failed assertion does not leave report 40101 locked for
            // later calls.
            DataMutex.create().release("40101", "lockMainReport", "fpm_report");
        }
    }

    @Test
    void onlyPlanReportsAreSubmittedOrAudited() {
        load(EXAMPLE, "src/test/resources/jobsB1-cases.json");
        assertEquals(Collections.singletonList("提交失败，报表“SUM-NM-01”不是计划编制类型。"), errors(op("fpm_report", "submitop", 40301L)));
        // Audit is tried only after this, because the report refused at submit is not in submitted
        // status.
        setSubmitted(40301L);
        assertEquals(Collections.singletonList("审核失败，报表“SUM-NM-01”不是计划编制类型。"), errors(op("fpm_report", "audit", 40301L)));
    }

    @Test
    void anEffectiveSummaryPlanOfTheParentOrgStopsSubmitAndAudit() {
        load(EXAMPLE, "src/test/resources/jobsB1-cases.json");
        // 40104 is submitted and audited first; the results of these two calls are not checked.
        op("fpm_report", "submitop", 40104L);
        op("fpm_report", "audit", 40104L);
        DynamicObject sum = stored(40301L);
        // The summary report 40301 gets plan status "1" and a summary config snapshot id and is
        // saved. The next submit of 40101 then meets a stored summary.
        sum.set("planstatus", "1");
        sum.set("summaryconfigsnp", 40041L);
        SaveServiceHelper.save(new DynamicObject[]{sum});
        String stop = "当前编报主体对应的编制期间下一编报月已存在生效的汇总编报处理单，当前计划单据不允许提交或审核。";
        assertEquals(Collections.singletonList(stop), errors(op("fpm_report", "submitop", 40101L)));
        setSubmitted(40101L);
        // The audit message differs from the submit one by a single term, so replace builds it
        // from stop.
        assertEquals(Collections.singletonList(stop.replace("编制期间", "编报期间")), errors(op("fpm_report", "audit", 40101L)));
    }

    /** Audit takes a submitted report only: a report that its validators stop at submit is put in status B. */
    private static void setSubmitted(long reportId) {
        // Writes status B straight to the store with SaveServiceHelper, without running the submit
        // operation or its validators.
        DynamicObject report = stored(reportId);
        report.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{report});
    }
}
