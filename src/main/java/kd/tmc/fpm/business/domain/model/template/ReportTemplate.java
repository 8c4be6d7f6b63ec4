/*
 * A report template (an fpm_template record): its base information, its dimension layout and the
 * template dimensions on the page, rows and columns, the account settings, the report types it is
 * used for, and its display options. The derived lookups (all template dimensions, the metric
 * dimension, the page member combinations, the sheet rows the data starts on) are computed from
 * these.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.common.utils.CollectionBuildUtil;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ReportTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    /**
     * Id of the template this one was copied from (a backup keeps its original's id here); the
     * template's own id when it is no copy.
     */
    private Long copyId;

    private String number;

    private String name;

    private Long systemId;

    private TemplateType templateType;

    private TemplateUseType templateUse;

    private AmountUnit amountUnit;

    private boolean mainTable;

    private boolean release;

    private boolean enable = true;

    private Date effectiveDate;

    /**
     * Most detail lines a detail template takes.
     */
    private int maxLineCount;

    private TemplateSmartGetValSetType smartGetValSetType;

    /**
     * The report orgs (org member ids) the template is assigned to.
     */
    private List<Long> userIdList = new ArrayList<>(8);

    private List<ReportTemplate> statAnalysisTemplateList = new ArrayList<>(2);

    private List<TemplateAccountSetting> accountSettings = new ArrayList<>(16);

    private List<TemplateReportType> reportTypeList = new ArrayList<>(4);

    private TemplateLayout dimLayout;

    private List<TemplateDim> pageDimList = new ArrayList<>(4);

    private List<TemplateDim> rowDimList = new ArrayList<>(4);

    private List<TemplateDim> colDimList = new ArrayList<>(8);

    private TemplateShowConfig config = new TemplateShowConfig();

    private boolean remarkVisible;

    private List<Long> remarkFieldList = new ArrayList<>(2);

    private List<AuxiliaryField> remarkEntityList = new ArrayList<>(2);

    /**
     * Copies the base information onto the template.
     */
    public void fillBaseInfo(TemplateBaseInfo baseInfo) {
        this.id = baseInfo.getId();
        this.number = baseInfo.getNumber();
        this.name = baseInfo.getName();
        this.systemId = baseInfo.getSystemId();
        this.templateType = baseInfo.getTemplateType();
        this.templateUse = baseInfo.getTemplateUse();
        this.amountUnit = baseInfo.getAmountUnit();
        this.mainTable = baseInfo.isMainTable();
        this.effectiveDate = baseInfo.getEffectiveDate();
    }

    /**
     * Page, row and column dimensions, in that order.
     */
    public List<TemplateDim> getAllTemplateDim() {
        List<TemplateDim> all = new ArrayList<>(pageDimList.size() + rowDimList.size() + colDimList.size());
        all.addAll(pageDimList);
        all.addAll(rowDimList);
        all.addAll(colDimList);
        return all;
    }

    /**
     * The template dimension of the metric dimension, or null.
     */
    public TemplateDim getMetricTplDim() {
        return getAllTemplateDim().stream().filter(d -> d.getDimType() == DimensionType.METRIC).findFirst().orElse(null);
    }

    /**
     * The page dimension ids, and every combination of their member scopes (one member per page
     * dimension, in the same order). Pages [org 1, 2] and [currency 7] give [[1, 7], [2, 7]].
     */
    public Pair<List<Long>, List<List<Long>>> buildPageDimAndValGroup() {
        List<Long> pageDimIds = pageDimList.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
        List<List<Long>> scopes = pageDimList.stream().map(TemplateDim::getMemberScope).collect(Collectors.toList());
        List<List<Long>> groups = pageDimIds.isEmpty() ? new ArrayList<>(0) : CollectionBuildUtil.descartes(scopes);
        return Pair.of(pageDimIds, groups);
    }

    /**
     * The 0-based sheet row the data starts on: one header row per column dimension level (at
     * least one), and one more for the detail periods when the period dimension is on columns and
     * the report type has detail periods.
     */
    public int getDataStartRow(boolean hasDetailPeriod) {
        int headRows = Math.max(1, colDimList.stream().mapToInt(TemplateDim::getLevel).max().orElse(1));
        if (templateType == TemplateType.FIXED) {
            headRows = Math.max(headRows, colDimList.size());
        }
        boolean periodOnCol = colDimList.stream().anyMatch(d -> d.getDimType() == DimensionType.PERIOD);
        return hasDetailPeriod && periodOnCol ? headRows + 1 : headRows;
    }

    /**
     * 深拷贝模板（序列化复制），修改副本的维度范围不影响原模板
     */
    public ReportTemplate serializeClone() {
        return SerializationUtils.clone(this);
    }

    /**
     * The number of total rows: one for each dimension marked with a total row.
     */
    public int getTotalRow() {
        return (int) getAllTemplateDim().stream().filter(TemplateDim::isTotalRow).count();
    }

    /**
     * The layout entry of the dimension, or null (also when the template has no layout).
     */
    public TemplateLayout.LayoutInfo getTemplateLayoutInfoByDimId(Long dimensionId) {
        return dimLayout == null ? null : dimLayout.getLayoutInfo(dimensionId);
    }

    /**
     * The ids of the report types the template is used for.
     */
    public List<Long> getReportPeriods() {
        return reportTypeList.stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toList());
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCopyId() {
        return copyId == null ? id : copyId;
    }

    public void setCopyId(Long copyId) {
        this.copyId = copyId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public TemplateUseType getTemplateUse() {
        return templateUse;
    }

    public void setTemplateUse(TemplateUseType templateUse) {
        this.templateUse = templateUse;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

    public boolean isRelease() {
        return release;
    }

    public void setRelease(boolean release) {
        this.release = release;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public int getMaxLineCount() {
        return maxLineCount;
    }

    public void setMaxLineCount(int maxLineCount) {
        this.maxLineCount = maxLineCount;
    }

    public TemplateSmartGetValSetType getSmartGetValSetType() {
        return smartGetValSetType;
    }

    public void setSmartGetValSetType(TemplateSmartGetValSetType smartGetValSetType) {
        this.smartGetValSetType = smartGetValSetType;
    }

    public List<Long> getUserIdList() {
        return userIdList;
    }

    public void setUserIdList(List<Long> userIdList) {
        this.userIdList = userIdList == null ? new ArrayList<>(8) : userIdList;
    }

    public List<ReportTemplate> getStatAnalysisTemplateList() {
        return statAnalysisTemplateList;
    }

    public void setStatAnalysisTemplateList(List<ReportTemplate> statAnalysisTemplateList) {
        this.statAnalysisTemplateList = statAnalysisTemplateList;
    }

    public List<TemplateAccountSetting> getAccountSettings() {
        return accountSettings;
    }

    public void setAccountSettings(List<TemplateAccountSetting> accountSettings) {
        this.accountSettings = accountSettings == null ? new ArrayList<>(16) : accountSettings;
    }

    public List<TemplateReportType> getReportTypeList() {
        return reportTypeList;
    }

    public void setReportTypeList(List<TemplateReportType> reportTypeList) {
        this.reportTypeList = reportTypeList == null ? new ArrayList<>(4) : reportTypeList;
    }

    public TemplateLayout getDimLayout() {
        return dimLayout;
    }

    public void setDimLayout(TemplateLayout dimLayout) {
        this.dimLayout = dimLayout;
    }

    public List<TemplateDim> getPageDimList() {
        return pageDimList;
    }

    public void setPageDimList(List<TemplateDim> pageDimList) {
        this.pageDimList = pageDimList == null ? new ArrayList<>(4) : pageDimList;
    }

    public List<TemplateDim> getRowDimList() {
        return rowDimList;
    }

    public void setRowDimList(List<TemplateDim> rowDimList) {
        this.rowDimList = rowDimList == null ? new ArrayList<>(4) : rowDimList;
    }

    public List<TemplateDim> getColDimList() {
        return colDimList;
    }

    public void setColDimList(List<TemplateDim> colDimList) {
        this.colDimList = colDimList == null ? new ArrayList<>(8) : colDimList;
    }

    public TemplateShowConfig getConfig() {
        return config;
    }

    public void setConfig(TemplateShowConfig config) {
        this.config = config;
    }

    public boolean isRemarkVisible() {
        return remarkVisible;
    }

    public void setRemarkVisible(boolean remarkVisible) {
        this.remarkVisible = remarkVisible;
    }

    public List<Long> getRemarkFieldList() {
        return remarkFieldList;
    }

    public void setRemarkFieldList(List<Long> remarkFieldList) {
        this.remarkFieldList = remarkFieldList;
    }

    public List<AuxiliaryField> getRemarkEntityList() {
        return remarkEntityList;
    }

    public void setRemarkEntityList(List<AuxiliaryField> remarkEntityList) {
        this.remarkEntityList = remarkEntityList;
    }
}
