/*
 * Collects the inputs for building the inner trade pool matching handler. These are the use type,
 * fund plan system, inner trade rule, two provider objects, the published report, trade rows for
 * our side and the other side, and the detail reports inside the publish scope. Nothing is
 * validated, so the caller must fill every field the handler later reads. Both trade lists are
 * typed as InnerTradeDTO, so each row can carry its matching report data.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.innertrade.InnerTradeRule;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.service.innertrade.datasource.InnerTradeCompareDataProvider;
import kd.tmc.fpm.business.service.innertrade.datasource.SummaryConfigMultiTreeLCAProvider;
import kd.tmc.fpm.common.enums.InnerTradePoolUseTypeEnum;

/**
 * @Description; 内部交易池匹配服务的入参的构建
 */
public class InnerTradeMatchDataHandlerConstructDTO implements Serializable {

    /**
     * The class is declared Serializable, but the provider fields must also be serializable at
     * runtime. Otherwise serialization throws NotSerializableException.
     */
    private static final long serialVersionUID = 1L;

    /** 使用类型*/
    private InnerTradePoolUseTypeEnum matchUseType;

    /** 资金计划系统*/
    private FundPlanSystem fundPlanSystem;

    /** 内部交易规则*/
    private InnerTradeRule innerTradeRule;

    /** 汇总配置多树LCA提供器 */
    private SummaryConfigMultiTreeLCAProvider lcaProvider;

    /** 内部交易对比数据提供器 */
    private InnerTradeCompareDataProvider compareDataProvider;

    /** 发布报表 */
    private Report report;

    /** 我方侧的交易数据*/
    private List<InnerTradeDTO> ourSideTradeDataList;

    /** 对方侧的交易数据*/
    private List<InnerTradeDTO> otherSideTradeDataList;

    /** 发布范围内的编制报表*/
    private List<Report> submitDetailReports;

    /**
     * This enum value is null until setMatchUseType is called.
     */
    public InnerTradePoolUseTypeEnum getMatchUseType() {
        return matchUseType;
    }

    public void setMatchUseType(InnerTradePoolUseTypeEnum matchUseType) {
        this.matchUseType = matchUseType;
    }

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }

    public void setFundPlanSystem(FundPlanSystem fundPlanSystem) {
        this.fundPlanSystem = fundPlanSystem;
    }

    public InnerTradeRule getInnerTradeRule() {
        return innerTradeRule;
    }

    public void setInnerTradeRule(InnerTradeRule innerTradeRule) {
        this.innerTradeRule = innerTradeRule;
    }

    /**
     * The provider is stored as a reference, so the handler and the caller use the same provider
     * object.
     */
    public SummaryConfigMultiTreeLCAProvider getLcaProvider() {
        return lcaProvider;
    }

    public void setLcaProvider(SummaryConfigMultiTreeLCAProvider lcaProvider) {
        this.lcaProvider = lcaProvider;
    }

    public InnerTradeCompareDataProvider getCompareDataProvider() {
        return compareDataProvider;
    }

    public void setCompareDataProvider(InnerTradeCompareDataProvider compareDataProvider) {
        this.compareDataProvider = compareDataProvider;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    /**
     * Both side lists are returned by reference, so sorting or filtering them in place changes
     * what every other reader of this object sees.
     */
    public List<InnerTradeDTO> getOurSideTradeDataList() {
        return ourSideTradeDataList;
    }

    public void setOurSideTradeDataList(List<InnerTradeDTO> ourSideTradeDataList) {
        this.ourSideTradeDataList = ourSideTradeDataList;
    }

    public List<InnerTradeDTO> getOtherSideTradeDataList() {
        return otherSideTradeDataList;
    }

    public void setOtherSideTradeDataList(List<InnerTradeDTO> otherSideTradeDataList) {
        this.otherSideTradeDataList = otherSideTradeDataList;
    }

    /**
     * These are Report objects, the same type as getReport returns, so the published report and
     * the detail reports are told apart only by which accessor holds them.
     */
    public List<Report> getSubmitDetailReports() {
        return submitDetailReports;
    }

    public void setSubmitDetailReports(List<Report> submitDetailReports) {
        this.submitDetailReports = submitDetailReports;
    }
}
