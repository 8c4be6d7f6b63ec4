/*
 * Drives the audit of fpm_report through the operation helper and checks the plan status columns
 * and the roll-up into summary report 40301. One test audits a freshly generated top-org report.
 * The others start from submittedWithItsAuditedSubTable and audit either directly or behind a held
 * roll-up lock through runQueuedBehindTheRollUpLock, and the unaudit tests reuse both helpers.
 * Statuses are read from t_fpm_report by SQL through column, so the checks see what was written to
 * the table.
 */
package kd.tmc.fpm.business.opservice.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.created;
import static standin.JobTestSupport.load;
import static standin.JobTestSupport.mq;
import static standin.JobTestSupport.op;
import static standin.JobTestSupport.planAmounts;
import static standin.JobTestSupport.stored;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.mq.TMCMQMessage;
import standin.MessageQueues;
import standin.SqlDatabase;

/** fpm_report audit: ReportPlanAuditValidator, then ReportPlanAuditService (queued behind a held roll-up lock). */
class ReportPlanAuditServiceTest {

    @Test
    void theGeneratedReportOfTheTopOrgIsSubmittedAndAuditedToEffective() {
        load(EXAMPLE);
        // genreportop must create the report first, because the next line takes its id from the
        // first created fpm_report.
        op("fpm_reportpreparation", "genreportop", 40010L);
        long id = created("fpm_report").getJSONObject(0).getLongValue("id");
        assertTrue(op("fpm_report", "submitop", id).isSuccess());
        assertTrue(op("fpm_report", "audit", id).isSuccess());
        // 集团总部 reports to no summary org: its plan takes effect at once
        assertEquals("1", planStatus(id));
        DynamicObject report = stored(id);
        assertEquals("C", report.getString("billstatus"));
        assertEquals("1", report.getString("planstatus"));
        // All eight template subjects get a row, and the loop checks that each row is flagged
        // effective.
        assertEquals(8, report.getDynamicObjectCollection("maindimentry").size());
        for (DynamicObject row : report.getDynamicObjectCollection("maindimentry")) {
            assertTrue(row.getBoolean("effectflag"));
        }
    }

    @Test
    void auditRollsTheReportUpIntoTheSummaryPlanOfItsSummaryOrg() {
        submittedWithItsAuditedSubTable();
        assertTrue(op("fpm_report", "audit", 40101L).isSuccess());
        assertRolledUp();
    }

    @Test
    void anAuditWaitingForTheRollUpLockIsQueuedAndRunsWhenTheLockIsFree() {
        submittedWithItsAuditedSubTable();
        runQueuedBehindTheRollUpLock("audit", 40101L, "B");
        assertEquals("C", billStatus(40101L));
        assertRolledUp();
    }

    /** 华东公司's report 40101 submitted, its sub table 40104 audited. */
    static void submittedWithItsAuditedSubTable() {
        // The order matters: the sub table is submitted and audited before the main report is
        // submitted, and every roll-up test starts from this state.
        load(EXAMPLE, "src/test/resources/jobsB1-cases.json");
        op("fpm_report", "submitop", 40104L);
        op("fpm_report", "audit", 40104L);
        op("fpm_report", "submitop", 40101L);
    }

    /**
     * Runs the operation while the roll-up lock of the summary report 40301 is held: the report is
     * queued with {@code waitingStatus}; the queued task met the lock still held, so it waits and its
     * message record failed. Resent once the lock is free, the task runs.
     */
    static void runQueuedBehindTheRollUpLock(String operation, long reportId, String waitingStatus) {
        // Holding the key that the roll-up takes forces the operation onto its queued path. The
        // finally block frees the lock even if the operation throws, so the resend below can run.
        DataMutex.create().require("40301", "reportSumUpper", "fpm_report");
        OperationResult r;
        try {
            r = op("fpm_report", operation, reportId);
        } finally {
            DataMutex.create().release("40301", "reportSumUpper", "fpm_report");
        }
        assertEquals("数据正在处理中，请稍后查看。", r.getMessage());
        // The report keeps its earlier status until the queued task runs: B for audit and C for
        // unaudit.
        assertEquals(waitingStatus, billStatus(reportId));
        DynamicObject task = stored(created("fpm_seqtaskrecord").getJSONObject(0).getLong("id"));
        assertEquals("WAITING", task.getString("status"));
        // reduce keeps the last TMCMQMessage sent, which is the one that the queued task posted.
        MessageQueues.Message sent = MessageQueues.all().stream().filter(m -> m.body instanceof TMCMQMessage).reduce((a, b) -> b).get();
        DynamicObject record = stored(((TMCMQMessage) sent.body).getMqRecordId());
        assertEquals("D", record.getString("msgstatus"));
        // The record is set from D back to B and saved before the message is handed to fpm.default
        // again, so the resend starts from a reset record and the task then reaches DONE.
        record.set("msgstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{record});
        mq("fpm.default", sent.body);
        assertEquals("DONE", stored(task.getPkValue()).getString("status"));
    }

    private static void assertRolledUp() {
        // 华东公司 reports to 集团总部, whose summary plan now holds its amounts and records it as summed
        assertEquals("2", planStatus(40101L));
        assertEquals("2", planStatus(40104L));
        // 40101 is the only report summed, so 40301 carries exactly its submitted amounts: 8000 on
        // 210 and 5000 on 211.
        Map<Long, Long> sum = planAmounts(40301L);
        assertEquals(Long.valueOf(8000L), sum.get(210L));
        assertEquals(Long.valueOf(5000L), sum.get(211L));
        // The first sumrecordentry row of 40301 points at 40101 through its sunreport field.
        DynamicObject record = stored(40301L).getDynamicObjectCollection("sumrecordentry").get(0);
        assertEquals(40101L, record.getLong("sunreport.id"));
    }

    static String planStatus(long reportId) {
        return column("fplanstatus", reportId);
    }

    static String billStatus(long reportId) {
        return column("fbillstatus", reportId);
    }

    private static String column(String column, long reportId) {
        // Returns one column of the row with this id. rows.get(0) throws if no such row exists,
        // and String.valueOf turns a null column into "null".
        List<Map<String, Object>> rows = SqlDatabase.get().query("select " + column + " from t_fpm_report where fid = ?", new Object[]{reportId});
        return String.valueOf(rows.get(0).values().iterator().next());
    }
}
