/*
 * What a template auxiliary field type is used for; the number is the usetype of the auxiliary
 * basedata type.
 */
package kd.tmc.fpm.business.domain.enums;

public enum AuxiliaryFieldsUseType implements ITypeEnum {
    /** 执行偏差分析 */
    EXEC_DEVIATION_ANALYSIS("exec_deviation_analysis");

    private final String number;

    AuxiliaryFieldsUseType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
