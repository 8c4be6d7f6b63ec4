/*
 * Calls the fund control service by name, the way a business bill's operation does, with one
 * loaded bill, an operation name, a control type and a method, and parses its JSON answer into a
 * ControlResult. Each test checks the effect through the execution records created, the
 * withholding amount of stored records, and the lock and actual amounts of the plan row read by
 * SQL. As these tests use them, C pre-occupies, A writes actual and releases the upstream hold
 * through D, B reverses A, E replaces or withdraws a hold, F closes and G updates.
 */
package kd.tmc.fpm.business.service.rpc.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.call;
import static standin.JobTestSupport.created;
import static standin.JobTestSupport.load;
import static standin.JobTestSupport.stored;

import java.math.BigDecimal;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fpm.business.domain.service.ControlResult;

/** Fund control called by name, as a business bill's operation in another module calls it. */
class FpmControlRpcServiceTest {

    private static final String CASES = "src/test/resources/jobsC-cases.json";

    /**
     * Loads the bill, passes it with app "tmc" and the other arguments to dispatch, and parses the
     * returned JSON string into a ControlResult.
     */
    private static ControlResult dispatch(String entity, long billId, String opName, String controlType, String method) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);
        String result = (String) call("fpmControlRpcService", "dispatch", new DynamicObject[]{bill}, "tmc", opName, controlType, method);
        return JSON.parseObject(result, ControlResult.class);
    }

    /**
     * Shortcut for the submit operation with the tryControl method.
     */
    private static ControlResult dispatch(String entity, long billId, String controlType) {
        return dispatch(entity, billId, "submit-提交", controlType, "tryControl");
    }

    /** The lock and actual amount of a plan row, as its SQL row holds them: "lock/actual". */
    private static String amounts(long rowId) {
        // Returns null when no row matches; otherwise returns the lock and actual amounts with
        // trailing zeros stripped.
        return DB.query(DBRouteConst.TMC, "select flockamt, frealamt from t_fpm_reportdatamain where fentryid = ?", new Object[]{rowId},
                rs -> rs.next() ? plain(rs.getBigDecimal(1)) + "/" + plain(rs.getBigDecimal(2)) : null);
    }

    private static String plain(BigDecimal amt) {
        return amt.stripTrailingZeros().toPlainString();
    }

    /** The created execution records by operation type (one a type in these cases). */
    private static Map<String, JSONObject> records() {
        JSONArray created = created("fpm_planexecrecord");
        // Collectors.toMap throws on a duplicate key, so this helper only works while a run
        // creates at most one record per operation type.
        return created.stream().map(o -> (JSONObject) o).collect(Collectors.toMap(o -> o.getString("executeoptype"), o -> o));
    }

    private static BigDecimal holding(long recordId) {
        return stored(recordId).getBigDecimal("withholdingamt");
    }

    @Test
    void preOccupationHoldsTheBillAmountOnItsPlanRow() {
        load(EXAMPLE);
        // Pre-occupying payment application 20301 holds 4000 on plan row 20101.
        assertEquals("SUCCESS", dispatch("ap_payapply", 20301, "C").getCode().name());
        JSONObject occupy = records().get("C");
        assertEquals(20101L, occupy.getLongValue("reportdataid"));
        assertEquals(0, new BigDecimal(4000).compareTo(occupy.getBigDecimal("withholdingamt")));
        // The row's lock rises from 3000 to 7000 (3000 + 4000), while actual stays at 2000.
        assertEquals("7000/2000", amounts(20101));
        // The record and the control trace created with it share one controltraceid.
        assertEquals(occupy.getLong("controltraceid"), created("fpm_controltraceinfo").getJSONObject(0).getLong("controltraceid"));
    }

    @Test
    void actualWriteReleasesTheUpstreamPreOccupationAndItsCancelGivesItBack() {
        load(EXAMPLE);
        // Auditing agent pay 20311 writes A on trace 20411 and a D record against pre-occupation
        // 20401.
        dispatch("cas_agentpay", 20311, "audit-审核", "A", "tryControl");
        Map<String, JSONObject> written = records();
        assertEquals(20411L, written.get("A").getLongValue("controltraceid"));
        assertEquals(20401L, written.get("D").getLongValue("originalrecordid"));
        assertEquals(0, new BigDecimal(500).compareTo(holding(20401)));
        // The hold of 20401 falls from 3000 to 500, so 2500 moves from lock to actual:
        // 3000-2500=500 and 2000+2500=4500.
        assertEquals("500/4500", amounts(20101));

        // The unaudit writes B pointing at A, marks both A and D deleted, and puts 20401's hold
        // back to 3000, returning the row to 3000/2000.
        dispatch("cas_agentpay", 20311, "unaudit-反审核", "B", "tryControl");
        assertEquals(written.get("A").getLong("id"), records().get("B").getLong("originalrecordid"));
        assertTrue(stored(written.get("A").getLong("id")).getBoolean("deletestatus"));
        assertTrue(stored(written.get("D").getLong("id")).getBoolean("deletestatus"));
        assertEquals(0, new BigDecimal(3000).compareTo(holding(20401)));
        assertEquals("3000/2000", amounts(20101));
    }

    @Test
    void billNotLinkedYetJoinsTheTraceOfTheSourceItNames() {
        load(EXAMPLE, CASES);
        dispatch("cas_agentpay", 20362, "A");
        assertEquals(20411L, records().get("A").getLongValue("controltraceid"));
        // The unlinked bill takes 1000 from 20401's hold (3000 down to 2000), so lock falls to
        // 2000 and actual rises to 3000.
        assertEquals(0, new BigDecimal(2000).compareTo(holding(20401)));
        assertEquals("2000/3000", amounts(20101));
    }

    @Test
    void preOccupiedAgainReplacesTheOldOneAndDeletingItTwiceReleasesOnce() {
        load(EXAMPLE);
        dispatch("ap_payapply", 20302, "C");
        Map<String, JSONObject> again = records();
        // Submitting 20302 again writes E pointing at the old record 20401, which is marked
        // deleted; the lock stays at 3000, so the new hold replaces the old one instead of adding
        // to it.
        assertEquals(20401L, again.get("E").getLongValue("originalrecordid"));
        assertTrue(stored(20401L).getBoolean("deletestatus"));
        assertEquals("3000/2000", amounts(20101));

        // Loaded again so that the withdrawal starts from the example data rather than from the
        // state left above.
        load(EXAMPLE);
        dispatch("ap_payapply", 20302, "unsubmit-撤销提交", "E", "tryControl");
        // Withdrawing the submit releases the full 3000, leaving 0/2000.
        assertEquals(0, new BigDecimal(3000).compareTo(records().get("E").getBigDecimal("executeamt")));
        assertEquals("0/2000", amounts(20101));
        dispatch("ap_payapply", 20302, "unsubmit-撤销提交", "E", "tryControl");
        // The second withdrawal creates no new record and leaves the amounts alone, so the release
        // happens only once.
        assertEquals(1, created("fpm_planexecrecord").size());
        assertEquals("0/2000", amounts(20101));
    }

    @Test
    void releaseAndUpdateActOnTheBillsOwnRecords() {
        load(EXAMPLE);
        // Closing the payment application releases its 3000 lock, and closing agent pay 20312 then
        // releases its 2000 actual.
        dispatch("ap_payapply", 20302, "close-关闭", "D", "tryControl");
        assertEquals("0/2000", amounts(20101));
        dispatch("cas_agentpay", 20312, "close-关闭", "F", "tryControl");
        assertEquals("0/0", amounts(20101));

        load(EXAMPLE);
        dispatch("cas_agentpay", 20312, "save-保存", "G", "tryControl");
        // Saving 20312 with G writes a 600 record and raises the execute amount of its own record
        // 20402 to 2600, moving actual from 2000 to 2600.
        assertEquals(0, new BigDecimal(600).compareTo(records().get("G").getBigDecimal("executeamt")));
        assertEquals(0, new BigDecimal(2600).compareTo(stored(20402L).getBigDecimal("executeamt")));
        assertEquals("3000/2600", amounts(20101));
        // Saving again with nothing changed creates no second record.
        dispatch("cas_agentpay", 20312, "save-保存", "G", "tryControl");
        assertEquals(1, created("fpm_planexecrecord").size());
    }

    @Test
    void anUpdateMayNotSpendTheUpstreamPreOccupationItDoesNotRelease() {
        // April plan 12000 holds 1000 pre-occupied by FKSQ-0061 and 10000 actual, 3000 of them DF-0071's, now 4200
        load(EXAMPLE, "src/test/resources/control-update-cases.json");
        ControlResult update = dispatch("cas_agentpay", 60312, "save-保存", "G", "tryControl");
        // The update grows DF-0071 by 1200 (3000 to 4200), but only the 1000 still pre-occupied
        // counts as available, so it fails and the row stays at 1000/10000.
        assertEquals("单据“DF-0071”占用体系“集团资金计划体系”计划科目“采购付款”的金额1200超出可用余额1000.00。", update.getErrMsg());
        assertEquals("1000/10000", amounts(60301));
    }

    @Test
    void balanceAndMatchingRulesStopOrPassTheBill() {
        load(EXAMPLE, CASES);
        ControlResult rigid = dispatch("ap_payapply", 20303, "C");
        assertEquals("FAIL", rigid.getCode().name());
        // Bill 20303 asks for 6000 against an available 5000, so rigid control fails and the row
        // keeps 3000/2000.
        assertEquals("单据“FKSQ-0003”占用体系“集团资金计划体系”计划科目“采购付款”的金额6000超出可用余额5000.00。", rigid.getErrMsg());
        assertEquals("3000/2000", amounts(20101));

        assertEquals("SUCCESS", dispatch("ap_payapply", 20351, "C").getCode().name());
        // Bill 20351 pre-occupies its 6000 on row 20102 and passes.
        assertEquals("6000/0", amounts(20102));

        // A subject value with no member in the plan-subject dimension is refused; of the three
        // dispatches, only 20351 created a record.
        assertEquals("单据“FKSQ-0052”的字段“fundplansubject”在体系“集团资金计划体系”的维度“计划科目”中没有对应的成员。",
                dispatch("ap_payapply", 20352, "C").getErrMsg());
        assertEquals(1, created("fpm_planexecrecord").size());
    }

    @Test
    void unexpectedFaultIsRecordedForActualWritesAndReturnedOtherwise() {
        load(EXAMPLE, CASES);
        ControlResult occupy = dispatch("cas_agentpay", 20361, "C");
        assertEquals("FAIL", occupy.getCode().name());
        // Bill 20361 raises a NumberFormatException; for a pre-occupation the fault is returned as
        // FAIL and nothing is recorded.
        assertTrue(occupy.getErrMsg().startsWith("java.lang.NumberFormatException"));
        assertEquals(0, created("fpm_planexecrecord").size());

        ControlResult write = dispatch("cas_agentpay", 20361, "A");
        // For an actual write the same fault returns SUCCESS with no message and is kept as a
        // deleted failure record holding the exception text.
        assertEquals("SUCCESS", write.getCode().name());
        assertNull(write.getErrMsg());
        JSONObject failure = records().get("A");
        assertEquals("failure", failure.getString("executestatus"));
        assertTrue(failure.getBooleanValue("deletestatus"));
        assertTrue(failure.getString("errreason").startsWith("java.lang.NumberFormatException"));

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(20361L, "cas_agentpay");
        bill.set("amount", 1000);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // With the amount fixed, retrying A removes the failure record and writes a success,
        // moving 1000 into actual: 3000/3000.
        dispatch("cas_agentpay", 20361, "A");
        assertNull(stored(failure.getLong("id")));
        assertEquals("success", records().get("A").getString("executestatus"));
        assertEquals("3000/3000", amounts(20101));

        // queryBalance only checks: it succeeds but writes no record, leaving the count at one.
        assertEquals("SUCCESS", dispatch("cas_agentpay", 20312, "submit-提交", "A", "queryBalance").getCode().name());
        assertEquals(1, created("fpm_planexecrecord").size());
    }
}
