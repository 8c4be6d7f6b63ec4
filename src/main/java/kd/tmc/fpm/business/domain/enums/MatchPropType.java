/*
 * Which property of a basedata value a bill-to-report matching rule compares.
 */
package kd.tmc.fpm.business.domain.enums;

public enum MatchPropType implements ITypeEnum {
    /** 内码 */
    ID("id"),
    /** 编码 */
    NUMBER("number"),
    /** 名称 */
    NAME("name");

    private final String number;

    MatchPropType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
