/*
 * One data row of a plan report: dimension values matched one to one with the template dimensions,
 * a cell value and the plan, actual, occupied, offset and held amounts with their unit. The copy
 * constructor copies lists and maps; clearAmt and add zero a row and sum other rows into it,
 * counting null amounts as zero.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * 报表数据：一组维度值（与模板维度一一对应）及其各项金额
 */
public class ReportData implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long reportId;
    private Long systemId;
    private Long reportPeriodId;
    private int version;
    /**
     * dimList and dimValList are parallel: entry i of dimValList is the value for dimList.get(i),
     * and the lookups below stop at the shorter list.
     */
    private List<TemplateDim> dimList = new ArrayList<>(8);
    private List<Object> dimValList = new ArrayList<>(8);
    private Object value;
    private BigDecimal planAmt;
    private BigDecimal reportPlanAmt;
    private BigDecimal originalPlanAmt;
    private BigDecimal planReferenceAmt;
    private BigDecimal actAmt;
    private BigDecimal lockAmt;
    private BigDecimal preCalcActAmt;
    private BigDecimal offsetAmt;
    private BigDecimal holdActAmt;
    private BigDecimal holdLockAmt;
    private AmountUnit amountUnit;
    private int row;
    private int col;
    /**
     * A boxed Boolean, so dirty has three states and starts as null.
     */
    private Boolean dirty;
    private boolean mainTable;
    private boolean effectFlag;
    private boolean editable;
    private boolean auxiliaryInfo;
    private boolean smartGelFlag;
    /**
     * Null by default, while the two maps below start empty.
     */
    private List<Long> sourceIdList;
    private Map<Long,Object> auxiliaryValMap = new HashMap<>(4);
    private Map<Object,Object> metricValMap = new HashMap<>(4);

    public ReportData() {
    }

    /**
     * 复制构造：维度与金额逐项复制，列表与映射另建
     */
    public ReportData(ReportData source) {
        // Scalars and amounts are copied by reference; BigDecimal is immutable, so sharing amount
        // objects does not let one row change the other's amounts.
        this.id = source.id;
        this.reportId = source.reportId;
        this.systemId = source.systemId;
        this.reportPeriodId = source.reportPeriodId;
        this.version = source.version;
        // The new lists hold the same TemplateDim objects: adding or removing entries on one row
        // leaves the other alone, but editing a shared TemplateDim shows in both; a null list
        // stays null.
        this.dimList = source.dimList == null ? null : new ArrayList<>(source.dimList);
        this.dimValList = source.dimValList == null ? null : new ArrayList<>(source.dimValList);
        // value is shared, not copied, so a mutable value object is seen by both rows.
        this.value = source.value;
        this.planAmt = source.planAmt;
        this.reportPlanAmt = source.reportPlanAmt;
        this.originalPlanAmt = source.originalPlanAmt;
        this.planReferenceAmt = source.planReferenceAmt;
        this.actAmt = source.actAmt;
        this.lockAmt = source.lockAmt;
        this.preCalcActAmt = source.preCalcActAmt;
        this.offsetAmt = source.offsetAmt;
        this.holdActAmt = source.holdActAmt;
        this.holdLockAmt = source.holdLockAmt;
        this.amountUnit = source.amountUnit;
        this.row = source.row;
        this.col = source.col;
        this.dirty = source.dirty;
        this.mainTable = source.mainTable;
        this.effectFlag = source.effectFlag;
        this.editable = source.editable;
        this.auxiliaryInfo = source.auxiliaryInfo;
        this.smartGelFlag = source.smartGelFlag;
        this.sourceIdList = source.sourceIdList == null ? null : new ArrayList<>(source.sourceIdList);
        // Both map copies are shallow: the keys and values are the same objects in both rows.
        this.auxiliaryValMap = source.auxiliaryValMap == null ? null : new HashMap<>(source.auxiliaryValMap);
        this.metricValMap = source.metricValMap == null ? null : new HashMap<>(source.metricValMap);
    }

    /**
     * Can return null, so unboxing the result directly in a condition throws a
     * NullPointerException for a row whose flag was never set.
     */
    public Boolean isDirty() {
        return dirty;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * 取维度类型对应的维度值，明细维度可按明细类型再区分；无此维度时返回null
     */
    public Object getDimValByDimType(DimensionType dimType, DetailDimType detailDimType) {
        // If either list is null there is nothing to pair, so the lookup gives null.
        if (dimList == null || dimValList == null) {
            return null;
        }
        // Scans in order and returns the first match, so when two dimensions share a type the
        // earlier one wins.
        for (int i = 0; i < dimList.size() && i < dimValList.size(); i++) {
            TemplateDim dim = dimList.get(i);
            // A null detailDimType matches any detail type; with two dimensions of the same type
            // at index 0 and 1, passing null returns index 0's value, and passing the detail type
            // of index 1 returns index 1's value.
            if (dim != null && dim.getDimType() == dimType
                    && (detailDimType == null || dim.getDetailDimType() == detailDimType)) {
                // A null result can mean either that no dimension matched or that the matched
                // value is itself null.
                return dimValList.get(i);
            }
        }
        return null;
    }

    public Object getDimValByDimType(DimensionType dimType) {
        // Passes null as the detail type, so the first dimension of that type is used whatever its
        // detail type.
        return getDimValByDimType(dimType, null);
    }

    public Object getDimValByDimensionId(Long dimensionId) {
        if (dimList == null || dimValList == null) {
            return null;
        }
        for (int i = 0; i < dimList.size() && i < dimValList.size(); i++) {
            TemplateDim dim = dimList.get(i);
            // Objects.equals lets a null dimensionId match a dimension whose id is also null.
            if (dim != null && Objects.equals(dim.getDimensionId(), dimensionId)) {
                return dimValList.get(i);
            }
        }
        return null;
    }

    /**
     * 数值型的值，非数值或为空时按0计
     */
    public BigDecimal getBigDecimalValue() {
        if (value instanceof BigDecimal) {
            // A BigDecimal value is returned as the same instance, not a copy.
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Goes through toString, so a Double 0.1 becomes exactly 0.1 rather than its binary
            // expansion.
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            try {
                // Surrounding spaces are trimmed, so " 12.50 " gives 12.50; text that is not a
                // number, such as "abc", falls back to zero.
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return BigDecimal.ZERO;
            }
        }
        // Null and any other type, such as Boolean, count as zero.
        return BigDecimal.ZERO;
    }

    public void setBigDecimalValueOrDefault(BigDecimal bigDecimalValue) {
        // Null is stored as ZERO, so value stays numeric for clearAmt and add.
        this.value = bigDecimalValue == null ? BigDecimal.ZERO : bigDecimalValue;
    }

    private boolean isNumericValue() {
        // Null counts as numeric, but a String never does, even one that reads "5"; clearAmt and
        // add use this to leave text values untouched.
        return value == null || value instanceof Number;
    }

    /**
     * 各项金额清零（数值型的值一并清零），用于以本行为底累加其他行
     */
    public void clearAmt() {
        // Every amount becomes ZERO rather than null, so later sums start from a real number; ids,
        // dimensions and amountUnit are left as they are.
        planAmt = BigDecimal.ZERO;
        reportPlanAmt = BigDecimal.ZERO;
        originalPlanAmt = BigDecimal.ZERO;
        planReferenceAmt = BigDecimal.ZERO;
        actAmt = BigDecimal.ZERO;
        lockAmt = BigDecimal.ZERO;
        preCalcActAmt = BigDecimal.ZERO;
        offsetAmt = BigDecimal.ZERO;
        holdActAmt = BigDecimal.ZERO;
        holdLockAmt = BigDecimal.ZERO;
        // A text value is kept, so a row holding a label is not blanked by clearing.
        if (isNumericValue()) {
            value = BigDecimal.ZERO;
        }
    }

    /**
     * 把另一行的各项金额累加到本行，空值按0计
     */
    public void add(ReportData other) {
        // A null row adds nothing and leaves this row unchanged.
        if (other == null) {
            return;
        }
        // Amounts are added as they stand, without looking at amountUnit, so rows must already be
        // in the same unit before they are summed.
        addPlanAmt(other.planAmt);
        addReportPlanAmt(other.reportPlanAmt);
        addOriginalPlanAmt(other.originalPlanAmt);
        addPlanReferenceAmt(other.planReferenceAmt);
        addActAmt(other.actAmt);
        addLockAmt(other.lockAmt);
        // These four amounts are summed with sum directly instead of through add methods; the null
        // handling is the same.
        preCalcActAmt = sum(preCalcActAmt, other.preCalcActAmt);
        offsetAmt = sum(offsetAmt, other.offsetAmt);
        holdActAmt = sum(holdActAmt, other.holdActAmt);
        holdLockAmt = sum(holdLockAmt, other.holdLockAmt);
        // value is summed only when both values are numeric: 3 plus a null value gives 3 as a
        // BigDecimal, and 3 plus the text "5" leaves 3 unchanged; after summing, value is always a
        // BigDecimal.
        if (isNumericValue() && other.isNumericValue()) {
            value = getBigDecimalValue().add(other.getBigDecimalValue());
        }
    }

    private static BigDecimal sum(BigDecimal a, BigDecimal b) {
        // Never returns null: null plus null gives 0 and null plus 2.5 gives 2.5; the scale
        // follows BigDecimal.add, so 1.0 plus 2.50 gives 3.50.
        return (a == null ? BigDecimal.ZERO : a).add(b == null ? BigDecimal.ZERO : b);
    }

    public void addPlanAmt(BigDecimal amt) {
        // Lets one amount be added on its own, with null on either side counted as zero.
        planAmt = sum(planAmt, amt);
    }

    public void addReportPlanAmt(BigDecimal amt) {
        reportPlanAmt = sum(reportPlanAmt, amt);
    }

    public void addOriginalPlanAmt(BigDecimal amt) {
        originalPlanAmt = sum(originalPlanAmt, amt);
    }

    public void addPlanReferenceAmt(BigDecimal amt) {
        planReferenceAmt = sum(planReferenceAmt, amt);
    }

    public void addActAmt(BigDecimal amt) {
        actAmt = sum(actAmt, amt);
    }

    public void addLockAmt(BigDecimal amt) {
        lockAmt = sum(lockAmt, amt);
    }

    public void putAllMetricVal(Map<?, ?> metricVals) {
        // A null argument is ignored; a map nulled through the setter is rebuilt before merging,
        // and incoming keys overwrite the existing ones.
        if (metricVals != null) {
            if (metricValMap == null) {
                metricValMap = new HashMap<>(metricVals.size());
            }
            metricValMap.putAll(metricVals);
        }
    }

    @Override
    public String toString() {
        // Prints only the ids, dimension values, plan, actual and lock amounts and value; the
        // other amounts and flags are left out.
        return "ReportData{id=" + id + ", reportId=" + reportId + ", dimValList=" + dimValList + ", planAmt=" + planAmt
                + ", actAmt=" + actAmt + ", lockAmt=" + lockAmt + ", value=" + value + "}";
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Returns the live list; editing it changes this row's dimensions and their pairing with
     * dimValList.
     */
    public List<TemplateDim> getDimList() {
        return dimList;
    }

    /**
     * The setters store the given reference without copying, unlike the copy constructor.
     */
    public void setDimList(List<TemplateDim> dimList) {
        this.dimList = dimList;
    }

    public List<Object> getDimValList() {
        return dimValList;
    }

    /**
     * Replacing dimValList alone can break its index pairing with dimList; the lookups then read
     * only up to the shorter list.
     */
    public void setDimValList(List<Object> dimValList) {
        this.dimValList = dimValList;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Setting a non-numeric value makes clearAmt and add skip value from then on.
     */
    public void setValue(Object value) {
        this.value = value;
    }

    public BigDecimal getPlanAmt() {
        return planAmt;
    }

    public void setPlanAmt(BigDecimal planAmt) {
        this.planAmt = planAmt;
    }

    public BigDecimal getReportPlanAmt() {
        return reportPlanAmt;
    }

    public void setReportPlanAmt(BigDecimal reportPlanAmt) {
        this.reportPlanAmt = reportPlanAmt;
    }

    public BigDecimal getOriginalPlanAmt() {
        return originalPlanAmt;
    }

    public void setOriginalPlanAmt(BigDecimal originalPlanAmt) {
        this.originalPlanAmt = originalPlanAmt;
    }

    public BigDecimal getPlanReferenceAmt() {
        return planReferenceAmt;
    }

    public void setPlanReferenceAmt(BigDecimal planReferenceAmt) {
        this.planReferenceAmt = planReferenceAmt;
    }

    public BigDecimal getActAmt() {
        return actAmt;
    }

    public void setActAmt(BigDecimal actAmt) {
        this.actAmt = actAmt;
    }

    public BigDecimal getLockAmt() {
        return lockAmt;
    }

    public void setLockAmt(BigDecimal lockAmt) {
        this.lockAmt = lockAmt;
    }

    public BigDecimal getPreCalcActAmt() {
        return preCalcActAmt;
    }

    public void setPreCalcActAmt(BigDecimal preCalcActAmt) {
        this.preCalcActAmt = preCalcActAmt;
    }

    public BigDecimal getOffsetAmt() {
        return offsetAmt;
    }

    /**
     * A summary plan writes the summed internal offset amount here; add adds these values across
     * rows without any unit conversion.
     */
    public void setOffsetAmt(BigDecimal offsetAmt) {
        this.offsetAmt = offsetAmt;
    }

    public BigDecimal getHoldActAmt() {
        return holdActAmt;
    }

    public void setHoldActAmt(BigDecimal holdActAmt) {
        this.holdActAmt = holdActAmt;
    }

    public BigDecimal getHoldLockAmt() {
        return holdLockAmt;
    }

    public void setHoldLockAmt(BigDecimal holdLockAmt) {
        this.holdLockAmt = holdLockAmt;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

    public boolean isEffectFlag() {
        return effectFlag;
    }

    public void setEffectFlag(boolean effectFlag) {
        this.effectFlag = effectFlag;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isAuxiliaryInfo() {
        return auxiliaryInfo;
    }

    public void setAuxiliaryInfo(boolean auxiliaryInfo) {
        this.auxiliaryInfo = auxiliaryInfo;
    }

    public boolean isSmartGelFlag() {
        return smartGelFlag;
    }

    public void setSmartGelFlag(boolean smartGelFlag) {
        this.smartGelFlag = smartGelFlag;
    }

    public List<Long> getSourceIdList() {
        return sourceIdList;
    }

    public void setSourceIdList(List<Long> sourceIdList) {
        // Stores the caller's list, so later edits by the caller show through this row.
        this.sourceIdList = sourceIdList;
    }

    public Map<Long,Object> getAuxiliaryValMap() {
        return auxiliaryValMap;
    }

    public void setAuxiliaryValMap(Map<Long,Object> auxiliaryValMap) {
        // A null map stored here stays null; only putAllMetricVal rebuilds a missing map, and only
        // for the metric values.
        this.auxiliaryValMap = auxiliaryValMap;
    }

    public Map<Object,Object> getMetricValMap() {
        return metricValMap;
    }

    public void setMetricValMap(Map<Object,Object> metricValMap) {
        // Replaces the metric map with the caller's own map, which later putAllMetricVal calls
        // then modify.
        this.metricValMap = metricValMap;
    }
}

