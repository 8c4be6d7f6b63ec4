/*
 * Deletes main report 40101 from the case data and checks that its saved sub table 40104 is
 * deleted with it and that the counts on summary record 40050 drop to zero.
 */
package kd.tmc.fpm.business.opservice.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.deleted;
import static standin.JobTestSupport.load;
import static standin.JobTestSupport.op;
import static standin.JobTestSupport.stored;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** fpm_report delete: ReportProcessDeleteService deletes a report with its saved sub tables and recounts the summary record. */
class ReportProcessDeleteServiceTest {

    @Test
    void deletingAMainTableTakesItsSavedSubTableAndLowersTheSummaryRecordsCounts() {
        load(EXAMPLE, "src/test/resources/jobsB1-cases.json");
        assertTrue(op("fpm_report", "delete", 40101L).isSuccess());
        // The deleted ids are sorted, so the check does not depend on the order of deletion.
        assertEquals(Arrays.asList(40101L, 40104L), deleted("fpm_report").stream().map(o -> ((JSONObject) o).getLong("id")).sorted()
                .collect(Collectors.toList()));
        // After both deletions, the sub plan count and the unreported count on 40050 are each 0.
        assertEquals(0, stored(40050L).getInt("subplannum"));
        assertEquals(0, stored(40050L).getInt("unreportedplannum"));
    }
}
