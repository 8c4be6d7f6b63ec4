/*
 * Holds the inputs for generating detail data from inner trade pool entries: a report manager JSON
 * string, the fund plan system, the report id and template, the dimension values of the current
 * page tab, the highest usable row on that page, and the pool entries waiting to be generated. It
 * is declared Serializable without a serialVersionUID, so the JVM derives one from the class
 * shape, and changing its members breaks reading earlier serialized forms.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * @Description: 生成内部交易池明细数据的参数
 */
public class ReportInnerTradeGenerateDataParamDTO implements Serializable {

    /** 报表管理Json*/
    private String reportManagerJson;

    /** 资金计划系统*/
    private FundPlanSystem fundPlanSystem;

    /** 报表id*/
    private Long reportId;

    /** 当前报表的模板*/
    private ReportTemplate reportTemplate;

    /** 当前页签下维度值集合*/
    private List<Long> pageDimValList;

    /** 当前页签可取出数据的最大行号*/
    private int curPageDataMaxRow;

    /** 待生成明细数据的交易池数据*/
    private List<ReportInnerTradePoolMatchDataDTO> waitGenerateDataList;

    /**
     * Kept as raw JSON text, and nothing here parses or checks it.
     */
    public String getReportManagerJson() {
        return reportManagerJson;
    }

    public void setReportManagerJson(String reportManagerJson) {
        this.reportManagerJson = reportManagerJson;
    }

    /**
     * The list is stored and returned as passed, so it is shared with the caller.
     */
    public List<ReportInnerTradePoolMatchDataDTO> getWaitGenerateDataList() {
        return waitGenerateDataList;
    }

    public void setWaitGenerateDataList(List<ReportInnerTradePoolMatchDataDTO> waitGenerateDataList) {
        this.waitGenerateDataList = waitGenerateDataList;
    }

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }

    public void setFundPlanSystem(FundPlanSystem fundPlanSystem) {
        this.fundPlanSystem = fundPlanSystem;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public ReportTemplate getReportTemplate() {
        return reportTemplate;
    }

    public void setReportTemplate(ReportTemplate reportTemplate) {
        this.reportTemplate = reportTemplate;
    }

    /**
     * This is a primitive int, so it is 0 rather than null when never set, and a reader cannot
     * tell an unset value from a real zero.
     */
    public int getCurPageDataMaxRow() {
        return curPageDataMaxRow;
    }

    public void setCurPageDataMaxRow(int curPageDataMaxRow) {
        this.curPageDataMaxRow = curPageDataMaxRow;
    }

    /**
     * Returns the dimension value list as stored, or null if it was never set.
     */
    public List<Long> getPageDimValList() {
        return pageDimValList;
    }

    public void setPageDimValList(List<Long> pageDimValList) {
        this.pageDimValList = pageDimValList;
    }
}
