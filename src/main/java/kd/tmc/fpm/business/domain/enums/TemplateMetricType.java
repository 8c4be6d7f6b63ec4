/*
 * Base metric a metric member stands for; each matches one amount field of a report row. getCode
 * is the stored templatemetrictype of a metric member.
 */
package kd.tmc.fpm.business.domain.enums;

public enum TemplateMetricType implements ITypeEnum {
    /** 计划金额 */
    PLANAMT("planamt"),
    /** 执行金额 */
    ACTMAT("actmat"),
    /** 占用金额 */
    LOCKAMT("lockamt"),
    /** 上报计划金额 */
    REPORTPLANAMT("reportplanamt"),
    /** 原始计划金额 */
    ORIGINALPLANAMT("originalplanamt"),
    /** 计划参考金额 */
    PLANREFERENCEAMT("planreferenceamt");

    private final String number;

    TemplateMetricType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public String getCode() {
        return number;
    }
}
