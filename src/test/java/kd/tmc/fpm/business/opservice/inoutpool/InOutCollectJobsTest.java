/*
 * Exercises the in/out collect bill against freshly loaded example data through its save
 * operation, the upgrade task that recomputes the inner flag, and the cron plan task that
 * generates bills. Each test reloads the data in data(), so no stored state passes between tests.
 * The helpers op and task run an operation or a task, and stored or created read the results back.
 */
package kd.tmc.fpm.business.opservice.inoutpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.created;
import static standin.JobTestSupport.load;
import static standin.JobTestSupport.op;
import static standin.JobTestSupport.stored;
import static standin.JobTestSupport.task;

import java.util.Calendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.task.CronPlanGenInoutCollectBillTask;
import kd.tmc.fpm.business.task.InOutPlanCollectFieldUpgradeTask;
import standin.Values;

/** fpm_inoutcollect save and the two in/out collect tasks. */
class InOutCollectJobsTest {

    @BeforeEach
    void data() {
        // Reloading before each test means the cron test's second run sees only the bill that its
        // own first run created.
        load(EXAMPLE);
    }

    @Test
    void saveSetsInnerFlagAndFundOrg() {
        // Saving three bills in one call shows the fields are set per bill: 9001 and 9003 come out
        // inner, 9002 does not, and only 9001 gets fund org 130.
        assertTrue(op("fpm_inoutcollect", "save", 9001L, 9002L, 9003L).isSuccess());
        DynamicObject customer = stored(9001L);
        assertTrue(customer.getBoolean("innerinoutflag"));
        assertEquals(130L, customer.getLong("fundorg.id"));
        DynamicObject supplier = stored(9002L);
        assertFalse(supplier.getBoolean("innerinoutflag"));
        assertNull(supplier.getDynamicObject("fundorg"));
        assertTrue(stored(9003L).getBoolean("innerinoutflag"));
    }

    @Test
    void upgradeTaskRecomputesTheInnerFlag() {
        task(InOutPlanCollectFieldUpgradeTask.class);
        assertTrue(stored(9001L).getBoolean("innerinoutflag"));
        assertFalse(stored(9002L).getBoolean("innerinoutflag"));
        assertTrue(stored(9003L).getBoolean("innerinoutflag"));
        // Unlike save, the upgrade task leaves fund org empty on 9001, so it touches only the
        // inner flag.
        assertNull(stored(9001L).getDynamicObject("fundorg"));
    }

    @Test
    void cronPlanMakesOneBillPerOccurrenceOnce() {
        // A window of futuredays=6 covers less than a week ahead, and plan 9101 falls due once
        // within it, on a Monday.
        task(CronPlanGenInoutCollectBillTask.class, "futuredays=6");
        JSONArray bills = created("fpm_inoutcollect");
        assertEquals(1, bills.size());
        JSONObject bill = bills.getJSONObject(0);
        Calendar day = Calendar.getInstance();
        day.setTime(Values.parseDate(bill.getString("expectdate")));
        assertEquals(Calendar.MONDAY, day.get(Calendar.DAY_OF_WEEK));
        assertEquals("fpm_cronplanmaintain", bill.getString("sourcebill"));
        assertEquals(9101L, bill.getLongValue("sourcebillid"));
        assertEquals(50000L, bill.getLongValue("currentplanamount"));
        assertEquals(130L, bill.getLongValue("fundorg"));
        // the save operation numbers the new bill by its code rule
        assertNotNull(bill.getString("billno"));

        // A second run over the same window must find the occurrence already billed, so the count
        // of created bills stays at one.
        task(CronPlanGenInoutCollectBillTask.class, "futuredays=6");
        assertEquals(1, created("fpm_inoutcollect").size());
    }
}
