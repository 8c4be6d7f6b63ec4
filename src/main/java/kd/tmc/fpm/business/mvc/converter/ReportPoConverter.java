/*
 * Converts plan reports between the domain model and fpm_report. The head holds the report's
 * system, org, period, template backup, dates, statuses and people; the data rows are the entry
 * maindimentry (one row per report data: dimension members, amounts, flags), with the detail
 * dimension values in detaildimentry (linked by maindataid) and the source bills of rows in
 * sourceidentry. Report preparations come from fpm_reportpreparation.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.math.BigDecimal;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportPlanChangeStatus;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportPreCloseType;
import kd.tmc.fpm.business.domain.enums.ReportPreRateDateType;
import kd.tmc.fpm.business.domain.enums.ReportPreStartType;
import kd.tmc.fpm.business.domain.enums.ReportPreSubLevel;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * Maps plan reports between the domain model and fpm_report in both directions. On the way out,
 * convertToReportPo writes the head and the period rows, and fillMainRow and fillDetailRow write
 * one ReportData onto a main row and its detail row. On the way back, convertToReportHead,
 * periodIds and convertToReportData read them. Dimension values are placed by dimField, so the
 * same customDimSeqMap must be passed when writing and when reading, or custom values end up in
 * other fields. Many optional ids that read as 0 are handed back as null.
 */
public class ReportPoConverter {

    public static final String ENTITY = "fpm_report";
    public static final String MAIN_ENTRY = "maindimentry";
    public static final String DETAIL_ENTRY = "detaildimentry";
    public static final String SOURCE_ENTRY = "sourceidentry";
    /**
     * Entry with one row per period member of the report. convertToReportPo writes it and
     * periodIds reads it.
     */
    public static final String PERIOD_ENTRY = "periodentry";
    /** Field prefix of the custom dimension values on a main data row, followed by the sequence. */
    public static final String CUSTOM_DIM_PREFIX = "customdim";

    /**
     * Main row field for each fixed dimension type. CUSTOM and DETAILDIM have no entry: custom
     * values get their field from the sequence map in dimField, and detail values live on the
     * detail row.
     */
    private static final Map<DimensionType, String> MAIN_DIM_FIELDS = new HashMap<>(8);

    static {
        MAIN_DIM_FIELDS.put(DimensionType.ORG, "orgmem");
        MAIN_DIM_FIELDS.put(DimensionType.PERIOD, "periodmem");
        MAIN_DIM_FIELDS.put(DimensionType.SUBJECTS, "subjectmem");
        MAIN_DIM_FIELDS.put(DimensionType.CURRENCY, "currencymem");
        MAIN_DIM_FIELDS.put(DimensionType.COMPANY, "companymem");
        MAIN_DIM_FIELDS.put(DimensionType.SETTLEMENT_TYPE, "settletypemem");
        MAIN_DIM_FIELDS.put(DimensionType.METRIC, "metricmem");
    }

    private ReportPoConverter() {
    }

    /** The main data row field that holds the value of a dimension, or null when it has none. */
    public static String dimField(DimensionType dimType, Long dimensionId, Map<Long, Integer> customDimSeqMap) {
        // Example: a custom dimension with id 42 and customDimSeqMap {42=3} maps to customdim3.
        // With no map, or no entry for the id, it has no field, so its value is neither written by
        // fillMainRow nor read by convertToReportData.
        if (dimType == DimensionType.CUSTOM) {
            Integer seq = customDimSeqMap == null ? null : customDimSeqMap.get(dimensionId);
            return seq == null ? null : CUSTOM_DIM_PREFIX + seq;
        }
        return dimType == null ? null : MAIN_DIM_FIELDS.get(dimType);
    }

    // ------------------------------------------------------------------ report preparation

    public static ReportPrepare convertToReportPrepare(DynamicObject dy) {
        // A null data object gives a null preparation instead of throwing.
        if (dy == null) {
            return null;
        }
        ReportPrepare prepare = new ReportPrepare();
        prepare.setId(dy.getLong("id"));
        prepare.setSystemId(dy.getLong("bodysys.id"));
        prepare.setReportPeriodId(dy.getLong("reporttype.id"));
        prepare.setStartDateType(ITypeEnum.getByNumber(dy.getString("startdatetype"), ReportPreStartType.class));
        prepare.setStartDateDay(dy.getInt("startdateday"));
        prepare.setCloseDateType(ITypeEnum.getByNumber(dy.getString("closedatetype"), ReportPreCloseType.class));
        prepare.setCloseDateDay(dy.getInt("closedateday"));
        // Both close times go through toLocalTime, so a missing time reads as 23:59:59 rather than
        // null.
        prepare.setCloseTime(toLocalTime(dy.get("closetime")));
        prepare.setCtrOrgLevel(dy.getBoolean("ctrorglevel"));
        prepare.setReportPreSubLevel(ITypeEnum.getByNumber(dy.getString("subcloselevel"), ReportPreSubLevel.class));
        prepare.setSubCloseTime(toLocalTime(dy.get("subclosetime")));
        prepare.setRateDateType(ITypeEnum.getByNumber(dy.getString("ratedatetype"), ReportPreRateDateType.class));
        long rateTableId = dy.getLong("exratetable.id");
        // A rate table id of 0 means no table and is kept as null.
        prepare.setExchangeRateTableId(rateTableId == 0L ? null : rateTableId);
        return prepare;
    }

    /** A time of day given as a time, a date or text (HH:mm or HH:mm:ss); unset means end of day. */
    private static LocalTime toLocalTime(Object value) {
        if (value instanceof LocalTime) {
            return (LocalTime) value;
        }
        if (value instanceof Date) {
            // A date keeps only its time of day in the JVM default zone, so the result depends on
            // the server's zone setting.
            return ((Date) value).toInstant().atZone(ZoneId.systemDefault()).toLocalTime();
        }
        // This check comes before parsing because LocalTime.parse throws on blank text.
        if (value == null || EmptyUtil.isEmpty(value.toString().trim())) {
            return LocalTime.of(23, 59, 59);
        }
        String text = value.toString().trim();
        // Five-character text is HH:mm and gets ":00" appended, e.g. "17:30" becomes 17:30:00. Any
        // other text must already be an ISO local time, or parse throws DateTimeParseException.
        return LocalTime.parse(text.length() == 5 ? text + ":00" : text);
    }

    // ------------------------------------------------------------------ report head

    /** Writes the report's head fields onto the data object; its data rows are left as they are. */
    public static void convertToReportPo(Report report, DynamicObject po) {
        // A null or 0 id is not written, so the data object keeps the id it already has.
        if (report.getId() != null && report.getId() != 0L) {
            po.set("id", report.getId());
        }
        po.set("billno", report.getNumber());
        po.set("name", report.getName());
        po.set("bodysys", report.getSystemId());
        // Only the first company member is stored as the report org. An empty list leaves the
        // stored org unchanged.
        if (EmptyUtil.isNoEmpty(report.getCompanyMemberList())) {
            po.set("reportorg", report.getCompanyMemberList().get(0).getId());
        }
        if (EmptyUtil.isNoEmpty(report.getPeriodMemberList())) {
            // The first period member becomes the report period, and the period entry is rebuilt
            // from the whole list. An empty list leaves both as stored.
            po.set("reportperiod", report.getPeriodMemberList().get(0).getId());
            po.getDynamicObjectCollection(PERIOD_ENTRY).clear();
            for (PeriodMember periodMember : report.getPeriodMemberList()) {
                po.getDynamicObjectCollection(PERIOD_ENTRY).addNew().set("period", periodMember.getId());
            }
        }
        if (report.getReportPeriodType() != null) {
            po.set("reporttype", report.getReportPeriodType().getReportPeriodId());
        }
        if (report.getTemplate() != null) {
            // templatebak gets the template's own id and template gets its copy id. For a backup
            // read by TemplatePOConverter, the copy id is the template it was taken from.
            po.set("templatebak", report.getTemplate().getId());
            po.set("template", report.getTemplate().getCopyId());
        }
        po.set("parenttemplate", report.getParentTemplateId());
        po.set("declarestartdate", report.getStartDate());
        po.set("declaredeadline", report.getCloseDate());
        po.set("exratetable", report.getExchangeRateTableId());
        po.set("exchangeratedate", report.getExchangeRateDate());
        // A null init flag is stored as false.
        po.set("initflag", Boolean.TRUE.equals(report.getInitFlag()));
        if (report.getProcessStatus() != null) {
            po.set("billstatus", report.getProcessStatus().getValue());
        }
        if (report.getReportStatus() != null) {
            po.set("planstatus", report.getReportStatus().getVal());
        }
        if (report.getReportPlanType() != null) {
            po.set("reportplantype", report.getReportPlanType().getNumber());
        }
        if (report.getChangeStatus() != null) {
            po.set("changestatus", report.getChangeStatus().getNumber());
        }
        po.set("attachid", report.getAttachId());
        po.set("auditor", report.getAuditErId());
        po.set("informant", report.getInformantErId());
        po.set("informantname", report.getInformanStr());
        po.set("summaryconfigsnp", report.getSumParamConfigSnapshotId());
        // A null reference period member or reference period type writes null and clears the
        // stored value.
        po.set("referenceperiod", report.getReferencePeriodMember() == null ? null : report.getReferencePeriodMember().getId());
        po.set("referencereporttype", report.getReferencePeriodType() == null ? null : report.getReferencePeriodType().getReportPeriodId());
        po.set("zeroreport", report.isZeroReport());
        // The unit comes from the template. Without a template or a unit, the stored amount unit
        // is left as it was.
        if (report.getTemplate() != null && report.getTemplate().getAmountUnit() != null) {
            po.set("amountunit", report.getTemplate().getAmountUnit().getNumber());
        }
    }

    public static void batchConvertToReportPo(Map<Report, DynamicObject> reportMap) {
        // Each entry is converted on its own with convertToReportPo, so the order of the map has
        // no effect.
        reportMap.forEach(ReportPoConverter::convertToReportPo);
    }

    /**
     * The report head read from the data object. The org, periods, report types and template are
     * filled by the caller, which knows the system; here they are resolved only to ids.
     */
    public static void convertToReportHead(DynamicObject po, Report report) {
        report.setId(po.getLong("id"));
        report.setNumber(po.getString("billno"));
        report.setName(po.getString("name"));
        report.setSystemId(po.getLong("bodysys.id"));
        long parentTemplateId = po.getLong("parenttemplate.id");
        // A parent template id of 0 means none and becomes null.
        report.setParentTemplateId(parentTemplateId == 0L ? null : parentTemplateId);
        report.setStartDate(po.getDate("declarestartdate"));
        report.setCloseDate(po.getDate("declaredeadline"));
        long rateTableId = po.getLong("exratetable.id");
        report.setExchangeRateTableId(rateTableId == 0L ? null : rateTableId);
        report.setExchangeRateDate(po.getDate("exchangeratedate"));
        report.setInitFlag(po.getBoolean("initflag"));
        report.setProcessStatus(ITypeEnum.getByNumber(po.getString("billstatus"), ReportProcessStatus.class));
        report.setReportStatus(ITypeEnum.getByNumber(po.getString("planstatus"), ReportStatus.class));
        ReportPlanType planType = ITypeEnum.getByNumber(po.getString("reportplantype"), ReportPlanType.class);
        // A missing or unknown plan type reads as REPORTPLAN and a missing change status as NONE,
        // so these two are never null after reading.
        report.setReportPlanType(planType == null ? ReportPlanType.REPORTPLAN : planType);
        ReportPlanChangeStatus changeStatus = ITypeEnum.getByNumber(po.getString("changestatus"), ReportPlanChangeStatus.class);
        report.setChangeStatus(changeStatus == null ? ReportPlanChangeStatus.NONE : changeStatus);
        report.setAttachId(nullIfZero(po.getLong("attachid")));
        report.setAuditErId(nullIfZero(po.getLong("auditor.id")));
        report.setInformantErId(nullIfZero(po.getLong("informant.id")));
        report.setInformanStr(po.getString("informantname"));
        report.setSumParamConfigSnapshotId(nullIfZero(po.getLong("summaryconfigsnp.id")));
        report.setZeroReport(po.getBoolean("zeroreport"));
    }

    /** The period member ids of the report: the period rows, else just its report period. */
    public static List<Long> periodIds(DynamicObject po) {
        // Row order is kept. Period ids of 0 and duplicates are dropped.
        List<Long> ids = new ArrayList<>(4);
        for (DynamicObject row : po.getDynamicObjectCollection(PERIOD_ENTRY)) {
            long id = row.getLong("period.id");
            if (id != 0L && !ids.contains(id)) {
                ids.add(id);
            }
        }
        long reportPeriodId = po.getLong("reportperiod.id");
        if (reportPeriodId != 0L) {
            // The report period moves to the front, or is added if it had no row. For example,
            // rows [5, 7, 9] with report period 7 give [7, 5, 9]. remove receives a primitive
            // long, which boxes to Long, so the element is removed by value and not by index.
            ids.remove(reportPeriodId);
            ids.add(0, reportPeriodId);
        }
        return ids;
    }

    private static Long nullIfZero(long value) {
        return value == 0L ? null : value;
    }

    // ------------------------------------------------------------------ report data rows

    /**
     * Writes a report data row onto a main data row: ids, flags, amounts and the value of every
     * main and custom dimension. Detail dimension values go to the detail row (fillDetailRow).
     */
    public static void fillMainRow(ReportData data, DynamicObject row, Long systemId, Map<Long, Integer> customDimSeqMap) {
        row.set("id", data.getId());
        // The data's own system id is used first; the systemId argument only fills it when the
        // data has none.
        row.set("system", data.getSystemId() == null ? systemId : data.getSystemId());
        row.set("entryreportperiod", data.getReportPeriodId());
        row.set("version", data.getVersion());
        row.set("maintable", data.isMainTable());
        row.set("effectflag", data.isEffectFlag());
        row.set("rowno", data.getRow());
        row.set("colno", data.getCol());
        row.set("editable", data.isEditable());
        row.set("auxiliaryinfo", data.isAuxiliaryInfo());
        row.set("smartgelflag", data.isSmartGelFlag());
        row.set("amountunit", data.getAmountUnit() == null ? null : data.getAmountUnit().getNumber());
        // Null amounts are stored as 0, so reading them back gives 0 and not null.
        row.set("planamt", zero(data.getPlanAmt()));
        row.set("reportplanamt", zero(data.getReportPlanAmt()));
        row.set("orgplanamt", zero(data.getOriginalPlanAmt()));
        row.set("planreferenceamt", zero(data.getPlanReferenceAmt()));
        row.set("precalcrealamt", zero(data.getPreCalcActAmt()));
        row.set("realamt", zero(data.getActAmt()));
        row.set("lockamt", zero(data.getLockAmt()));
        row.set("offsetamt", zero(data.getOffsetAmt()));
        row.set("holdrealamt", zero(data.getHoldActAmt()));
        row.set("holdlockamt", zero(data.getHoldLockAmt()));
        // Metric values are stored as a JSON object, and a null or empty map is stored as null. On
        // reading, numeric keys come back as Long.
        row.set("metricvals", data.getMetricValMap() == null || data.getMetricValMap().isEmpty() ? null : JSON.toJSONString(data.getMetricValMap()));
        List<TemplateDim> dims = data.getDimList();
        List<Object> vals = data.getDimValList();
        // Dimensions and values are paired by index, only up to the shorter list. A dimension with
        // no main row field, such as a detail dimension or an unmapped custom dimension, is
        // skipped. Each value is reduced to an id by idOf.
        for (int i = 0; dims != null && vals != null && i < dims.size() && i < vals.size(); i++) {
            TemplateDim dim = dims.get(i);
            String field = dim == null ? null : dimField(dim.getDimType(), dim.getDimensionId(), customDimSeqMap);
            if (field != null) {
                row.set(field, idOf(vals.get(i)));
            }
        }
    }

    /** Writes the value, the detail dimension values and the auxiliary values of a report data row. */
    public static void fillDetailRow(ReportData data, DynamicObject row) {
        // maindataid links this detail row to the main row with the same data id, so fillMainRow
        // and fillDetailRow must get the same data.
        row.set("maindataid", data.getId());
        // Dates are stored as dates and any other value as its string, e.g. a BigDecimal 12.50 is
        // stored as "12.50".
        row.set("value", data.getValue() == null ? null : data.getValue() instanceof Date
                ? data.getValue() : data.getValue().toString());
        List<TemplateDim> dims = data.getDimList();
        List<Object> vals = data.getDimValList();
        for (int i = 0; dims != null && vals != null && i < dims.size() && i < vals.size(); i++) {
            TemplateDim dim = dims.get(i);
            // Only detail dimensions that have a detail type are written, each to the field named
            // by that type's number. The value is stored as given and is not passed through idOf.
            if (dim != null && dim.getDimType() == DimensionType.DETAILDIM && dim.getDetailDimType() != null) {
                row.set(dim.getDetailDimType().getNumber(), vals.get(i));
            }
        }
        row.set("auxvals", data.getAuxiliaryValMap() == null || data.getAuxiliaryValMap().isEmpty()
                ? null : JSON.toJSONString(data.getAuxiliaryValMap()));
    }

    /**
     * Reads one report data row. The dimensions are the given template dimensions in their order;
     * a dimension whose value is empty is left out when skipEmptyDim is set.
     */
    public static <T extends ReportData> T convertToReportData(T data, DynamicObject mainRow, DynamicObject detailRow,
                                                               List<TemplateDim> dims, Map<Long, Integer> customDimSeqMap,
                                                               boolean skipEmptyDim) {
        // The generic type lets a caller fill a subclass of ReportData and get it back with its
        // own type.
        data.setId(mainRow.getLong("id"));
        data.setSystemId(nullIfZero(mainRow.getLong("system")));
        data.setReportPeriodId(nullIfZero(mainRow.getLong("entryreportperiod")));
        data.setVersion(mainRow.getInt("version"));
        data.setMainTable(mainRow.getBoolean("maintable"));
        data.setEffectFlag(mainRow.getBoolean("effectflag"));
        data.setRow(mainRow.getInt("rowno"));
        data.setCol(mainRow.getInt("colno"));
        data.setEditable(mainRow.getBoolean("editable"));
        data.setAuxiliaryInfo(mainRow.getBoolean("auxiliaryinfo"));
        data.setSmartGelFlag(mainRow.getBoolean("smartgelflag"));
        AmountUnit unit = AmountUnit.getByNumber(mainRow.getString("amountunit"));
        data.setAmountUnit(unit);
        data.setPlanAmt(mainRow.getBigDecimal("planamt"));
        data.setReportPlanAmt(mainRow.getBigDecimal("reportplanamt"));
        data.setOriginalPlanAmt(mainRow.getBigDecimal("orgplanamt"));
        data.setPlanReferenceAmt(mainRow.getBigDecimal("planreferenceamt"));
        data.setPreCalcActAmt(mainRow.getBigDecimal("precalcrealamt"));
        data.setActAmt(mainRow.getBigDecimal("realamt"));
        data.setLockAmt(mainRow.getBigDecimal("lockamt"));
        data.setOffsetAmt(mainRow.getBigDecimal("offsetamt"));
        data.setHoldActAmt(mainRow.getBigDecimal("holdrealamt"));
        data.setHoldLockAmt(mainRow.getBigDecimal("holdlockamt"));
        String metricVals = mainRow.getString("metricvals");
        if (EmptyUtil.isNoEmpty(metricVals)) {
            Map<Object, Object> metricValMap = new HashMap<>(4);
            // JSON keys are always strings. Keys made only of digits, with an optional minus sign,
            // become Long again, e.g. "1001" becomes 1001L. Other keys stay strings.
            JSON.parseObject(metricVals).forEach((k, v) -> metricValMap.put(k.matches("-?\\d+") ? (Object) Long.valueOf(k) : k, v));
            data.setMetricValMap(metricValMap);
        }
        // The result lists follow the order of dims, not the field order of the stored row.
        List<TemplateDim> rowDims = new ArrayList<>(dims == null ? 0 : dims.size());
        List<Object> rowVals = new ArrayList<>(rowDims.size());
        for (TemplateDim dim : dims == null ? Collections.<TemplateDim>emptyList() : dims) {
            Object val;
            // A detail dimension reads from the detail row by its type number, and is null when
            // there is no detail row. Any other dimension reads its main row field, where 0
            // becomes null.
            if (dim.getDimType() == DimensionType.DETAILDIM) {
                val = detailRow == null || dim.getDetailDimType() == null ? null : detailRow.get(dim.getDetailDimType().getNumber());
            } else {
                String field = dimField(dim.getDimType(), dim.getDimensionId(), customDimSeqMap);
                val = field == null ? null : nullIfZero(mainRow.getLong(field));
            }
            // With skipEmptyDim, a null or empty value drops both the dimension and its value, so
            // the two lists stay aligned. For example, a custom dimension missing from
            // customDimSeqMap always reads null and is therefore dropped.
            if (skipEmptyDim && (val == null || EmptyUtil.isEmpty(val.toString()))) {
                continue;
            }
            rowDims.add(dim);
            rowVals.add(val);
        }
        data.setDimList(rowDims);
        data.setDimValList(rowVals);
        // Value and auxiliary values exist only on a detail row. Without one they stay as the
        // passed data had them.
        if (detailRow != null) {
            data.setValue(detailRow.get("value"));
            String auxVals = detailRow.getString("auxvals");
            if (EmptyUtil.isNoEmpty(auxVals)) {
                Map<Long, Object> auxMap = new HashMap<>(4);
                JSONObject json = JSON.parseObject(auxVals);
                // Every auxiliary key has to be numeric, because Long.valueOf throws
                // NumberFormatException on any other key.
                json.forEach((k, v) -> auxMap.put(Long.valueOf(k), v));
                data.setAuxiliaryValMap(auxMap);
            }
        }
        return data;
    }

    /** The member id a dimension value stands for: a member, a data object or an id itself. */
    public static Object idOf(Object val) {
        if (val instanceof DimMember) {
            return ((DimMember) val).getId();
        }
        if (val instanceof DynamicObject) {
            return ((DynamicObject) val).getPkValue();
        }
        // Any other value, such as a Long id or a text value, is returned unchanged.
        return val;
    }

    /**
     * Null becomes BigDecimal.ZERO. Any other amount is returned as is.
     */
    private static BigDecimal zero(BigDecimal amount) {
        return Objects.isNull(amount) ? BigDecimal.ZERO : amount;
    }
}
