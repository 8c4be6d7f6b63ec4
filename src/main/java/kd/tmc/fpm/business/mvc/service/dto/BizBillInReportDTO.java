/*
 * Bundles what is needed to handle business bill data inside a management report: the report,
 * organization mappings, control dimensions and template dimensions, and maps from dimension id to
 * a mapped field name or to the dimension entity. It also holds report data grouped by a Long key,
 * the bills to sync, an amount field name, a plan-amount sync flag and the fund plan system. All
 * members are plain accessors, and lists and maps are stored and returned by reference, so every
 * holder shares and can change them.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * @Description 《业务单据信息》管理报表数据时，将参数等信息封装成DTO
 */
public class BizBillInReportDTO implements Serializable {
	/**
	 * Serial version is fixed at 1. The non-transient fields, such as Report and the maps, must be
	 * serializable at runtime for the whole object to serialize.
	 */
	private static final long serialVersionUID = 1L;
    /* 报表数据的报表信息 */
    private Report report;
    /* 会计平台会计主体和管理报表组织映射关系 */
    private List<MatchMapping> mappings;
    /* 参与控制的维度信息 */
    private List<Dimension> dimList;
    /* 模板维度*/
    private List<TemplateDim> tplDimList;
    /** 维度和字段映射信息 key:维度id, value: 映射字段*/
    private Map<Long, String> dimAndPropMap;
    /* 报表数据中用于生成过滤数据的key */
    private Map<Long, List<ReportData>> bizBillAndRDMap;
    /* 维度id和维度实体关键映射关系map */
    private Map<Long, Dimension> dimMap;
    /* 《当前需要同步的业务单据》的封装信息 */
    private List<BillBizInfo> billBizInfoS;

    /**
     * Holds a field name as a plain string with no check, and is null until set.
     */
    private String amtFiled;

    /**
     * Primitive flag that stays false until set. Its accessors are isSyncPlanAmt and
     * setSyncPlanAmt, which JavaBeans introspection maps to a property named syncPlanAmt.
     */
    private boolean isSyncPlanAmt;
    /** 当前资金计划系统*/
    private FundPlanSystem system;


    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public List<MatchMapping> getMappings() {
        return mappings;
    }

    public void setMappings(List<MatchMapping> mappings) {
        this.mappings = mappings;
    }

    public List<Dimension> getDimList() {
        return dimList;
    }

    public void setDimList(List<Dimension> dimList) {
        this.dimList = dimList;
    }

    public List<TemplateDim> getTplDimList() {
        return tplDimList;
    }

    public void setTplDimList(List<TemplateDim> tplDimList) {
        this.tplDimList = tplDimList;
    }

    public Map<Long, String> getDimAndPropMap() {
        return dimAndPropMap;
    }

    public void setDimAndPropMap(Map<Long, String> dimAndPropMap) {
        this.dimAndPropMap = dimAndPropMap;
    }

    /**
     * Values are lists, so one key can map to several ReportData rows. A key with no entry gives
     * null from a standard Map get.
     */
    public Map<Long, List<ReportData>> getBizBillAndRDMap() {
        return bizBillAndRDMap;
    }

    public void setBizBillAndRDMap(Map<Long, List<ReportData>> bizBillAndRDMap) {
        this.bizBillAndRDMap = bizBillAndRDMap;
    }

    public Map<Long, Dimension> getDimMap() {
        return dimMap;
    }

    public void setDimMap(Map<Long, Dimension> dimMap) {
        this.dimMap = dimMap;
    }

    /**
     * Returns the bill list itself, so adding or removing bills through it changes what this
     * object carries.
     */
    public List<BillBizInfo> getBillBizInfoS() {
        return billBizInfoS;
    }

    public void setBillBizInfoS(List<BillBizInfo> billBizInfoS) {
        this.billBizInfoS = billBizInfoS;
    }

    public String getAmtFiled() {
        return amtFiled;
    }

    public void setAmtFiled(String amtFiled) {
        this.amtFiled = amtFiled;
    }

    public boolean isSyncPlanAmt() {
        return isSyncPlanAmt;
    }

    /**
     * Assigns the field without this, which works because the parameter name differs from the
     * field name.
     */
    public void setSyncPlanAmt(boolean syncPlanAmt) {
        isSyncPlanAmt = syncPlanAmt;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }
}
