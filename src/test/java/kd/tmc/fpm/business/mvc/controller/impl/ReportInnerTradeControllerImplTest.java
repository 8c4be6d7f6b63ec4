/*
 * Calls the inner-trade controller by bean name through call, with a view whose calls ViewRecorder
 * records. Each test notes the call count before it acts, so that only the view calls it caused
 * are inspected. loadRule builds one verify report and asks the controller for its rule checks.
 * dialog and records turn the recorded pool-dialog parameters into a sorted text of batch, status,
 * both amounts and counterparty report number. The tests cover the rule check on submit, the
 * warning when no rule is usable, viewing pooled batches, and generating rows for counterparty
 * data the report has not answered.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.call;
import static standin.JobTestSupport.load;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeGenerateDataParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradePoolMatchDataDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckParamDTO;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.widget.core.Cell;
import standin.ViewRecorder;

/** The controller that the inner-trade form plug-in calls with its view (a recording one here). */
class ReportInnerTradeControllerImplTest {

    /**
     * The bean name under which call finds the controller. Every controller call here goes through
     * it.
     */
    private static final String CONTROLLER = "reportInnerTradeController";

    @Test
    void ruleCheckCancelsTheSubmitAndShowsTheUnmatchedRecords() {
        load(EXAMPLE);
        List<ReportInnerTradeRuleCheckDTO> checks = loadRule(30102L, 182L, 110L, false);
        // The rule numbers are sorted so the check does not depend on the order the controller
        // returns them in.
        assertEquals("[ICR05, ICR06]", checks.get(0).getVerifyRules().stream().map(r -> r.getNumber()).sorted().collect(Collectors.toList()).toString());
        int before = ViewRecorder.calls().size();
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs();
        // The controller stops the submit through the cancel flag on args, which is asserted next.
        call(CONTROLLER, "ruleCheck", checks, args);
        assertTrue(args.isCancel());
        Map<?, ?> dialog = dialog(before);
        assertEquals("verify", dialog.get("useType"));
        assertEquals(false, dialog.get("forceControlAmt"));
        // One record comes back: batch 30212, status 2, this report's 80 against the
        // counterparty's 50, counterparty report FPR-D01.
        assertEquals("[30212 2 80-50 FPR-D01]", records(dialog));
    }

    @Test
    void withoutUsableRulesTheFormIsWarnedButACommitPasses() {
        load(EXAMPLE);
        int before = ViewRecorder.calls().size();
        // Report type 111 yields no usable rule, so the list is empty and one warning reaches the
        // view.
        assertTrue(loadRule(30102L, 182L, 111L, false).isEmpty());
        List<Map<String, Object>> calls = ViewRecorder.calls().subList(before, ViewRecorder.calls().size());
        assertEquals("showWarnMessage", calls.get(0).get("method"));
        assertEquals(singletonList("无可用状态下的内部往来勾稽规则，请检查。"), calls.get(0).get("args"));
        // With commit true the list is again empty but no further view call is made, so the count
        // stays at before + 1.
        assertTrue(loadRule(30102L, 182L, 111L, true).isEmpty());
        assertEquals(before + 1, ViewRecorder.calls().size());
    }

    @Test
    void viewOfAPooledReportRematchesItsStoredBatches() {
        load(EXAMPLE);
        // South submits: its rows join the pool, then the submit sets its status
        call("reportInnerTradeCheckService", "generateInnerTradePoolData", singletonList(30102L));
        // The report is loaded and saved through the business data helpers, so the new bill status
        // is stored before the match reads it.
        DynamicObject south = BusinessDataServiceHelper.loadSingle(30102L, "fpm_report");
        south.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{south});
        ReportInnerTradeRuleCheckDTO check = loadRule(30101L, 181L, 110L, false).get(0);
        // The "view" use type comes back in the dialog parameters, checked below.
        check.setInnerTradePoolUseType("view");
        int before = ViewRecorder.calls().size();
        call(CONTROLLER, "matchInnerAuditPoolData", check);
        Map<?, ?> dialog = dialog(before);
        assertEquals("view", dialog.get("useType"));
        // Seen from report 30101, batch 30212 reads 50-80 with FPR-D02 as counterparty, the mirror
        // of the 80-50 seen from 30102 in the first test.
        assertEquals("[30211 1 100-100 FPR-D02, 30212 2 50-80 FPR-D02]", records(dialog));
    }

    @Test
    void generatedCellsAddTheCounterpartysUnansweredRowBelowThePage() {
        load(EXAMPLE, "src/test/resources/jobsD-cases.json");
        // South has not entered its loan receipt yet
        DynamicObject south = BusinessDataServiceHelper.loadSingle(30102L, "fpm_report");
        // Removing row 30122 from the entry collection and saving deletes it from the stored
        // report.
        south.getDynamicObjectCollection("maindimentry").removeIf(row -> row.getLong("id") == 30122L);
        SaveServiceHelper.save(new DynamicObject[]{south});
        ReportInnerTradeRuleCheckDTO check = loadRule(30102L, 182L, 110L, false).get(0);
        check.setInnerTradePoolUseType("verify");
        @SuppressWarnings("unchecked")
        List<ReportInnerTradePoolMatchDataDTO> matches = (List<ReportInnerTradePoolMatchDataDTO>)
                call("reportInnerTradeCheckService", "matchInnerAuditPoolData", check);
        // Keeps only the matches that have no counterparty data ids. These are the rows handed to
        // the controller to generate.
        List<ReportInnerTradePoolMatchDataDTO> unanswered = matches.stream()
                .filter(m -> m.getCorrespondenceOrgDataIds().isEmpty()).collect(Collectors.toList());

        // The controller takes the page's data manager as JSON. It is built here from system 100,
        // report 30102 and page dimension 182.
        ReportDataManagerV2 manager = new ReportDataManagerV2(new DimensionRepository().loadSystem(100L),
                new ReportRepository().loadReport(30102L), singletonList(182L), 0);
        ReportInnerTradeGenerateDataParamDTO param = new ReportInnerTradeGenerateDataParamDTO();
        param.setReportManagerJson(FpmSerializeUtil.serializeJson(manager));
        param.setReportId(30102L);
        param.setPageDimValList(singletonList(182L));
        // With the current maximum data row at 1, the expected cells sit on row 2, the next row.
        param.setCurPageDataMaxRow(1);
        param.setWaitGenerateDataList(unanswered);
        int before = ViewRecorder.calls().size();
        call(CONTROLLER, "generateReportDataCell", param);
        Map<String, Object> generate = ViewRecorder.calls().get(before);
        assertEquals("generateData", generate.get("method"));
        @SuppressWarnings("unchecked")
        List<Cell> cells = (List<Cell>) ((List<?>) generate.get("args")).get(0);
        // Each cell prints as row:col=new value. One row of six columns is expected.
        assertEquals("[2:0=213, 2:1=191, 2:2=160, 2:3=bos_org, 2:4=131, 2:5=80]", cells.stream()
                .map(c -> c.getRow() + ":" + c.getCol() + "=" + c.getNewValue()).collect(Collectors.toList()).toString());

        // a template of max line count 0 leaves the page no row
        DynamicObject template = BusinessDataServiceHelper.loadSingle(30011L, "fpm_templatebak");
        // Template 30011 is loaded from fpm_templatebak with a max line count of 0 and saved.
        template.set("maxlinecount", 0);
        SaveServiceHelper.save(new DynamicObject[]{template});
        // The manager is rebuilt after the save, so the serialized JSON comes from the changed
        // template.
        param.setReportManagerJson(FpmSerializeUtil.serializeJson(new ReportDataManagerV2(new DimensionRepository().loadSystem(100L),
                new ReportRepository().loadReport(30102L), singletonList(182L), 0)));
        call(CONTROLLER, "generateReportDataCell", param);
        // The view still receives generateData, but its single argument is an empty cell list.
        assertEquals(singletonList(emptyList()), ViewRecorder.calls().get(before + 1).get("args"));
    }

    @SuppressWarnings("unchecked")
    private static List<ReportInnerTradeRuleCheckDTO> loadRule(Long reportId, Long orgId, Long reportTypeId, boolean commit) {
        // Builds a single VerifyReport on detail template 30010, org orgId and period 191, whose
        // period type is reportTypeId, in system 100 with STAGE status. It is marked as coming
        // from the form, with commit passed through. The unchecked cast relies on loadRule
        // answering a list of rule-check DTOs.
        ReportTemplate template = new ReportTemplate();
        template.setId(30010L);
        template.setTemplateType(TemplateType.DETAIL);
        OrgMember org = new OrgMember();
        org.setId(orgId);
        PeriodMember period = new PeriodMember();
        period.setId(191L);
        period.setPeriodTypeId(reportTypeId);
        VerifyReport report = new VerifyReport().setId(reportId).setSystemId(100L).setTemplate(template).setOrgMember(org).setPeriodMember(period);
        report.setBillStatusEnum(BillStatusEnum.STAGE);
        ReportInnerTradeRuleCheckParamDTO param = new ReportInnerTradeRuleCheckParamDTO();
        param.setVerifyReports(singletonList(report));
        param.setFromForm(true);
        param.setCommit(commit);
        return (List<ReportInnerTradeRuleCheckDTO>) call(CONTROLLER, "loadRule", param);
    }

    /** The parameters of the pool dialog the view was asked to show after the given call count. */
    private static Map<?, ?> dialog(int before) {
        // Fails unless exactly one view call followed, and that call was showInnerAuditPoolDialog.
        // Its first argument is the parameter map.
        List<Map<String, Object>> calls = ViewRecorder.calls().subList(before, ViewRecorder.calls().size());
        assertEquals(1, calls.size());
        assertEquals("showInnerAuditPoolDialog", calls.get(0).get("method"));
        return (Map<?, ?>) ((List<?>) calls.get(0).get("args")).get(0);
    }

    /** batch, status, counterparty-our amounts and counterparty report of the dialog's records. */
    private static String records(Map<?, ?> dialog) {
        // matchDataResult holds the records as JSON text, which is parsed back into DTOs.
        List<ReportInnerTradePoolMatchDataDTO> records = JSON.parseArray((String) dialog.get("matchDataResult"), ReportInnerTradePoolMatchDataDTO.class);
        assertFalse(records.isEmpty());
        // stripTrailingZeros with toPlainString prints 80.00 as "80" rather than 8E+1. Sorting
        // makes the text independent of record order.
        return records.stream().map(r -> r.getBatchId() + " " + r.getMatchSts() + " " + r.getReportOrgPlanAmt().stripTrailingZeros().toPlainString() + "-"
                + r.getCorrespondenceOrgPlanAmt().stripTrailingZeros().toPlainString() + " " + r.getReportOrgReportNumber())
                .sorted().collect(Collectors.toList()).toString();
    }
}
