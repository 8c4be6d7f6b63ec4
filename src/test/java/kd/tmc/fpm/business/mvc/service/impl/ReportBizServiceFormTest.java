/*
 * Drives the report service through the JobTestSupport helpers. Each test loads the example data,
 * sometimes with extra fixtures, then calls a service method by name with call. It checks either
 * the returned Report or ReportCalcModel, or the amounts and fields read back from storage. Tests
 * that need changed data first edit a DynamicObject from stored and save it with
 * SaveServiceHelper, so the later service call reads the change. The private helpers at the end
 * load a report, load report 30101's sheet model for a given executor type, and read one
 * dimension's member scope from a report's template; both loaders assert success before returning
 * data.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.call;
import static standin.JobTestSupport.load;
import static standin.JobTestSupport.op;
import static standin.JobTestSupport.planAmounts;
import static standin.JobTestSupport.stored;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;

/** The report form's service reportBizService: a report loaded for display, edited and saved. */
class ReportBizServiceFormTest {

    @Test
    void aLoadedReportIsScopedToItsOrgPeriodAndSubjects() {
        // Every test loads the data it needs itself; the class has no shared setup method.
        load(EXAMPLE);
        Report report = loadReport(40101L);
        // Each scope is the member id list of the first template dimension of that type, compared
        // in order.
        assertEquals(Collections.singletonList(181L), scope(report, DimensionType.ORG));
        assertEquals(Collections.singletonList(40002L), scope(report, DimensionType.PERIOD));
        assertEquals(Arrays.asList(210L, 211L, 212L, 213L, 215L, 216L, 217L, 218L), scope(report, DimensionType.SUBJECTS));
        assertEquals(3, report.getReportDataList().size());
    }

    @Test
    void savingAnEditedReportRecalculatesItsSummarySubjects() {
        load(EXAMPLE);
        // The submit and unsubmit round trip runs before the edit, so the save below is checked on
        // the report in the state unsubmit leaves.
        op("fpm_report", "submitop", 40101L);
        op("fpm_report", "unsubmit", 40101L);
        Report report = loadReport(40101L);
        // Every row of subject 212 is set to 4000. The Long.valueOf wrapper is needed because
        // getDimValByDimType returns an Object, and Long.equals matches only another Long of the
        // same value.
        report.getReportDataList().stream().filter(rd -> Long.valueOf(212L).equals(rd.getDimValByDimType(DimensionType.SUBJECTS)))
                .forEach(rd -> rd.setPlanAmt(new BigDecimal("4000")));
        FpmOperateResult<?> saved = (FpmOperateResult<?>) call("reportBizService", "saveReport", report,
                new DimensionRepository().loadSystem(100L));
        assertTrue(saved.isSuccess());
        // 212 holds the edited 4000, and summary subject 210 reads 9000, a value the edit never
        // set, so it comes from the recalculation saveReport runs.
        assertEquals(Long.valueOf(4000L), planAmounts(40101L).get(212L));
        assertEquals(Long.valueOf(9000L), planAmounts(40101L).get(210L));
    }

    @Test
    void aBillNotYetAppliedThatASavedRowNowUsesIsApplying() {
        load(EXAMPLE);
        DynamicObject bill = stored(9001L);
        // The bill is stored as not_apply before the report is loaded, so the save below sees it
        // as not yet applied.
        bill.set("applystatus", "not_apply");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        Report report = loadReport(40101L);
        // Rows of subject 211 get bill 9001 as their one source id.
        report.getReportDataList().stream().filter(rd -> Long.valueOf(211L).equals(rd.getDimValByDimType(DimensionType.SUBJECTS)))
                .forEach(rd -> rd.setSourceIdList(new ArrayList<>(Collections.singletonList(9001L))));
        assertTrue(((FpmOperateResult<?>) call("reportBizService", "saveReport", report, new DimensionRepository().loadSystem(100L))).isSuccess());
        // Status and the entry rows' report ids are joined into one string, so one assertion
        // checks both: status applying, and exactly one entry pointing at report 40101.
        assertEquals("applying [40101]", stored(9001L).getString("applystatus") + " " + stored(9001L).getDynamicObjectCollection("entryentity").stream()
                .map(row -> row.getLong("entry_relateplanreportid")).collect(Collectors.toList()));
    }

    @Test
    void aFormulaSubjectWithABracketedSumGetsItsCellFormula() {
        load(EXAMPLE, "examples/fpm-measure.json", "src/test/resources/subject-formula-bracket-cases.json");
        // The last argument chooses the data process executor; other tests compare TYPE_REPORT
        // with TYPE_EXPORT on the same report.
        FpmOperateResult<?> loaded = (FpmOperateResult<?>) call("reportBizService", "loadReportDataManager", 40101L, 100L, null, "p", ReportDataProcessExecutorFactory.TYPE_REPORT);
        assertTrue(loaded.isSuccess());
        // 经营收款 (210, row 2) is [211]-([212]+[213]) with 5000, 3000 and 1000
        ReportCalcVal cell = ((IReportDataManager) loaded.getData()).getReportCalcModel().getDataValList().stream()
                .filter(v -> v.getRow() == 2).findFirst().get();
        // The brackets survive into the cell formula, and the value is 5000 - (3000 + 1000) =
        // 1000.
        assertEquals("B4-(B5+B6) = 1000", cell.getExcelFormula() + " = " + cell.getValue());
    }

    @Test
    void theExportedDetailSheetSplitsTheCounterpartyColumnIntoCodeAndName() {
        load(EXAMPLE, "examples/fpm-measure.json");
        // Only the export executor adds a second header row, row 1, which splits column 4 into 编码
        // at column 4 and 名称 at column 5; the report executor keeps just the row 0 header.
        assertEquals("[0:4=对手方名称, 1:4=编码, 1:5=名称]", counterpartyHeader(ReportDataProcessExecutorFactory.TYPE_EXPORT));
        assertEquals("[0:4=对手方名称]", counterpartyHeader(ReportDataProcessExecutorFactory.TYPE_REPORT));
    }

    @Test
    void theExportedCounterpartyCodeAndNameAreTextCellsOutOfTheTotal() {
        load(EXAMPLE, "examples/fpm-measure.json");
        // the second row has no counterparty, and the template gets a total row
        DynamicObject report = stored(30101L);
        report.getDynamicObjectCollection("detaildimentry").removeIf(row -> row.getLong("id") == 30162L);
        DynamicObject template = stored(30011L);
        // istotalrow becomes true only for the PlanAmount dimension row and false for every other
        // row.
        template.getDynamicObjectCollection("dimsettingentry").forEach(row -> row.set("istotalrow", "PlanAmount".equals(row.getString("dimnumber"))));
        SaveServiceHelper.save(new DynamicObject[]{report, template});
        // Row 2 carries the counterparty code and name; rows 3 and 4 have null values. Every cell
        // is TEXT, and none prints " data ", so none is a data cell.
        assertEquals("[2:4=ORG03 TEXT, 2:5=华南公司 TEXT, 3:4=null TEXT, 3:5=null TEXT, 4:4=null TEXT, 4:5=null TEXT]",
                sheet(ReportDataProcessExecutorFactory.TYPE_EXPORT).getDataValList().stream().filter(v -> Long.valueOf(30001L).equals(v.getDimensionId()))
                        .map(v -> v.getRow() + ":" + v.getCol() + "=" + v.getValue() + (v.isDataCell() ? " data " : " ") + v.getValueType().getReportCellType())
                        .collect(Collectors.toList()).toString());
    }

    @Test
    void aFlattenedSubjectColumnShowsTheAmountOnlyUnderTheRowsOwnSubject() {
        load(EXAMPLE, "examples/fpm-measure.json");
        DynamicObject template = stored(30011L);
        // isopen becomes true only for the Subjects dimension, and false for every other dimension
        // row.
        template.getDynamicObjectCollection("dimsettingentry").forEach(row -> row.set("isopen", "Subjects".equals(row.getString("dimnumber"))));
        SaveServiceHelper.save(new DynamicObject[]{template});
        // columns 0-3 are the subjects 212, 213, 217 and 218; the rows plan 100 on 212 and 80 on 218
        assertEquals("[2:0=100, 2:1=null, 2:2=null, 2:3=null, 3:0=null, 3:1=null, 3:2=null, 3:3=80]",
                sheet(ReportDataProcessExecutorFactory.TYPE_REPORT).getDataValList().stream().filter(v -> v.getCol() < 4)
                        .map(v -> v.getRow() + ":" + v.getCol() + "=" + v.getValue()).collect(Collectors.toList()).toString());
    }

    /** The header cells of the counterparty-name column (dimension 30001) of detail report 30101's sheet. */
    private static String counterpartyHeader(int executorType) {
        // Each header cell prints as row:col=display value, in the model's list order.
        return sheet(executorType).getColDimValList().stream()
                .filter(v -> Long.valueOf(30001L).equals(v.getDimensionId()))
                .map(v -> v.getRow() + ":" + v.getCol() + "=" + v.getDisplayVal()).collect(Collectors.toList()).toString();
    }

    /**
     * Loads detail report 30101 for system 100 with the given executor and returns its calculation
     * model; the test fails here if the load does not succeed.
     */
    private static ReportCalcModel sheet(int executorType) {
        FpmOperateResult<?> loaded = (FpmOperateResult<?>) call("reportBizService", "loadReportDataManager", 30101L, 100L, null, "p", executorType);
        assertTrue(loaded.isSuccess());
        return ((IReportDataManager) loaded.getData()).getReportCalcModel();
    }

    /**
     * Takes the first template dimension of the given type; get() throws if the template has none.
     */
    private static List<Long> scope(Report report, DimensionType type) {
        return report.getTemplate().getAllTemplateDim().stream().filter(d -> d.getDimType() == type).findFirst().get().getMemberScope();
    }

    /**
     * Casts the result's data to Report only after asserting the load succeeded.
     */
    private static Report loadReport(long reportId) {
        FpmOperateResult<?> loaded = (FpmOperateResult<?>) call("reportBizService", "loadReport", reportId);
        assertTrue(loaded.isSuccess());
        return (Report) loaded.getData();
    }
}
