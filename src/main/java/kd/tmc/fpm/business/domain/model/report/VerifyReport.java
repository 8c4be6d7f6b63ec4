/*
 * Holds the identity and context of a verify report: its number, index system, template, period,
 * org, init flag and bill status. It exposes the template through ReportDataSource. The fluent
 * setters return this so calls can be chained; setBillStatusEnum is the only setter that returns
 * void. The interface's period type, report data and period member lists are not kept here and
 * always return null, so callers must handle null, not empty lists.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.common.enums.BillStatusEnum;

public class VerifyReport implements ReportDataSource {

    private Long id;
    private String number;
    //指标体系
    private Long systemId;
    //报表模板
    private ReportTemplate template;
    //周期
    private PeriodMember periodMember;
    //组织
    private OrgMember orgMember;
    //初始化标识,默认false
    private Boolean initflag = false;

    /**
     * Set only through the void setter, outside the fluent chain.
     */
    private BillStatusEnum billStatusEnum;

    public Long getId() {
        return id;
    }

    public VerifyReport setId(Long id) {
        this.id = id;
        return this;
    }

    public Long getSystemId() {
        return systemId;
    }

    public VerifyReport setSystemId(Long systemId) {
        this.systemId = systemId;
        return this;
    }

    public VerifyReport setTemplate(ReportTemplate template) {
        this.template = template;
        return this;
    }

    public PeriodMember getPeriodMember() {
        return periodMember;
    }

    public VerifyReport setPeriodMember(PeriodMember periodMember) {
        this.periodMember = periodMember;
        return this;
    }

    public OrgMember getOrgMember() {
        return orgMember;
    }

    public VerifyReport setOrgMember(OrgMember orgMember) {
        this.orgMember = orgMember;
        return this;
    }

    public String getNumber() {
        return number;
    }

    public VerifyReport setNumber(String number) {
        this.number = number;
        return this;
    }

    /**
     * A boxed Boolean: it starts false, but after setInitflag(null) this returns null.
     */
    public Boolean getInitflag() {
        return initflag;
    }

    public VerifyReport setInitflag(Boolean initflag) {
        this.initflag = initflag;
        return this;
    }

    @Override
    public ReportTemplate getTemplate() {
        return this.template;
    }

    /**
     * Together with the three overrides below, gives no data to ReportDataSource callers.
     */
    @Override
    public ReportPeriodType getReportPeriodType() {
        return null;
    }

    @Override
    public List<ReportData> getReportDataList() {
        return null;
    }

    @Override
    public List<PeriodMember> getPeriodMemberList() {
        return null;
    }

    @Override
    public List<PeriodMember> getCurrentAllPeriodMembers() {
        return null;
    }

    public BillStatusEnum getBillStatusEnum() {
        return billStatusEnum;
    }

    public void setBillStatusEnum(BillStatusEnum billStatusEnum) {
        this.billStatusEnum = billStatusEnum;
    }
}
