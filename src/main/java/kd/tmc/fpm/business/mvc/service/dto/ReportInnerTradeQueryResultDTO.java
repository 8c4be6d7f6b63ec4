/*
 * Holds one row of an inner-trade query result, pairing our side's organization, subjects and plan
 * amount with the other side's, plus their difference and a match status. Each amount appears
 * twice, once as given and once after conversion, and each side carries both subject ids and a
 * single subject name. All values are set from outside and the class derives nothing, so whoever
 * builds the row must fill the pairs consistently.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;

/**
 * 内部交易查询结果
 */
public class ReportInnerTradeQueryResultDTO implements Serializable {

    /**
     * With the UID fixed, a Collection field serializes only if the implementation assigned to it
     * is itself serializable.
     */
    private static final long serialVersionUID = 1L;

    /** 期间信息 */
    private Long reportPeriodId;  //报表期间id
    /**
     * reportPeriodId and periodId are both kept, and nothing here ties one to the other, so each
     * must be set on its own.
     */
    private Long periodId;  //期间id

    /** 我方信息 */
    private Long ourSideOrgId;     //我方组织
    /**
     * Declared as Collection rather than List, so callers may store a Set or another
     * implementation, and order and duplicates then follow that implementation.
     */
    private Collection<Long> ourSideSubjectIds;    //我方科目id集合
    private String ourSideSubjectName;          //我方科目名称
    private BigDecimal ourSidePlanAmt;       //我方计划值（结算币种）
    private BigDecimal ourSidePlanAmtAfterConvert;  //我方计划值（统计币种）

    /** 对方信息 */
    private Long otherSideOrgId;
    private Collection<Long> otherSideSubjectIds;    //对方科目id集合
    private String otherSideSubjectName;          //对方科目名称
    private BigDecimal otherSidePlanAmt;
    private BigDecimal otherSidePlanAmtAfterConvert;  //对方计划值（统计币种）

    /** 差额 */
    private BigDecimal diffAmt;   //差额计划值(我方-对方)
    /**
     * Neither difference is computed here: with ourSidePlanAmt 100 and otherSidePlanAmt 80 the
     * caller must set diffAmt to 20 itself, and fill diffAmtAfterConvert from the converted pair
     * in the same way.
     */
    private BigDecimal diffAmtAfterConvert;   //差额计划值(我方-对方)(统计币种)

    /**
     * One String per row, with no allowed values enforced.
     */
    private String matchSts;    //抵消状态

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getOurSideOrgId() {
        return ourSideOrgId;
    }

    public void setOurSideOrgId(Long ourSideOrgId) {
        this.ourSideOrgId = ourSideOrgId;
    }

    public Long getOtherSideOrgId() {
        return otherSideOrgId;
    }

    public void setOtherSideOrgId(Long otherSideOrgId) {
        this.otherSideOrgId = otherSideOrgId;
    }

    public Collection<Long> getOurSideSubjectIds() {
        return ourSideSubjectIds;
    }

    /**
     * Stores the given collection itself, so later changes the caller makes to it show up in this
     * row.
     */
    public void setOurSideSubjectIds(Collection<Long> ourSideSubjectIds) {
        this.ourSideSubjectIds = ourSideSubjectIds;
    }

    public Collection<Long> getOtherSideSubjectIds() {
        return otherSideSubjectIds;
    }

    public void setOtherSideSubjectIds(Collection<Long> otherSideSubjectIds) {
        this.otherSideSubjectIds = otherSideSubjectIds;
    }

    public BigDecimal getOurSidePlanAmt() {
        return ourSidePlanAmt;
    }

    public void setOurSidePlanAmt(BigDecimal ourSidePlanAmt) {
        this.ourSidePlanAmt = ourSidePlanAmt;
    }

    public BigDecimal getOurSidePlanAmtAfterConvert() {
        return ourSidePlanAmtAfterConvert;
    }

    public void setOurSidePlanAmtAfterConvert(BigDecimal ourSidePlanAmtAfterConvert) {
        this.ourSidePlanAmtAfterConvert = ourSidePlanAmtAfterConvert;
    }

    public BigDecimal getOtherSidePlanAmt() {
        return otherSidePlanAmt;
    }

    public void setOtherSidePlanAmt(BigDecimal otherSidePlanAmt) {
        this.otherSidePlanAmt = otherSidePlanAmt;
    }

    public BigDecimal getOtherSidePlanAmtAfterConvert() {
        return otherSidePlanAmtAfterConvert;
    }

    public void setOtherSidePlanAmtAfterConvert(BigDecimal otherSidePlanAmtAfterConvert) {
        this.otherSidePlanAmtAfterConvert = otherSidePlanAmtAfterConvert;
    }

    public BigDecimal getDiffAmt() {
        return diffAmt;
    }

    public void setDiffAmt(BigDecimal diffAmt) {
        this.diffAmt = diffAmt;
    }

    public BigDecimal getDiffAmtAfterConvert() {
        return diffAmtAfterConvert;
    }

    public void setDiffAmtAfterConvert(BigDecimal diffAmtAfterConvert) {
        this.diffAmtAfterConvert = diffAmtAfterConvert;
    }

    public String getMatchSts() {
        return matchSts;
    }

    public void setMatchSts(String matchSts) {
        this.matchSts = matchSts;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public String getOurSideSubjectName() {
        return ourSideSubjectName;
    }

    public void setOurSideSubjectName(String ourSideSubjectName) {
        this.ourSideSubjectName = ourSideSubjectName;
    }

    public String getOtherSideSubjectName() {
        return otherSideSubjectName;
    }

    public void setOtherSideSubjectName(String otherSideSubjectName) {
        this.otherSideSubjectName = otherSideSubjectName;
    }
}
