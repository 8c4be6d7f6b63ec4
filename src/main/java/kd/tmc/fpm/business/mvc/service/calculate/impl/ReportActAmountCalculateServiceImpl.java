/*
 * Computes the pre-calculated actual amount (preCalcActAmt) of a report's rows, the amount that
 * becomes the actual amount when the report takes effect. A row without one starts from its
 * actual amount; a row whose subject is a summary or formula subject of the template gets its
 * subject formula evaluated over the rows that share all its other dimension values, in
 * dependency order, through the report formula manager with preCalcActAmt as the only metric.
 */
package kd.tmc.fpm.business.mvc.service.calculate.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.formula.ReportFormulaManager;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateService;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.common.bean.FpmContext;

/**
 * Keeps no state of its own, but it changes two FpmContext keys for the length of the formula run
 * and then puts their old values back.
 */
public class ReportActAmountCalculateServiceImpl implements ReportCalculateService {

    /** 预计算指标 */
    private static final String PRE_CALC_ACT_AMT = "preCalcActAmt";

    /** 公式操作数对应的数据不存在时使用的数据id，计算时取0 */
    private static final String ABSENT_DATA_ID = "0";

    @Override
    public void calculateReport(ReportCalculateDTO reportCalculateDTO) {
        Report report = reportCalculateDTO.getReport();
        // A null report, a null template or an empty data list leaves the report unchanged.
        if (report == null || report.getTemplate() == null || EmptyUtil.isEmpty(report.getReportDataList())) {
            return;
        }
        ReportTemplate template = report.getTemplate();
        Map<Long, Formula> subjectFormulaMap = new HashMap<>(16);
        // A DETAIL template collects no formulas, so only the starting values below are set. Only
        // SUMMARY and FORMULA subjects whose formula builds non-null are collected.
        if (template.getTemplateType() != TemplateType.DETAIL && template.getAccountSettings() != null) {
            for (TemplateAccountSetting setting : template.getAccountSettings()) {
                if (setting == null || (setting.getInputType() != ReportInputType.SUMMARY && setting.getInputType() != ReportInputType.FORMULA)) {
                    continue;
                }
                Formula formula = setting.buildFormulaInfo();
                if (formula != null) {
                    subjectFormulaMap.put(setting.getAccountMemId(), formula);
                }
            }
        }
        // 行维度组合（科目位置置空） -> 科目 -> 数据
        Map<List<Object>, Map<Long, ReportData>> rowIndex = new HashMap<>(64);
        for (ReportData reportData : report.getReportDataList()) {
            // A row that already has a preCalcActAmt keeps it. Otherwise a formula-subject row
            // starts at 0, and any other row copies actAmt, or 0 when that is null. For example,
            // actAmt 120 gives 120 on a plain subject and 0 on a formula subject.
            boolean calculated = subjectFormulaMap.containsKey(getSubjectId(reportData));
            if (reportData.getPreCalcActAmt() == null) {
                reportData.setPreCalcActAmt(calculated || reportData.getActAmt() == null ? BigDecimal.ZERO : reportData.getActAmt());
            }
            int subjectIdx = getSubjectIndex(reportData);
            // Rows without a subject dimension or an id are not indexed, so they can never be
            // formula operands.
            if (subjectIdx < 0 || reportData.getId() == null) {
                continue;
            }
            // putIfAbsent keeps the first row for a repeated dimension combination, so later
            // duplicates are never used as operands.
            rowIndex.computeIfAbsent(otherDimKey(reportData, subjectIdx), k -> new HashMap<>(16))
                    .putIfAbsent(getSubjectId(reportData), reportData);
        }
        // With no formula subjects, only the starting values set above remain.
        if (subjectFormulaMap.isEmpty()) {
            return;
        }
        Map<Long, Formula> dataFormulaMap = new HashMap<>(64);
        for (ReportData reportData : report.getReportDataList()) {
            Formula subjectFormula = subjectFormulaMap.get(getSubjectId(reportData));
            if (subjectFormula == null || reportData.getId() == null) {
                continue;
            }
            // When a row's combination has no indexed group, an empty map is used and every
            // operand becomes the absent id.
            Map<Long, ReportData> sameRow = rowIndex.getOrDefault(otherDimKey(reportData, getSubjectIndex(reportData)), new HashMap<>(0));
            Deque<IFormulaOperator> operator = new LinkedList<>();
            for (IFormulaOperator op : subjectFormula.getOperator()) {
                if (op instanceof FormulaOperationVal) {
                    // Each operand name is a subject id, and it is replaced by the data id of the
                    // row with that subject and the same other dimensions. For example, with
                    // subject 30 = 10 + 20 and rows 501 and 502 holding subjects 10 and 20, the
                    // row's formula becomes 501 + 502. A missing subject becomes "0".
                    ReportData operand = sameRow.get(parseId(((FormulaOperationVal) op).getName()));
                    operator.add(new FormulaOperationVal(operand == null ? ABSENT_DATA_ID : String.valueOf(operand.getId())));
                } else {
                    operator.add(op);
                }
            }
            Formula dataFormula = new Formula();
            // The left value is the row's own id, so the formula manager writes the result back
            // into this row.
            dataFormula.setLeftVal(new FormulaOperationVal(String.valueOf(reportData.getId())));
            dataFormula.setOperator(operator);
            dataFormulaMap.put(reportData.getId(), dataFormula);
        }
        if (dataFormulaMap.isEmpty()) {
            return;
        }
        // The two context keys are saved here and restored in finally, even if the update throws,
        // so later callers still see their own metric settings.
        FpmContext fpmContext = FpmContext.get();
        Object dimMetric = fpmContext.get("dimMetric");
        Object dimMetricOther = fpmContext.get("dimMetricOther");
        fpmContext.put("dimMetric", null);
        fpmContext.put("dimMetricOther", PRE_CALC_ACT_AMT);
        try {
            ReportFormulaManager.updateAllData(report, dataFormulaMap);
        } finally {
            fpmContext.put("dimMetric", dimMetric);
            fpmContext.put("dimMetricOther", dimMetricOther);
        }
    }

    /**
     * Finds the first SUBJECTS dimension within the shorter of the two lists, and returns -1 when
     * there is none or either list is null.
     */
    private static int getSubjectIndex(ReportData reportData) {
        List<TemplateDim> dimList = reportData.getDimList();
        if (dimList == null || reportData.getDimValList() == null) {
            return -1;
        }
        for (int i = 0; i < dimList.size() && i < reportData.getDimValList().size(); i++) {
            if (dimList.get(i) != null && dimList.get(i).getDimType() == DimensionType.SUBJECTS) {
                return i;
            }
        }
        return -1;
    }

    private static Long getSubjectId(ReportData reportData) {
        int idx = getSubjectIndex(reportData);
        return idx < 0 ? null : parseId(reportData.getDimValList().get(idx));
    }

    /**
     * The subject slot is set to null, and numbers are converted to long. This makes an Integer 5
     * and a Long 5 produce equal keys, so rows that differ only in subject share one key.
     */
    private static List<Object> otherDimKey(ReportData reportData, int subjectIdx) {
        List<Object> key = new ArrayList<>(reportData.getDimValList().size());
        for (int i = 0; i < reportData.getDimValList().size(); i++) {
            Object val = i == subjectIdx ? null : reportData.getDimValList().get(i);
            key.add(val instanceof Number ? (Object) ((Number) val).longValue() : val);
        }
        return key;
    }

    /**
     * A number is converted to long. Any other value is trimmed and parsed, so " 42 " gives 42.
     * Null or text that cannot be parsed gives null.
     */
    private static Long parseId(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Objects.isNull(value) ? null : Long.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
