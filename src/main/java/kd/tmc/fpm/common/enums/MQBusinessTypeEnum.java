/*
 * Business type of a message on the fund plan queue; the consumers pick messages by this value.
 */
package kd.tmc.fpm.common.enums;

public enum MQBusinessTypeEnum {

    /** 汇总计划汇总 */
    FPM_SUMPLAN_SUM("fpm_sumplan_sum"),
    /** 本地顺序任务 */
    LOCAL_SEQUENT_TASK("local_sequent_task"),
    /** 智能归集同步数据 */
    SMART_COLLECT_SYNC_DATA("smart_collect_sync_data"),
    /** 生成编制表 */
    FPM_GEN_REPORT("fpm_gen_report"),
    /** 固定频率生成编制表 */
    FPM_GEN_FIXED_FREQ_REPORT("fpm_gen_fixed_freq_report"),
    /** 汇总方案抵消金额 */
    FPM_SUMPLAN_OFFSET_AMT("fpm_sumplan_offset_amt");

    private final String value;

    MQBusinessTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
