/*
 * Conditions of a report data query. Every condition set narrows the rows: reports (by id, org,
 * period, report type, origin template, main-table flag), rows (by id, effect flag, metric members) and
 * dimension values (dimIdList[i] must take one of dimValList[i]). needDimIfValueIsNotEmpty keeps
 * only the dimensions a row has a value for; needSourceIdEntry adds the source bill ids;
 * queryDetail adds the detail dimension values.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;

/**
 * reportIdS separates null from empty: null adds no report-id condition, while an empty list makes
 * ReportDataQueryService.queryReportIds return no ids, so the query yields no rows. Every other
 * list condition is skipped when it is null or empty.
 */
public class ReportDataQueryObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> reportIdS;
    /**
     * Ids of main-entry rows. The service uses them twice: to keep only reports that hold any of
     * these rows, then to skip every other row of those reports.
     */
    private List<Long> idList;
    private Long reportOrgId;
    private List<Long> reportOrgIds;
    private Long reportPeriodId;
    private List<Long> reportPeriodIds;
    private Long reportTypeId;
    private Long orgTemplateId;
    /**
     * Null means either kind of template; TRUE or FALSE is matched against template.ismaintable.
     */
    private Boolean mainTable;
    /**
     * Null keeps rows of either effect flag. Otherwise the service drops each converted row whose
     * isEffectFlag differs, after the row has been built.
     */
    private Boolean effectFlag;
    private boolean split;
    /**
     * Metric member ids. When non-empty, a row is kept only if its metric field value is among
     * them.
     */
    private List<Long> metricMemberScope;
    /**
     * Parallel to dimValList: the values allowed for dimIdList.get(i) are dimValList.get(i). Pairs
     * past the end of the shorter list are not checked. A null dimension or an empty value list at
     * an index is skipped.
     */
    private List<Dimension> dimIdList = new ArrayList<>(8);
    private List<List<Object>> dimValList = new ArrayList<>(8);
    private boolean needDimIfValueIsNotEmpty;
    /**
     * True by default, so results carry their source bill ids. When false, the service skips the
     * source entry and sets each result's sourceIdList to null.
     */
    private boolean needSourceIdEntry = true;
    /**
     * Only Boolean.FALSE turns detail reading off; null counts as true, like the default.
     */
    private Boolean queryDetail = Boolean.TRUE;
    private String resource;

    /** A copy whose lists are new lists, so the copy's conditions can change alone. */
    public ReportDataQueryObject copy() {
        // Two levels deep for dimValList: each inner value list is copied, so editing
        // copy.getDimValList().get(0) leaves this object alone. The Dimension elements of
        // dimIdList are the same objects in both.
        ReportDataQueryObject copy = new ReportDataQueryObject();
        copy.reportIdS = reportIdS == null ? null : new ArrayList<>(reportIdS);
        copy.idList = idList == null ? null : new ArrayList<>(idList);
        copy.reportOrgId = reportOrgId;
        copy.reportOrgIds = reportOrgIds == null ? null : new ArrayList<>(reportOrgIds);
        copy.reportPeriodId = reportPeriodId;
        copy.reportPeriodIds = reportPeriodIds == null ? null : new ArrayList<>(reportPeriodIds);
        copy.setReportTypeId(getReportTypeId());
        copy.orgTemplateId = orgTemplateId;
        copy.mainTable = mainTable;
        copy.effectFlag = effectFlag;
        copy.split = split;
        copy.metricMemberScope = metricMemberScope == null ? null : new ArrayList<>(metricMemberScope);
        copy.dimIdList = dimIdList == null ? null : new ArrayList<>(dimIdList);
        // A null value list stays null in the copy, so each index still lines up with dimIdList.
        if (dimValList != null) {
            copy.dimValList = new ArrayList<>(dimValList.size());
            dimValList.forEach(vals -> copy.dimValList.add(vals == null ? null : new ArrayList<>(vals)));
        } else {
            copy.dimValList = null;
        }
        copy.needDimIfValueIsNotEmpty = needDimIfValueIsNotEmpty;
        copy.needSourceIdEntry = needSourceIdEntry;
        copy.queryDetail = queryDetail;
        copy.resource = resource;
        return copy;
    }

    public List<Long> getReportIdS() {
        return reportIdS;
    }

    public void setReportIdS(List<Long> reportIdS) {
        this.reportIdS = reportIdS;
    }

    public List<Long> getIdList() {
        return idList;
    }

    public void setIdList(List<Long> idList) {
        this.idList = idList;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public List<Long> getReportOrgIds() {
        return reportOrgIds;
    }

    public void setReportOrgIds(List<Long> reportOrgIds) {
        this.reportOrgIds = reportOrgIds;
    }

    public List<Long> getReportPeriodIds() {
        return reportPeriodIds;
    }

    public void setReportPeriodIds(List<Long> reportPeriodIds) {
        this.reportPeriodIds = reportPeriodIds;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public Long getOrgTemplateId() {
        return orgTemplateId;
    }

    public void setOrgTemplateId(Long orgTemplateId) {
        this.orgTemplateId = orgTemplateId;
    }

    public Boolean getMainTable() {
        return mainTable;
    }

    public void setMainTable(Boolean mainTable) {
        this.mainTable = mainTable;
    }

    public Boolean getEffectFlag() {
        return effectFlag;
    }

    public void setEffectFlag(Boolean effectFlag) {
        this.effectFlag = effectFlag;
    }

    public boolean isSplit() {
        return split;
    }

    public void setSplit(boolean split) {
        this.split = split;
    }

    public List<Long> getMetricMemberScope() {
        return metricMemberScope;
    }

    public void setMetricMemberScope(List<Long> metricMemberScope) {
        this.metricMemberScope = metricMemberScope;
    }

    public List<Dimension> getDimIdList() {
        return dimIdList;
    }

    public void setDimIdList(List<Dimension> dimIdList) {
        this.dimIdList = dimIdList;
    }

    public List<List<Object>> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<List<Object>> dimValList) {
        this.dimValList = dimValList;
    }

    public boolean isNeedDimIfValueIsNotEmpty() {
        return needDimIfValueIsNotEmpty;
    }

    public void setNeedDimIfValueIsNotEmpty(boolean needDimIfValueIsNotEmpty) {
        this.needDimIfValueIsNotEmpty = needDimIfValueIsNotEmpty;
    }

    public boolean isNeedSourceIdEntry() {
        return needSourceIdEntry;
    }

    public void setNeedSourceIdEntry(boolean needSourceIdEntry) {
        this.needSourceIdEntry = needSourceIdEntry;
    }

    /**
     * Returns the boxed value, which may be null; callers should compare with Boolean.FALSE rather
     * than unbox it.
     */
    public Boolean isQueryDetail() {
        return queryDetail;
    }

    public void setQueryDetail(Boolean queryDetail) {
        this.queryDetail = queryDetail;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }
}
