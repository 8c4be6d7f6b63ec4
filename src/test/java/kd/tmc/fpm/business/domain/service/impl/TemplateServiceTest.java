/*
 * Tests of the template service reached by bean name through call, working on fund plan system 100
 * and templates loaded from their repositories. Most checks go through checkTemplate, whose
 * message list is compared as text, where "[]" means the template passed. checkForReleaseOrAssign
 * returns a single message string, where "" means passed. Cases cover new template layouts, save
 * checks, release and assign checks, dragged layouts and period member building. Fixtures are
 * loaded first, and application parameters saved in a test change the limits checked later in that
 * test.
 */
package kd.tmc.fpm.business.domain.service.impl;

import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.call;
import static standin.JobTestSupport.load;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.dto.TemplateParamDTO;

/** The template service that the template form calls by name, with the system and template it loaded. */
class TemplateServiceTest {

    /**
     * The bean name every call in this class goes to.
     */
    private static final String SERVICE = "templateService";
    /**
     * An extra fixture of templates, loaded over the example data in the tests that need templates
     * 8001 and 30040.
     */
    private static final String CASES = "src/test/resources/jobsD-cases.json";

    @SuppressWarnings("unchecked")
    @Test
    void newDetailTemplatePutsTheOrgOnThePageAndTheSubjectFirstAmongTheColumns() {
        load(EXAMPLE);
        // The same info object is reused for the fixed template below, with only the template type
        // changed.
        TemplateBaseInfo info = new TemplateBaseInfo();
        info.setTemplateType(TemplateType.DETAIL);
        info.setTemplateUse(TemplateUseType.PLANING);
        ReportTemplate detail = ((FpmOperateResult<ReportTemplate>) call(SERVICE, "newTemplate", system(), info)).getData();
        // Detail dimensions carry a "d" suffix from ids, so the subject 173 leads the columns,
        // then 171 and 172, then the detail fields 20001, 30001 and 30002.
        assertEquals("[170]", ids(detail.getPageDimList()));
        assertEquals("[173, 171, 172, 20001d, 30001d, 30002d]", ids(detail.getColDimList()));

        info.setTemplateType(TemplateType.FIXED);
        ReportTemplate fixed = ((FpmOperateResult<ReportTemplate>) call(SERVICE, "newTemplate", system(), info)).getData();
        // A fixed template moves 171 onto the page as well, leaving 172 and 173 as its only column
        // and row dimensions.
        assertEquals("[170, 171]", ids(fixed.getPageDimList()));
        // Page entries are dropped and the rest sorted as "id:location", so the check does not
        // depend on the layout list's order.
        assertEquals("[172:COL, 173:ROW]", fixed.getDimLayout().getDimLayoutInfoList().stream().filter(l -> l.getDimLocation() != DimLocation.PAGE)
                .map(l -> l.getDimensionId() + ":" + l.getDimLocation()).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void templateChecksStopAtEmptyScopesHiddenDetailFieldsAndTooManyCells() {
        load(EXAMPLE, CASES);
        // Template 30010 passes the save check with no messages, so the failures below come only
        // from what each case changes.
        assertEquals("[]", check(system(), template(30010L), "save"));
        // Template 8001 fails on a dimension scope, the subject member scope, and the check
        // returns that one message.
        assertEquals("[计划科目维度成员不能为空。]", check(system(), template(8001L), "save"));
        // system() loads a fresh system, so hiding the counterparty-name field here affects only
        // this copy and not the other calls.
        FundPlanSystem hidden = system();
        hidden.getDetailDimensionByDetailType(DetailDimType.COUNTERPARTY_NAME).setVisible(false);
        assertEquals("[明细计划字段“对手方名称”已被设置为不可见，请确认。]", check(hidden, template(30010L), "save"));

        // 4 subject rows x 1 period column x 2 orgs on the second page dimension
        assertEquals("[]", check(system(), template(30040L), "save"));
        // 4 x 1 x 2 = 8 cells pass under the default limit. Saving reportcellmaxsize = 7 for appid
        // fpm makes the same template fail, since 8 > 7.
        DynamicObject limit = BusinessDataServiceHelper.newDynamicObject("bos_appcustomparam");
        limit.set("appid", "fpm");
        limit.set("reportcellmaxsize", "7");
        SaveServiceHelper.save(new DynamicObject[]{limit});
        assertEquals("[行维与页面维成员与列维总数乘积不能超过7，请调整。]", check(system(), template(30040L), "save"));
    }

    @Test
    void releaseNeedsAnUnreleasedTemplateWithTheFormulasOfItsFormulaSubjects() {
        load(EXAMPLE, CASES);
        // Template 30040 is refused because a formula subject in it has no formula expression yet.
        assertEquals("[发布失败，公式项计划科目“经营收款”尚未设置公式表达式，请先在“计划科目”完善公式配置，然后在模板中重选计划科目，且“科目属性设置”中适用公式值不为空时，方可发布。]",
                check(system(), template(30040L), "releaseop"));
        ReportTemplate released = template(30040L);
        // Marking the template released is enough for the check to refuse a second release, before
        // any other check.
        released.setRelease(true);
        assertEquals("已发布的模板不能再发布。", call(SERVICE, "checkForReleaseOrAssign", param(system(), released, "releaseop")));

        // a planning template may not go to an org that audits the summary of its report type
        ReportTemplate planning = template(30040L);
        // Giving the first account setting a formula clears the formula failure above, so the
        // remaining checks can be reached.
        planning.getAccountSettings().get(0).setFormula("[211]+[212]+[213]");
        // Orgs 180 and 181 are assigned, and the config below makes 180 a summary audit node for
        // period type 110.
        planning.setUserIdList(Arrays.asList(180L, 181L));
        SumPlanParamConfigInfo audit = new SumPlanParamConfigInfo();
        audit.setOrgMemberId(180L);
        audit.setSumAuditNode(true);
        SumPlanParamConfig config = new SumPlanParamConfig();
        config.setReportPeriodTypeIdS(singletonList(110L));
        config.setConfigInfoList(singletonList(audit));
        // The param keeps a reference to planning, so changing its user list afterwards still
        // changes what is checked.
        TemplateParamDTO param = param(system(), planning, "releaseop");
        param.setSumPlanParamConfigList(singletonList(config));
        assertEquals("发布失败，已分配编报主体“集团总部”在“月度计划”下已开启作为汇总审核节点，不支持为其发布“模板用途=计划编制”的模板，请确认后再操作。",
                call(SERVICE, "checkForReleaseOrAssign", param));
        // Without org 180 no assigned org audits the summary, and the empty string means the check
        // passed.
        planning.setUserIdList(singletonList(181L));
        assertEquals("", call(SERVICE, "checkForReleaseOrAssign", param));
    }

    @Test
    void assigningASummaryTemplateComparesEachOfItsSubTemplatesWithTheLowerTemplate() {
        load(EXAMPLE, "src/test/resources/template-summary-release-subs.json");
        // Summary template 30501 is assigned with two sub templates and one lower template, 30504,
        // of org 181.
        TemplateParamDTO param = param(system(), template(30501L), "assignop");
        // the first sub template fits the lower template's project scope, the second does not
        param.setSubTemplateList(Arrays.asList(template(30502L), template(30503L)));
        // The relation passes an empty second list; only the lower template and the org id are
        // set.
        param.setDownRelationTemplates(singletonList(new TemplateParamDTO.RelationTemplate(template(30504L), new ArrayList<>(), 181L)));
        // Only the second sub template fails: for the project dimension, the lower template's
        // member scope is narrower than the sub template's.
        assertEquals("分配失败,上级汇总模板“借贷收款汇总明细模板”的维度组合数量（非隐藏维度）不可多于下属编报主体“华东公司”所分配的模板“华东往来计划模板”的维度组合，"
                + "请确认所分配模板的配置信息。，详细信息：汇总子表“借贷收款汇总明细模板”明细填报科目“内部借贷收款”存在于下级主表“华东往来计划模板”，非明细填报，"
                + "维度“项目”的成员组合范围小于汇总子表。", call(SERVICE, "checkForReleaseOrAssign", param));
    }

    @SuppressWarnings("unchecked")
    @Test
    void draggedLayoutOrdersTheDetailColumnsAndAnExpandedDimensionHidesThePlanAmount() {
        load(EXAMPLE);
        ReportTemplate template = template(30010L);
        TemplateLayout layout = new TemplateLayout();
        layout.setTemplateType(TemplateType.DETAIL);
        // Dimension 172 is laid out expanded, 173 and 171 are not, and 170 goes on the page.
        layout.setDimLayoutInfoList(Arrays.asList(layoutInfo(template, 172L, true), layoutInfo(template, 173L, false),
                layoutInfo(template, 171L, false), pageInfo(template)));
        ReportTemplate moved = ((FpmOperateResult<ReportTemplate>) call(SERVICE, "updateDimLayout", template, layout)).getData();
        // The columns are renumbered 1 to 6 after the move, and the detail fields now come in
        // reverse: 30002, 30001, 20001.
        assertEquals("[173, 172, 171, 30002d, 30001d, 20001d]", ids(moved.getColDimList()));
        assertEquals("[1, 2, 3, 4, 5, 6]", moved.getColDimList().stream().map(TemplateDim::getSequence).collect(Collectors.toList()).toString());
        // The first column, subject 173, keeps its member scope, whose first member is 212.
        assertEquals(singletonList(212L), moved.getColDimList().get(0).getMemberScope().subList(0, 1));
        // The sixth column, 20001d, is expected to be hidden once 172 is laid out expanded.
        assertFalse(moved.getColDimList().get(5).isVisible());
    }

    @Test
    void reportPeriodsOfTheReportTypeFillThePeriodColumnButNotAPagePeriod() {
        load(EXAMPLE, CASES);
        FundPlanSystem system = system();
        ReportTemplate template = template(30040L);
        // Emptying the scope of the first column, the period dimension here, lets
        // buildPeriodMemberInfo fill it from the report type.
        template.getColDimList().get(0).setMemberScope(new ArrayList<>());
        @SuppressWarnings("unchecked")
        List<PeriodMember> periods = (List<PeriodMember>) call(SERVICE, "buildPeriodMemberInfo", system, template,
                system.getPeriodTypeByPeriodTypeId(110L), 191L);
        // Period type 110 with period 191 yields one member, and its id 191 is written back into
        // the column's scope.
        assertEquals("[2024-05]", periods.stream().map(PeriodMember::getNumber).collect(Collectors.toList()).toString());
        assertEquals(singletonList(191L), template.getColDimList().get(0).getMemberScope());

        // Putting period dimension 172 on the page makes the same call throw instead of returning
        // members.
        template.getTemplateLayoutInfoByDimId(172L).setDimLocation(DimLocation.PAGE);
        KDBizException e = assertThrows(KDBizException.class, () -> call(SERVICE, "buildPeriodMemberInfo", system, template,
                system.getPeriodTypeByPeriodTypeId(110L), 191L));
        assertEquals("期间不能设置为页面维。", e.getMessage());
    }

    /**
     * Each call loads system 100 anew, so changes a test makes do not carry over to later calls.
     */
    private static FundPlanSystem system() {
        return new DimensionRepository().loadSystem(100L);
    }

    /**
     * Also loads a fresh copy on each call, so templates changed in one step do not leak into the
     * next.
     */
    private static ReportTemplate template(Long id) {
        return new TemplateRepository().loadTemplate(id);
    }

    /**
     * The sub template list starts empty; the summary assign test replaces it with its own list.
     */
    private static TemplateParamDTO param(FundPlanSystem system, ReportTemplate template, String opKey) {
        TemplateParamDTO param = new TemplateParamDTO();
        param.setSystem(system);
        param.setTemplate(template);
        param.setOpKey(opKey);
        param.setSubTemplateList(new ArrayList<>());
        return param;
    }

    /**
     * The message list's toString is compared as text, so "[]" means the check passed.
     */
    private static String check(FundPlanSystem system, ReportTemplate template, String opKey) {
        return ((FpmOperateResult<?>) call(SERVICE, "checkTemplate", param(system, template, opKey))).getMessageList().toString();
    }

    /**
     * The dimension name comes from the template's existing layout entry, so dimId must already be
     * in the template's layout, or old is null and this fails. Each entry is a visible level-1
     * column unless changed afterwards.
     */
    private static TemplateLayout.LayoutInfo layoutInfo(ReportTemplate template, Long dimId, boolean expand) {
        TemplateLayout.LayoutInfo info = new TemplateLayout.LayoutInfo();
        TemplateLayout.LayoutInfo old = template.getTemplateLayoutInfoByDimId(dimId);
        info.setDimensionId(dimId);
        info.setDimensionName(old.getDimensionName());
        info.setDimLocation(DimLocation.COL);
        info.setLevel(1);
        info.setVisible(true);
        info.setExpand(expand);
        return info;
    }

    private static TemplateLayout.LayoutInfo pageInfo(ReportTemplate template) {
        // Built like a column entry and then moved to the page, so the page dimension is never
        // expanded.
        TemplateLayout.LayoutInfo info = layoutInfo(template, 170L, false);
        info.setDimLocation(DimLocation.PAGE);
        return info;
    }

    /**
     * A "d" suffix marks detail dimensions, which lets one string check both order and kind.
     */
    private static String ids(List<TemplateDim> dims) {
        return dims.stream().map(d -> d.getDimensionId() + (d.isDetailDim() ? "d" : "")).collect(Collectors.toList()).toString();
    }
}
