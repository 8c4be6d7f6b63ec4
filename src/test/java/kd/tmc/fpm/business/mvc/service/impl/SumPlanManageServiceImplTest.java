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
        load(EXAMPLE, "examples/fpm-measure.json");
        FpmOperateResult<IReportDataManagerV2> loaded = (FpmOperateResult<IReportDataManagerV2>) call("sumPlanManageService", "load",
                50000L, 100L, new SumPlanHeader(), new FpmPageCacheService("fpm_sumplan_50000"));
        assertTrue(loaded.isSuccess());
        return loaded.getData();
    }

    /** The subject of each sheet row. */
    private static Map<Integer, Object> rowSubjects(IReportDataManagerV2 manager) {
        Map<Integer, Object> rowSubject = new HashMap<>();
        for (ReportCalcVal header : manager.getReportCalcModel().getRowDimValList()) {
            rowSubject.put(header.getRow(), header.getValue());
        }
        return rowSubject;
    }

    private static int rowOf(Map<Integer, Object> rowSubject, long subjectId) {
        return rowSubject.entrySet().stream().filter(e -> Long.valueOf(subjectId).equals(e.getValue())).findFirst().get().getKey();
    }

    @Test
    void theSheetShowsTheSummaryReportAndSavesAnEditedCell() {
        IReportDataManagerV2 manager = loadSheet();
        assertEquals(50100L, manager.getReportId());
        Map<Integer, Object> rowSubject = rowSubjects(manager);
        CellDataSource cells = manager.buildCellDataSource();
        Map<Object, Object> bySubject = new HashMap<>();
        cells.getAllCells().forEach(c -> bySubject.put(rowSubject.get(c.getRow()), c.getValue()));
        assertEquals(0, new BigDecimal(1000).compareTo((BigDecimal) bySubject.get(211L)));
        assertEquals(0, new BigDecimal(300).compareTo((BigDecimal) bySubject.get(212L)));
        assertEquals(null, bySubject.get(213L));

        cells.setValue(rowOf(rowSubject, 213L), cells.getAllCells().get(0).getCol(), new BigDecimal(50));
        assertTrue(((FpmOperateResult<?>) call("sumPlanManageService", "save", manager, cells)).isSuccess());
        JSONObject newRow = updated("fpm_report").getJSONObject(0).getJSONObject("changes").getJSONObject("maindimentry")
                .getJSONArray("created").getJSONObject(0);
        assertEquals(213L, newRow.getLongValue("subjectmem"));
        assertEquals(180L, newRow.getLongValue("orgmem"));
        assertEquals(50, newRow.getIntValue("planamt"));
        assertTrue(newRow.getBooleanValue("auxiliaryinfo"));
    }

    @Test
    void anEditedSummedCellStaysTheSummedRowThatALaterSumAddsTo() {
        IReportDataManagerV2 manager = loadSheet();
        CellDataSource cells = manager.buildCellDataSource();
        cells.setValue(rowOf(rowSubjects(manager), 211L), cells.getAllCells().get(0).getCol(), new BigDecimal(1234));
        assertTrue(((FpmOperateResult<?>) call("sumPlanManageService", "save", manager, cells)).isSuccess());
        // 华南's plan (211: 500) is summed in afterwards
        assertEquals("acked", mq("fpm.sum_plan_sum", JSON.parseObject("{\"businesstype\": \"fpm_sumplan_sum\", \"msgcontent\": \"[50000]\"}")));
        List<ReportData> rows211 = FpmServiceFactory.getBizService(IReportRepository.class).loadReportWithAllDimension(50100L).getReportDataList().stream()
                .filter(rd -> Long.valueOf(211L).equals(rd.getDimValByDimType(DimensionType.SUBJECTS))).collect(Collectors.toList());
        assertEquals(1, rows211.size());
        assertFalse(rows211.get(0).isAuxiliaryInfo());
        assertEquals(0, new BigDecimal(1734).compareTo(rows211.get(0).getPlanAmt()));
    }
}
