/*
 * Each test loads the example fund plan data with the measure fixture and sometimes an extra case
 * file, then calls a service method by bean name with an AnalysisHeader read from
 * examples/analysis-offset.json. The header's offset state, periods, orgs, template or status
 * filters are changed per case. Results are folded into an "org/subject" to plan-amount map, or a
 * list of subject ids, and compared with fixed expectations. An application parameter saved in one
 * test changes how the later query is run.
 */
package kd.tmc.fpm.business.domain.service.impl;

import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.call;
import static standin.JobTestSupport.load;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.InternalOffsetStateType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * The synthesis analysis (service.analysisReportBizService, and the summary plan's analysis through
 * service.sumPlanBizService) over April 2024, whose summary of 集团总部 is audited and offset.
 */
class AnalysisReportBizServiceTest {

    private static final String MEASURE = "examples/fpm-measure.json";

    /**
     * Reads the file on every call, so each test gets its own header and may change it without
     * affecting the others. The file holds a JSON array, and only its first element is used.
     */
    private static AnalysisHeader header(InternalOffsetStateType offsetState) {
        AnalysisHeader header;
        try {
            header = JSON.parseArray(new String(Files.readAllBytes(Paths.get("examples/analysis-offset.json")), StandardCharsets.UTF_8))
                    .getObject(0, AnalysisHeader.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        header.setInternalOffsetState(offsetState);
        return header;
    }

    /** "org/subject" to the plan amount of the analysis rows. */
    private static Map<String, Long> planAmounts(Object result) {
        // Success is asserted first, with the message list as the failure text, so a failed load
        // reports its messages instead of failing on a cast.
        FpmOperateResult<?> r = (FpmOperateResult<?>) result;
        assertTrue(r.isSuccess(), String.valueOf(r.getMessageList()));
        // A TreeMap gives a stable key order, and map equality makes the row order of the report
        // irrelevant. longValue drops any fraction, so 400.5 would compare as 400.
        Map<String, Long> m = new TreeMap<>();
        for (ReportData rd : ((AnalysisReport) r.getData()).getReportDataList()) {
            m.put(rd.getDimValByDimType(DimensionType.ORG) + "/" + rd.getDimValByDimType(DimensionType.SUBJECTS), rd.getPlanAmt().longValue());
        }
        return m;
    }

    @Test
    void analysisShowsTheEffectivePlansOfTheSummaryOrgBeforeAndAfterTheInnerOffset() {
        load(EXAMPLE, MEASURE);
        // loadAnalysisReport takes the header first and null second; the summary-plan call below
        // takes two nulls and the header last.
        Map<String, Long> before = planAmounts(call("analysisReportBizService", "loadAnalysisReport",
                header(InternalOffsetStateType.BEFORE_OFFSET), null));
        Map<String, Long> expected = new TreeMap<>();
        expected.put("180/211", 1800L);
        expected.put("180/212", 400L);
        expected.put("180/217", 400L);
        assertEquals(expected, before);
        // rule ICR01 cancelled 内部往来收款 against 内部往来付款 under 集团总部: 400 each
        Map<String, Long> after = planAmounts(call("sumPlanBizService", "loadSumPlanAnalysisReport", null, null,
                header(InternalOffsetStateType.AFTER_OFFSET)));
        // The expected map is reused, so 180/211 keeps its 1800: the offset only clears the two
        // inner-transfer subjects, each going from 400 to 0.
        expected.put("180/212", 0L);
        expected.put("180/217", 0L);
        assertEquals(expected, after);
    }

    @Test
    void anInnerOffsetIsTakenOnceFromTheSubjectRowsItMerges() {
        // 集团总部's May plans: 内部往来付款 5000 (FPR-0001) and 200 (FPR-6010), offset 600
        load(EXAMPLE, MEASURE, "src/test/resources/analysis-cases.json");
        // Period 191 replaces the header's period. The 217 row merges 5000 and 200 and takes the
        // 600 offset once, giving 5200 - 600 = 4600; taking it once per merged plan would give
        // 4000.
        AnalysisHeader header = header(InternalOffsetStateType.AFTER_OFFSET);
        header.setPeriodId(singletonList(191L));
        Map<String, Long> expected = new TreeMap<>();
        expected.put("180/216", 10000L);
        expected.put("180/217", 4600L);
        assertEquals(expected, planAmounts(call("analysisReportBizService", "loadAnalysisReport", header, null)));
    }

    @Test
    void aDetailAnalysisSortedByCounterpartyPutsTheRowsWithoutOneLast() {
        // 华东公司's audited detail plan: 内部往来收款 with a counterparty, 内部借贷付款 without one
        load(EXAMPLE, MEASURE, "src/test/resources/analysis-detail-sort-cases.json");
        AnalysisHeader header = header(InternalOffsetStateType.BEFORE_OFFSET);
        // Template 50760, period 191 and org 181 narrow the report to one org's detail plan. The
        // subjects are read in report order, so the list checks the sort itself.
        header.setAnalysisTemplateId(50760L);
        header.setPeriodId(singletonList(191L));
        header.setOrg(singletonList(181L));
        FpmOperateResult<?> r = (FpmOperateResult<?>) call("analysisReportBizService", "loadAnalysisReport", header, null);
        assertTrue(r.isSuccess(), String.valueOf(r.getMessageList()));
        List<Object> subjects = new ArrayList<>();
        for (ReportData rd : ((AnalysisReport) r.getData()).getReportDataList()) {
            subjects.add(rd.getDimValByDimType(DimensionType.SUBJECTS));
        }
        // The row with a counterparty (212) must come before the one without (218).
        assertEquals(Arrays.asList(212L, 218L), subjects);
    }

    @Test
    void multidimensionalQueryReadsOnlyTheReportsOfTheAskedStatuses() {
        load(EXAMPLE, MEASURE);
        // Saving synthesisquerymultidim = "1" under appid fpm switches the analysis to the
        // multidimensional query for this run.
        DynamicObject param = TmcDataServiceHelper.newDynamicObject("bos_appcustomparam");
        param.set("appid", "fpm");
        param.set("synthesisquerymultidim", "1");
        SaveServiceHelper.save(new DynamicObject[]{param});
        AnalysisHeader header = header(InternalOffsetStateType.BEFORE_OFFSET);
        header.setPeriodId(singletonList(191L));
        // With only AUDITED bills of ENABLE status asked for, 180/217 reads 5000. The plan amounts
        // of reports outside these statuses must not be added in.
        header.setBillStateList(singletonList(BillState.AUDITED));
        header.setReportStatusList(singletonList(ReportStatus.ENABLE));
        // the saved May summary of 集团总部 (FPR-S5010) stays out
        Map<String, Long> expected = new TreeMap<>();
        expected.put("180/216", 10000L);
        expected.put("180/217", 5000L);
        assertEquals(expected, planAmounts(call("analysisReportBizService", "loadAnalysisReport", header, null)));
    }
}
