/*
 * Generates in/out collect bills (fpm_inoutcollect) from periodic plan templates
 * (fpm_cronplanmaintain). It runs from variables alone: GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID
 * names the templates (comma-separated ids) and GENERATE_OPERATOR_VARIABLE_DAYS how many days
 * ahead, from today, bills are made for. Each enabled template recurs daily, weekly (on a day of
 * the week, 1 = Monday) or monthly (on a day of the month, the month's last day when shorter)
 * between its start and end dates; every occurrence in the window that has no bill from that
 * template yet becomes one bill, carrying the template's plan fields, the date as expected and
 * current plan date, and the template as source bill. Bills are saved through the fpm_inoutcollect
 * save operation; the saved ids and the errors go into this service's operation result.
 */
package kd.tmc.fpm.business.opservice.inoutpool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DataSourceType;

/**
 * process parses the variables, loads the templates, and for each template compares occurrences
 * with the dates already generated. buildBill then makes the missing bills, and each bill is saved
 * on its own.
 */
public class CronPlanCollectGenerateBillService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(CronPlanCollectGenerateBillService.class);

    public static final String VARIABLE_TEMPLATE_ID = "GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID";
    public static final String VARIABLE_DAYS = "GENERATE_OPERATOR_VARIABLE_DAYS";

    public static final String TEMPLATE_ENTITY = "fpm_cronplanmaintain";
    public static final String BILL_ENTITY = "fpm_inoutcollect";

    /** Recurrence of a template (field frequency). */
    public static final String FREQ_DAY = "day";
    public static final String FREQ_WEEK = "week";
    public static final String FREQ_MONTH = "month";

    /** Plan fields copied from the template onto each bill (same names on both). */
    private static final String[] PLAN_FIELDS = {"applyorg", "applyuser", "fundorg", "businesstype", "inoutdirection",
            "currency", "fundpurpose", "feeproject", "settletype", "opusertype", "opusername", "project", "remark"};

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        OperationResult result = getOperationResult();
        Map<String, String> variables = getOperationVariable();
        // parseIds throws NumberFormatException on a piece that is not a number, before anything
        // is loaded.
        List<Long> templateIds = parseIds(variables.get(VARIABLE_TEMPLATE_ID));
        int days = parseDays(variables.get(VARIABLE_DAYS));
        // Without template ids the service returns with a message and loads nothing.
        if (templateIds.isEmpty()) {
            result.setMessage(ResManager.loadKDString("无可用模板。", "CronPlanCollectGenerateBillService_0", "tmc-fpm-business"));
            return;
        }
        // Window from today's midnight to days later, both ends included by occurrences. For
        // example, days = 2 gives three dates: today, tomorrow and the day after.
        Date from = midnight(new Date());
        Date to = addDays(from, days);
        // Only ids that exist and have enable = "1" are loaded. The template count in the final
        // message counts these, not the ids given.
        DynamicObject[] templates = BusinessDataServiceHelper.load(TEMPLATE_ENTITY,
                String.join(",", "id", "number", "name", "enable", "frequency", "freqvalue", "startdate", "enddate", "planamount",
                        String.join(",", PLAN_FIELDS)),
                new QFilter[]{new QFilter("id", "in", templateIds), new QFilter("enable", "=", "1")});
        List<DynamicObject> bills = new ArrayList<>(16);
        for (DynamicObject template : templates) {
            // Dates already billed for this template, cut to midnight so they compare equal to the
            // occurrence dates.
            Set<Date> generated = loadGeneratedDates(template.getLong("id"), from, to);
            for (Date date : occurrences(template, from, to)) {
                if (!generated.contains(date)) {
                    bills.add(buildBill(template, date));
                }
            }
        }
        int success = 0;
        // Each bill is saved by itself, so one failure does not stop the others. Any failure sets
        // the whole result to unsuccessful, and its errors are copied into it.
        for (DynamicObject bill : bills) {
            OperationResult saveResult = TmcOperateServiceHelper.execOperate("save", BILL_ENTITY, new DynamicObject[]{bill}, OperateOption.create());
            if (saveResult.isSuccess()) {
                result.getSuccessPkIds().addAll(saveResult.getSuccessPkIds());
                success++;
            } else {
                result.setSuccess(false);
                for (OperateErrorInfo errorInfo : saveResult.getAllErrorInfo()) {
                    result.addErrorInfo(errorInfo);
                }
            }
        }
        // The failed count is the bills built minus the bills saved.
        result.setMessage(String.format(ResManager.loadKDString("共%1$s个模板，生成收支计划%2$s张，失败%3$s张。", "CronPlanCollectGenerateBillService_1",
                "tmc-fpm-business"), templates.length, success, bills.size() - success));
        logger.info(result.getMessage());
    }

    private DynamicObject buildBill(DynamicObject template, Date date) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL_ENTITY);
        for (String field : PLAN_FIELDS) {
            bill.set(field, template.get(field));
        }
        // Expected and current plan both take the occurrence date and the template's planamount.
        bill.set("expectdate", date);
        bill.set("currentplandate", date);
        bill.set("expectcashamount", template.getBigDecimal("planamount"));
        bill.set("currentplanamount", template.getBigDecimal("planamount"));
        bill.set("datasource", DataSourceType.MANUAL.getNumber());
        bill.set("sourcebill", TEMPLATE_ENTITY);
        bill.set("sourcebillid", template.getLong("id"));
        bill.set("sourcebillnumber", template.getString("number"));
        bill.set("creator", RequestContext.get().getCurrUserId());
        bill.set("createtime", new Date());
        bill.set("createdate", new Date());
        return bill;
    }

    /**
     * 模板在 [from, to] 内的执行日期
     */
    private List<Date> occurrences(DynamicObject template, Date from, Date to) {
        // The range is clipped to the window. A template starting after the window's end gives
        // start after end, and the loop then yields nothing.
        Date start = template.getDate("startdate") == null ? from : max(from, midnight(template.getDate("startdate")));
        Date end = template.getDate("enddate") == null ? to : min(to, midnight(template.getDate("enddate")));
        String frequency = template.getString("frequency");
        int freqValue = template.getInt("freqvalue");
        List<Date> dates = new ArrayList<>(8);
        Calendar cal = Calendar.getInstance();
        // Walks the range one day at a time and keeps the days that match the frequency.
        for (Date day = start; !day.after(end); day = addDays(day, 1)) {
            cal.setTime(day);
            if (FREQ_WEEK.equals(frequency)) {
                // Calendar counts Sunday as 1; the template counts Monday as 1 and Sunday as 7.
                int weekDay = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
                if (weekDay == freqValue) {
                    dates.add(day);
                }
            } else if (FREQ_MONTH.equals(frequency)) {
                int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                // The day is clamped into 1 to lastDay. A freqvalue of 31 in a 28-day month falls
                // on day 28, and 0 or a negative value falls on day 1.
                if (cal.get(Calendar.DAY_OF_MONTH) == Math.min(Math.max(freqValue, 1), lastDay)) {
                    dates.add(day);
                }
            } else if (FREQ_DAY.equals(frequency)) {
                // A frequency that is none of day, week or month yields no dates.
                dates.add(day);
            }
        }
        return dates;
    }

    private Set<Date> loadGeneratedDates(Long templateId, Date from, Date to) {
        // The upper bound is the day after the window's end, exclusive, so a bill whose expectdate
        // carries a time on the last day is still found.
        return QueryServiceHelper.query(BILL_ENTITY, "id,expectdate", new QFilter[]{
                new QFilter("sourcebill", "=", TEMPLATE_ENTITY),
                new QFilter("sourcebillid", "=", templateId),
                new QFilter("expectdate", ">=", from),
                new QFilter("expectdate", "<", addDays(to, 1))}).stream()
                .map(row -> row.getDate("expectdate")).filter(d -> d != null).map(CronPlanCollectGenerateBillService::midnight)
                .collect(Collectors.toCollection(HashSet::new));
    }

    private static List<Long> parseIds(String idStr) {
        if (EmptyUtil.isEmpty(idStr)) {
            return new ArrayList<>(0);
        }
        // Example: " 1, ,2" gives [1, 2].
        return Arrays.stream(idStr.split(",")).map(String::trim).filter(s -> !s.isEmpty()).map(Long::valueOf).collect(Collectors.toList());
    }

    private static int parseDays(String days) {
        if (EmptyUtil.isEmpty(days)) {
            return 30;
        }
        // A negative count becomes 0, leaving only today in the window. Text that is not a number
        // throws NumberFormatException.
        return Math.max(0, Integer.parseInt(days.trim()));
    }

    /**
     * Cuts the time to 00:00:00.000 in the default time zone of Calendar.getInstance.
     */
    private static Date midnight(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Calendar.add rolls over month and year ends as needed.
     */
    private static Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    private static Date max(Date a, Date b) {
        // Equal dates return b; either is the same instant.
        return a.after(b) ? a : b;
    }

    private static Date min(Date a, Date b) {
        return a.before(b) ? a : b;
    }
}
