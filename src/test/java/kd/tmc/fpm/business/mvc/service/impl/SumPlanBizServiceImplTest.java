/*
 * Exercises the summary plan service by calling its methods by name and checking stored records
 * and report rows. It covers counting sub plans, audit and unaudit, summing a sub summary into its
 * parent org's summary reports, inner offset by cancel rule, recalculation, and save and load with
 * reports. amounts reads a report back through IReportRepository and reduces its rows to subject
 * id and amount. map builds the expected values as the same kind of sorted TreeMap, so
 * assertEquals compares the two directly. Only the tests that need them load CASES and
 * SECOND_REPORT on top of EXAMPLE.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.call;
import static standin.JobTestSupport.created;
import static standin.JobTestSupport.load;
import static standin.JobTestSupport.stored;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.dto.RecalculateSumPlanAmtParamDTO;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/** The summary plan record service (service.sumPlanBizService) on the May summary of 集团总部 (record 50000). */
class SumPlanBizServiceImplTest {

    /**
     * Fixture loaded after EXAMPLE by the tests on sub summary record 50060 and on record 50070.
     */
    static final String CASES = "src/test/resources/jobsB2-cases.json";
    private static final String SERVICE = "sumPlanBizService";
    /** Record 50000 with a second summary report, 50190 of the sub template T03; both refer to April. */
    private static final String SECOND_REPORT = "src/test/resources/sumplan-second-summary-report.json";

    /** Subject id to the amount of the report's rows, as the product loads them. */
    static Map<Long, Long> amounts(long reportId, boolean offset) {
        // Rows whose chosen amount is zero are dropped, so a missing subject means no amount.
        // offset chooses getOffsetAmt over getPlanAmt. Rows of one subject are added with
        // Long::sum, longValue drops any fraction, and the TreeMap keeps subjects in ascending
        // order.
        Report report = FpmServiceFactory.getBizService(IReportRepository.class).loadReportWithAllDimension(reportId);
        return report.getReportDataList().stream().filter(rd -> (offset ? rd.getOffsetAmt() : rd.getPlanAmt()).signum() != 0)
                .collect(Collectors.toMap(rd -> (Long) rd.getDimValByDimType(DimensionType.SUBJECTS),
                        rd -> (offset ? rd.getOffsetAmt() : rd.getPlanAmt()).longValue(), Long::sum, TreeMap::new));
    }

    /**
     * Reads the arguments as key and amount pairs: map(211, 1000, 212, 300) gives {211=1000,
     * 212=300}. The count must be even, since each key at index i needs an amount at i + 1.
     */
    static Map<Long, Long> map(long... keyAndAmount) {
        Map<Long, Long> m = new TreeMap<>();
        for (int i = 0; i < keyAndAmount.length; i += 2) {
            m.put(keyAndAmount[i], keyAndAmount[i + 1]);
        }
        return m;
    }

    private static SumPlanRecord record(long id) {
        // Goes through the service's own load method, so status checks see what the service
        // returns.
        return (SumPlanRecord) call(SERVICE, "load", id);
    }

    @Test
    void countsTheMainPlansOfTheSubOrgsAndWhichAreReported() {
        load(EXAMPLE);
        SumPlanRecordCount count = (SumPlanRecordCount) call(SERVICE, "countSumPlan", 50000L);
        // 华东 and 华南 have audited their plans up, 华东's other May plan (FPR-0002) is still saved
        assertEquals(3, count.getSubPlanNum());
        assertEquals(2, count.getReportedPlanNum());
        assertEquals(1, count.getUnReportedPlanNum());
    }

    @Test
    void auditOfTheTopSummaryMakesItEffectiveAndUnauditOnlyTakesBackTheBillStatus() {
        load(EXAMPLE);
        // Audit of the top summary also changes report 50100: status ENABLE, every row effective,
        // and the first row's report amount 1000.
        assertTrue(((FpmOperateResult<?>) call(SERVICE, "audit", 50000L, null)).isSuccess());
        assertEquals(ReportStatus.ENABLE, record(50000L).getReportStatus());
        assertEquals(BillStatus.AUDITED, record(50000L).getStatus());
        Report sumReport = FpmServiceFactory.getBizService(IReportRepository.class).loadReportWithAllDimension(50100L);
        assertEquals(ReportStatus.ENABLE, sumReport.getReportStatus());
        assertTrue(sumReport.getReportDataList().stream().allMatch(ReportData::isEffectFlag));
        // compareTo ignores scale, so 1000 and 1000.00 both pass, where BigDecimal.equals would
        // not.
        assertEquals(0, new BigDecimal(1000).compareTo(sumReport.getReportDataList().get(0).getReportPlanAmt()));

        // Unaudit returns the bill status to STAGE but leaves the report status at ENABLE.
        assertTrue(((FpmOperateResult<?>) call(SERVICE, "unAudit", 50000L, null)).isSuccess());
        assertEquals(BillStatus.STAGE, record(50000L).getStatus());
        assertEquals(ReportStatus.ENABLE, record(50000L).getReportStatus());
    }

    @Test
    void auditOfASubSummaryReportsItUpIntoTheSummaryOfItsParentOrg() {
        load(EXAMPLE, CASES);
        // Auditing sub summary 50060 leaves it REPORTING and adds its amounts into parent report
        // 50100.
        assertTrue(((FpmOperateResult<?>) call(SERVICE, "audit", 50060L, null)).isSuccess());
        assertEquals(ReportStatus.REPORTING, record(50060L).getReportStatus());
        assertEquals(map(211, 1000, 212, 300, 213, 70, 217, 200, 218, 30), amounts(50100L, false));
        SumPlanReport parent = (SumPlanReport) FpmServiceFactory.getBizService(IReportRepository.class).loadReportWithAllDimension(50100L);
        // The parent's record for child report 50180 is marked SUMMED.
        assertTrue(parent.getSunReportSumRecordList().stream().anyMatch(r -> r.getSunReportId() == 50180L
                && r.getSumStatus() == SumPlanReport.SumStatus.SUMMED));
        // the child's rows are summed as the audit left them: their report amounts go up too
        assertEquals(0, new BigDecimal(70).compareTo(parent.getReportDataList().stream()
                .filter(rd -> Long.valueOf(213L).equals(rd.getDimValByDimType(DimensionType.SUBJECTS))).findFirst().get().getReportPlanAmt()));
    }

    @Test
    void auditOfASubSummaryReportsItUpIntoEverySummaryReportOfItsParentOrg() {
        load(EXAMPLE, CASES, SECOND_REPORT);
        assertTrue(((FpmOperateResult<?>) call(SERVICE, "audit", 50060L, null)).isSuccess());
        assertEquals(map(211, 1000, 212, 300, 213, 70, 217, 200, 218, 30), amounts(50100L, false));
        // The second parent report receives only subjects 213 and 218, while 50100 receives all
        // five.
        assertEquals(map(213, 70, 218, 30), amounts(50190L, false));
    }

    @Test
    void innerOffsetCancelsTheInnerTradeSubjectsOfTheAuditedSubPlans() {
        load(EXAMPLE);
        FpmOperateResult<?> result = (FpmOperateResult<?>) call(SERVICE, "innerCancelAmt", 50000L);
        assertTrue(result.isSuccess());
        // rule ICR01: 内部往来收款 300 + 200 against 内部往来付款 200 + 300, all of it cancels
        Map<Long, Long> offsets = new TreeMap<>();
        // Every created cancel record must name rule 2001 and summary org 180; its offset is keyed
        // by report data id.
        for (JSONObject r : created("fpm_innercancelrecord").toJavaList(JSONObject.class)) {
            assertEquals(2001L, r.getLongValue("cancelruleid"));
            assertEquals(180L, r.getLongValue("sumorgid"));
            offsets.put(r.getLong("reportdataid"), r.getLongValue("offsetamt"));
        }
        // Each of the four rows is offset in full. In the summary report, the offsets add up to
        // 500 on each of subjects 212 and 217.
        assertEquals(map(50112, 300, 50113, 200, 50122, 300, 50123, 200), offsets);
        assertEquals(map(212, 500, 217, 500), amounts(50100L, true));
        // The record is flagged innercancel once the offset has run.
        assertTrue(stored(50000L).getBoolean("innercancel"));
    }

    @Test
    void innerOffsetKeepsToTheSummaryOrgsAndCurrenciesOfTheRule() {
        load(EXAMPLE);
        DynamicObject rule = stored(2001L);
        // With the rule's first apply entry set to org 181, the call still succeeds but creates no
        // cancel record.
        rule.getDynamicObjectCollection("apply_entryentity").get(0).set("apply_reportorg", stored(181L));
        SaveServiceHelper.save(new DynamicObject[]{rule});
        assertTrue(((FpmOperateResult<?>) call(SERVICE, "innerCancelAmt", 50000L)).isSuccess());
        assertEquals(0, created("fpm_innercancelrecord").size());

        // The second case reloads EXAMPLE and makes only its own change to the rule.
        load(EXAMPLE);
        rule = stored(2001L);
        // Adding currency 161 to the rule's apply currencies also leaves the call successful with
        // no record created.
        rule.getDynamicObjectCollection("applycurrency").addNew().set("fbasedataid", stored(161L));
        SaveServiceHelper.save(new DynamicObject[]{rule});
        assertTrue(((FpmOperateResult<?>) call(SERVICE, "innerCancelAmt", 50000L)).isSuccess());
        assertEquals(0, created("fpm_innercancelrecord").size());
    }

    @Test
    void recalculationTakesTheSummedPlansOutAndSumsThemAgain() {
        load(EXAMPLE);
        RecalculateSumPlanAmtParamDTO param = new RecalculateSumPlanAmtParamDTO();
        // Only record 50000 is recalculated, for system 100.
        param.setSumPlanRecordIds(singletonList(50000L));
        param.setSystemId(100L);
        assertTrue(((FpmOperateResult<?>) call(SERVICE, "recalculateSumPlanAmt", param)).isSuccess());
        // the summary subjects give their children's sum again
        assertEquals(map(210, 1300, 211, 1000, 212, 300, 215, 200, 217, 200), amounts(50100L, false));
        SumPlanReport sumReport = (SumPlanReport) FpmServiceFactory.getBizService(IReportRepository.class).loadReportWithAllDimension(50100L);
        // After recalculation, exactly one child report, 50110, is recorded as SUMMED.
        assertEquals(asList(50110L), sumReport.getSunReportSumRecordList().stream()
                .filter(r -> r.getSumStatus() == SumPlanReport.SumStatus.SUMMED).map(SumPlanReport.SunReportSumRecord::getSunReportId)
                .collect(Collectors.toList()));
    }

    @Test
    void recalculationRebuildsAStaleSummaryRowFromItsPlansWithTheirLockAmounts() {
        load(EXAMPLE, "src/test/resources/sumplan-recalc-cases.json");
        RecalculateSumPlanAmtParamDTO param = new RecalculateSumPlanAmtParamDTO();
        // Here no system id is set, unlike the recalculation above.
        param.setSumPlanRecordIds(singletonList(18200L));
        assertTrue(((FpmOperateResult<?>) call(SERVICE, "recalculateSumPlanAmt", param)).isSuccess());
        // row 211 stood at 1650 (lock 50), its one summed plan has 1700 (lock 80)
        assertEquals(map(210, 2000, 211, 1700, 212, 300, 215, 200, 217, 200), amounts(18210L, false));
        ReportData row211 = FpmServiceFactory.getBizService(IReportRepository.class).loadReportWithAllDimension(18210L).getReportDataList().stream()
                .filter(rd -> Long.valueOf(211L).equals(rd.getDimValByDimType(DimensionType.SUBJECTS))).findFirst().get();
        // The lock amount is taken from the plan (80), not kept from the old row (50).
        assertEquals(0, new BigDecimal(80).compareTo(row211.getLockAmt()));
    }

    @Test
    void aRecordIsSavedWithItsSummaryReportData() {
        load(EXAMPLE);
        SumPlanRecord record = ((FpmOperateResult<SumPlanRecord>) call(SERVICE, "loadWithReport", 50000L)).getData();
        record.setName("集团总部2024年5月汇总计划（调整）");
        ReportData row = record.getSumPlanReportList().get(0).getReportDataList().stream()
                .filter(rd -> Long.valueOf(211L).equals(rd.getDimValByDimType(DimensionType.SUBJECTS))).findFirst().get();
        row.setPlanAmt(new BigDecimal(1200));
        // The row is marked dirty along with its new amount of 1200.
        row.setDirty(Boolean.TRUE);
        assertTrue(((FpmOperateResult<?>) call(SERVICE, "save", record)).isSuccess());
        assertEquals("集团总部2024年5月汇总计划（调整）", stored(50000L).getString("name"));
        // 211 now reads 1200, and the other rows keep their amounts.
        assertEquals(map(211, 1200, 212, 300, 217, 200), amounts(50100L, false));
    }

    @Test
    void eachSummaryReportGetsTheReferenceRowsOfItsOwnTemplate() {
        load(EXAMPLE, SECOND_REPORT);
        SumPlanRecord record = ((FpmOperateResult<SumPlanRecord>) call(SERVICE, "loadWithReport", 50000L)).getData();
        // April's record 50050 holds one summary report of T01 (a backup of another period): 1800, 400 and 400
        Map<Long, Long> aprilRows = record.getSumPlanReportList().stream().collect(Collectors.toMap(Report::getId,
                r -> r.getReportDataList().stream().filter(rd -> Long.valueOf(50801L).equals(rd.getDimValByDimType(DimensionType.PERIOD))).count()));
        // 50100 gets the three reference rows, and 50190 gets none.
        assertEquals(map(50100, 3, 50190, 0), aprilRows);
    }

    @Test
    void aRecordWithoutSummaryReportIsNotLoaded() {
        load(EXAMPLE, CASES);
        FpmOperateResult<?> result = (FpmOperateResult<?>) call(SERVICE, "loadWithReport", 50070L);
        assertFalse(result.isSuccess());
        // The failure carries exactly this one message.
        assertEquals(singletonList("未查询到汇总记录的汇总编制表。"), result.getMessageList());
    }
}
