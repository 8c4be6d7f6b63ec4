/*
 * Drives the save, enable, disable and delete operations of the cancel rule entity over ids from
 * the example data, sometimes with a case file loaded on top. Each test checks the successful ids
 * and the ordered error messages. Some tests also read the stored rule afterwards, through stored,
 * to see its enable flag or whether it still exists. Every test calls load first, which resets the
 * store, so the tests need no shared setup.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.errors;
import static standin.JobTestSupport.load;
import static standin.JobTestSupport.op;
import static standin.JobTestSupport.stored;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

/** The save, enable, disable and delete operations of internal cancel rules (fpm_internalcancelrule). */
class InternalCancelRuleValidatorsTest {

    /**
     * Both case files are loaded after EXAMPLE, on top of it, so a test sees the example data plus
     * the cases.
     */
    private static final String CASES = "src/test/resources/jobsA-cases.json";
    private static final String RULE = "fpm_internalcancelrule";
    private static final String MULTITYPE = "src/test/resources/cancelrule-multitype-cases.json";

    @Test
    void disableStopsRulesStillUsedByUnfinishedBills() {
        load(EXAMPLE);
        // Of three ids only 2002 passes. The two messages come from the refused rules, and the
        // checks below show that a refused rule keeps its old flag.
        OperationResult r = op(RULE, "disable", 2001L, 2002L, 2005L);
        assertEquals(singletonList(2002L), r.getSuccessPkIds());
        assertEquals(asList("禁用失败，所选抵消规则“ICR01，内部往来抵消”已被在途的汇总编报单据“SUM-0001”关联使用，暂不允许操作“禁用”。",
                "禁用失败，根据该勾稽规则确认的内部交易数据对应期间的计划编制单/汇总单未生效。"), errors(r));
        // The enable field holds the string "0" or "1" here, not a boolean, so it is compared as
        // text.
        assertEquals("0", stored(2002L).getString("enable"));
        assertEquals("1", stored(2001L).getString("enable"));
    }

    @Test
    void deleteStopsRulesThatProducedRecords() {
        load(EXAMPLE);
        // Delete removes 2002 from the store, so stored returns null for it. The refused 2001 is
        // still there.
        OperationResult r = op(RULE, "delete", 2001L, 2002L, 2005L);
        assertEquals(singletonList(2002L), r.getSuccessPkIds());
        assertEquals(asList("删除失败，所选抵消规则“ICR01，内部往来抵消”已被汇总编报单据关联使用，不允许操作“删除”。",
                "删除失败，所选规则“ICR05，内部往来勾稽”已存在内部交易池数据，不允许操作“删除”。"), errors(r));
        assertNull(stored(2002L));
        assertNotNull(stored(2001L));
    }

    @Test
    void enableComparesWithEnabledRulesOfTheSameReportType() {
        load(EXAMPLE);
        // In one call 2004 is enabled and 2003 is refused with a single overlap message.
        OperationResult r = op(RULE, "enable", 2003L, 2004L);
        assertEquals(singletonList(2004L), r.getSuccessPkIds());
        assertEquals(singletonList("“内部投资抵消”和“内部往来抵消”的流入方科目设置存在交集，请检查。"), errors(r));
        assertEquals("1", stored(2004L).getString("enable"));
    }

    @Test
    void enableStopsWhileASummaryOfTheReportTypeIsUnderway() {
        load(EXAMPLE, CASES);
        // With only the example data, 2004 was enabled in the test above. Here it is refused once
        // the case file is loaded, so the case data is what stops it, and its flag stays "0".
        OperationResult r = op(RULE, "enable", 2004L);
        assertEquals(singletonList("抵消规则“ICR04”（季度内部往来抵消）适用汇总编报主体“集团总部”、“2024年5月”下存在非暂存状态的汇总处理单。"
                + "请先处理暂存的汇总处理单后，再进行启用操作。"), errors(r));
        assertEquals("0", stored(2004L).getString("enable"));
    }

    @Test
    void enableStopsWhenAnyOfTheRulesReportTypesHasASummaryUnderwayForItsOrgs() {
        load(EXAMPLE, MULTITYPE);
        // ICR31 applies to both report types: the monthly sheet is East's, the quarterly one 集团总部's
        OperationResult r = op(RULE, "enable", 30310L);
        // The message names the org of the quarterly sheet, not the monthly one, yet the rule is
        // still refused.
        assertEquals(singletonList("抵消规则“ICR31”（月季往来抵消）适用汇总编报主体“集团总部”、“2024年5月”下存在非暂存状态的汇总处理单。"
                + "请先处理暂存的汇总处理单后，再进行启用操作。"), errors(r));
        assertEquals("0", stored(30310L).getString("enable"));
    }

    @Test
    void aBlankApplyOrgRowIsIgnoredOnSaveAndEnable() {
        load(EXAMPLE, MULTITYPE);
        // Save of 30320 succeeds on its own before enable is tried on the same rule.
        assertEquals(singletonList(30320L), op(RULE, "save", 30320L).getSuccessPkIds());
        OperationResult r = op(RULE, "enable", 30320L);
        // Enable gives only the summary message, so nothing else in the rule's rows adds an error.
        assertEquals(singletonList("抵消规则“ICR32”（季度借贷抵消）适用汇总编报主体“集团总部”、“2024年5月”下存在非暂存状态的汇总处理单。"
                + "请先处理暂存的汇总处理单后，再进行启用操作。"), errors(r));
    }

    @Test
    void saveChecksSuperiorsItemsApplyOrgsAndStoredRules() {
        load(EXAMPLE, CASES);
        // Six ids give one success, 2002. Each of the five messages starts with the number of the
        // failing rule, and the list must match in this order.
        OperationResult r = op(RULE, "save", 2002L, 2003L, 2101L, 2102L, 2103L, 2104L);
        assertEquals(singletonList(2002L), r.getSuccessPkIds());
        assertEquals(asList(
                "ICR03: 保存失败，未通过抵消规则唯一性校验，与抵消规则“内部往来抵消”的配置项出现重复，编报类型“月度计划”的抵消计划科目范围不允许出现重复。",
                "ICR11: 保存失败，编报主体“华东公司”的上级汇总编报主体“集团总部”未勾选，请确认。",
                "ICR12: 保存失败，规则项上下级计划科目不能同时配置，请检查规则项“明细”、“汇总”的“流入”方计划科目“销售收款”“经营收款”设置。",
                "ICR13: 保存失败。规则项“精确”未配置精确抵消匹配方案。",
                "ICR14: 保存失败。适用汇总编报主体不可重复。"), errors(r));
    }
}
