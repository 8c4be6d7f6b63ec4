package kd.tmc.fpm.business.opservice.report;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.created;
import static standin.JobTestSupport.load;
import static standin.JobTestSupport.op;
import static standin.JobTestSupport.stored;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.operate.result.OperationResult;

/** fpm_reportpreparation genreportop: the reports of a preparation's coming periods, one per template user and period. */
class ReportPreparationGenReportServiceTest {

    @Test
    void generatesTheMissingReportOfTheComingPeriod() {
        load(EXAMPLE);
        assertTrue(op("fpm_reportpreparation", "genreportop", 40010L).isSuccess());
        // the one report that the example lacks: 集团总部's (华东公司's exists as 40101), on a backup of template T01
        JSONArray reports = created("fpm_report");
        assertEquals(1, reports.size());
        JSONObject report = reports.getJSONObject(0);
        assertEquals("集团总部-下一编报月-月度资金计划模板", report.getString("name"));
        assertEquals(180L, report.getLongValue("reportorg"));
        assertEquals(40002L, report.getLongValue("reportperiod"));
        assertEquals(8001L, report.getLongValue("template"));
        assertEquals("A", report.getString("billstatus"));
        assertEquals("reportplan", report.getString("reportplantype"));
        JSONObject backup = created("fpm_templatebak").getJSONObject(0);
        assertEquals(backup.getLongValue("id"), report.getLongValue("templatebak"));
        assertEquals(8001L, backup.getLongValue("templateid"));
        // opens 30 days before the period starts, closes 2 days before it ends at 18:00
        Date start = stored(40002L).getDate("startdate");
        Date end = stored(40002L).getDate("enddate");
        assertEquals(day(start).minusDays(30), day(stored(report.getLongValue("id")).getDate("declarestartdate")));
        assertEquals(day(end).minusDays(2).atTime(18, 0), time(stored(report.getLongValue("id")).getDate("declaredeadline")));
    }

    @Test
    void aSubTemplateOnASecondLevelSubjectGetsItsSubReport() {
        load(EXAMPLE, "src/test/resources/subject-tree-cases.json");
        assertTrue(op("fpm_reportpreparation", "genreportop", 40010L).isSuccess());
        // 集团总部's report of T01 and, for 内部往来收款 (212, under 经营收款), its detail report of T04
        assertEquals(asList(8001L, 30010L), createdTemplateIds());
    }

    @Test
    void aSubReportLeftFromADeletedMainReportIsNotGeneratedAgain() {
        // 集团总部's submitted detail report of T04 outlived its deleted main report of T01
        load(EXAMPLE, "src/test/resources/subject-tree-cases.json", "src/test/resources/reportgen-lone-subreport-cases.json");
        assertTrue(op("fpm_reportpreparation", "genreportop", 40010L).isSuccess());
        assertEquals(asList(8001L), createdTemplateIds());
    }

    @Test
    void aSummaryTemplateOrgMissingFromTheSummaryConfigIsLeftOut() {
        // the released summary template T01-S lists 华东公司, which summary config SC01 does not name
        load(EXAMPLE, "src/test/resources/jobsB1-cases.json", "src/test/resources/reportgen-unconfigured-sumorg-cases.json");
        assertTrue(op("fpm_reportpreparation", "genreportop", 40010L).isSuccess());
        assertEquals(asList(8001L), createdTemplateIds());
    }

    @Test
    void aPreparationWithNothingToGenerateFails() {
        load(EXAMPLE, "src/test/resources/jobsB1-cases.json");
        op("fpm_reportpreparation", "genreportop", 40010L);
        OperationResult again = op("fpm_reportpreparation", "genreportop", 40010L);
        assertFalse(again.isSuccess());
        assertEquals("RP01:所有模板已生成对应的计划单据，不再重复生成。", again.getAllErrorInfo().get(0).getMessage());
        assertTrue(again.getSuccessPkIds().isEmpty());
        assertEquals(1, created("fpm_report").size());
        // a preparation that opens reports only for periods already begun finds none
        OperationResult begun = op("fpm_reportpreparation", "genreportop", 40011L);
        assertEquals("RP02:没有符合条件的期间成员。", begun.getAllErrorInfo().get(0).getMessage());
        assertTrue(begun.getSuccessPkIds().isEmpty());
    }

    private static LocalDate day(Date d) {
        return d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static LocalDateTime time(Date d) {
        return d.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    /** The template ids of the reports the job created, in ascending order. */
    private static List<Long> createdTemplateIds() {
        return created("fpm_report").toJavaList(JSONObject.class).stream()
                .map(r -> r.getLong("template")).sorted().collect(Collectors.toList());
    }
}
