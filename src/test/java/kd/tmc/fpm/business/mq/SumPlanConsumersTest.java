/*
 * Tests the summing and offset-amount messages, and holds the helpers that the sequential-task
 * test imports. message reads a JSON envelope from the examples directory. report loads a report
 * with all dimensions through the report repository. amounts, map and sumStatus turn results into
 * ordered maps, so assertEquals can compare them directly. Messages go through mq to
 * fpm.sum_plan_sum or fpm.default, and the reply text tells whether one was acked or discarded.
 */
package kd.tmc.fpm.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.load;
import static standin.JobTestSupport.mq;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/** The summary plan messages to FpmMQConsumer: summing (ReportSummaryConsumer) and offset amounts (SumPlanOffSetAmtConsumer). */
class SumPlanConsumersTest {

    static JSONObject message(String file) {
        try {
            // The path is relative to the working directory and the file is decoded as UTF-8. An
            // IOException is rethrown unchecked so that callers need no throws clause.
            return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples", file)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Report report(long id) {
        return FpmServiceFactory.getBizService(IReportRepository.class).loadReportWithAllDimension(id);
    }

    /** Subject id to the plan (or offset) amount of the report's rows that have one. */
    static Map<Long, Long> amounts(long reportId, boolean offset) {
        // Drops rows whose chosen amount is zero and keys the rest by their subject value. Rows
        // that share a subject are added with Long::sum, so rows for 212 at 200 and 300 give
        // 212→500. longValue drops any fraction.
        return report(reportId).getReportDataList().stream().filter(rd -> (offset ? rd.getOffsetAmt() : rd.getPlanAmt()).signum() != 0)
                .collect(Collectors.toMap(rd -> (Long) rd.getDimValByDimType(DimensionType.SUBJECTS),
                        rd -> (offset ? rd.getOffsetAmt() : rd.getPlanAmt()).longValue(), Long::sum, TreeMap::new));
    }

    /**
     * Arguments are read as key, amount pairs, so map(211, 1500, 212, 500) gives {211=1500,
     * 212=500}. An odd count throws on the last key.
     */
    static Map<Long, Long> map(long... keyAndAmount) {
        Map<Long, Long> m = new TreeMap<>();
        for (int i = 0; i < keyAndAmount.length; i += 2) {
            m.put(keyAndAmount[i], keyAndAmount[i + 1]);
        }
        return m;
    }

    static Map<Long, SumPlanReport.SumStatus> sumStatus(long sumReportId) {
        // The cast requires a summary report. toMap throws if two records share a sub-report id.
        return ((SumPlanReport) report(sumReportId)).getSunReportSumRecordList().stream()
                .collect(Collectors.toMap(SumPlanReport.SunReportSumRecord::getSunReportId, SumPlanReport.SunReportSumRecord::getSumStatus));
    }

    @Test
    void sumMessageAddsTheReportedPlansNotSummedYet() {
        load(EXAMPLE);
        assertEquals("acked", mq("fpm.sum_plan_sum", message("sumplan-sum.json")));
        // 华东 was summed before; 华南's 500 / 200 / 300 come in once
        assertEquals(map(211, 1500, 212, 500, 217, 500), amounts(50100L, false));
        assertEquals(SumPlanReport.SumStatus.SUMMED, sumStatus(50100L).get(50120L));
        // Once 50120 is SUMMED, sending the same message again leaves the totals as they were.
        mq("fpm.sum_plan_sum", message("sumplan-sum.json"));
        assertEquals(map(211, 1500, 212, 500, 217, 500), amounts(50100L, false));
    }

    @Test
    void offsetAmountMessageWritesTheKeptOffsetsOnTheSummaryRows() {
        load(EXAMPLE);
        assertEquals("acked", mq("fpm.default", message("sumplan-offsetamt.json")));
        assertEquals(map(212, 400, 217, 400), amounts(50150L, true));
    }

    @Test
    void aMessageOfAnotherBusinessTypeIsDiscarded() {
        load(EXAMPLE);
        JSONObject message = message("sumplan-sum.json");
        // Only the business type changes. The reply is discarded, and the summary keeps the
        // example's starting amounts.
        message.put("businesstype", "fpm_unknown");
        assertEquals("discarded", mq("fpm.sum_plan_sum", message));
        assertEquals(map(211, 1000, 212, 300, 217, 200), amounts(50100L, false));
    }
}
