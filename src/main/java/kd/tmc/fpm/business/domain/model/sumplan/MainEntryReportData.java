/*
 * The main entry row (maindimentry) of a report data row as the report entity stores it: system,
 * period, the main dimension values split out by type, custom dimension values by their sequence in
 * the system, and the plan, actual, occupied and offset amounts. Built from a ReportData on save.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * 编制表主体分录（maindimentry）：主维度取值、自定义维度（按序号）及各项金额
 */
public class MainEntryReportData implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long systemId;
    private Long reportPeriodId;
    private boolean mainTable;
    private Object orgId;
    private Object periodId;
    private Object subjectId;
    private Object currencyId;
    private Object companyId;
    private Object settlementTypeId;
    private Object metricId;
    /**
     * A TreeMap, so iteration runs in ascending sequence order whatever the order the dims arrived
     * in. A map passed to the setter replaces it and may not keep that order.
     */
    private Map<Integer,Object> customDimValMap = new TreeMap<>();
    private BigDecimal planAmt;
    private BigDecimal reportPlanAmt;
    private BigDecimal originalPlanAmt;
    private BigDecimal planReferenceAmt;
    private BigDecimal preCalcActAmt;
    private BigDecimal actAmt;
    private BigDecimal lockAmt;
    private BigDecimal offsetAmt;
    private int version;

    /**
     * Leaves every field at its default: null for objects, false for mainTable, 0 for version, and
     * an empty custom map.
     */
    public MainEntryReportData() {
    }

    /**
     * 由报表数据拆出主体分录；自定义维度按体系的自定义维度序号落位（customDimSeqMap：维度id到序号）
     */
    public MainEntryReportData(ReportData reportData, Map<Long, Integer> customDimSeqMap) {
        // The scalar fields and amounts are copied before the dimension lists are checked, so they
        // are filled in even when the early return below is taken. Null amounts stay null.
        this.id = reportData.getId();
        this.systemId = reportData.getSystemId();
        this.reportPeriodId = reportData.getReportPeriodId();
        this.mainTable = reportData.isMainTable();
        this.version = reportData.getVersion();
        this.planAmt = reportData.getPlanAmt();
        this.reportPlanAmt = reportData.getReportPlanAmt();
        this.originalPlanAmt = reportData.getOriginalPlanAmt();
        this.planReferenceAmt = reportData.getPlanReferenceAmt();
        this.preCalcActAmt = reportData.getPreCalcActAmt();
        this.actAmt = reportData.getActAmt();
        this.lockAmt = reportData.getLockAmt();
        this.offsetAmt = reportData.getOffsetAmt();
        // With either list null, the main dimension fields stay null and customDimValMap stays
        // empty.
        if (reportData.getDimList() == null || reportData.getDimValList() == null) {
            return;
        }
        // Index i of dimList names the dimension whose value sits at index i of dimValList. Extra
        // entries in the longer list are ignored.
        for (int i = 0; i < reportData.getDimList().size() && i < reportData.getDimValList().size(); i++) {
            TemplateDim dim = reportData.getDimList().get(i);
            // A switch on a null enum value throws NullPointerException, so a dimension without a
            // type has to be skipped before the switch.
            if (dim == null || dim.getDimType() == null) {
                continue;
            }
            Object val = reportData.getDimValList().get(i);
            // Each main dimension type fills one field. If two dims share a type, the later index
            // overwrites the earlier one: ORG values 10 then 20 leave orgId at 20.
            switch (dim.getDimType()) {
                case ORG:
                    orgId = val;
                    break;
                case PERIOD:
                    periodId = val;
                    break;
                case SUBJECTS:
                    subjectId = val;
                    break;
                case CURRENCY:
                    currencyId = val;
                    break;
                case COMPANY:
                    companyId = val;
                    break;
                case SETTLEMENT_TYPE:
                    settlementTypeId = val;
                    break;
                case METRIC:
                    metricId = val;
                    break;
                case CUSTOM:
                    // The custom value is stored under its sequence number, not its dimension id.
                    // For example, customDimSeqMap {77→2} and dim 77 with value X give {2:X}. A
                    // null map or an id missing from it drops the value. Two ids mapped to the
                    // same sequence keep the later one.
                    Integer seq = customDimSeqMap == null ? null : customDimSeqMap.get(dim.getDimensionId());
                    if (seq != null) {
                        customDimValMap.put(seq, val);
                    }
                    break;
                // Any other type, DETAILDIM among them, is not stored on the main entry.
                default:
                    break;
            }
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

    public Object getOrgId() {
        return orgId;
    }

    public void setOrgId(Object orgId) {
        this.orgId = orgId;
    }

    public Object getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Object periodId) {
        this.periodId = periodId;
    }

    public Object getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Object subjectId) {
        this.subjectId = subjectId;
    }

    public Object getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Object currencyId) {
        this.currencyId = currencyId;
    }

    public Object getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Object companyId) {
        this.companyId = companyId;
    }

    public Object getSettlementTypeId() {
        return settlementTypeId;
    }

    public void setSettlementTypeId(Object settlementTypeId) {
        this.settlementTypeId = settlementTypeId;
    }

    public Object getMetricId() {
        return metricId;
    }

    public void setMetricId(Object metricId) {
        this.metricId = metricId;
    }

    public Map<Integer,Object> getCustomDimValMap() {
        return customDimValMap;
    }

    public void setCustomDimValMap(Map<Integer,Object> customDimValMap) {
        this.customDimValMap = customDimValMap;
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

    public BigDecimal getPreCalcActAmt() {
        return preCalcActAmt;
    }

    public void setPreCalcActAmt(BigDecimal preCalcActAmt) {
        this.preCalcActAmt = preCalcActAmt;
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

    public BigDecimal getOffsetAmt() {
        return offsetAmt;
    }

    public void setOffsetAmt(BigDecimal offsetAmt) {
        this.offsetAmt = offsetAmt;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}

