package kd.tmc.fpm.business.mvc.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.call;
import static standin.JobTestSupport.load;
import static standin.JobTestSupport.updated;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;

/** The summary plan sheet (service.sumPlanManageService): loading the summary report of record 50000 and saving an edited cell. */
class SumPlanManageServiceImplTest {

    @Test
    void theSheetShowsTheSummaryReportAndSavesAnEditedCell() {
        load(EXAMPLE, "examples/fpm-measure.json");
        FpmOperateResult<IReportDataManagerV2> loaded = (FpmOperateResult<IReportDataManagerV2>) call("sumPlanManageService", "load",
                50000L, 100L, new SumPlanHeader(), new FpmPageCacheService("fpm_sumplan_50000"));
        assertTrue(loaded.isSuccess());
        IReportDataManagerV2 manager = loaded.getData();
        assertEquals(50100L, manager.getReportId());
        // the subject of each sheet row
        Map<Integer, Object> rowSubject = new HashMap<>();
        for (ReportCalcVal header : manager.getReportCalcModel().getRowDimValList()) {
            rowSubject.put(header.getRow(), header.getValue());
        }
        CellDataSource cells = manager.buildCellDataSource();
        Map<Object, Object> bySubject = new HashMap<>();
        cells.getAllCells().forEach(c -> bySubject.put(rowSubject.get(c.getRow()), c.getValue()));
        assertEquals(0, new BigDecimal(1000).compareTo((BigDecimal) bySubject.get(211L)));
        assertEquals(0, new BigDecimal(300).compareTo((BigDecimal) bySubject.get(212L)));
        assertEquals(null, bySubject.get(213L));

        int row213 = rowSubject.entrySet().stream().filter(e -> Long.valueOf(213L).equals(e.getValue())).findFirst().get().getKey();
        cells.setValue(row213, cells.getAllCells().get(0).getCol(), new BigDecimal(50));
        assertTrue(((FpmOperateResult<?>) call("sumPlanManageService", "save", manager, cells)).isSuccess());
        JSONObject newRow = updated("fpm_report").getJSONObject(0).getJSONObject("changes").getJSONObject("maindimentry")
                .getJSONArray("created").getJSONObject(0);
        assertEquals(213L, newRow.getLongValue("subjectmem"));
        assertEquals(180L, newRow.getLongValue("orgmem"));
        assertEquals(50, newRow.getIntValue("planamt"));
        assertTrue(newRow.getBooleanValue("auxiliaryinfo"));
    }
}
