/*
 * Use of a plan template (the templateuses field). Planning and summary templates lay out plan
 * reports; analysis and statistic templates lay out queries.
 */
package kd.tmc.fpm.common.enums;

public enum TemplateUsesEnum {

    /** 计划编制 */
    PLANING("planing"),
    /** 计划汇总 */
    SUMMARY("summary"),
    /** 分析 */
    ANALYSIS("analysis"),
    /** 综合统计查询 */
    STATISTIC("statistic");

    private final String value;

    TemplateUsesEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isPlaning(String value) {
        return PLANING.value.equals(value);
    }

    public static boolean isSummary(String value) {
        return SUMMARY.value.equals(value);
    }

    public static boolean isAnalysis(String value) {
        return ANALYSIS.value.equals(value);
    }

    public static boolean isStatistic(String value) {
        return STATISTIC.value.equals(value);
    }

    /** Analysis and statistic templates form the query group. */
    public static boolean isAnalysisTpl(String value) {
        return isAnalysis(value) || isStatistic(value);
    }
}
