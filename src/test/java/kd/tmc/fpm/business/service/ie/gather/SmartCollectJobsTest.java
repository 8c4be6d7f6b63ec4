/*
 * Exercises the smart collection of source bills into fpm_inoutcollect from three starts: the
 * startgather operation on scheme 9201, the TimingGatherTask run and a sync message for
 * cas_paybill bills. Each test loads the example data, adding a case file where needed, then
 * triggers one start and inspects the created collect bills and collect logs and the sync status
 * of each source bill read through status. Gathering twice checks that a second pass updates the
 * collect bill it made before instead of creating another one. The last test reads collect logs by
 * end time through the query service called by name.
 */
package kd.tmc.fpm.business.service.ie.gather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.call;
import static standin.JobTestSupport.created;
import static standin.JobTestSupport.load;
import static standin.JobTestSupport.mq;
import static standin.JobTestSupport.op;
import static standin.JobTestSupport.stored;
import static standin.JobTestSupport.task;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncData;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncDataManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.domain.model.smartcollect.CollectLog;
import kd.tmc.fpm.business.service.ie.gather.service.task.TimingGatherTask;

/** Smart collection of source bills into fpm_inoutcollect: started by hand, by the task, and its sync messages. */
class SmartCollectJobsTest {

    /**
     * Case file loaded on top of the example data by the required-field test; with it the log
     * counts two bills and one failure.
     */
    private static final String CASES = "src/test/resources/jobsA-cases.json";

    @Test
    void startGatherCollectsTheSchemesBillsOnceAndUpdatesThemAfter() {
        load(EXAMPLE);
        op("fpm_smartcollect", "startgather", 9201L);
        JSONArray bills = created("fpm_inoutcollect");
        // Only one source bill of the scheme is collected, so exactly one collect bill exists
        // after the first run.
        assertEquals(1, bills.size());
        JSONObject bill = bills.getJSONObject(0);
        assertEquals(9301L, bill.getLongValue("sourcebillid"));
        assertEquals("FK-0001", bill.getString("sourcebillnumber"));
        assertEquals(12000L, bill.getLongValue("currentplanamount"));
        assertEquals("2024-05-10", bill.getString("expectdate"));
        assertEquals("out", bill.getString("inoutdirection"));
        assertEquals(130L, bill.getLongValue("fundorg"));
        JSONObject log = created("fpm_collectlog").getJSONObject(0);
        assertEquals("生成成功。", log.getJSONArray("entryentity").getJSONObject(0).getString("e_message"));
        // Once its collect bill is generated, the source bill's sync record reads as synced.
        assertEquals(SyncData.STATUS_SYNCED, status(9301L));

        // Second run on the same scheme, now with a schemeid parameter: the created count stays at
        // one and the second log's first entry carries the update message, so the existing collect
        // bill for source 9301 is updated rather than duplicated.
        op("fpm_smartcollect", "startgather", 9201L, "schemeid=9201");
        assertEquals(1, created("fpm_inoutcollect").size());
        assertEquals("更新成功。", created("fpm_collectlog").getJSONObject(1).getJSONArray("entryentity").getJSONObject(0).getString("e_message"));
    }

    @Test
    void manualRangeOutsideTheSchemesApplyOrgsCollectsNothing() {
        load(EXAMPLE);
        // The scheme is switched to collect type 1 and its first org-range row is pointed at org
        // 131 before saving; with that range no source bill qualifies.
        DynamicObject scheme = stored(9201L);
        scheme.set("collecttype", 1);
        scheme.getDynamicObjectCollection("orgrange").get(0).set("fbasedataid", stored(131L));
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        op("fpm_smartcollect", "startgather", 9201L, "schemeid=9201");
        assertEquals(0, created("fpm_inoutcollect").size());
        // A log is still written when nothing is collected, so index 0 exists and reports
        // billcount 0.
        assertEquals(0, created("fpm_collectlog").getJSONObject(0).getIntValue("billcount"));
    }

    @Test
    void requiredFieldFailsItsBillAndDiscardedSourcesAbandonTheirCollects() {
        load(EXAMPLE, CASES);
        op("fpm_smartcollect", "startgather", 9201L);
        JSONObject log = created("fpm_collectlog").getJSONObject(0);
        // Two bills are processed and one of them fails, so the log's overall status is false.
        assertEquals(2, log.getIntValue("billcount"));
        assertEquals(1, log.getIntValue("failcount"));
        assertFalse(log.getBooleanValue("status"));
        // The failure sits in the second log entry and names the required expected receipt/payment
        // date field as empty.
        assertEquals("字段“预计收付日期”为必录项，取值为空。", log.getJSONArray("entryentity").getJSONObject(1).getString("e_message"));
        assertTrue(stored(9005L).getBoolean("abandonstatus"));
    }

    @Test
    void timingTaskCollectsWaitingBillsOfTheSchemesOrgs() {
        load(EXAMPLE);
        task(TimingGatherTask.class);
        // Gathers the source bill id of every collect bill that the task run created.
        List<Object> sources = created("fpm_inoutcollect").stream().map(o -> ((JSONObject) o).get("sourcebillid")).collect(Collectors.toList());
        assertEquals(1, sources.size());
        assertEquals(9301L, ((Number) sources.get(0)).longValue());
        assertEquals(SyncData.STATUS_SYNCED, status(9301L));
        // Bill 9303 is expected to stay waiting after the task, unlike 9301, which was collected.
        assertEquals(SyncData.STATUS_WAIT, status(9303L));
    }

    @Test
    void writeBackMessageMarksBillsWaiting() {
        load(EXAMPLE);
        Map<String, Object> message = new HashMap<>();
        // The businesstype and operate key route the message as a CAS write-back of smart-collect
        // sync data, and billInfoMap maps the entity name to the bill ids concerned.
        message.put("businesstype", "smart_collect_sync_data");
        message.put("__OPERATE_KEY", "__CAS_WRITEBACK");
        Map<String, Object> bills = new LinkedHashMap<>();
        bills.put("cas_paybill", Collections.singletonList(9302L));
        message.put("billInfoMap", bills);
        assertEquals("acked", mq("fpm.default", message));
        // After the write-back, bill 9302's sync record reads as waiting.
        assertEquals(SyncData.STATUS_WAIT, status(9302L));
    }

    @Test
    @SuppressWarnings("unchecked")
    void collectLogQueryLeavesOutALogAtTheEndTimeAndKeepsToTheLimit() throws Exception {
        load(EXAMPLE);
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // SCL-0002 is created at exactly this end time
        List<CollectLog> logs = (List<CollectLog>) call("collectLogQueryService", "queryCollectLogsByEndTime",
                time.parse("2024-06-10 08:00:00"), 10);
        // The end time is exclusive: SCL-0002, created exactly at 08:00:00, is left out, leaving
        // only SCL-0001.
        assertEquals(Collections.singletonList("SCL-0001"), logs.stream().map(CollectLog::getBillNo).collect(Collectors.toList()));
        // The second argument caps the size: with a later end time and a limit of 1, exactly one
        // log comes back.
        assertEquals(1, ((List<?>) call("collectLogQueryService", "queryCollectLogsByEndTime", time.parse("2024-07-01 00:00:00"), 1)).size());
    }

    /**
     * Reads the sync status of one cas_paybill bill through SyncDataManager, taking the first sync
     * record found and returning -1 when there is none.
     */
    private static int status(Long billId) {
        return new SyncDataManager("cas_paybill").getSyncInfo(Collections.singletonList(billId)).stream()
                .findFirst().map(SyncData::getStatus).orElse(-1);
    }
}
