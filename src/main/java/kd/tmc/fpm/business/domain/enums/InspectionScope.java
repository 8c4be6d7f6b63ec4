/*
 * What an inspection run covers; the number is the stored inspection log scope.
 */
package kd.tmc.fpm.business.domain.enums;

public enum InspectionScope implements ITypeEnum {
    /** 编制表巡检 */
    REPORT_INSPECTION("report_inspection"),
    /** 执行记录巡检 */
    EXECUTE_INSPECTION("execute_inspection");

    private final String number;

    InspectionScope(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
