/*
 * How a template dimension picks its members; the numbers are the stored dimmemberscope values of
 * the common DimensionMemberScopeEnum.
 */
package kd.tmc.fpm.business.domain.enums;

public enum TemplateDimMemScopeType implements ITypeEnum {
    /** 全部成员 */
    ALL_MEMBER("all"),
    /** 指定成员 */
    FIXED_MEMBER("fixed");

    private final String number;

    TemplateDimMemScopeType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
