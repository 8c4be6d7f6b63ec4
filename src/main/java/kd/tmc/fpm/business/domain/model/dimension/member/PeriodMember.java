/*
 * A member of the period dimension: a period of one period type (year, quarter, month, week...)
 * that belongs to one report type (periodTypeId is the report type's id), with its start and end
 * dates.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.PeriodType;

public class PeriodMember extends DimMember {

    private static final long serialVersionUID = 1L;

    private Date startDate;

    private Date endDate;

    private PeriodType periodType;

    /**
     * Id of the report type (ReportPeriodType.reportPeriodId) the period belongs to.
     */
    private Long periodTypeId;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public PeriodType getPeriodType() {
        return periodType;
    }

    public void setPeriodType(PeriodType periodType) {
        this.periodType = periodType;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    /**
     * This period and every period below it that has the given period type and belongs to the
     * given report type, in tree order.
     */
    public List<PeriodMember> getAllMemberByPeriodTypeAndPeriodId(PeriodType periodType, Long periodTypeId) {
        return subtree(PeriodMember.class).stream()
                .filter(p -> p.getPeriodType() == periodType && Objects.equals(p.getPeriodTypeId(), periodTypeId))
                .collect(Collectors.toList());
    }

    /**
     * The periods of the given period type and report type found walking down from this period:
     * a matching period is taken and the walk does not go below it.
     */
    public List<PeriodMember> getChildMemberByPeriodTypeAndPeriodId(PeriodType periodType, Long periodTypeId) {
        List<PeriodMember> result = new ArrayList<>(8);
        collectMatching(this, periodType, periodTypeId, result, new IdentityHashMap<>());
        return result;
    }

    private static void collectMatching(DimMember member, PeriodType periodType, Long periodTypeId,
                                        List<PeriodMember> result, Map<DimMember, Boolean> seen) {
        if (seen.put(member, Boolean.TRUE) != null) {
            return;
        }
        if (member instanceof PeriodMember) {
            PeriodMember p = (PeriodMember) member;
            if (p.getPeriodType() == periodType && Objects.equals(p.getPeriodTypeId(), periodTypeId)) {
                result.add(p);
                return;
            }
        }
        for (DimMember child : member.getChildren()) {
            collectMatching(child, periodType, periodTypeId, result, seen);
        }
    }

    @Override
    public PeriodMember copy() {
        return (PeriodMember) super.copy();
    }
}
