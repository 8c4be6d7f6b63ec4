package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.created;
import static standin.JobTestSupport.load;
import static standin.JobTestSupport.task;

import org.junit.jupiter.api.Test;

/** ReportGenTask runs genreportop on every enabled report preparation. */
class ReportGenTaskTest {

    @Test
    void generatesTheReportsOfTheEnabledPreparations() {
        // the cases add a preparation that finds no period (logged) and a disabled one
        load(EXAMPLE, "src/test/resources/jobsB1-cases.json");
        task(ReportGenTask.class);
        assertEquals(1, created("fpm_report").size());
        assertEquals(180L, created("fpm_report").getJSONObject(0).getLongValue("reportorg"));
    }
}
