/*
 * Who started a report operation, passed as the ReportOpType operation variable: the form
 * operation itself (OP) or a service call (SERVICE).
 */
package kd.tmc.fpm.business.domain.enums;

public enum ReportOpType implements ITypeEnum {
    /** 界面操作 */
    OP("op"),
    /** 服务调用 */
    SERVICE("service");

    private final String number;

    ReportOpType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
