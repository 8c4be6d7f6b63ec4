/*
 * Drives the report inner-trade check service by name over the pool built from detail reports
 * 30101 and 30102. Submitting pools a report's rows and matches them against the counterparty's
 * pooled rows, deleting removes them, a plan change rematches them, and queryInnerTradePool
 * compares the two sides for each subject, converted to a statistical currency. Results are read
 * back three ways: the records the run created, the fmatchsts column of t_fpm_innertrade through
 * SQL, and sorted description strings of the query results. The query helper fixes the shared
 * fields, so each test varies only org, unsaved data and currency.
 */
package kd.tmc.fpm.business.service.innertrade.impl;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.call;
import static standin.JobTestSupport.created;
import static standin.JobTestSupport.deleted;
import static standin.JobTestSupport.load;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.dto.InnerTradeDTO;
import kd.tmc.fpm.business.mvc.service.dto.InnerTradeQueryDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeQueryDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeQueryResultDTO;
import standin.SqlDatabase;

/**
 * The inner-trade pool of the detail reports FPR-D01 (East, submitted and pooled) and FPR-D02 (South),
 * through the check service called by name.
 */
class ReportInnerTradeCheckServiceImplTest {

    private static final String SERVICE = "reportInnerTradeCheckService";
    /**
     * Case file loaded on top of the example data only by the currency-conversion test.
     */
    private static final String CASES = "src/test/resources/jobsD-cases.json";

    @Test
    void submitMatchesThePoolAndMarksBothSides() {
        load(EXAMPLE);
        assertTrue(((FpmOperateResult<?>) call(SERVICE, "generateInnerTradePoolData", singletonList(30102L))).isSuccess());
        // South's rows join the batches of East's pooled rows: the current account matches, the loan differs
        assertEquals("{30121=30211/1/181, 30122=30212/2/181}", pool(created("fpm_innertrade")));
        // East's rows that were already pooled get their status rewritten in the table: 30201
        // becomes 1 and 30202 becomes 2, which the pool queries later read back as MATCHED and
        // PARTIAL_MATCH.
        assertEquals("{30201=1, 30202=2}", poolTable());
    }

    @Test
    void hardControlledMismatchStopsTheSubmitUnlessTheCounterpartyHasNotSubmitted() {
        load(EXAMPLE);
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(30020L, "fpm_internalcancelrule");
        // Turning on entry_forced_control_amt in the first entry of cancel rule 30020 makes the
        // amount mismatch blocking.
        rule.getDynamicObjectCollection("entryentity").get(0).set("entry_forced_control_amt", true);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        KDBizException e = assertThrows(KDBizException.class,
                () -> call(SERVICE, "generateInnerTradePoolData", singletonList(30102L)));
        // The submit is refused with a message about the counterparty detail report for the period
        // being in the middle of submitting or withdrawing, and nothing is pooled.
        assertEquals("当前编报期间“2024年5月”的其他对手方明细表正在提交或撤销中，请稍后重新操作。", e.getMessage());
        assertEquals(0, created("fpm_innertrade").size());

        // East submits again while South is still saved: its one-sided records name no counterparty report
        call(SERVICE, "deleteInnerTradePoolData", singletonList(30101L));
        // Deleting 30101's pool data removes its two pooled rows, so the fresh submit below starts
        // with no rows of its own.
        assertEquals(2, deleted("fpm_innertrade").size());
        call(SERVICE, "generateInnerTradePoolData", singletonList(30101L));
        // Without pooled counterparty rows, each record gets status 3 and correspondence org 182.
        assertEquals("{30111=3/182, 30112=3/182}", created("fpm_innertrade").stream().map(o -> (JSONObject) o)
                .collect(Collectors.toMap(o -> o.getLong("reportdataid"), o -> o.getString("matchsts") + "/" + o.getLong("correspondenceorg"),
                        (a, b) -> a, TreeMap::new)).toString());
    }

    @Test
    void poolQueryConvertsToTheStatisticalCurrency() {
        load(EXAMPLE, CASES);
        // Group org 180, unsaved data excluded, converted to currency 30050.
        ReportInnerTradeQueryDTO query = query(180L, false, 30050L);
        List<ReportInnerTradeQueryResultDTO> pooled = results(query);
        // the group's children: East's two one-sided batches, converted at 0.14
        assertEquals("[181>182 内部借贷付款/ 80-0=80 11.2 3, 181>182 内部往来收款/ 100-0=100 14 3]", describe(pooled));

        // From org 182 with unsaved data included and currency 166, South's rows fill the other
        // side: the loan differs by 80-50=30 and the current account by 100-100=0, and the
        // converted difference equals the raw one.
        query = query(182L, true, 166L);
        assertEquals("[181>182 内部借贷付款/内部借贷收款 80-50=30 30 2, 181>182 内部往来收款/内部往来付款 100-100=0 0 1]", describe(results(query)));
        // Hiding zero differences drops the current-account row, whose difference is 0, and leaves
        // one row.
        query.setShowZeroDifferenceAmount(false);
        assertEquals(1, results(query).size());

        // Currency 30052 has no conversion rate from the source currency, so the query throws
        // instead of returning a partial result.
        KDBizException e = assertThrows(KDBizException.class, () -> results(query(180L, false, 30052L)));
        assertEquals("“人民币”和“欧元”币种之间缺少转换汇率，请先进行维护。", e.getMessage());
    }

    @Test
    void planChangeRematchesTheChangedReportAgainstTheCounterpartyInThePool() {
        load(EXAMPLE);
        call(SERVICE, "generateInnerTradePoolData", singletonList(30102L));
        DynamicObject report = BusinessDataServiceHelper.loadSingle(30101L, "fpm_report");
        // Lowering row 30112's plan amount from 80 to 50 makes it equal to South's loan row.
        report.getDynamicObjectCollection("maindimentry").stream().filter(row -> row.getLong("id") == 30112L)
                .forEach(row -> row.set("planamt", new BigDecimal(50)));
        SaveServiceHelper.save(new DynamicObject[]{report});
        // The plan-change run takes the system loaded through DimensionRepository along with the
        // report ids, and rematches 30202 from status 2 to status 1.
        call(SERVICE, "generateInnerTradePoolDataByPlanChange", new DimensionRepository().loadSystem(100L), singletonList(30101L));
        assertEquals("{30201=1, 30202=1}", poolTable());
    }

    @Test
    void planChangeOfSeveralReportsGoesOnPastOneWithNothingToMatch() {
        load(EXAMPLE, "src/test/resources/innertrade-planchange-nomatch.json");
        call(SERVICE, "generateInnerTradePoolData", singletonList(30102L));
        DynamicObject report = BusinessDataServiceHelper.loadSingle(30101L, "fpm_report");
        report.getDynamicObjectCollection("maindimentry").stream().filter(row -> row.getLong("id") == 30112L)
                .forEach(row -> row.set("planamt", new BigDecimal(50)));
        SaveServiceHelper.save(new DynamicObject[]{report});
        // 华南公司's next-month report FPR-NM-02 has a pooled row but nothing to match now
        call(SERVICE, "generateInnerTradePoolDataByPlanChange", new DimensionRepository().loadSystem(100L), asList(40102L, 30101L));
        // Report 40102 comes first in the list and has nothing to match, yet 30101 is still
        // rematched, so the report with nothing to match does not stop the reports after it.
        assertEquals("{30201=1, 30202=1}", poolTable());
    }

    @Test
    void theParentOrgIsTheNearestAuditedSummaryAboveBothOrgs() {
        load(EXAMPLE, "src/test/resources/innertrade-deep-summary-tree.json");
        call(SERVICE, "generateInnerTradePoolData", singletonList(30102L));
        // 集团总部 is no audited summary here; above it 境内板块 (30282) is, and 控股集团 above that
        assertEquals("[30282, 30282]", created("fpm_innertrade").stream()
                .map(o -> ((JSONObject) o).getLong("parentorg")).collect(Collectors.toList()).toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    void theMatchStatusThatTheSubmitWritesReadsBackThroughThePoolQueries() {
        load(EXAMPLE);
        call(SERVICE, "generateInnerTradePoolData", singletonList(30102L));
        InnerTradeQueryDTO otherSide = new InnerTradeQueryDTO();
        otherSide.setSystemId(100L);
        otherSide.setReportPeriodIds(singletonList(191L));
        otherSide.setReportOrgIds(singletonList(182L));
        otherSide.setOnlySearchOtherSideData(true);
        // East's pooled rows as South's counterparty: the current account matched, the loan partly
        assertEquals("{30201=MATCHED, 30202=PARTIAL_MATCH}", ((List<InnerTradeDTO>) call("innerTradeService", "queryInternalTradeData", otherSide))
                .stream().collect(Collectors.toMap(InnerTradeDTO::getId, t -> String.valueOf(t.getMatchStsEnum()), (a, b) -> a, TreeMap::new)).toString());
        // The comparison from group org 180 with unsaved data excluded and currency 166 shows the
        // statuses 2 and 1 that the submit wrote, where the same org showed status 3 before any
        // submit.
        assertEquals("[181>182 内部借贷付款/内部借贷收款 80-50=30 30 2, 181>182 内部往来收款/内部往来付款 100-100=0 0 1]",
                describe(results(query(180L, false, 166L))));
    }

    /**
     * Fills the fields that every pool query here shares: system 100, report type 110, period 191,
     * amount unit "0", rate table 150 and the current date as rate date; only org, unsaved data
     * and statistical currency vary.
     */
    private static ReportInnerTradeQueryDTO query(Long orgId, boolean unsaved, Long statisticalCurrencyId) {
        ReportInnerTradeQueryDTO query = new ReportInnerTradeQueryDTO();
        query.setSystemId(100L);
        query.setReportTypeId(110L);
        query.setPeriodIds(singletonList(191L));
        query.setReportOrgId(orgId);
        query.setIncludeUnsavedData(unsaved);
        query.setShowZeroDifferenceAmount(true);
        query.setAmountUnit("0");
        query.setExchangeRateTableId(150L);
        query.setExchangeRateDate(new Date());
        query.setStatisticalCurrencyId(statisticalCurrencyId);
        return query;
    }

    @SuppressWarnings("unchecked")
    private static List<ReportInnerTradeQueryResultDTO> results(ReportInnerTradeQueryDTO query) {
        return ((FpmOperateResult<List<ReportInnerTradeQueryResultDTO>>) call(SERVICE, "queryInnerTradePool", query)).getData();
    }

    /**
     * Formats each row as "our>other ourSubject/otherSubject ourAmt-otherAmt=diff converted
     * status", stripping trailing zeros and sorting. For example, East's 80 loan row with no other
     * side at rate 0.14 gives 80-0=80 11.2 3, since 80 × 0.14 = 11.2.
     */
    private static String describe(List<ReportInnerTradeQueryResultDTO> results) {
        return results.stream().map(r -> r.getOurSideOrgId() + ">" + r.getOtherSideOrgId() + " " + r.getOurSideSubjectName() + "/"
                + r.getOtherSideSubjectName() + " " + r.getOurSidePlanAmt().stripTrailingZeros().toPlainString() + "-"
                + r.getOtherSidePlanAmt().stripTrailingZeros().toPlainString() + "=" + r.getDiffAmt().stripTrailingZeros().toPlainString()
                + " " + r.getDiffAmtAfterConvert().stripTrailingZeros().toPlainString() + " " + r.getMatchSts())
                .sorted().collect(Collectors.toList()).toString();
    }

    /** reportdataid -> batch/status/correspondence org of pool records. */
    private static String pool(JSONArray records) {
        // A TreeMap keyed by reportdataid gives a stable printed order, and the merge function
        // keeps the first record if a row id repeats.
        return records.stream().map(o -> (JSONObject) o).collect(Collectors.toMap(o -> o.getLong("reportdataid"),
                o -> o.getLong("batchid") + "/" + o.getString("matchsts") + "/" + o.getLong("correspondenceorg"), (a, b) -> a, TreeMap::new)).toString();
    }

    /** fid -> status of East's pooled rows in the pool table, where status changes are written. */
    private static String poolTable() {
        // Read through SQL instead of from the created records; the TreeMap orders the rows by
        // fid.
        Map<Object, Object> rows = new TreeMap<>();
        for (Map<String, Object> row : SqlDatabase.get().query("select fid, fmatchsts from t_fpm_innertrade where fid in (30201, 30202)", null)) {
            // fid is normalised through Number to long so that the map keys print the same
            // whatever numeric type the query returns.
            rows.put(((Number) row.get("fid")).longValue(), row.get("fmatchsts"));
        }
        return rows.toString();
    }
}
