/*
 * Reads plan control strategies (fpm_controlstrategy), control times (fpm_controltime), bill match
 * rules (fpm_matchrule, with member mappings of fpm_dimmapping) and control trace ids
 * (fpm_controltraceinfo); reads and writes plan execution records (fpm_planexecrecord). A strategy belongs to a system, applies to its report types (all when none
 * is chosen) and to its report orgs (all when none is chosen), and controls subjects in its entry
 * rows; the detail control dimensions of a row are its own entry.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ControlIntensityType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillControlTraceIdInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.ReportType;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;

/**
 * Turns stored objects into the control domain model and back by hand, field by field. Zero ids
 * read from storage become null in execute records.
 */
public class ControlRepository implements IControlRepository {

    public static final String STRATEGY = "fpm_controlstrategy";
    public static final String EXECUTE_RECORD = "fpm_planexecrecord";
    public static final String CONTROL_TIME = "fpm_controltime";
    public static final String MATCH_RULE = "fpm_matchrule";
    public static final String DIM_MAPPING = "fpm_dimmapping";
    /**
     * Trace infos are read through a query of four fields, not as whole objects.
     */
    public static final String TRACE_INFO = "fpm_controltraceinfo";

    /**
     * Null or empty system ids return an empty list without any query. Otherwise every strategy of
     * those systems is loaded whole, and only the enabled ones when onlyEnable is set.
     */
    @Override
    public List<ControlStrategy> loadStrategy(Collection<Long> systemIds, boolean onlyEnable) {
        if (EmptyUtil.isEmpty(systemIds)) {
            return new ArrayList<>(0);
        }
        QFilter filter = new QFilter("bodysys", "in", systemIds);
        if (onlyEnable) {
            filter.and("enable", "=", "1");
        }
        return Arrays.stream(EntityLoader.load(STRATEGY, filter)).map(this::convert).collect(Collectors.toList());
    }

    /**
     * Picks the matching strategy with the lowest generality, or null when none matches. For
     * example, A names report type T and has no orgs, so its generality is 1; B names neither, so
     * its generality is 2; for type T, A wins. A strategy naming another type or org is dropped.
     */
    @Override
    public ControlStrategy loadStrategy(Long systemId, Long reportTypeId, Long reportOrgId, boolean onlyEnable) {
        // a strategy naming the report type or org is preferred over one that applies to all
        return loadStrategy(Collections.singletonList(systemId), onlyEnable).stream()
                .filter(s -> s.getReportType().isEmpty() || s.getReportType().stream().anyMatch(t -> Objects.equals(t.getId(), reportTypeId)))
                .filter(s -> s.getApplyReportOrgs().isEmpty() || s.getApplyReportOrgs().contains(reportOrgId))
                .min((a, b) -> Integer.compare(generality(a), generality(b)))
                .orElse(null);
    }

    /**
     * Counts the empty scopes of a strategy, from 0 (both report types and orgs named) to 2
     * (applies to all).
     */
    private static int generality(ControlStrategy strategy) {
        return (strategy.getReportType().isEmpty() ? 1 : 0) + (strategy.getApplyReportOrgs().isEmpty() ? 1 : 0);
    }

    /**
     * Works as an upsert, and it writes the saved ids back into the given records, so the caller's
     * list is changed.
     */
    @Override
    public void savePlanExecuteRecord(List<PlanExecuteRecord> planExecuteRecords) {
        if (EmptyUtil.isEmpty(planExecuteRecords)) {
            return;
        }
        List<DynamicObject> pos = new ArrayList<>(planExecuteRecords.size());
        for (PlanExecuteRecord record : planExecuteRecords) {
            // A record with a non-zero id is looked up, so its stored fields not set by fill, such
            // as the bill fields when it has no bill info, stay as stored.
            DynamicObject po = record.getId() != null && record.getId() != 0L
                    ? EntityLoader.loadSingle(EXECUTE_RECORD, record.getId()) : null;
            if (po == null) {
                po = TmcDataServiceHelper.newDynamicObject(EXECUTE_RECORD);
                // The id was given but nothing is stored under it, so the new object keeps that id
                // instead of getting a fresh one.
                if (record.getId() != null && record.getId() != 0L) {
                    po.set("id", record.getId());
                }
            }
            fill(record, po);
            pos.add(po);
        }
        Object[] saved = SaveServiceHelper.save(pos.toArray(new DynamicObject[0]));
        // Copies ids back by position, so the i-th saved object must belong to the i-th record.
        // New records get the ids assigned on save this way.
        for (int i = 0; i < saved.length; i++) {
            planExecuteRecords.get(i).setId(((DynamicObject) saved[i]).getLong("id"));
        }
    }

    /**
     * Same upsert as savePlanExecuteRecord; records without an id are inserted here too.
     */
    @Override
    public void updatePlanExecuteRecord(List<PlanExecuteRecord> planExecuteRecords) {
        savePlanExecuteRecord(planExecuteRecords);
    }

    @Override
    public void deletePlanExecuteRecord(List<Long> planExecuteRecordIds) {
        // A null or empty list deletes nothing.
        if (EmptyUtil.isNoEmpty(planExecuteRecordIds)) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(EXECUTE_RECORD), planExecuteRecordIds.toArray());
        }
    }

    @Override
    public List<PlanExecuteRecord> loadPlanExecuteRecordByBillId(Set<Long> billIds) {
        return loadRecords("billid", billIds);
    }

    @Override
    public List<PlanExecuteRecord> loadPlanExecuteRecordByTraceId(Set<Long> controlTraceIds) {
        return loadRecords("controltraceid", controlTraceIds);
    }

    /**
     * Shared by the bill-id and trace-id lookups. Null or empty values return an empty list
     * without a query.
     */
    private List<PlanExecuteRecord> loadRecords(String field, Set<Long> values) {
        if (EmptyUtil.isEmpty(values)) {
            return new ArrayList<>(0);
        }
        return Arrays.stream(EntityLoader.load(EXECUTE_RECORD, new QFilter(field, "in", values)))
                .map(this::convertRecord).collect(Collectors.toList());
    }

    /**
     * Only the first stored control time of the system is used; null when the system has none.
     * Report type rows with an empty base data (id 0) are left out.
     */
    @Override
    public ControlTime loadControlTime(Long systemId) {
        DynamicObject[] dys = EntityLoader.load(CONTROL_TIME, new QFilter("bodysys", "=", systemId));
        if (dys.length == 0) {
            return null;
        }
        ControlTime controlTime = new ControlTime();
        controlTime.setId(dys[0].getLong("id"));
        controlTime.setSystemId(systemId);
        controlTime.setControledReportTypeIds(dys[0].getDynamicObjectCollection("controledreporttype").stream()
                .map(r -> r.getLong("fbasedataid.id")).filter(id -> id != 0L).collect(Collectors.toList()));
        return controlTime;
    }

    /**
     * Loads the enabled rules of one entity type. The member mappings of all their rows are loaded
     * in one go and then looked up by id per row.
     */
    @Override
    public List<BillMatchRule> loadBillMatchRule(String entityType) {
        QFilter filter = new QFilter("entitytype", "=", entityType).and("enable", "=", "1");
        DynamicObject[] ruleDys = EntityLoader.load(MATCH_RULE, filter);
        // Rows without a mapping (id 0) are not looked up, so their dimMapping ends up null.
        Set<Long> mappingIds = Arrays.stream(ruleDys).flatMap(r -> r.getDynamicObjectCollection("entryentity").stream())
                .map(r -> r.getLong("dimmapping.id")).filter(id -> id != 0L).collect(Collectors.toSet());
        // The merge function keeps the first mapping if an id were to repeat, so toMap never
        // throws on duplicates.
        Map<Long, DimMemberMapping> mappingMap = Arrays.stream(EntityLoader.loadByIds(DIM_MAPPING, mappingIds))
                .map(ControlRepository::convertMapping).collect(Collectors.toMap(DimMemberMapping::getId, m -> m, (a, b) -> a));
        List<BillMatchRule> rules = new ArrayList<>(ruleDys.length);
        for (DynamicObject dy : ruleDys) {
            BillMatchRule rule = new BillMatchRule();
            rule.setId(dy.getLong("id"));
            rule.setNumber(dy.getString("number"));
            rule.setName(dy.getString("name"));
            rule.setSystemId(dy.getLong("bodysys.id"));
            rule.setEntityType(dy.getString("entitytype"));
            rule.setApplyCondition(dy.getString("applycondition"));
            List<MatchMapping> mappings = new ArrayList<>(8);
            for (DynamicObject row : dy.getDynamicObjectCollection("entryentity")) {
                MatchMapping mapping = new MatchMapping();
                mapping.setDimId(row.getLong("dim.id"));
                mapping.setBizProp(row.getString("bizprop"));
                mapping.setAssistBizProp(row.getString("assistbizprop"));
                MatchPropType propType = ITypeEnum.getByNumber(row.getString("matchproptype"), MatchPropType.class);
                // An empty or unknown match property type falls back to ID, so a mapping never has
                // a null type.
                mapping.setMatchPropType(propType == null ? MatchPropType.ID : propType);
                mapping.setDimMapping(mappingMap.get(row.getLong("dimmapping.id")));
                mappings.add(mapping);
            }
            rule.setMappings(mappings);
            rules.add(rule);
        }
        return rules;
    }

    /**
     * Copies the head of a member mapping and one MappingInfo per entry row, pairing a main entity
     * id with a member id.
     */
    private static DimMemberMapping convertMapping(DynamicObject dy) {
        DimMemberMapping mapping = new DimMemberMapping();
        mapping.setId(dy.getLong("id"));
        mapping.setNumber(dy.getString("number"));
        mapping.setName(dy.getString("name"));
        mapping.setDimensionId(dy.getLong("dimension.id"));
        mapping.setMainEntity(dy.getString("mainentity"));
        List<MappingInfo> infos = new ArrayList<>(16);
        for (DynamicObject row : dy.getDynamicObjectCollection("entryentity")) {
            MappingInfo info = new MappingInfo();
            info.setMainId(row.getLong("mainid"));
            info.setMemberId(row.getLong("member.id"));
            infos.add(info);
        }
        mapping.setMappingInfoList(infos);
        return mapping;
    }

    /**
     * Null or empty lists save nothing. Unlike savePlanExecuteRecord, the saved ids are not copied
     * back into the given infos.
     */
    @Override
    public void saveBillControlTraceIdInfo(List<BillControlTraceIdInfo> traceIdInfoList) {
        if (EmptyUtil.isEmpty(traceIdInfoList)) {
            return;
        }
        List<DynamicObject> pos = ConverterUtils.convertList(DynamicObject.class, traceIdInfoList);
        SaveServiceHelper.save(pos.toArray(new DynamicObject[0]));
    }

    /**
     * Null or empty bill ids return an empty list without a query. Each row found becomes one
     * info.
     */
    @Override
    public List<BillControlTraceIdInfo> loadBillControlTraceIdInfo(Set<Long> businessBillIds) {
        if (EmptyUtil.isEmpty(businessBillIds)) {
            return new ArrayList<>(0);
        }
        return QueryServiceHelper.query(TRACE_INFO, "id,businessbillid,entitytype,controltraceid",
                new QFilter[]{new QFilter("businessbillid", "in", businessBillIds)}).stream().map(dy -> {
                    BillControlTraceIdInfo info = new BillControlTraceIdInfo();
                    info.setId(dy.getLong("id"));
                    info.setBusinessBillId(dy.getLong("businessbillid"));
                    info.setEntityType(dy.getString("entitytype"));
                    info.setControlTraceId(dy.getLong("controltraceid"));
                    return info;
                }).collect(Collectors.toList());
    }

    /**
     * Reverse of fill. Zero ids turn into null, and the enum fields are found by their stored
     * numbers.
     */
    private PlanExecuteRecord convertRecord(DynamicObject po) {
        PlanExecuteRecord record = new PlanExecuteRecord();
        record.setId(po.getLong("id"));
        record.setVersion(po.getString("version"));
        record.setDbRouteKey(po.getString("dbroutekey"));
        record.setSystemId(nullIfZero(po.getLong("bodysys.id")));
        record.setReportId(nullIfZero(po.getLong("report.id")));
        record.setReportDataId(nullIfZero(po.getLong("reportdataid")));
        record.setReportTypeId(nullIfZero(po.getLong("reporttype.id")));
        record.setReportOrgId(nullIfZero(po.getLong("reportorg.id")));
        record.setSubjectId(nullIfZero(po.getLong("subject.id")));
        record.setControlTraceId(nullIfZero(po.getLong("controltraceid")));
        record.setExecuteOpType(ITypeEnum.getByNumber(po.getString("executeoptype"), PlanExecuteOpType.class));
        record.setExecuteStatus(ITypeEnum.getByNumber(po.getString("executestatus"), PlanExecuteStatus.class));
        record.setOriginalExecuteStatus(ITypeEnum.getByNumber(po.getString("originalexecutestatus"), PlanExecuteStatus.class));
        record.setDeleteStatus(po.getBoolean("deletestatus"));
        record.setOriginalDeleteStatus(po.getBoolean("originaldeletestatus"));
        // Bill info is built only when a bill id is stored. A record saved without bill info
        // therefore loads with null bill info.
        if (po.getLong("billid") != 0L) {
            BillBizInfo bill = new BillBizInfo();
            bill.setBillId(po.getLong("billid"));
            bill.setBillNo(po.getString("billno"));
            bill.setEntityType(po.getString("entitytype"));
            String props = po.getString("bizprops");
            if (EmptyUtil.isNoEmpty(props)) {
                // bizprops holds a JSON array of BizProps as written by fill. An empty value
                // leaves the bill's bizProps unset.
                bill.setBizProps(new ArrayList<>(JSON.parseArray(props, BizProps.class)));
            }
            record.setBillBizInfo(bill);
        }
        record.setBizOpName(po.getString("bizopname"));
        record.setErrReason(po.getString("errreason"));
        record.setOriginalRecordId(nullIfZero(po.getLong("originalrecordid")));
        record.setRelateRecordId(nullIfZero(po.getLong("relaterecordid")));
        record.setExecuteAmt(po.getBigDecimal("executeamt"));
        record.setWithHoldingAmt(po.getBigDecimal("withholdingamt"));
        record.setExecuteTime(po.getDate("executetime"));
        return record;
    }

    /**
     * Stored references read as 0 when empty. For example, 0 gives null and 42 gives 42.
     */
    private static Long nullIfZero(long value) {
        return value == 0L ? null : value;
    }

    /**
     * Writes every record field onto the stored object. Enums are stored by their number, or null
     * when unset.
     */
    private void fill(PlanExecuteRecord record, DynamicObject po) {
        po.set("version", record.getVersion());
        po.set("dbroutekey", record.getDbRouteKey());
        po.set("bodysys", record.getSystemId());
        po.set("report", record.getReportId());
        po.set("reportdataid", record.getReportDataId());
        po.set("reporttype", record.getReportTypeId());
        po.set("reportorg", record.getReportOrgId());
        po.set("subject", record.getSubjectId());
        po.set("controltraceid", record.getControlTraceId());
        po.set("executeoptype", record.getExecuteOpType() == null ? null : record.getExecuteOpType().getNumber());
        po.set("executestatus", record.getExecuteStatus() == null ? null : record.getExecuteStatus().getNumber());
        po.set("originalexecutestatus", record.getOriginalExecuteStatus() == null ? null : record.getOriginalExecuteStatus().getNumber());
        // A null delete status is stored as false, so a record reads back with false, never null.
        po.set("deletestatus", Boolean.TRUE.equals(record.getDeleteStatus()));
        po.set("originaldeletestatus", Boolean.TRUE.equals(record.getOriginalDeleteStatus()));
        BillBizInfo bill = record.getBillBizInfo();
        // With no bill info, the bill fields are left untouched, so an existing stored object
        // keeps its bill data.
        if (bill != null) {
            po.set("billid", bill.getBillId());
            po.set("billno", bill.getBillNo());
            po.set("entitytype", bill.getEntityType());
            // An empty or null prop list is stored as null, which convertRecord reads back as
            // unset.
            po.set("bizprops", EmptyUtil.isEmpty(bill.getBizProps()) ? null : JSON.toJSONString(bill.getBizProps()));
        }
        po.set("bizopname", record.getBizOpName());
        po.set("errreason", record.getErrReason());
        po.set("originalrecordid", record.getOriginalRecordId());
        po.set("relaterecordid", record.getRelateRecordId());
        po.set("executeamt", record.getExecuteAmt());
        po.set("withholdingamt", record.getWithHoldingAmt());
        po.set("executetime", record.getExecuteTime());
    }

    /**
     * Builds a strategy with its report types, report orgs and one detail per entry row.
     */
    private ControlStrategy convert(DynamicObject dy) {
        ControlStrategy strategy = new ControlStrategy();
        strategy.setId(dy.getLong("id"));
        strategy.setNumber(dy.getString("number"));
        strategy.setName(dy.getString("name"));
        strategy.setSystemId(dy.getLong("bodysys.id"));
        strategy.setEnable(dy.getBoolean("enable"));
        strategy.setUnAvailableWarn(dy.getInt("unavailablewarn"));
        strategy.setPeriodControlStrategyType(ITypeEnum.getByNumber(dy.getString("periodcontrolstrategy"), PeriodControlStrategyType.class));
        List<ReportType> reportTypes = new ArrayList<>(4);
        for (DynamicObject row : dy.getDynamicObjectCollection("reporttype")) {
            DynamicObject typeDy = row.getDynamicObject("fbasedataid");
            // Report type rows without base data are skipped, so an empty reportType list means
            // the strategy applies to all types.
            if (typeDy == null) {
                continue;
            }
            ReportType type = new ReportType();
            type.setId(typeDy.getLong("id"));
            type.setNumber(typeDy.getString("number"));
            type.setName(typeDy.getString("name"));
            type.setPeriodType(PeriodType.getByNumber(typeDy.getString("orgreportcycle")));
            type.setDetailPeriodType(PeriodType.getByNumber(typeDy.getString("detailreportcycle")));
            reportTypes.add(type);
        }
        strategy.setReportType(reportTypes);
        strategy.setApplyReportOrgs(dy.getDynamicObjectCollection("applyreportorg").stream()
                .map(r -> r.getLong("fbasedataid.id")).filter(id -> id != 0L).collect(Collectors.toList()));
        List<ControlStrategyDetail> details = new ArrayList<>(8);
        for (DynamicObject row : dy.getDynamicObjectCollection("entryentity")) {
            ControlStrategyDetail detail = new ControlStrategyDetail();
            detail.setId(row.getLong("id"));
            detail.setSubjectId(row.getLong("subject.id"));
            detail.setSubjectName(row.getString("subject.name"));
            detail.setControlIntensity(ITypeEnum.getByNumber(row.getString("controlintensity"), ControlIntensityType.class));
            detail.setControlCoefficient(row.getBigDecimal("controlcoefficient"));
            detail.setDetailControl(row.getBoolean("detailcontrol"));
            List<ControlStrategyDetail.DetailControlBasis> basisList = new ArrayList<>(4);
            for (DynamicObject basis : row.getDynamicObjectCollection("detailbasisentry")) {
                // The dimension type of each basis comes from the basedata field of its dimension.
                basisList.add(new ControlStrategyDetail.DetailControlBasis(basis.getLong("basisdim.id"),
                        ITypeEnum.getByNumber(basis.getString("basisdim.basedata"), DimensionType.class)));
            }
            detail.setDetailControlBasisList(basisList);
            details.add(detail);
        }
        strategy.setControlStrategyDetails(details);
        return strategy;
    }
}
