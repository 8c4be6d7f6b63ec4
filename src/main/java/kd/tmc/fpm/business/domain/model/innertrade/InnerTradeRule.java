/*
 * Serializable, mutable configuration of an inner-trade rule. It scopes the rule by system, report
 * types, currencies, organizations and optional dimensions, and holds its ordered subject
 * configurations. The setters keep the caller's lists and the getters return those same lists, so
 * a change made through either is seen by every holder of the rule.
 */
package kd.tmc.fpm.business.domain.model.innertrade;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.common.enums.InternalCancelRulePurposeEnum;

public class InnerTradeRule implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String name;
    private String number;
    /**
     * Null until set; the purpose decides how the rule is applied elsewhere.
     */
    private InternalCancelRulePurposeEnum purposeEnum;
    private Long systemId;
    /**
     * Any of these lists may be null when never set, so callers must check before iterating.
     */
    private List<Long> reportTypeIdList;
    /**
     * 申报币别ID
     */
    private List<Long> applyCurrencyList;
    /**
     * 可选维度
     */
    private List<Long> otherOptionalDimList;
    /**
     * Kept beside otherOptionalDimList as separate lists, each read and written on its own.
     */
    private List<Long> otherOptionalDim1List;
    private List<Long> otherOptionalDim2List;
    private List<Long> orgIdList;

    /**
     * Serialized with the rule, but the transient id lists and sets inside each config are not
     * carried across.
     */
    private List<InnerTradeRuleSubjectConfig> subjectConfigList;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public InternalCancelRulePurposeEnum getPurposeEnum() {
        return purposeEnum;
    }

    public void setPurposeEnum(InternalCancelRulePurposeEnum purposeEnum) {
        this.purposeEnum = purposeEnum;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public List<Long> getReportTypeIdList() {
        return reportTypeIdList;
    }

    public void setReportTypeIdList(List<Long> reportTypeIdList) {
        this.reportTypeIdList = reportTypeIdList;
    }

    public List<Long> getApplyCurrencyList() {
        return applyCurrencyList;
    }

    public void setApplyCurrencyList(List<Long> applyCurrencyList) {
        this.applyCurrencyList = applyCurrencyList;
    }

    public List<Long> getOtherOptionalDimList() {
        return otherOptionalDimList;
    }

    public void setOtherOptionalDimList(List<Long> otherOptionalDimList) {
        this.otherOptionalDimList = otherOptionalDimList;
    }

    public List<Long> getOtherOptionalDim1List() {
        return otherOptionalDim1List;
    }

    public void setOtherOptionalDim1List(List<Long> otherOptionalDim1List) {
        this.otherOptionalDim1List = otherOptionalDim1List;
    }

    public List<Long> getOtherOptionalDim2List() {
        return otherOptionalDim2List;
    }

    public void setOtherOptionalDim2List(List<Long> otherOptionalDim2List) {
        this.otherOptionalDim2List = otherOptionalDim2List;
    }

    public List<Long> getOrgIdList() {
        return orgIdList;
    }

    public void setOrgIdList(List<Long> orgIdList) {
        this.orgIdList = orgIdList;
    }

    public List<InnerTradeRuleSubjectConfig> getSubjectConfigList() {
        return subjectConfigList;
    }

    public void setSubjectConfigList(List<InnerTradeRuleSubjectConfig> subjectConfigList) {
        this.subjectConfigList = subjectConfigList;
    }
}
