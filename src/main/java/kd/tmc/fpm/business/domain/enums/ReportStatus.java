/*
 * Plan status of a plan report: the stored planstatus. ENABLE, DISABLE and REPORTING carry the
 * values of the common ReportPlanStatusEnum EFFECTIVE, INEFFECTIVE and REPORTING.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum ReportStatus implements ITypeEnum {
    /** 生效 */
    ENABLE("1", new MultiLangEnumBridge("生效", "ReportStatus_0", "tmc-fpm-business")),
    /** 失效 */
    DISABLE("0", new MultiLangEnumBridge("失效", "ReportStatus_1", "tmc-fpm-business")),
    /** 编报中 */
    REPORTING("2", new MultiLangEnumBridge("编报中", "ReportStatus_2", "tmc-fpm-business"));

    private final String val;

    private final MultiLangEnumBridge name;

    ReportStatus(String val, MultiLangEnumBridge name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    @Override
    public String getNumber() {
        return val;
    }

    public String getName() {
        return name.loadKDString();
    }
}
