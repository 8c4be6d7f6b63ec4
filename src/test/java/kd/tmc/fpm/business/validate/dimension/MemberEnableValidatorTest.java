/*
 * Enables one period member alone and then together with another id. The first call must be
 * refused and leave the member disabled; the second must enable both.
 */
package kd.tmc.fpm.business.validate.dimension;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.errors;
import static standin.JobTestSupport.load;
import static standin.JobTestSupport.op;
import static standin.JobTestSupport.stored;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

/** fpm_member enable: a period member under a disabled parent waits for its parent. */
class MemberEnableValidatorTest {

    @Test
    void periodMemberNeedsItsParentEnabledFirstOrInTheSameBatch() {
        load(EXAMPLE);
        OperationResult alone = op("fpm_member", "enable", 193L);
        assertEquals(singletonList("启用失败，若需更新明细期间成员使用状态，请针对其上级节点进行“启用”处理。"), errors(alone));
        // The refused call must not change the stored flag. For members that flag is a boolean,
        // read with getBoolean.
        assertFalse(stored(193L).getBoolean("enable"));

        // Passing 193 before 192 in one call still succeeds for both. getSuccessPkIds keeps the
        // order in which the ids were given.
        OperationResult withParent = op("fpm_member", "enable", 193L, 192L);
        assertEquals(asList(193L, 192L), withParent.getSuccessPkIds());
        assertTrue(stored(193L).getBoolean("enable"));
        assertTrue(stored(192L).getBoolean("enable"));
    }
}
