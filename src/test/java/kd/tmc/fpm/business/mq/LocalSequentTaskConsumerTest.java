/*
 * Sends local_sequent_task messages for summary-plan tasks on fpm.default and checks what each
 * task type leaves behind: summed amounts, approved-record rows, cleaned tasks, re-run inner
 * offsets and rematched inner trade, plus the status stored on the task. Most messages come from
 * example files through SumPlanConsumersTest.message. Some tests parse msgcontent, edit the task
 * and write it back as JSON text, since the envelope holds the task as a string. Amounts are
 * compared as ordered subject-to-amount maps built by amounts and map.
 */
package kd.tmc.fpm.business.mq;

import static kd.tmc.fpm.business.mq.SumPlanConsumersTest.amounts;
import static kd.tmc.fpm.business.mq.SumPlanConsumersTest.map;
import static kd.tmc.fpm.business.mq.SumPlanConsumersTest.message;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.created;
import static standin.JobTestSupport.deleted;
import static standin.JobTestSupport.load;
import static standin.JobTestSupport.mq;
import static standin.JobTestSupport.updated;
import static standin.JobTestSupport.stored;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** The sequential tasks that LocalSequentTaskConsumer runs for the summary plans (message files examples/sumplan-task-*.json). */
class LocalSequentTaskConsumerTest {

    /**
     * Extra case data that only the inner-trade rematch test loads over the example.
     */
    private static final String CASES = "src/test/resources/jobsB2-cases.json";

    /**
     * Reads the status field of the stored task record, which the consumer sets once the message
     * has run.
     */
    private static String status(long taskId) {
        return stored(taskId).getString("status");
    }

    @Test
    void planChangeSumsTheChangedPlanIntoTheSummariesAboveIt() {
        load(EXAMPLE);
        assertEquals("acked", mq("fpm.default", message("sumplan-task-change.json")));
        // The summary starts at 1000 / 300 / 200 for subjects 211 / 212 / 217, as the last test
        // shows. After the change it holds 1500 / 500 / 500.
        assertEquals(map(211, 1500, 212, 500, 217, 500), amounts(50100L, false));
        assertEquals("DONE", status(50500L));
    }

    @Test
    void aChangedPlanAlreadySummedFlowsUpWithItsNewAmount() {
        load(EXAMPLE);
        // 华东's plan 50110 is summed into 50100; its change raises 销售收款 from 1000 to 1200
        DB.update(DBRoute.of("tmc"), "update t_fpm_reportdatamain set fplanamt=? where fentryid=?", new Object[]{1200, 50111L});
        JSONObject msg = message("sumplan-task-change.json");
        JSONObject task = JSON.parseObject(msg.getString("msgcontent"));
        // taskInfo is itself JSON text nested in the task, so it is replaced as a string that
        // names plan report 50110 and system 100.
        task.put("taskInfo", "{\"reportId\": 50110, \"systemId\": 100}");
        msg.put("msgcontent", task.toJSONString());
        mq("fpm.default", msg);
        // 华南's plan 50120, not summed yet, comes in as well
        assertEquals(map(211, 1700, 212, 500, 217, 500), amounts(50100L, false));
    }

    @Test
    void approvedRecordGetsARowForEachSummedPlanRowNotApprovedYet() {
        load(EXAMPLE);
        mq("fpm.default", message("sumplan-task-approved.json"));
        Map<Long, Object> approved = new TreeMap<>();
        // A TreeMap keyed by reportdataid makes the key list come out in ascending order for the
        // comparison below.
        for (DynamicObject row : stored(50400L).getDynamicObjectCollection("entryentity")) {
            approved.put(row.getLong("reportdataid"), row.get("approvedamt"));
        }
        // the rows of plan report 50110 summed into summary report 50100, not the summary rows
        assertEquals(asList(50111L, 50112L, 50113L), new ArrayList<>(approved.keySet()));
        // 50113 is among the keys, so this checks that its row exists with no approved amount, not
        // that the row is missing.
        assertNull(approved.get(50113L));
        assertEquals("DONE", status(50501L));
    }

    @Test
    void cleanDeletesTheFinishedTasksCreatedBeforeIt() {
        load(EXAMPLE);
        mq("fpm.default", message("sumplan-task-clean.json"));
        // Task 50502 is deleted while 50500 stays. 50500 is still WAITING in the example, as the
        // last test shows.
        assertNull(stored(50502L));
        assertNotNull(stored(50500L));
        assertEquals("DONE", status(50503L));
    }

    @Test
    void adjustmentRunsTheInnerOffsetOfTheEffectiveSummaryAboveAgain() {
        load(EXAMPLE);
        mq("fpm.default", message("sumplan-task-reoffset.json"));
        // All four existing inner cancel records are deleted before the new offsets are written.
        assertEquals(4, deleted("fpm_innercancelrecord").size());
        Map<Long, Long> offsets = new TreeMap<>();
        for (JSONObject r : created("fpm_innercancelrecord").toJavaList(JSONObject.class)) {
            offsets.put(r.getLong("reportdataid"), r.getLongValue("offsetamt"));
        }
        // The four offsets total 800, which matches the 400 + 400 checked next on the rows of
        // summary 50150.
        assertEquals(map(50162, 300, 50163, 100, 50172, 100, 50173, 300), offsets);
        assertEquals(map(212, 400, 217, 400), amounts(50150L, true));
        assertEquals("DONE", status(50504L));
    }

    @Test
    void approvedInnerTradeDataOfTheRecordIsMatchedAgain() {
        load(EXAMPLE, CASES);
        // The task is built inline with id, type, WAITING status and taskInfo as nested JSON text
        // naming summary record 50000.
        JSONObject task = new JSONObject();
        task.put("id", 50510L);
        task.put("taskType", "UPDATE_APPROVED_INNER_TRADE_DATA_TASK");
        task.put("status", "WAITING");
        task.put("taskInfo", "{\"sumRecordId\": 50000, \"systemId\": 100}");
        JSONObject msg = new JSONObject();
        msg.put("businesstype", "local_sequent_task");
        msg.put("msgcontent", task.toJSONString());
        mq("fpm.default", msg);
        // the batch of 华东's approved 内部往来收款 row with 华南's 内部往来付款 row: both matched
        Map<Long, String> matchStatus = new TreeMap<>();
        // Each update record carries per-field changes, and only the after value of matchsts is
        // kept, keyed by inner trade id.
        updated("fpm_innertrade").toJavaList(JSONObject.class).forEach(r ->
                matchStatus.put(r.getLong("id"), r.getJSONObject("changes").getJSONObject("matchsts").getString("after")));
        Map<Long, String> expected = new TreeMap<>();
        expected.put(30201L, "1");
        expected.put(50600L, "1");
        assertEquals(expected, matchStatus);
        assertEquals("DONE", status(50510L));
    }

    @Test
    void aTaskAlreadyDoneIsNotRunAgain() {
        load(EXAMPLE);
        JSONObject msg = message("sumplan-task-change.json");
        JSONObject task = JSON.parseObject(msg.getString("msgcontent"));
        // Only the message says DONE. The consumer skips the task, so the amounts keep the
        // example's values and the stored task stays WAITING.
        task.put("status", "DONE");
        msg.put("msgcontent", task.toJSONString());
        mq("fpm.default", msg);
        assertEquals(map(211, 1000, 212, 300, 217, 200), amounts(50100L, false));
        assertEquals("WAITING", status(50500L));
    }
}
