/*
 * The work calendar of an org over a date range: the range start and end and the working days in
 * it. Report generation counts working days back from a period start with it.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * 工作日历：区间起止及区间内的工作日
 */
public class ReportWorkCalendar implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long orgId;
    private Date startDate;
    private Date endDate;
    private Set<Date> calendarSet = new HashSet<>(16);

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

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

    public Set<Date> getCalendarSet() {
        return calendarSet;
    }

    public void setCalendarSet(Set<Date> calendarSet) {
        this.calendarSet = calendarSet;
    }
}

