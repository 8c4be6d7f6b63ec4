/*
 * Saves subject members through opOn, either built in memory by subject or read from a data file
 * with DataFile.newObjects. Each test checks the error messages, the success flag and, through
 * created, which members the save wrote. A member loaded and edited in a test is handed to the
 * operation as it is, so the save sees the edit without it being stored first.
 */
package kd.tmc.fpm.business.validate.dimension;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.created;
import static standin.JobTestSupport.errors;
import static standin.JobTestSupport.load;
import static standin.JobTestSupport.opOn;

import java.io.IOException;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.DataFile;

/** fpm_member save of subject members, as the member form hands them in. */
class SubjectMemberSaveValidatorTest {

    /**
     * Loaded after EXAMPLE only in the tests that need members already linked to a subject.
     */
    private static final String CASES = "src/test/resources/jobsD-cases.json";

    /** The runner's op form with a data file: its member is new, so a stored name refuses it. */
    @Test
    void aNewSubjectOfADataFileIsSavedAndNumberedUnlessItsNameIsStored() throws IOException {
        load(EXAMPLE);
        // The same file-based save runs twice. The first file gives no errors; the second gives a
        // file whose name matches a stored member.
        assertEquals(emptyList(), errors(opOn("fpm_member", "save", DataFile.newObjects(Paths.get("examples/member-new.json"), "fpm_member"))));
        // created lists what changed since the last load, so index 0 is the member just saved.
        // Only the prefix of its number is checked.
        assertTrue(created("fpm_member").getJSONObject(0).getString("number").startsWith("FPM_MEMBER-"));
        assertEquals(singletonList("本次新增的“销售收款”科目成员与系统已存在编码为“1001”科目成员名称一致，请确认后再次操作。"),
                errors(opOn("fpm_member", "save", DataFile.newObjects(Paths.get("examples/member-new-repeated.json"), "fpm_member"))));
    }

    @Test
    void repeatedNumbersStoredNamesAndOppositeFlowsAreRefused() {
        load(EXAMPLE);
        // Parent 210 is loaded and its flow set to out, but it is not stored. It goes into the
        // same call as the new in-flow children so the save can compare them.
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(210L, "fpm_member");
        parent.set("flow", "out");
        OperationResult result = opOn("fpm_member", "save",
                subject("1006", "收款甲", 210L, "in", null), subject("1006", "收款乙", 210L, "in", null),
                subject("1007", "销售收款", 210L, "in", null), subject("2004", "内部调拨付款", 215L, "in", null), parent);
        // The repeated number 1006 gives one message for each of the two members carrying it, not
        // a single message.
        assertEquals(asList("导入失败，本次新增“1006”科目成员编码存在重复，请确认后再次操作。", "导入失败，本次新增“1006”科目成员编码存在重复，请确认后再次操作。",
                "本次新增的“销售收款”科目成员与系统已存在编码为“1001”科目成员名称一致，请确认后再次操作。",
                "上下级科目的流向不能相反，请修改。", "上下级科目的流向不能相反，请修改。"), errors(result));
        // isSuccess is false once any member of the call has an error.
        assertFalse(result.isSuccess());
    }

    @Test
    void anOpeningSubjectIsLinkedByOneClosingSubjectOnly() {
        load(EXAMPLE, CASES);
        // Of the two new members only the first has a link. The single error stops the whole call,
        // since created then lists no member.
        OperationResult result = opOn("fpm_member", "save", subject("1008", "期末收款", 210L, "in", 211L), subject("1009", "其他收款", 210L, "in", null));
        assertEquals(singletonList("保存失败，期初科目“1001销售收款”已被“1004投资收益收款”关联，系统限制同一个期初科目仅允许被一个期末计划科目关联，请确认相关配置。"),
                errors(result));
        assertEquals(0, created("fpm_member").size());
    }

    @Test
    void aLinkedSubjectKeepsItsOwnLinkWhenItsNumberIsChanged() {
        load(EXAMPLE, CASES);
        // The stored member 30006 gets a new number only. The save must not treat it as another
        // member taking its own link, so no error is expected.
        DynamicObject linked = BusinessDataServiceHelper.loadSingle(30006L, "fpm_member");
        linked.set("number", "1014");
        OperationResult result = opOn("fpm_member", "save", linked);
        assertEquals(emptyList(), errors(result));
        assertTrue(result.isSuccess());
    }

    /**
     * Builds an unsaved subject member at level 2 under the given parent, with body system 100 and
     * dimension 173 from the example data. A null linkId leaves linksubject empty.
     */
    private static DynamicObject subject(String number, String name, Long parentId, String flow, Long linkId) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject("fpm_member");
        member.set("number", number);
        member.set("name", name);
        member.set("dimtype", "Subjects");
        member.set("bodysystem", BusinessDataServiceHelper.loadSingle(100L, "fpm_bodysysmanage"));
        member.set("dimension", BusinessDataServiceHelper.loadSingle(173L, "fpm_dimension"));
        member.set("parent", BusinessDataServiceHelper.loadSingle(parentId, "fpm_member"));
        member.set("level", 2);
        member.set("flow", flow);
        member.set("linksubject", linkId == null ? null : BusinessDataServiceHelper.loadSingle(linkId, "fpm_member"));
        return member;
    }
}
