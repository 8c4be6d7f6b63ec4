/*
 * Turns the source bill rows of one smart collect scheme into target bills (in/out collect
 * bills). Each row gets one target: the bill already collected from the same source bill (and
 * with the same values in the mappings marked unique) is updated, otherwise a new one is made.
 * Mapped fields are copied from a source field, evaluated from an expression over source fields,
 * or set to a fixed value; a required field without a value fails the row, and over-long text is
 * cut when the mapping says so. Each target is saved through the target entity's save operation,
 * so its save plug-ins run, and every row yields a GatherRecord with the outcome.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DataSourceType;
import kd.tmc.fpm.business.service.ie.gather.convert.GatherLoggerConvert;
import kd.tmc.fpm.business.service.ie.gather.helper.SchemeGatherHelper;
import kd.tmc.fpm.business.service.ie.gather.model.FieldMapRelation;
import kd.tmc.fpm.business.service.ie.gather.model.GatherRecord;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.common.enums.GetValueTypeEnum;

/**
 * One instance serves one scheme run; every target it saves is stamped with the same user and
 * collect time.
 */
public class FpmCollectTransfer {

    private static final Log logger = LogFactory.getLog(FpmCollectTransfer.class);

    /** Length to which over-long text is cut when a mapping asks for it. */
    private static final int MAX_TEXT_LENGTH = 255;

    private final IntelligentGatherScheme scheme;

    private final Long userId;

    /**
     * Used as createtime of new targets and modifytime of all of them, so all targets saved in one
     * run share this time.
     */
    private final Date collectTime;

    public FpmCollectTransfer(IntelligentGatherScheme scheme, Long userId, Date collectTime) {
        this.scheme = scheme;
        this.userId = userId;
        this.collectTime = collectTime;
    }

    /**
     * propMap maps each queried attribute to the property of the plain row holding it; the result
     * has one record per bill, in bill order. An empty array returns before any metadata lookup.
     */
    public List<GatherRecord> transfer(DynamicObject[] bills, Map<String, DynamicProperty> propMap) {
        List<GatherRecord> records = new ArrayList<>(bills.length);
        if (bills.length == 0) {
            return records;
        }
        MainEntityType sourceType = MetadataServiceHelper.getDataEntityType(scheme.getSourceBill());
        // If this attribute was not queried, no value is found and the source number stays null.
        String numberProp = sourceType instanceof BillEntityType ? ((BillEntityType) sourceType).getBillNo() : "number";
        List<FieldMapRelation> relations = scheme.getFieldMapRelats() == null ? new ArrayList<>(0) : scheme.getFieldMapRelats();
        List<FieldMapRelation> uniqueRelations = relations.stream().filter(FieldMapRelation::isJudgeUniqe).collect(Collectors.toList());
        // Existing targets are loaded once for the whole batch; targets created later in this loop
        // are not added to the map.
        Map<Long, List<DynamicObject>> existTargets = loadExistTargets(bills, uniqueRelations);
        for (DynamicObject bill : bills) {
            Map<String, Object> sourceValues = new HashMap<>(propMap.size());
            // Values are keyed by attribute name, such as "org.number" rather than "org$number",
            // so mapping tags and expression field names find them.
            propMap.forEach((attr, prop) -> sourceValues.put(attr, bill.get(prop.getName())));
            String sourceNo = sourceValues.get(numberProp) == null ? null : String.valueOf(sourceValues.get(numberProp));
            GatherRecord record;
            try {
                Map<String, Object> targetValues = new HashMap<>(relations.size());
                String error = computeTargetValues(relations, sourceValues, targetValues);
                if (error != null) {
                    // A mapping error saves nothing and records a failure with that message.
                    record = GatherLoggerConvert.createGatherRecord(bill, error, Boolean.FALSE, false, null);
                } else {
                    record = saveTarget(bill.getLong("id"), sourceNo, targetValues, uniqueRelations, existTargets);
                }
            } catch (RuntimeException e) {
                logger.error("采集单据失败：" + bill.getLong("id"), e);
                record = GatherLoggerConvert.createGatherRecord(bill, String.valueOf(e.getMessage()), Boolean.FALSE, false, null);
            }
            // Set on every record, including the failure records built without a number property.
            record.setSourceBillNo(sourceNo);
            records.add(record);
        }
        return records;
    }

    /**
     * 按映射计算目标字段值，返回错误信息（无错误为 null）
     */
    private String computeTargetValues(List<FieldMapRelation> relations, Map<String, Object> sourceValues, Map<String, Object> targetValues) {
        // Stops at the first empty required mapping; the partly filled targetValues is then not
        // used.
        for (FieldMapRelation relation : relations) {
            Object value = getValue(relation, sourceValues);
            // Cutting runs before the required check, and only for strings: a 300-char string
            // keeps its first 255 chars.
            if (value instanceof String && relation.isOverLenIntercept() && ((String) value).length() > MAX_TEXT_LENGTH) {
                value = ((String) value).substring(0, MAX_TEXT_LENGTH);
            }
            if (relation.isMustInput() && EmptyUtil.isEmpty(value)) {
                String name = EmptyUtil.isNoEmpty(relation.getTargetFieldName()) ? relation.getTargetFieldName() : relation.getTargetFieldTag();
                return String.format(ResManager.loadKDString("字段“%1$s”为必录项，取值为空。", "FpmCollectTransfer_0", "tmc-fpm-business"), name);
            }
            // When two mappings share a target tag, the later value wins.
            targetValues.put(relation.getTargetFieldTag(), value);
        }
        return null;
    }

    private Object getValue(FieldMapRelation relation, Map<String, Object> sourceValues) {
        // A missing value type is read as FIELD.
        GetValueTypeEnum valueType = relation.getGetValueType() == null ? GetValueTypeEnum.FIELD : relation.getGetValueType();
        switch (valueType) {
            case FIXED_VALUE:
                return relation.getGetValExpress();
            case EXPRESSION:
                if (EmptyUtil.isEmpty(relation.getGetValExpress())) {
                    return null;
                }
                // Variables are named by the same scan that chose the query attributes: in
                // "round(amount,2)", "round" is skipped as a function and "amount" becomes a
                // variable; an unqueried name gets null.
                Map<String, Object> variables = new HashMap<>(8);
                for (String field : SchemeGatherHelper.getExpressionFields(relation.getGetValExpress())) {
                    variables.put(field, sourceValues.get(field));
                }
                // The formula is parsed again for every row and mapping.
                return FormulaEngine.execExcelFormula(FormulaEngine.parseFormula(relation.getGetValExpress()), variables);
            case FIELD:
            default:
                return sourceValues.get(relation.getSourceFieldTag());
        }
    }

    /**
     * 已由这些源单采集生成的目标单，key：源单 id
     */
    private Map<Long, List<DynamicObject>> loadExistTargets(DynamicObject[] bills, List<FieldMapRelation> uniqueRelations) {
        Set<Long> sourceIds = new LinkedHashSet<>(bills.length);
        for (DynamicObject bill : bills) {
            sourceIds.add(bill.getLong("id"));
        }
        Set<String> fields = new LinkedHashSet<>(4);
        fields.add("id");
        fields.add("sourcebillid");
        uniqueRelations.forEach(r -> fields.add(r.getTargetFieldTag()));
        // Reads id, sourcebillid and the tags of unique mappings from targets of this source
        // entity whose source id is in the batch, ordered by id.
        DynamicObjectCollection rows = QueryServiceHelper.query(scheme.getTargetBill(), String.join(",", fields), new QFilter[]{
                new QFilter("sourcebill", "=", scheme.getSourceBill()),
                new QFilter("sourcebillid", "in", sourceIds)}, "id");
        // groupingBy keeps the query order, so each list runs from the lowest id up.
        return rows.stream().collect(Collectors.groupingBy(row -> row.getLong("sourcebillid")));
    }

    private GatherRecord saveTarget(Long sourceId, String sourceNo, Map<String, Object> targetValues,
                                    List<FieldMapRelation> uniqueRelations, Map<Long, List<DynamicObject>> existTargets) {
        // The first existing target whose unique fields all match is reused; with no unique
        // mappings allMatch is true, so the lowest-id target from the same source bill is updated.
        Long existId = existTargets.getOrDefault(sourceId, new ArrayList<>(0)).stream()
                .filter(row -> uniqueRelations.stream().allMatch(r -> sameValue(row.get(r.getTargetFieldTag()), targetValues.get(r.getTargetFieldTag()))))
                .map(row -> row.getLong("id")).findFirst().orElse(null);
        DynamicObject target;
        if (existId != null) {
            target = BusinessDataServiceHelper.loadSingle(existId, scheme.getTargetBill());
        } else {
            // Source link, data source, creator and create time are set only on creation, so an
            // update keeps the original ones.
            target = BusinessDataServiceHelper.newDynamicObject(scheme.getTargetBill());
            target.set("sourcebill", scheme.getSourceBill());
            target.set("sourcebillid", sourceId);
            target.set("datasource", DataSourceType.BIZ_BILL.getNumber());
            target.set("creator", userId);
            target.set("createtime", collectTime);
        }
        // The source number and mapped values are written on both new and loaded targets,
        // overwriting stored values.
        target.set("sourcebillnumber", sourceNo);
        targetValues.forEach(target::set);
        target.set("modifier", userId);
        target.set("modifytime", collectTime);

        GatherRecord record = new GatherRecord();
        record.setSourceBillId(sourceId);
        OperationResult result = TmcOperateServiceHelper.execOperate("save", scheme.getTargetBill(), new DynamicObject[]{target}, OperateOption.create());
        // Success needs both a successful result and at least one success key; the first key is
        // turned into a Long through its string form.
        if (result.isSuccess() && EmptyUtil.isNoEmpty(result.getSuccessPkIds())) {
            record.setTargetBillId(Long.valueOf(String.valueOf(result.getSuccessPkIds().get(0))));
            record.setExecuteResult(Boolean.TRUE);
            record.setMessage(existId != null
                    ? ResManager.loadKDString("更新成功。", "FpmCollectTransfer_1", "tmc-fpm-business")
                    : ResManager.loadKDString("生成成功。", "FpmCollectTransfer_2", "tmc-fpm-business"));
        } else {
            record.setExecuteResult(Boolean.FALSE);
            // Error messages are joined with ";"; with none, the result's own message is used.
            String message = result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).filter(Objects::nonNull)
                    .collect(Collectors.joining(";"));
            record.setMessage(EmptyUtil.isNoEmpty(message) ? message : result.getMessage());
        }
        return record;
    }

    /**
     * References compare by primary key; a stored BigDecimal compares numerically, so 100.00
     * equals an Integer 100, where the string form would give "100.00" against "100"; otherwise
     * values compare as strings, so Long 5 equals "5", and two nulls are equal.
     */
    private static boolean sameValue(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof BigDecimal && b instanceof Number) {
            return ((BigDecimal) a).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return Objects.equals(a == null ? null : String.valueOf(a), b == null ? null : String.valueOf(b));
    }
}
