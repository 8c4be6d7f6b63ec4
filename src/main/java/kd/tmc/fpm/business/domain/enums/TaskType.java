/*
 * Enumerates the background task kinds. Each kind carries a multi-language bridge that getText
 * resolves at call time. Four kinds build their Chinese text and resource key through private
 * factory methods. The others are given an empty bridge.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum TaskType {
    /** 计划调整任务 */
    REPORT_PLAN_CHANGE_TASK(getReportPlanChangeTaskCn()),
    /** 更新未完全核定的核定记录任务 */
    UN_COMPLETE_APPROVED_RECORD_UPDATE_TASK(getUnCompleteApprovedRecordUpdateTask()),
    REPORT_PLAN_AUDIT(new MultiLangEnumBridge()),
    REPORT_PLAN_UN_AUDIT(new MultiLangEnumBridge()),
    REPORT_PREPARE(new MultiLangEnumBridge()),
    /** 内部交易数据任务 */
    UPDATE_APPROVED_INNER_TRADE_DATA_TASK(getUpdateApprovedInnerTradeDataTaskName()),
    /** 调整后内部抵消任务 */
    AGAIN_INNER_CANCEL_AFTER_ADJUST(getAgainInnerCancelAfterAdjust()),
    TASK_CLEAN(new MultiLangEnumBridge());

    private final MultiLangEnumBridge text;

    TaskType(MultiLangEnumBridge text) {
        this.text =text;
    }

    public String getText() {
        return this.text.loadKDString();
    }

    /**
     * Each factory supplies default text, a resource key and the project name, so the label can be
     * translated.
     */
    private static MultiLangEnumBridge getReportPlanChangeTaskCn() {
        return new MultiLangEnumBridge("计划调整任务", "TaskType_1", "tmc-fpm-business");
    }

    private static MultiLangEnumBridge getUnCompleteApprovedRecordUpdateTask() {
        return new MultiLangEnumBridge("更新未完全核定的核定记录任务", "TaskType_2", "tmc-fpm-business");
    }

    private static MultiLangEnumBridge getUpdateApprovedInnerTradeDataTaskName() {
        return new MultiLangEnumBridge("内部交易数据任务", "TaskType_3", "tmc-fpm-business");
    }

    private static MultiLangEnumBridge getAgainInnerCancelAfterAdjust() {
        return new MultiLangEnumBridge("调整后内部抵消任务", "TaskType_4", "tmc-fpm-business");
    }

    /**
     * Matches the exact constant name with case sensitivity, and returns null instead of throwing
     * the way valueOf does.
     */
    public static TaskType getByName(String name) {
        for (TaskType type : TaskType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }

}
