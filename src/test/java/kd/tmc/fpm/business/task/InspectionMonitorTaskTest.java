/*
 * Runs InspectionMonitorTask and checks what it appends to FIDataCheckUtil's results. With the
 * case data the task returns false and appends one failure whose message lists the system, report
 * and dimension combination of a pending finding, with the plan amount against the execution
 * record amount. Once every finding of inspection log 20501 is marked repaired, the task returns
 * true and appends nothing.
 */
package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.load;
import static standin.JobTestSupport.task;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The data check that reports the pending findings of the report inspections of the last day. */
class InspectionMonitorTaskTest {

    private static final String CASES = "src/test/resources/jobsC-cases.json";

    @Test
    void pendingFindingOfTheLastDaysReportInspectionIsReported() {
        load(EXAMPLE, CASES);
        // Counting the results before the run lets the test look only at what this run appends.
        int before = FIDataCheckUtil.getResults().size();
        assertEquals(Boolean.FALSE, task(InspectionMonitorTask.class));
        List<Map<String, Object>> results = FIDataCheckUtil.getResults();
        assertEquals(before + 1, results.size());
        Map<String, Object> result = results.get(before);
        assertEquals(false, result.get("success"));
        String message = (String) result.get("message");
        assertTrue(message.startsWith("资金计划计划控制数据检查异常，请查看：\n体系：FPS01，计划编制表：FPR-0001-2024年5月资金计划，编报主体：集团总部，编报期间："));
        assertTrue(message.contains("存在异常的维度组合：集团总部-2024年5月-内部往来付款-人民币，异常情况：预占金额与预占执行记录不一致：计划数据500.00，执行记录0.00。\n\t"));
        // Splitting on the system label and subtracting one counts the report blocks in the
        // message; here there is exactly one.
        assertEquals(1, message.split("体系：").length - 1);
    }

    @Test
    void nothingPendingPassesTheCheck() {
        load(EXAMPLE);
        DynamicObject log = BusinessDataServiceHelper.loadSingle(20501L, "fpm_inspection_log");
        // Marking every entry of the log repaired leaves no pending finding.
        log.getDynamicObjectCollection("entryentity").forEach(row -> row.set("repairresult", "repaired"));
        SaveServiceHelper.save(new DynamicObject[]{log});
        int before = FIDataCheckUtil.getResults().size();
        assertEquals(Boolean.TRUE, task(InspectionMonitorTask.class));
        assertEquals(before, FIDataCheckUtil.getResults().size());
    }
}
