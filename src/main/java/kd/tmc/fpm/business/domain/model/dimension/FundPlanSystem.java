/*
 * A fund plan system (an fpm_bodysysmanage record): its dimensions (main dimensions and detail
 * fields) and its report types. The lookups find a dimension by type, id or detail field kind,
 * a report type by id, and the period members of a report type.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;

public class FundPlanSystem implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    /**
     * The responsible org of the system.
     */
    private Long orgId;

    private boolean enable = true;

    private List<Dimension> dimList = new ArrayList<>(8);

    private List<ReportPeriodType> reportTypeList = new ArrayList<>(4);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * Every dimension, main dimensions and detail fields alike.
     */
    public List<Dimension> getDimList() {
        return dimList;
    }

    public void setDimList(List<Dimension> dimList) {
        this.dimList = dimList == null ? new ArrayList<>(8) : dimList;
    }

    /**
     * The live list of report types.
     */
    public List<ReportPeriodType> getReportTypeList() {
        return reportTypeList;
    }

    public void setReportTypeList(List<ReportPeriodType> reportTypeList) {
        this.reportTypeList = reportTypeList == null ? new ArrayList<>(4) : reportTypeList;
    }

    public List<Dimension> getMainDimList() {
        return dimList.stream().filter(d -> d.getDimType() != null && d.getDimType().isMainDimensionType())
                .collect(Collectors.toList());
    }

    public List<Dimension> getDetailDimList() {
        return dimList.stream().filter(d -> d.getDimType() == DimensionType.DETAILDIM).collect(Collectors.toList());
    }

    /**
     * The custom dimensions, in system order.
     */
    public List<Dimension> getCustomDimensionByDimType() {
        return dimList.stream().filter(d -> d.getDimType() == DimensionType.CUSTOM).collect(Collectors.toList());
    }

    /**
     * The first main dimension of the type, or null.
     */
    public Dimension getMainDimensionByDimType(DimensionType dimType) {
        return getMainDimList().stream().filter(d -> d.getDimType() == dimType).findFirst().orElse(null);
    }

    public Dimension getMainDimensionByDimensionId(Long dimensionId) {
        return getMainDimList().stream().filter(d -> Objects.equals(dimensionId, d.getId())).findFirst().orElse(null);
    }

    /**
     * The detail field of the kind, or null.
     */
    public Dimension getDetailDimensionByDetailType(DetailDimType detailDimType) {
        if (detailDimType == null) {
            return null;
        }
        return getDetailDimList().stream().filter(d -> d.getDetailDimType() == detailDimType).findFirst().orElse(null);
    }

    /**
     * The report type with the id, or null.
     */
    public ReportPeriodType getPeriodTypeByPeriodTypeId(Long reportPeriodId) {
        return reportTypeList.stream().filter(t -> Objects.equals(reportPeriodId, t.getReportPeriodId())).findFirst().orElse(null);
    }

    /**
     * The period members a report of the report type can be made for: the periods of its cycle
     * that belong to it, found below each top period; a month-week cycle takes its year-week
     * periods too.
     */
    public List<PeriodMember> getPeriodMemberList(ReportPeriodType reportPeriodType) {
        List<PeriodMember> result = new ArrayList<>(16);
        Dimension periodDim = getMainDimensionByDimType(DimensionType.PERIOD);
        if (periodDim == null || reportPeriodType == null) {
            return result;
        }
        Long typeId = reportPeriodType.getReportPeriodId();
        for (PeriodMember top : periodDim.getMemberList(PeriodMember.class)) {
            result.addAll(top.getChildMemberByPeriodTypeAndPeriodId(reportPeriodType.getPeriodType(), typeId));
            if (reportPeriodType.getPeriodType() == PeriodType.MONTH_WEEK) {
                result.addAll(top.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, typeId));
            }
        }
        return result;
    }
}
