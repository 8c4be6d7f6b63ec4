/*
 * Where a template dimension sits in the layout. The number is the stored layout type of a
 * template dimension entry; DimLayoutHelper lower-cases it into field names such as "dim2row".
 */
package kd.tmc.fpm.business.domain.enums;

public enum DimLocation implements ITypeEnum {
    /** 行维 */
    ROW("ROW"),
    /** 列维 */
    COL("COL"),
    /** 页面维 */
    PAGE("PAGE");

    private final String number;

    DimLocation(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public static DimLocation getByNumber(String number) {
        return ITypeEnum.getByNumber(number, DimLocation.class);
    }
}
