/*
 * Saves fpm_template, either by id or as an edited, unsaved object, and compares the error list.
 * The tests cover single templates, two templates in one call, uniqueness against another template
 * and the settings of a default statistic template.
 */
package kd.tmc.fpm.business.validate.template;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.errors;
import static standin.JobTestSupport.load;
import static standin.JobTestSupport.op;
import static standin.JobTestSupport.opOn;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** fpm_template save; the validator checks every template of a call. */
class TemplateInfoSaveValidatorTest {

    private static final String CASES = "src/test/resources/jobsA-cases.json";

    @Test
    void fixedTemplateLayout() {
        load(EXAMPLE);
        // 8001 saves with no error and 8003 with one. The next test uses this to show the 8003
        // error is still reported when 8003 follows 8001 in the same call.
        assertEquals(emptyList(), errors(op("fpm_template", "save", 8001L)));
        assertEquals(singletonList("当模板为固定模板时，科目维度不允许作为页面过滤条件。"), errors(op("fpm_template", "save", 8003L)));
    }

    @Test
    void aLaterTemplateOfTheSameCallIsCheckedToo() {
        load(EXAMPLE);
        assertEquals(singletonList("当模板为固定模板时，科目维度不允许作为页面过滤条件。"), errors(op("fpm_template", "save", 8001L, 8003L)));
    }

    @Test
    void mainTableMayNotShareAnOrgWithAnotherMainTable() {
        load(EXAMPLE, CASES);
        String conflict = "当前模板与T01模板的唯一性校验冲突，“组织+模板适用编报类型+币种范围+可选维度的成员范围+模板使用状态”在唯一性校验上不通过，"
                + "存在分配相同的编报主体维度成员“华东公司”，请确认后再次操作。";
        assertEquals(singletonList(conflict), errors(op("fpm_template", "save", 8103L)));
        // the period is not part of the uniqueness: April instead of May clashes all the same
        DynamicObject template = BusinessDataServiceHelper.loadSingle(8103L, "fpm_template");
        // The first plantemplatemember of row 1 in dimsettingentry gets member 50801. The edited
        // template is passed unsaved, so the store still holds the old one.
        template.getDynamicObjectCollection("dimsettingentry").get(1).getDynamicObjectCollection("plantemplatemember").get(0)
                .set("fbasedataid", BusinessDataServiceHelper.loadSingle(50801L, "fpm_member"));
        assertEquals(singletonList(conflict), errors(opOn("fpm_template", "save", template)));
    }

    @Test
    void statisticTemplateNeedsStatusesFiltersAndOneDefault() {
        load(EXAMPLE, CASES);
        DynamicObject template = BusinessDataServiceHelper.loadSingle(8101L, "fpm_template");
        // Only dfquerytpl is changed before the save. The first of the four ordered messages names
        // another template already set as default.
        template.set("dfquerytpl", true);
        assertEquals(asList("保存失败，体系下的可用状态模板“T12 默认统计表”已开启作为默认查询模板，不允许有多个默认模板，请确认。",
                "请选择可查询的计划状态。", "请选择可查询的计划编制单据状态。",
                "保存失败，综合统计查询模板中的“编报主体、币种、期间、计划科目”应设置作为过滤条件，请确认。"),
                errors(opOn("fpm_template", "save", template)));
    }
}
