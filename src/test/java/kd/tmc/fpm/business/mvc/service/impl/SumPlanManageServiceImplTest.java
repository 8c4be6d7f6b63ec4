/*
 * Tests the summary plan sheet service. loadSheet loads record 50000's sheet for system 100 with
 * an empty SumPlanHeader and a page cache named after the record. cellsBySubject maps each subject
 * to its data cell by matching row headers and data cells on row number. saveEdited builds a
 * one-cell CellDataSource from JSON and passes it to save. Saved rows are checked either in the
 * change log that updated returns, or by reading the report back through IReportRepository.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.call;
import static standin.JobTestSupport.load;
import static standin.JobTestSupport.mq;
import static standin.JobTestSupport.updated;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;

/** The summary plan sheet (service.sumPlanManageService): loading the summary report of record 50000 and saving an edited cell. */
class SumPlanManageServiceImplTest {

    private static IReportDataManagerV2 loadSheet() {
        // Loads the data on every call, so each test starts from the example plus the measure
        // fixture.
        load(EXAMPLE, "examples/fpm-measure.json");
        FpmOperateResult<IReportDataManagerV2> loaded = (FpmOperateResult<IReportDataManagerV2>) call("sumPlanManageService", "load",
                50000L, 100L, new SumPlanHeader(), new FpmPageCacheService("fpm_sumplan_50000"));
        assertTrue(loaded.isSuccess());
        return loaded.getData();
    }

    /** The loaded data cell of each subject row. */
    private static Map<Object, ReportCalcVal> cellsBySubject(IReportDataManagerV2 manager) {
        // Row number to the value of that row's header; if a row has several header cells, the
        // last one read wins.
        Map<Integer, Object> rowSubject = new HashMap<>();
        for (ReportCalcVal header : manager.getReportCalcModel().getRowDimValList()) {
            rowSubject.put(header.getRow(), header.getValue());
        }
        Map<Object, ReportCalcVal> cells = new HashMap<>();
        // Each data cell is keyed by its row's subject. A row with two data cells keeps only the
        // last, and a cell on a row with no header is stored under key null.
        manager.getReportCalcModel().getDataValList().forEach(c -> cells.put(rowSubject.get(c.getRow()), c));
        return cells;
    }

    /** Saves the sheet as the summary plan form does, with the one cell edited, the cells read from JSON as the call's argument. */
    private static boolean saveEdited(IReportDataManagerV2 manager, long subjectId, int value) {
        // subjectId is boxed to Long, so it only finds header values that are Long.
        ReportCalcVal cell = cellsBySubject(manager).get(subjectId);
        // The JSON gives the cell's own row and column with the new value, read into
        // CellDataSource the way the form's argument would be.
        CellDataSource cells = JSON.parseObject(String.format("{\"cells\": [{\"row\": %d, \"col\": %d, \"value\": %d}]}",
                cell.getRow(), cell.getCol(), value), CellDataSource.class);
        return ((FpmOperateResult<?>) call("sumPlanManageService", "save", manager, cells)).isSuccess();
    }

    @Test
    void theSheetShowsTheSummaryReportAndSavesAnEditedCell() {
        IReportDataManagerV2 manager = loadSheet();
        assertEquals(50100L, manager.getReportId());
        Map<Object, ReportCalcVal> cells = cellsBySubject(manager);
        assertEquals(0, new BigDecimal(1000).compareTo((BigDecimal) cells.get(211L).getValue()));
        assertEquals(0, new BigDecimal(300).compareTo((BigDecimal) cells.get(212L).getValue()));
        // Subject 213 has no value before the edit; saving 50 creates a new row instead of
        // updating one.
        assertEquals(null, cells.get(213L).getValue());

        assertTrue(saveEdited(manager, 213L, 50));
        // The first fpm_report update lists the new row under maindimentry's created entries.
        JSONObject newRow = updated("fpm_report").getJSONObject(0).getJSONObject("changes").getJSONObject("maindimentry")
                .getJSONArray("created").getJSONObject(0);
        assertEquals(213L, newRow.getLongValue("subjectmem"));
        assertEquals(180L, newRow.getLongValue("orgmem"));
        assertEquals(50, newRow.getIntValue("planamt"));
        // The new row is marked auxiliaryinfo, with org 180 and amount 50.
        assertTrue(newRow.getBooleanValue("auxiliaryinfo"));
    }

    @Test
    void anEditedSummedCellStaysTheSummedRowThatALaterSumAddsTo() {
        assertTrue(saveEdited(loadSheet(), 211L, 1234));
        // 华南's plan (211: 500) is summed in afterwards
        assertEquals("acked", mq("fpm.sum_plan_sum", JSON.parseObject("{\"businesstype\": \"fpm_sumplan_sum\", \"msgcontent\": \"[50000]\"}")));
        List<ReportData> rows211 = FpmServiceFactory.getBizService(IReportRepository.class).loadReportWithAllDimension(50100L).getReportDataList().stream()
                .filter(rd -> Long.valueOf(211L).equals(rd.getDimValByDimType(DimensionType.SUBJECTS))).collect(Collectors.toList());
        // After the sum there is still a single row for 211. It is no longer auxiliary and holds
        // 1234 + 500 = 1734.
        assertEquals(1, rows211.size());
        assertFalse(rows211.get(0).isAuxiliaryInfo());
        assertEquals(0, new BigDecimal(1734).compareTo(rows211.get(0).getPlanAmt()));
    }

    @Test
    void aDetailSheetSavesAnEditedDimensionOfARowWhoseAmountIsUnchanged() {
        load(EXAMPLE, "examples/fpm-measure.json", "src/test/resources/sumplan-detail-sheet-cases.json");
        IReportDataManagerV2 manager = ((FpmOperateResult<IReportDataManagerV2>) call("sumPlanManageService", "load",
                59000L, 100L, new SumPlanHeader(), new FpmPageCacheService("fpm_sumplan_59000"))).getData();
        // row 59110: its subject 212 is changed to 213, its amount of 100 is sent as it stands
        List<ReportCalcVal> row = manager.getReportCalcModel().getDataValList().stream()
                .filter(c -> Long.valueOf(59110L).equals(c.getDataId())).collect(Collectors.toList());
        // The row's subject cell is the one of dimension 173, and its amount cell is the row's
        // data cell.
        ReportCalcVal subject = row.stream().filter(c -> Long.valueOf(173L).equals(c.getDimensionId())).findFirst().get();
        ReportCalcVal amount = row.stream().filter(ReportCalcVal::isDataCell).findFirst().get();
        CellDataSource cells = JSON.parseObject(String.format("{\"cells\": [{\"row\": %d, \"col\": %d, \"value\": 213}, {\"row\": %d, \"col\": %d, \"value\": 100}]}",
                subject.getRow(), subject.getCol(), amount.getRow(), amount.getCol()), CellDataSource.class);
        assertTrue(((FpmOperateResult<?>) call("sumPlanManageService", "save", manager, cells)).isSuccess());
        ReportData saved = FpmServiceFactory.getBizService(IReportRepository.class).loadReportWithAllDimension(59100L).getReportDataList().stream()
                .filter(rd -> Long.valueOf(59110L).equals(rd.getId())).findFirst().get();
        // String.valueOf compares the subject regardless of the type the dimension value is held
        // in.
        assertEquals("213", String.valueOf(saved.getDimValByDimType(DimensionType.SUBJECTS)));
    }
}
