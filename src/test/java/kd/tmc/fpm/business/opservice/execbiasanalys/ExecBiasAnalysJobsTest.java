/*
 * Runs the bias analysis operations on the example data, which is loaded afresh before each test.
 * execbiasanalys on a report or a summary plan creates one fpm_execbiasanalys bill linked back to
 * its source, and sets the source's isexecbiasanalys to 1. Saving analysis bills sets that flag on
 * the sources the test checks.
 */
package kd.tmc.fpm.business.opservice.execbiasanalys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.created;
import static standin.JobTestSupport.load;
import static standin.JobTestSupport.op;
import static standin.JobTestSupport.stored;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.operate.result.OperationResult;

/** The bias analysis plug-ins of fpm_report, fpm_reportplansum and fpm_execbiasanalys. */
class ExecBiasAnalysJobsTest {

    @BeforeEach
    void data() {
        load(EXAMPLE);
    }

    @Test
    void reportGetsAnAnalysisBill() {
        // The operation result maps source bill number FPR-0001 to the new bill's id.
        OperationResult r = op("fpm_report", "execbiasanalys", 1001L);
        JSONArray bills = created("fpm_execbiasanalys");
        assertEquals(1, bills.size());
        JSONObject bill = bills.getJSONObject(0);
        assertEquals("report", bill.getString("sourcebilltype"));
        assertEquals(1001L, bill.getLongValue("sourcebill"));
        assertEquals(110L, bill.getLongValue("reporttype"));
        assertEquals("1", bill.getString("amountunit"));
        assertEquals(180L, bill.getJSONObject("reportorg").getLongValue("id"));
        // The new bill is created with status A.
        assertEquals("A", bill.getString("billstatus"));
        assertEquals(bill.getString("id"), r.getBillNos().get("FPR-0001"));
        assertEquals("1", stored(1001L).getString("isexecbiasanalys"));
    }

    @Test
    void summaryPlanTakesTheAmountUnitOfItsFirstReport() {
        op("fpm_reportplansum", "execbiasanalys", 3001L);
        JSONObject bill = created("fpm_execbiasanalys").getJSONObject(0);
        assertEquals("sumplan", bill.getString("sourcebilltype"));
        assertEquals(3001L, bill.getLongValue("sourcebill"));
        assertEquals("1", bill.getString("amountunit"));
        assertEquals("1", stored(3001L).getString("isexecbiasanalys"));
    }

    @Test
    void savedAnalysisMarksItsSourceBills() {
        // Saving analysis bills 5001 and 5002 flags sources 1002 and 3001, while report 1001 stays
        // at 0.
        OperationResult r = op("fpm_execbiasanalys", "save", 5001L, 5002L);
        assertTrue(r.isSuccess());
        assertEquals("1", stored(1002L).getString("isexecbiasanalys"));
        assertEquals("1", stored(3001L).getString("isexecbiasanalys"));
        assertEquals("0", stored(1001L).getString("isexecbiasanalys"));
    }
}
