/*
 * Runs the confirm operation of two entities over ids from the example data and a case file. Each
 * test checks which ids pass and the exact validator messages, in order.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.errors;
import static standin.JobTestSupport.load;
import static standin.JobTestSupport.op;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

/** The confirm operations of the subject cancel config and currency mapping dialogs. */
class ConfirmValidatorsTest {

    /**
     * Each test starts from a store that load resets, so an operation in one test leaves nothing
     * behind for the next.
     */
    @BeforeEach
    void data() {
        load(EXAMPLE, "src/test/resources/jobsA-cases.json");
    }

    @Test
    void subjectConfigRejectsRepeatedSubjectsAndOneBranch() {
        // Three ids go in and only 4101 comes back as a success. The other two produce the
        // messages below.
        OperationResult r = op("fpm_subjectcancelconfig", "confirm", 4101L, 4102L, 4103L);
        assertEquals(singletonList(4101L), r.getSuccessPkIds());
        // The error list is compared as a whole, so one extra message or a change in their order
        // fails the test.
        assertEquals(asList("同一个分支的上下级计划科目“经营收款;内部往来收款”。", "第1行与第3行科目重复，请确认。"), errors(r));
    }

    @Test
    void currencyMapNeedsRowsWithBothCurrencies() {
        // Four ids give four messages but only one success, 4001. The compared list fixes both the
        // row order and the field order of the blank-field messages.
        OperationResult r = op("fpm_currencymapconfig", "confirm", 4001L, 4002L, 4003L, 4004L);
        assertEquals(singletonList(4001L), r.getSuccessPkIds());
        assertEquals(asList("第1行分录“汇总的币种成员”不能为空。", "第1行分录“下级主体的报送币种”不能为空。",
                "第2行分录“汇总的币种成员”不能为空。", "请至少设置一条币种折算映射方案。"), errors(r));
    }
}
