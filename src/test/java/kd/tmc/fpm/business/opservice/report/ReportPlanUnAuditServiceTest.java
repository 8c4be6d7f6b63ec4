/*
 * Checks that unaudit reverses an audit's roll-up and that unsubmit returns reports to A. Both
 * audit tests reuse the setup and lock helpers of ReportPlanAuditServiceTest, so they start from
 * the same audited state. assertTakenOut and one read the tables by SQL to confirm that the
 * summary plan and its record were cleared.
 */
package kd.tmc.fpm.business.opservice.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.load;
import static standin.JobTestSupport.op;
import static standin.JobTestSupport.stored;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.SqlDatabase;

/** fpm_report unaudit (ReportPlanUnAuditService) and unsubmit (ReportPlanUnSubmitService). */
class ReportPlanUnAuditServiceTest {

    @Test
    void unauditTakesTheReportAndItsSubTableOutOfTheSummaryPlan() {
        ReportPlanAuditServiceTest.submittedWithItsAuditedSubTable();
        op("fpm_report", "audit", 40101L);
        assertTrue(op("fpm_report", "unaudit", 40101L).isSuccess());
        assertTakenOut();
    }

    @Test
    void anUnauditWaitingForTheRollUpLockIsQueuedAndRunsWhenTheLockIsFree() {
        ReportPlanAuditServiceTest.submittedWithItsAuditedSubTable();
        op("fpm_report", "audit", 40101L);
        // Here the waiting status is C, because the report stays audited until the queued unaudit
        // runs.
        ReportPlanAuditServiceTest.runQueuedBehindTheRollUpLock("unaudit", 40101L, "C");
        assertTakenOut();
    }

    @Test
    void unsubmitDropsTheInnerTradePoolRowsOfADetailReport() {
        load(EXAMPLE);
        op("fpm_report", "submitop", 40101L);
        // Both reports are unsubmitted in one call, and the inner trade pool rows 30201 and 30202
        // are gone afterwards.
        assertTrue(op("fpm_report", "unsubmit", 30101L, 40101L).isSuccess());
        assertEquals("A", stored(30101L).getString("billstatus"));
        assertEquals("A", stored(40101L).getString("billstatus"));
        assertEquals(null, stored(30201L));
        assertEquals(null, stored(30202L));
    }

    private static void assertTakenOut() {
        assertEquals("A", stored(40101L).getString("billstatus"));
        assertEquals("0", ReportPlanAuditServiceTest.planStatus(40101L));
        assertEquals("0", ReportPlanAuditServiceTest.planStatus(40104L));
        // The summed plan amount of 40301 returns to zero once 40101 and its sub table are taken
        // out. A null sum, which no rows would give, would throw on signum.
        assertEquals(0, ((BigDecimal) one("select sum(fplanamt) from t_fpm_reportdatamain where fid = 40301")).signum());
        assertEquals("0", one("select count(*) from t_fpm_reportdatamain where fid = 40101 and feffectflag = '1'").toString());
        assertEquals("0", one("select fsumstatus from t_fpm_sumrecordentry where fid = 40301 and fsunreportid = 40101"));
    }

    private static Object one(String sql) {
        // Returns the first column of the first row, so the query must return at least one row.
        Map<String, Object> row = SqlDatabase.get().query(sql, new Object[0]).get(0);
        return row.values().iterator().next();
    }
}
