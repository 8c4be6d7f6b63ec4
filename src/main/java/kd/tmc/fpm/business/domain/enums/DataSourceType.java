/*
 * Where an in/out collection bill came from; the number is the stored datasource.
 */
package kd.tmc.fpm.business.domain.enums;

public enum DataSourceType implements ITypeEnum {
    /** 手工录入 */
    MANUAL("manual"),
    /** 业务单据 */
    BIZ_BILL("biz_bill"),
    /** 导入 */
    IMPORT("import");

    private final String number;

    DataSourceType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
