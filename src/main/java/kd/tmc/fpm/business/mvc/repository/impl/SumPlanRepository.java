/*
 * Reads and writes summary plan records (fpm_reportplansum), reads their approved amounts
 * (fpm_approvedamount: the summary record and one entry row per approved report data row) and
 * picks the summary configuration of a system through the summary config service. The lists of a
 * record are entries: currencies, periods, original reports, summary reports, attached templates.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.service.sumreport.service.impl.SummaryConfigServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * Maps each summary record between the SumPlanRecord model and its stored form in two places:
 * convert reads and fill writes. Each of the five lists is held in an entry whose rows carry one
 * reference each. saveSumPlanRecord writes the new ids back onto the models it was given, so
 * callers can keep using the same objects after saving.
 */
public class SumPlanRepository implements ISumPlanRepository {

    public static final String SUM_RECORD = "fpm_reportplansum";
    public static final String APPROVED_AMOUNT = "fpm_approvedamount";

    @Override
    public SumPlanRecord loadSumPlanRecord(Long sumPlanRecordId) {
        // A missing id gives a null DynamicObject, and the method then returns null instead of
        // throwing.
        DynamicObject dy = EntityLoader.loadSingle(SUM_RECORD, sumPlanRecordId);
        return dy == null ? null : convert(dy);
    }

    @Override
    public SumPlanRecord loadSumPlanRecord(Long reportOrgId, Long reportPeriodId) {
        // Takes the first record that the list query returns. If several summary records share the
        // same org and period, the others are ignored.
        List<SumPlanRecord> records = loadSumPlanRecord(Collections.singletonList(reportOrgId), reportPeriodId);
        return records.isEmpty() ? null : records.get(0);
    }

    @Override
    public List<SumPlanRecord> loadSumPlanRecord(List<Long> reportOrgIds, Long reportPeriodId) {
        // A null or empty org list returns an empty mutable list without querying.
        if (EmptyUtil.isEmpty(reportOrgIds)) {
            return new ArrayList<>(0);
        }
        QFilter filter = new QFilter("reportorg", "in", reportOrgIds).and("reportperiod", "=", reportPeriodId);
        return Arrays.stream(EntityLoader.load(SUM_RECORD, filter)).map(this::convert).collect(Collectors.toList());
    }

    @Override
    public SumPlanParamConfig loadSumConfigBySystem(Long systemId, Long reportPeriodTypeId) {
        // A null period type is sent as an empty set, not as a set holding null. selectConfig then
        // picks one config from the enabled configs of this single system.
        List<SumPlanParamConfig> configs = FpmServiceFactory.getBizService(ISummaryConfigService.class)
                .loadEnableSumConfigBySystems(Collections.singleton(systemId),
                        reportPeriodTypeId == null ? Collections.emptySet() : Collections.singleton(reportPeriodTypeId));
        return SummaryConfigServiceImpl.selectConfig(configs, systemId, reportPeriodTypeId);
    }

    @Override
    public List<Long> saveSumPlanRecord(List<SumPlanRecord> sumPlanRecords) {
        // A null or empty input returns an empty list, and nothing is saved.
        if (EmptyUtil.isEmpty(sumPlanRecords)) {
            return new ArrayList<>(0);
        }
        List<DynamicObject> pos = new ArrayList<>(sumPlanRecords.size());
        for (SumPlanRecord record : sumPlanRecords) {
            // A null or 0 id counts as new. An id whose record can no longer be loaded also falls
            // through to a new object. Only a new object gets billstatus SAVE, because fill never
            // writes billstatus and an existing record keeps its own.
            DynamicObject po = record.getId() != null && record.getId() != 0L
                    ? EntityLoader.loadSingle(SUM_RECORD, record.getId()) : null;
            if (po == null) {
                po = TmcDataServiceHelper.newDynamicObject(SUM_RECORD);
                po.set("billstatus", ReportProcessStatus.SAVE.getValue());
            }
            // fill overwrites every mapped field, nulls included, so a field left unset on the
            // model clears the stored value.
            fill(record, po);
            pos.add(po);
        }
        // All records go in one batch save. The loop below pairs saved[i] with
        // sumPlanRecords.get(i), which assumes the save returns objects in input order.
        Object[] saved = SaveServiceHelper.save(pos.toArray(new DynamicObject[0]));
        List<Long> ids = new ArrayList<>(saved.length);
        for (int i = 0; i < saved.length; i++) {
            long id = ((DynamicObject) saved[i]).getLong("id");
            sumPlanRecords.get(i).setId(id);
            ids.add(id);
        }
        return ids;
    }

    @Override
    public ApprovedAmountRecord loadApprovedAmtBySumId(Long sumPlanRecordId) {
        // Reads only the first matching approved amount record. Its rows are taken with
        // onlyApprovedAmt false, so rows without an amount are included.
        DynamicObject[] dys = EntityLoader.load(APPROVED_AMOUNT, new QFilter("sumplanrecord", "=", sumPlanRecordId));
        if (dys.length == 0) {
            return null;
        }
        ApprovedAmountRecord record = new ApprovedAmountRecord();
        record.setId(dys[0].getLong("id"));
        record.setSumPlanRecordId(sumPlanRecordId);
        record.setAmtDetailInfoList(details(dys[0], false));
        return record;
    }

    @Override
    public List<ApprovedAmountAmtDetailInfo> loadApprovedAmtBySumIds(List<Long> sumPlanRecordIds, boolean onlyApprovedAmt) {
        if (EmptyUtil.isEmpty(sumPlanRecordIds)) {
            return new ArrayList<>(0);
        }
        // Flattens the rows of every matching approved amount record into one list. Each detail
        // carries its own sumPlanRecordId, so callers can still group the rows by summary record.
        return Arrays.stream(EntityLoader.load(APPROVED_AMOUNT, new QFilter("sumplanrecord", "in", sumPlanRecordIds)))
                .flatMap(dy -> details(dy, onlyApprovedAmt).stream()).collect(Collectors.toList());
    }

    @Override
    public int appendApprovedAmtDetails(Long approvedAmountRecordId, List<ApprovedAmountAmtDetailInfo> details) {
        // Returns 0 and saves nothing when the record is missing or details is null or empty.
        // Otherwise the new rows are appended after the existing ones, which stay untouched. The
        // return value is the number of details passed in.
        DynamicObject dy = EntityLoader.loadSingle(APPROVED_AMOUNT, approvedAmountRecordId);
        if (dy == null || EmptyUtil.isEmpty(details)) {
            return 0;
        }
        DynamicObjectCollection rows = dy.getDynamicObjectCollection("entryentity");
        for (ApprovedAmountAmtDetailInfo detail : details) {
            DynamicObject row = rows.addNew();
            row.set("reportdataid", detail.getReportDataId());
            row.set("approvedamt", detail.getApprovedAmt());
        }
        SaveServiceHelper.save(new DynamicObject[]{dy});
        return details.size();
    }

    /** The approved rows of an approved amount record; onlyApprovedAmt drops rows without an amount. */
    private List<ApprovedAmountAmtDetailInfo> details(DynamicObject dy, boolean onlyApprovedAmt) {
        List<ApprovedAmountAmtDetailInfo> infos = new ArrayList<>(16);
        for (DynamicObject row : dy.getDynamicObjectCollection("entryentity")) {
            // With onlyApprovedAmt set, a row whose approvedamt is null is skipped, while a row
            // holding zero is kept.
            if (onlyApprovedAmt && row.get("approvedamt") == null) {
                continue;
            }
            ApprovedAmountAmtDetailInfo info = new ApprovedAmountAmtDetailInfo();
            info.setId(row.getLong("id"));
            // The summary record id comes from the header, so every detail of one record carries
            // the same value.
            info.setSumPlanRecordId(dy.getLong("sumplanrecord.id"));
            long reportDataId = row.getLong("reportdataid");
            // An empty reference reads back as 0 and is mapped to null.
            info.setReportDataId(reportDataId == 0L ? null : reportDataId);
            info.setApprovedAmt(row.getBigDecimal("approvedamt"));
            infos.add(info);
        }
        return infos;
    }

    /**
     * Each of the three stored references fills two model fields with the same value. For example,
     * reportorg 5 sets both orgId and reportOrg to 5, and reporttype and reportperiod work the
     * same way.
     */
    private SumPlanRecord convert(DynamicObject dy) {
        SumPlanRecord record = new SumPlanRecord();
        record.setId(dy.getLong("id"));
        record.setName(dy.getString("name"));
        record.setSystemId(dy.getLong("bodysys.id"));
        record.setOrgId(dy.getLong("reportorg.id"));
        record.setReportOrg(dy.getLong("reportorg.id"));
        record.setReportType(dy.getLong("reporttype.id"));
        record.setReportPeriodTypeId(dy.getLong("reporttype.id"));
        record.setReportPeriod(dy.getLong("reportperiod.id"));
        record.setReportPeriodId(dy.getLong("reportperiod.id"));
        record.setReportStatus(ITypeEnum.getByNumber(dy.getString("planstatus"), ReportStatus.class));
        record.setStatus(ITypeEnum.getByNumber(dy.getString("billstatus"), BillStatus.class));
        record.setSumPlanSumType(ITypeEnum.getByNumber(dy.getString("sumplansumtype"), SumPlanSumType.class));
        record.setInnerCancel(dy.getBoolean("innercancel"));
        record.setReportCount(dy.getInt("reportcount"));
        long rateTableId = dy.getLong("exratetable.id");
        // An empty rate table reference reads as 0 and becomes null on the model.
        record.setExchangeRateTableId(rateTableId == 0L ? null : rateTableId);
        record.setRateDate(dy.getDate("ratedate"));
        record.setAmountUnit(AmountUnit.getByNumber(dy.getString("amountunit")));
        record.setDeclareStartDate(dy.getDate("declarestartdate"));
        record.setDeclareEndDate(dy.getDate("declaredeadline"));
        record.setCurrencyIdList(entryIds(dy, "currencyentry", "currency"));
        record.setPeriodMemberIdList(entryIds(dy, "periodentry", "period"));
        record.setOriginalReportIdList(entryIds(dy, "originalreportentry", "originalreport"));
        record.setSumPlanReportIdList(entryIds(dy, "sumplanreportentry", "sumplanreport"));
        record.setAttachtplIdList(entryIds(dy, "attachtplentry", "attachtpl"));
        return record;
    }

    /**
     * Writes the model onto po but never touches id or billstatus. For each doubled field, the
     * first getter wins when it is non-null: reportOrg 5 with orgId 7 stores 5, while reportOrg
     * null with orgId 7 stores 7.
     */
    private void fill(SumPlanRecord record, DynamicObject po) {
        po.set("name", record.getName());
        po.set("bodysys", record.getSystemId());
        po.set("reportorg", record.getReportOrg() != null ? record.getReportOrg() : record.getOrgId());
        po.set("reporttype", record.getReportPeriodTypeId() != null ? record.getReportPeriodTypeId() : record.getReportType());
        po.set("reportperiod", record.getReportPeriodId() != null ? record.getReportPeriodId() : record.getReportPeriod());
        // planstatus is written from getVal, while sumplansumtype and amountunit are written from
        // getNumber.
        po.set("planstatus", record.getReportStatus() == null ? null : record.getReportStatus().getVal());
        po.set("sumplansumtype", record.getSumPlanSumType() == null ? null : record.getSumPlanSumType().getNumber());
        po.set("innercancel", record.isInnerCancel());
        po.set("reportcount", record.getReportCount());
        po.set("exratetable", record.getExchangeRateTableId());
        po.set("ratedate", record.getRateDate());
        po.set("amountunit", record.getAmountUnit() == null ? null : record.getAmountUnit().getNumber());
        po.set("declarestartdate", record.getDeclareStartDate());
        po.set("declaredeadline", record.getDeclareEndDate());
        setEntryIds(po, "currencyentry", "currency", record.getCurrencyIdList());
        setEntryIds(po, "periodentry", "period", record.getPeriodMemberIdList());
        setEntryIds(po, "originalreportentry", "originalreport", record.getOriginalReportIdList());
        setEntryIds(po, "sumplanreportentry", "sumplanreport", record.getSumPlanReportIdList());
        setEntryIds(po, "attachtplentry", "attachtpl", record.getAttachtplIdList());
    }

    /**
     * Reads the referenced id of each row in entry order. Rows with an empty reference (id 0) are
     * dropped, and duplicates are kept.
     */
    private static List<Long> entryIds(DynamicObject dy, String entry, String field) {
        return dy.getDynamicObjectCollection(entry).stream().map(r -> r.getLong(field + ".id"))
                .filter(id -> id != 0L).collect(Collectors.toList());
    }

    private static void setEntryIds(DynamicObject po, String entry, String field, List<Long> ids) {
        DynamicObjectCollection rows = po.getDynamicObjectCollection(entry);
        // Clearing first makes the stored rows match the given list exactly. A null list leaves
        // the entry empty, and null ids are skipped.
        rows.clear();
        if (ids != null) {
            ids.stream().filter(Objects::nonNull).forEach(id -> rows.addNew().set(field, id));
        }
    }
}
