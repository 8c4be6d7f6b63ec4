/*
 * Type of a fund plan dimension. The number is the stored dimtype of a member and the basedata of
 * a preset dimension, and a preset dimension is numbered with it too (the template's dimnumber is
 * compared with it). ORG, CURRENCY, PERIOD, SUBJECTS and METRIC are the system dimensions; with
 * SETTLEMENT_TYPE, COMPANY and CUSTOM they are main dimensions, which a report row is keyed by.
 * DETAILDIM marks the detail fields, and FLOW is the virtual flow dimension of analysis reports,
 * whose members are the FlowType virtual ids. The five system types take their numbers from the
 * common DimsionEnums.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.DimsionEnums;

public enum DimensionType implements ITypeEnum {
    /** 编报主体 */
    ORG(DimsionEnums.ORG.getNumber(), 1),
    /** 币种 */
    CURRENCY(DimsionEnums.CURRENCY.getNumber(), 4),
    /** 期间 */
    PERIOD(DimsionEnums.PERIOD.getNumber(), 2),
    /** 计划科目 */
    SUBJECTS(DimsionEnums.SUBJECT.getNumber(), 3),
    /** 度量 */
    METRIC(DimsionEnums.METRIC.getNumber(), 9),
    /** 结算方式 */
    SETTLEMENT_TYPE("SettlementType", 5),
    /** 公司 */
    COMPANY("Company", 6),
    /** 自定义维度 */
    CUSTOM("Custom", 7),
    /** 明细维度 */
    DETAILDIM("DetailDim", 10),
    /** 流动方向（虚拟维度） */
    FLOW("Flow", 8);

    private final String number;

    /**
     * Position of the type when analysis rows are compared dimension by dimension.
     */
    private final int analyseDimOrder;

    DimensionType(String number, int analyseDimOrder) {
        this.number = number;
        this.analyseDimOrder = analyseDimOrder;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public int getAnalyseDimOrder() {
        return analyseDimOrder;
    }

    public boolean isOrgDim() {
        return this == ORG;
    }

    public boolean isCurrencyDim() {
        return this == CURRENCY;
    }

    public boolean isPeriodDim() {
        return this == PERIOD;
    }

    public boolean isSubjectDim() {
        return this == SUBJECTS;
    }

    public boolean isMetricDim() {
        return this == METRIC;
    }

    public boolean isCompany() {
        return this == COMPANY;
    }

    public boolean isSettlementType() {
        return this == SETTLEMENT_TYPE;
    }

    public boolean isCustomDim() {
        return this == CUSTOM;
    }

    public boolean isDetailDim() {
        return this == DETAILDIM;
    }

    public boolean isVirtualDim() {
        return this == FLOW;
    }

    /**
     * The preset dimensions every fund plan system has.
     */
    public boolean isSystemDim() {
        return this == ORG || this == CURRENCY || this == PERIOD || this == SUBJECTS || this == METRIC;
    }

    /**
     * Every dimension a report row is keyed by: all but the detail fields and the virtual flow.
     */
    public boolean isMainDimensionType() {
        return this != DETAILDIM && this != FLOW;
    }

    /**
     * The dimensions analysis rows are compared by when the sort dimension ties.
     */
    public boolean isDefaultCompareMainDimension() {
        return this == ORG || this == PERIOD || this == SUBJECTS || this == CURRENCY;
    }
}
