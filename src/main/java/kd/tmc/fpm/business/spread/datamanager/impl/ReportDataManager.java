/*
 * Report data manager: runs a report model executor for the selected page of a report when built,
 * and keeps the resulting report model.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.io.Serializable;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;

/**
 * 报表数据管理器：用报表模型生成器生成选定页面的报表模型
 */
public class ReportDataManager implements IReportDataManager, Serializable {

    /**
     * Only plain fields with getters and setters, so the state can be written to JSON by
     * ReportDataManagerV2.cache.
     */
    private FundPlanSystem system;

    private ReportTemplate reportTemplate;

    private Long reportId;

    private String pageId;

    private List<Long> pageDimMemberIds;

    private ReportModel reportModel;

    /**
     * Leaves every field null; reportModel must be set before getReportCalcModel is called.
     */
    public ReportDataManager() {
    }

    /**
     * @param pageDimMemberIds 页面维成员，null取默认页面
     * @param pageId           表格所在页面
     * @param executorType     生成器类型，见ReportDataProcessExecutorFactory
     */
    public ReportDataManager(FundPlanSystem system, ReportDataSource report, List<Long> pageDimMemberIds, String pageId, int executorType) {
        this.system = system;
        // The template comes from the data source, whichever kind of report it is.
        this.reportTemplate = report.getTemplate();
        // Only a Report carries an id, so a summary plan report gets null here.
        this.reportId = report instanceof Report ? ((Report) report).getId() : null;
        this.pageId = pageId;
        this.pageDimMemberIds = pageDimMemberIds;
        // Runs the executor immediately with the given page members, so building the manager costs
        // a full load of that page.
        this.reportModel = ReportDataProcessExecutorFactory.getReportExecutor(system, report, executorType, pageDimMemberIds).executeAction();
    }

    @Override
    @JSONField(serialize = false)
    public ReportCalcModel getReportCalcModel() {
        // Returns the first data page's model; when the executor produced no data pages, it falls
        // back to the template model.
        return reportModel.getReportCalcModelList().isEmpty() ? reportModel.getTemplateModel() : reportModel.getReportCalcModelList().get(0);
    }

    @Override
    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    @Override
    public ReportTemplate getReportTemplate() {
        return reportTemplate;
    }

    public void setReportTemplate(ReportTemplate reportTemplate) {
        this.reportTemplate = reportTemplate;
    }

    @Override
    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    /**
     * Only stored here; ReportDataManagerV2 always passes null.
     */
    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public List<Long> getPageDimMemberIds() {
        return pageDimMemberIds;
    }

    public void setPageDimMemberIds(List<Long> pageDimMemberIds) {
        this.pageDimMemberIds = pageDimMemberIds;
    }

    @Override
    public ReportModel getReportModel() {
        return reportModel;
    }

    public void setReportModel(ReportModel reportModel) {
        this.reportModel = reportModel;
    }
}
