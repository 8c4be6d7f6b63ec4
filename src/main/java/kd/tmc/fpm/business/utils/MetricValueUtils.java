/*
 * Metric (measure) helpers. A base metric member stands for one amount field of a report row (its
 * template metric type, stored as templatemetrictype on the member); an analysis metric is a value
 * formula over the base metrics' letters (A plan, B actual, C lock, D report plan, E original
 * plan, F plan reference), such as "B/A". Splitting a report's rows turns each amount row into
 * one row per base metric of the template's metric dimension, holding that metric's amount as its
 * value.
 */
package kd.tmc.fpm.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportValueFormulaTypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * Static helpers for metrics: they parse analysis-metric formulas, evaluate them with the platform
 * FormulaEngine, and split amount rows into one row per base metric.
 */
public class MetricValueUtils {

    private static final Log logger = LogFactory.getLog(MetricValueUtils.class);

    /** A thousands separator inside a number, such as the comma of 1,234.5. */
    private static final Pattern THOUSANDS_SEPARATOR = Pattern.compile("(?<=\\d),(?=\\d{3}(?!\\d))");

    /**
     * Each single Latin letter is one token, so a formula word such as "AB" is read as the two
     * metrics A and B.
     */
    private static final Pattern FORMULA_LETTER = Pattern.compile("[A-Za-z]");

    /**
     * 去掉表达式中数字的千分位逗号
     */
    public static String handleNum(String script) {
        // Only a comma between a digit and exactly three digits is removed. For example,
        // "1,234,567" becomes "1234567", while "1,23" and "1,2345" are kept as they are.
        return script == null ? null : THOUSANDS_SEPARATOR.matcher(script).replaceAll("");
    }

    /**
     * 分析指标取值公式中用到的基础指标（按首次出现的顺序）
     */
    public static List<ReportValueFormulaTypeEnum> splitFormulaBaseMetricType(String valStr) {
        // The LinkedHashSet drops repeats and keeps the first-seen order. For example, "B/A+B"
        // gives [B, A].
        Set<ReportValueFormulaTypeEnum> types = new LinkedHashSet<>(4);
        if (EmptyUtil.isEmpty(valStr)) {
            return new ArrayList<>(0);
        }
        Matcher matcher = FORMULA_LETTER.matcher(valStr);
        while (matcher.find()) {
            // Letters for which getByCode returns null are skipped, so they add no type.
            ReportValueFormulaTypeEnum type = ReportValueFormulaTypeEnum.getByCode(matcher.group());
            if (type != null) {
                types.add(type);
            }
        }
        return new ArrayList<>(types);
    }

    public static TemplateMetricType switchType(ReportValueFormulaTypeEnum formulaType) {
        return formulaType.getMetricType();
    }

    /**
     * 用各基础指标的值计算分析指标；缺少的值按 0，除数为 0 时结果为 0
     */
    public static BigDecimal computeByExpress(MetricMember analyseMetricMember, Map<TemplateMetricType, String> calculateParam) {
        String valStr = analyseMetricMember.getValStr();
        if (EmptyUtil.isEmpty(valStr)) {
            return BigDecimal.ZERO;
        }
        // Each formula letter is replaced by its number, which gives a pure arithmetic expression
        // for the engine.
        StringBuffer expression = new StringBuffer(valStr.length() + 16);
        Matcher matcher = FORMULA_LETTER.matcher(valStr);
        while (matcher.find()) {
            ReportValueFormulaTypeEnum type = ReportValueFormulaTypeEnum.getByCode(matcher.group());
            // A letter that getByCode does not know, or that has no value in calculateParam,
            // becomes 0.
            String value = type == null ? null : calculateParam.get(type.getMetricType());
            BigDecimal amount = EmptyUtil.isEmpty(value) ? BigDecimal.ZERO : new BigDecimal(value.trim());
            // Negative values are wrapped in parentheses, so "A-B" with B = -3 becomes "A-(-3)"
            // rather than "A--3". For example, "B/A" with A = "200" and B = "50" becomes "50/200".
            String text = amount.signum() < 0 ? "(" + amount.toPlainString() + ")" : amount.toPlainString();
            // quoteReplacement keeps appendReplacement from reading $ or \ in the text as group
            // references.
            matcher.appendReplacement(expression, Matcher.quoteReplacement(text));
        }
        // appendTail adds any formula text after the last letter, such as a closing parenthesis or
        // a constant.
        matcher.appendTail(expression);
        try {
            // The numbers put in come from toPlainString and hold no commas, so handleNum only
            // strips thousands commas from the formula's own text. A null engine result becomes 0.
            Object result = FormulaEngine.execExcelFormula(FormulaEngine.parseFormula(handleNum(expression.toString())), new HashMap<>(0));
            return result == null ? BigDecimal.ZERO : new BigDecimal(result.toString());
        } catch (ArithmeticException e) {
            logger.info("分析指标计算除数为0：{}", expression);
            return BigDecimal.ZERO;
        }
    }

    /**
     * 百分比指标换算为百分数（乘 100，保留两位小数）
     */
    public static BigDecimal transferScaleIfPercent(boolean isPercent, BigDecimal value) {
        if (!isPercent || value == null) {
            return value;
        }
        // The value is multiplied by 100 and rounded half up to two places. For example, 0.12345
        // gives 12.345, which rounds to 12.35.
        return value.multiply(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * 体系度量维度中的全部基础指标成员
     */
    public static List<MetricMember> listAllBaseMetricMember(FundPlanSystem system) {
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        if (metricDim == null) {
            return new ArrayList<>(0);
        }
        // Analysis metrics carry no template metric type, so the type filter keeps only base
        // metrics.
        return metricDim.getAllDimMemberList().stream()
                .filter(member -> member instanceof MetricMember)
                .map(MetricMember.class::cast)
                .filter(member -> member.getTemplateMetricType() != null)
                .collect(Collectors.toList());
    }

    /**
     * 按模板度量维度拆分报表的金额数据，拆分结果替换报表的数据
     */
    public static void splitMetric(Report report) {
        ReportTemplate template = report.getTemplate();
        TemplateDim metricTplDim = template.getMetricTplDim();
        // The report is left unchanged when the template has no metric dimension or the report has
        // no data.
        if (metricTplDim == null || EmptyUtil.isEmpty(report.getReportDataList())) {
            return;
        }
        report.setReportDataList(splitMetric(report.getReportDataList(), template, metricTplDim.getMemberScope()));
    }

    /**
     * 把数据拆分为指定度量成员（基础指标）各一行，行值为该指标的金额
     */
    public static List<ReportData> splitMetric(List<ReportData> reportDataList, ReportTemplate template, List<Long> metricIdList) {
        TemplateDim metricTplDim = template.getMetricTplDim();
        // The capacity covers one row per source row per metric id, with at least one per row.
        List<ReportData> result = new ArrayList<>(reportDataList.size() * Math.max(1, metricIdList.size()));
        // Without a metric dimension or metric ids the result is empty, not the input. Through
        // splitMetric(Report), an empty member scope therefore clears the report's data.
        if (metricTplDim == null || EmptyUtil.isEmpty(metricIdList)) {
            return result;
        }
        // One query loads the types of all metric ids. Ids with no base-metric type, such as
        // analysis metrics, are missing from the map and are skipped below.
        Map<Long, TemplateMetricType> metricTypeMap = loadMetricTypes(metricIdList);
        for (ReportData reportData : reportDataList) {
            for (Long metricId : metricIdList) {
                TemplateMetricType metricType = metricTypeMap.get(metricId);
                if (metricType == null) {
                    continue;
                }
                ReportData splitData = new ReportData(reportData);
                // When the row lacks the metric dimension, the dimension and the id are appended.
                // Otherwise the value at that index is overwritten. For example, 2 rows and the
                // metrics [plan, actual, analysis] give 4 rows.
                int idx = indexOfDim(splitData.getDimList(), metricTplDim.getDimensionId());
                if (idx < 0) {
                    splitData.getDimList().add(metricTplDim);
                    splitData.getDimValList().add(metricId);
                } else {
                    splitData.getDimValList().set(idx, metricId);
                }
                // The value comes from the source row's amount field that matches this metric
                // type.
                splitData.setBigDecimalValueOrDefault(getAmount(reportData, metricType));
                result.add(splitData);
            }
        }
        return result;
    }

    /**
     * 数据上某个基础指标对应的金额
     */
    public static BigDecimal getAmount(ReportData reportData, TemplateMetricType metricType) {
        // PLANAMT and any type without its own case both read the plan amount.
        switch (metricType) {
            case ACTMAT:
                return reportData.getActAmt();
            case LOCKAMT:
                return reportData.getLockAmt();
            case REPORTPLANAMT:
                return reportData.getReportPlanAmt();
            case ORIGINALPLANAMT:
                return reportData.getOriginalPlanAmt();
            case PLANREFERENCEAMT:
                return reportData.getPlanReferenceAmt();
            case PLANAMT:
            default:
                return reportData.getPlanAmt();
        }
    }

    /**
     * Gives -1 when no dimension has the id. A null entry in the list would fail here.
     */
    private static int indexOfDim(List<TemplateDim> dimList, Long dimensionId) {
        for (int i = 0; i < dimList.size(); i++) {
            if (Objects.equals(dimList.get(i).getDimensionId(), dimensionId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 度量成员的基础指标类型（分析指标没有）
     */
    private static Map<Long, TemplateMetricType> loadMetricTypes(List<Long> metricIds) {
        Map<Long, TemplateMetricType> result = new HashMap<>(metricIds.size());
        // A single in-query on fpm_member reads the stored templatemetrictype. Members whose
        // number does not resolve to a TemplateMetricType are left out of the map.
        for (DynamicObject member : QueryServiceHelper.query("fpm_member", "id,templatemetrictype",
                new QFilter[]{new QFilter("id", "in", metricIds)})) {
            TemplateMetricType type = ITypeEnum.getByNumber(member.getString("templatemetrictype"), TemplateMetricType.class);
            if (type != null) {
                result.put(member.getLong("id"), type);
            }
        }
        return result;
    }

    private MetricValueUtils() {
    }
}
