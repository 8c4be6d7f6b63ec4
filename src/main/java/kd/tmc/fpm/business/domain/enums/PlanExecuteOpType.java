/*
 * Names the operations that write into, occupy or release plan execution amounts. Each operation
 * carries a one-letter code used for storage and lookup. The predicate methods group the
 * operations: positive writes, releases, deletions, pre-occupation operations and actual-amount
 * operations. Callers branch on these groups instead of on single constants.
 */
package kd.tmc.fpm.business.domain.enums;

public enum PlanExecuteOpType implements ITypeEnum {
    /**
     * A-执行占用
     */
    WRITE("A"),
    /**
     * B-执行取消
     */
    CANCEL("B"),
    /**
     *C-预占写入
     */
    PRE_OCCUPY_WRITE("C"),

    /**
     * D-预占释放
     */
    PRE_OCCUPY_RELEASE("D"),

    /**
     * E-预占删除
     */
    PRE_OCCUPY_DELETE("E"),

    /**
     * F-执行释放
     */
    RELEASE("F"),

    /**
     * G-更新
     */
    UPDATE("G"),

    /**
     * Z-检查
     */
    INSPECT("Z"),
    ;

    private final String value;

    PlanExecuteOpType(String value){
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Matches the code exactly, so lowercase "a" finds nothing. A null or unknown code returns
     * null.
     */
    public static PlanExecuteOpType get(String value) {
        if (value == null) {
            return null;
        }
        for (PlanExecuteOpType se : PlanExecuteOpType.values()) {
            if (value.equals(se.getValue()))
                return se;
        }
        return null;
    }

    @Override
    public String getNumber() {
        return this.value;
    }
    /**
     * 执行占用和预占写入为正向操作。
     */
    public boolean isPositiveOp() {
        if (this == WRITE) {
            return true;
        }
        if (this == PRE_OCCUPY_WRITE) {
            return true;
        }
        return false;
    }

    public boolean isOccupy() {
        return this == PRE_OCCUPY_WRITE;
    }

    public boolean isOccupyCancel() {
        return this == PRE_OCCUPY_DELETE;
    }
    /**
     * 是否是释放类型
     */
    public boolean isRelease() {
        // Covers both the pre-occupation release and the actual-execution release.
        return this == PRE_OCCUPY_RELEASE || this == RELEASE;
    }

    /**
     * 是否是删除类型
     */
    public boolean isDelete() {
        // CANCEL counts as a deletion here, together with deleting a pre-occupation.
        return this == PRE_OCCUPY_DELETE || this == CANCEL;
    }

    public boolean isOccupyRelease() {
        return this == PRE_OCCUPY_RELEASE;
    }

    public boolean isWrite() {
        return this == WRITE;
    }

    /**
     * Covers the three pre-occupation operations C, D and E.
     */
    public boolean isOccupyOp() {
        return this == PRE_OCCUPY_WRITE || this == PRE_OCCUPY_DELETE || this == PRE_OCCUPY_RELEASE;
    }

    /**
     * The operations that change the actual executed amount: WRITE, CANCEL and RELEASE. The
     * pre-occupation, UPDATE and INSPECT operations are excluded.
     */
    public boolean isActWriteOp() {
        return this == WRITE || this == CANCEL || this == RELEASE;
    }

    public boolean isUpdate() {
        return this == UPDATE;
    }

    public boolean isActRelease(){
        return this == RELEASE;
    }

    public boolean isReleaseOrUpdateOrInspect() {
        // INSPECT appears in no other grouping predicate, so this is the only one that reports it.
        return isUpdate() || isActRelease() || this == INSPECT;
    }

    public boolean isReleaseOrUpdate() {
        return isUpdate() || isActRelease();
    }
}
