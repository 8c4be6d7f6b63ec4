/*
 * The letters an analysis metric's value formula (its valStr, such as "B/A") is written in. Each
 * letter stands for one base metric, whose amount the letter takes when the formula is evaluated.
 */
package kd.tmc.fpm.business.domain.enums;

public enum ReportValueFormulaTypeEnum implements ITypeEnum {
    PLANAMT("A", TemplateMetricType.PLANAMT),
    ACTMAT("B", TemplateMetricType.ACTMAT),
    LOCKAMT("C", TemplateMetricType.LOCKAMT),
    REPORTPLANAMT("D", TemplateMetricType.REPORTPLANAMT),
    ORIGINALPLANAMT("E", TemplateMetricType.ORIGINALPLANAMT),
    PLANREFERENCEAMT("F", TemplateMetricType.PLANREFERENCEAMT);

    private final String code;

    private final TemplateMetricType metricType;

    ReportValueFormulaTypeEnum(String code, TemplateMetricType metricType) {
        this.code = code;
        this.metricType = metricType;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String getNumber() {
        return code;
    }

    public TemplateMetricType getMetricType() {
        return metricType;
    }

    /**
     * Matches the letter ignoring case; null for anything else.
     */
    public static ReportValueFormulaTypeEnum getByCode(String code) {
        for (ReportValueFormulaTypeEnum type : values()) {
            if (type.code.equalsIgnoreCase(code)) {
                return type;
            }
        }
        return null;
    }
}
