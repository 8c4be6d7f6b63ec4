/*
 * Builds the records and the log of a collect run and turns the log into an fpm_collectlog object:
 * header counts, scheme, orgs and breaking error, and one entry row per collected (or refused)
 * source bill.
 */
package kd.tmc.fpm.business.service.ie.gather.convert;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fpm.business.service.ie.gather.model.GatherLogger;
import kd.tmc.fpm.business.service.ie.gather.model.GatherRecord;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;

/**
 * Static helpers with no state of their own: a collect run builds one GatherRecord per source row
 * with createGatherRecord, then one GatherLogger with createGatherLogger, then convert turns that
 * logger into a log object.
 */
public class GatherLoggerConvert {

    /**
     * Entity name of the collect log, used both to create the object and to pick the code rule for
     * its bill number.
     */
    public static final String ENTITY = "fpm_collectlog";

    /** Longest text kept in a log text field. */
    private static final int MAX_TEXT = 2000;

    /**
     * 单张源单的采集记录
     */
    public static GatherRecord createGatherRecord(DynamicObject sourceBill, String message, Boolean executeResult, boolean skip, String numberProp) {
        // sourceBill must be non-null because its "id" is read as a long; a null numberProp leaves
        // the bill number null, which FpmCollectTransfer then sets itself after the call.
        GatherRecord record = new GatherRecord();
        record.setSourceBillId(sourceBill.getLong("id"));
        record.setSourceBillNo(numberProp == null ? null : sourceBill.getString(numberProp));
        record.setExecuteResult(executeResult);
        record.setSkip(skip);
        record.setMessage(message);
        return record;
    }

    /**
     * 一次方案采集的日志
     */
    public static GatherLogger createGatherLogger(int billCount, String breakError, List<GatherRecord> records,
                                                  Set<Long> orgIds, IntelligentGatherScheme scheme) {
        GatherLogger logger = new GatherLogger();
        logger.setSchemeId(scheme.getId());
        logger.setSchemeName(scheme.getName());
        logger.setSourceBill(scheme.getSourceBill());
        logger.setBillCount(billCount);
        // A null list becomes an empty one, so convert's loop over getRecords never meets null for
        // a logger built here; the copy keeps later changes to the caller's list out of the log.
        List<GatherRecord> recordList = records == null ? new ArrayList<>(0) : new ArrayList<>(records);
        logger.setRecords(recordList);
        // Only Boolean.TRUE counts as success, so null is a failure: 5 records with 3 TRUE, 1
        // FALSE and 1 null give success 3 and fail 2.
        logger.setSuccessCount((int) recordList.stream().filter(r -> Boolean.TRUE.equals(r.getExecuteResult())).count());
        // billCount comes from the caller and is not derived from the records, so it may differ
        // from successCount plus failCount.
        logger.setFailCount(recordList.size() - logger.getSuccessCount());
        logger.setOrgIds(orgIds);
        logger.setBreakError(breakError);
        return logger;
    }

    /**
     * 日志模型转为采集日志对象
     */
    public static DynamicObject convert(GatherLogger gatherLogger, Long userId) {
        // The log object is only built here, not saved; persisting it is left to the caller.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        Date now = new Date();
        log.set("scheme", gatherLogger.getSchemeId());
        log.set("schemename", gatherLogger.getSchemeName());
        log.set("sourcebill", gatherLogger.getSourceBill());
        log.set("billcount", gatherLogger.getBillCount());
        log.set("successcount", gatherLogger.getSuccessCount());
        log.set("failcount", gatherLogger.getFailCount());
        // Org ids are joined with commas in the set's iteration order; a null set stores null,
        // while an empty set stores an empty string.
        log.set("orgs", gatherLogger.getOrgIds() == null ? null
                : gatherLogger.getOrgIds().stream().map(String::valueOf).collect(Collectors.joining(",")));
        log.set("breakerror", cut(gatherLogger.getBreakError()));
        // The log counts as fine only with no breaking error and zero failures; one failed row or
        // any break error makes it false.
        log.set("status", gatherLogger.getBreakError() == null && gatherLogger.getFailCount() == 0);
        log.set("creator", userId);
        log.set("createtime", now);
        // The number is generated last among the header fields, so the object handed to the code
        // rule already carries them.
        log.set("billno", CodeRuleHelper.generateNumber(ENTITY, log, null, ""));
        DynamicObjectCollection entries = log.getDynamicObjectCollection("entryentity");
        // getRecords must not be null here; loggers from createGatherLogger always hold a list.
        for (GatherRecord record : gatherLogger.getRecords()) {
            DynamicObject entry = entries.addNew();
            entry.set("e_sourcebillid", record.getSourceBillId());
            entry.set("e_sourcebillentryid", record.getSourceBillEntryId());
            entry.set("e_sourcebillno", record.getSourceBillNo());
            entry.set("e_targetbillid", record.getTargetBillId());
            // A null result is stored as false, the same as an explicit failure.
            entry.set("e_result", Boolean.TRUE.equals(record.getExecuteResult()));
            entry.set("e_skip", record.isSkip());
            entry.set("e_message", cut(record.getMessage()));
        }
        return log;
    }

    /**
     * Null or text of at most 2000 chars is returned unchanged; a 2500-char message keeps its
     * first 2000 chars.
     */
    private static String cut(String text) {
        return text == null || text.length() <= MAX_TEXT ? text : text.substring(0, MAX_TEXT);
    }
}
