/*
 * Sends report-generation messages through the fpm.default queue with mq, after loading the
 * example data, and checks the fpm_report records they create. The message helper builds the
 * two-field envelope that both tests send, businesstype and msgcontent, where msgcontent carries a
 * JSON array of ids as text.
 */
package kd.tmc.fpm.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.created;
import static standin.JobTestSupport.load;
import static standin.JobTestSupport.mq;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The report generation messages on fpm.default: GenReportConsumer and GenFixedFreqReportConsumer. */
class GenReportConsumerTest {

    @Test
    void aGenerateMessageGeneratesThePreparationsReports() {
        load(EXAMPLE);
        // "acked" is the reply for an accepted message, and the first report created then has to
        // belong to org 180.
        assertEquals("acked", mq("fpm.default", message("fpm_gen_report", "[40010]")));
        assertEquals(180L, created("fpm_report").getJSONObject(0).getLongValue("reportorg"));
    }

    @Test
    void theFixedFrequencyMessageRunsOnlyEnabledPreparations() {
        load(EXAMPLE, "src/test/resources/jobsB1-cases.json");
        mq("fpm.default", message("fpm_gen_fixed_freq_report", "[40012]"));
        // With 40012 alone no report is created. Adding 40010 to the list then yields exactly one
        // report under the jobsB1 cases.
        assertEquals(0, created("fpm_report").size());
        mq("fpm.default", message("fpm_gen_fixed_freq_report", "[40010, 40012]"));
        assertEquals(1, created("fpm_report").size());
    }

    private static JSONObject message(String type, String content) {
        JSONObject m = new JSONObject();
        m.put("businesstype", type);
        m.put("msgcontent", content);
        return m;
    }
}
