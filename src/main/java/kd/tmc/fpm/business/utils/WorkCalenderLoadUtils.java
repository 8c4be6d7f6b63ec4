/*
 * Loads an organization's working-day calendar for report preparation. A calendar is an enabled
 * bd_workcalendar record of the org (org = the member's source org), whose entry rows give each
 * date and whether it is a working day. Dates are kept at midnight, so they compare equal to the
 * day values that the preparation walks over.
 */
package kd.tmc.fpm.business.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportWorkCalendar;

public class WorkCalenderLoadUtils {

    public static final String ENTITY = "bd_workcalendar";

    /**
     * 当天零点
     */
    public static Date getMidnightDateTime() {
        return toMidnight(new Date());
    }

    /**
     * 组织是否存在启用的工作日历
     */
    public static boolean existCalendar(Long orgId) {
        if (orgId == null) {
            return false;
        }
        return !QueryServiceHelper.query(ENTITY, "id", new QFilter[]{new QFilter("org", "=", orgId), new QFilter("enable", "=", "1")}).isEmpty();
    }

    /**
     * 加载组织成员（来源组织）在 [dateFrom, dateTo] 内的工作日集合；日历开始日期取日历开始日与 dateFrom 的较晚者
     */
    public static ReportWorkCalendar loadWorkCalendar(DimMember orgMember, Date dateFrom, Date dateTo) {
        Date from = toMidnight(dateFrom);
        Date to = toMidnight(dateTo);
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY,
                String.join(",", "id", "startdate", "entryentity.date", "entryentity.isworkday"),
                new QFilter[]{new QFilter("org", "=", orgMember.getSourceId()), new QFilter("enable", "=", "1")}, "id");
        ReportWorkCalendar calendar = new ReportWorkCalendar();
        Set<Date> workDays = new HashSet<>(rows.size());
        Date calendarStart = null;
        for (DynamicObject row : rows) {
            Date start = row.getDate("startdate");
            if (start != null && (calendarStart == null || start.before(calendarStart))) {
                calendarStart = toMidnight(start);
            }
            Date day = row.getDate("entryentity.date");
            if (day == null || !row.getBoolean("entryentity.isworkday")) {
                continue;
            }
            day = toMidnight(day);
            if (!day.before(from) && !day.after(to)) {
                workDays.add(day);
            }
        }
        if (calendarStart == null && !workDays.isEmpty()) {
            calendarStart = workDays.stream().min(Date::compareTo).get();
        }
        if (calendarStart != null && calendarStart.before(from)) {
            calendarStart = from;
        }
        calendar.setStartDate(calendarStart);
        calendar.setCalendarSet(workDays);
        return calendar;
    }

    private static Date toMidnight(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
