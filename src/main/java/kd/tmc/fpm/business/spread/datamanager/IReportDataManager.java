/*
 * Report data manager: holds the report model of one page of a report (with its system, template
 * and report id).
 */
package kd.tmc.fpm.business.spread.datamanager;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * 报表数据管理器：持有一张报表一页的报表模型
 */
public interface IReportDataManager {

    Long getReportId();

    FundPlanSystem getSystem();

    ReportTemplate getReportTemplate();

    ReportModel getReportModel();

    /**
     * 当前页的计算模型
     */
    ReportCalcModel getReportCalcModel();
}
