/*
 * Runs fpm_report submitop over the example and case data, then checks status, flags and the plan
 * amounts that planAmounts returns as a map keyed by subject id. The cases cover a late report
 * refused next to a valid one, an already filled report, subject trees and formulas, a sub table
 * feeding its main report, the single-report route, and the threaded route chosen by an app
 * parameter. Each test loads its own data.
 */
package kd.tmc.fpm.business.opservice.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.errors;
import static standin.JobTestSupport.load;
import static standin.JobTestSupport.op;
import static standin.JobTestSupport.planAmounts;
import static standin.JobTestSupport.stored;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/** fpm_report submitop: ReportPlanSubmitValidator, then ReportPlanSubmitService fills and saves each report. */
class ReportPlanSubmitServiceTest {

    @Test
    void submitFillsTheReportAndSumsItsSubjectsWhileALateReportIsStopped() {
        load(EXAMPLE);
        // Submitting two ids in one call shows the refusal is per report: 40102 fails on its
        // deadline and stays A, while 40101 goes to B.
        OperationResult r = op("fpm_report", "submitop", 40101L, 40102L);
        assertEquals(Collections.singletonList("已超过“华南公司下一编报月资金计划”的申报截止时间，暂不允许提交，请确认后再处理。"), errors(r));
        assertEquals(Collections.singletonList(40101L), r.getSuccessPkIds());
        assertEquals("A", stored(40102L).getString("billstatus"));
        DynamicObject report = stored(40101L);
        assertEquals("B", report.getString("billstatus"));
        assertTrue(report.getBoolean("initflag"));
        // every subject of the template gets its row; 经营收款 and 经营付款 sum their children
        assertEquals("{210=8000, 211=5000, 212=3000, 213=0, 215=2000, 216=2000, 217=0, 218=0}", planAmounts(40101L).toString());
    }

    @Test
    void anInitialisedDetailReportKeepsItsRows() {
        load(EXAMPLE);
        // 30102 already has rows, so submit keeps its two amounts (50 on 213 and 100 on 217), adds
        // no others, and leaves zeroreport false.
        assertTrue(op("fpm_report", "submitop", 30102L).isSuccess());
        assertEquals("{213=50, 217=100}", planAmounts(30102L).toString());
        assertFalse(stored(30102L).getBoolean("zeroreport"));
    }

    @Test
    void aThreeLevelSubjectTreeSumsEveryLevel() {
        load(EXAMPLE, "src/test/resources/subject-tree-cases.json");
        assertTrue(op("fpm_report", "submitop", 40101L).isSuccess());
        // 销售收款 (211) now sums its own children 100 + 200, and 经营收款 (210) sums 211 and 212
        assertEquals("{210=3300, 211=300, 212=3000, 213=0, 215=2000, 216=2000, 217=0, 218=0, 18001=100, 18002=200}",
                planAmounts(40101L).toString());
    }

    @Test
    void aFormulaSubjectSubtractsEveryAccountOfABracketedSum() {
        // The case file gives subject 210 a formula that subtracts a bracketed sum of two
        // subjects.
        load(EXAMPLE, "src/test/resources/subject-formula-bracket-cases.json");
        assertTrue(op("fpm_report", "submitop", 40101L).isSuccess());
        // 经营收款 (210) is [211]-([212]+[213]): 5000 - (3000 + 1000)
        assertEquals(Long.valueOf(1000L), planAmounts(40101L).get(210L));
    }

    @Test
    void aSubTableSumsIntoItsMainReportOnASystemWithoutAMetricDimension() {
        load(EXAMPLE, "src/test/resources/jobsB1-cases.json");
        // 销售收款 (211) of FPR-NM-01 is filled by its sub table 40104, which plans 620 on it
        DynamicObject tpl = stored(40100L);
        // Subject row 1 of template 40100 is switched to detail input from sub template 8002, and
        // the sub table gets a row of 620 on 211. Both objects are saved before submit reads them.
        tpl.getDynamicObjectCollection("subjecttentry").get(1).set("inputtype", "detail_input");
        tpl.getDynamicObjectCollection("subjecttentry").get(1).set("subtemplate", stored(8002L));
        DynamicObject sub = stored(40104L);
        DynamicObject row = sub.getDynamicObjectCollection("maindimentry").addNew();
        row.set("orgmem", 181L);
        row.set("subjectmem", 211L);
        row.set("periodmem", 40002L);
        row.set("currencymem", 160L);
        row.set("planamt", 620);
        SaveServiceHelper.save(new DynamicObject[]{tpl, sub});
        // The sub table goes first and is submitted and audited, then the main report's submit
        // picks up its 620.
        assertTrue(op("fpm_report", "submitop", 40104L).isSuccess());
        assertTrue(op("fpm_report", "audit", 40104L).isSuccess());
        assertTrue(op("fpm_report", "submitop", 40101L).isSuccess());
        assertEquals(620L, planAmounts(40101L).get(211L));
        // Subject 210 sums its children: 620 from the sub table plus 3000 on 212 gives 3620.
        assertEquals(3620L, planAmounts(40101L).get(210L));
    }

    @Test
    void theSingleReportRouteOnlyFlagsAZeroReport() {
        load(EXAMPLE, "src/test/resources/jobsB1-cases.json");
        // The ReportOpType=op argument selects the single-report route. It sets status B and
        // zeroreport but adds no rows, so maindimentry stays empty.
        assertTrue(op("fpm_report", "submitop", 40104L, "ReportOpType=op").isSuccess());
        assertEquals("B", stored(40104L).getString("billstatus"));
        assertTrue(stored(40104L).getDynamicObjectCollection("maindimentry").isEmpty());
        assertTrue(stored(40104L).getBoolean("zeroreport"));
    }

    @Test
    void threadsSubmitThroughTheNamedServiceAndReportTheOnesThatFail() {
        load(EXAMPLE, "src/test/resources/jobsB1-cases.json");
        // Saving an fpm app parameter with ReportSubmitTaskCount set to 2 is what sends this
        // submit through the threaded route named by the test.
        DynamicObject param = TmcDataServiceHelper.newDynamicObject("bos_appcustomparam");
        param.set("appid", "fpm");
        param.set("ReportSubmitTaskCount", "2");
        SaveServiceHelper.save(new DynamicObject[]{param});
        // 40104 is a sub table of 40101; 40105 has lost its template
        OperationResult r = op("fpm_report", "submitop", 40104L, 40105L);
        // One failing report does not stop the other: 40104 succeeds, and 40105 alone is reported,
        // with one error, and stays A.
        assertEquals(Collections.singletonList(40104L), r.getSuccessPkIds());
        assertEquals(1, r.getAllErrorInfo().size());
        assertEquals("B", stored(40104L).getString("billstatus"));
        assertEquals("A", stored(40105L).getString("billstatus"));
        assertTrue(stored(40104L).getBoolean("initflag"));
    }
}
