/*
 * The spreadsheet model of a report: the template layout as one ReportCalcModel and one
 * ReportCalcModel per page. The report data process executor runs its steps on a new one in turn,
 * and the data managers hand it out.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 报表模型：模板表样及各页的计算模型
 */
public class ReportModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private ReportCalcModel templateModel = new ReportCalcModel();
    private List<ReportCalcModel> reportCalcModelList = new ArrayList<>(4);

    public ReportCalcModel getTemplateModel() {
        return templateModel;
    }

    public void setTemplateModel(ReportCalcModel templateModel) {
        this.templateModel = templateModel;
    }

    public List<ReportCalcModel> getReportCalcModelList() {
        return reportCalcModelList;
    }

    public void setReportCalcModelList(List<ReportCalcModel> reportCalcModelList) {
        this.reportCalcModelList = reportCalcModelList;
    }
}

