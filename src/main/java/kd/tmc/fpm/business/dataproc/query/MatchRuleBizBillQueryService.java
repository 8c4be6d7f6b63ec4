/*
 * Reads business bills for a match rule. The bills of the entity that meet the rule's base
 * condition (a serialized CRCondition) and take, in every business field asked, one of the allowed
 * values are loaded. A field with a member mapping takes the basedata records that map to an
 * allowed member instead (in the field or its assist field); a pair of dates is a date range.
 * Each bill comes back with the asked fields: a basedata field gives its id and, as value, its
 * id, number or name as the field is matched (name when not matched); a date gives the day.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;

public class MatchRuleBizBillQueryService implements IMatchRuleBizBillQueryService {

    /**
     * Builds one filter per condition, gets the ids of the matching bills, then loads them in full
     * and turns each into a BillBizInfo of id, number, entity and one BizProps per asked field.
     */
    @Override
    public List<BillBizInfo> queryBillBizInfoS(MatchRuleBizBillQParam param) {
        String entity = param.getEntityType();
        if (EmptyUtil.isEmpty(entity)) {
            return new ArrayList<>(0);
        }
        // The metadata is used both to build the base filter and to load the bills.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        List<QFilter> filters = new ArrayList<>(8);
        QFilter baseFilter = baseFilter(entityType, param.getBaseCondition());
        if (baseFilter != null) {
            filters.add(baseFilter);
        }
        // Field filters are added after the base filter; as soon as one field can match no bill,
        // the method returns an empty list without querying.
        for (Map.Entry<String, List<Object>> entry : param.getBizPropNameAndVal().entrySet()) {
            QFilter filter = propFilter(param, entry.getKey(), entry.getValue());
            if (filter == null) {
                return new ArrayList<>(0);
            }
            filters.add(filter);
        }
        // No order by; the -1 limit asks for every match rather than a page.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, filters.toArray(new QFilter[0]), null, -1);
        if (ids.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Fields read back are the filtered ones first, then assist fields, then the other fields.
        // The LinkedHashSet keeps that order and drops repeats, so a field both filtered and
        // listed in otherQueryPropS gives one BizProps.
        Set<String> props = new LinkedHashSet<>(param.getBizPropNameAndVal().keySet());
        props.addAll(param.getBizPropAndAssistBizProp().values());
        param.getOtherQueryPropS().stream().filter(EmptyUtil::isNoEmpty).forEach(props::add);
        // Falls back to number for entities without a billno field, so the bill number is filled
        // for both kinds.
        String numberField = entityType.findProperty("billno") != null ? "billno" : "number";
        List<BillBizInfo> result = new ArrayList<>(ids.size());
        // Loads full objects rather than the queried rows, so basedata fields come back as objects
        // with id, number and name.
        for (DynamicObject bill : BusinessDataServiceHelper.load(ids.toArray(), entityType)) {
            BillBizInfo info = new BillBizInfo();
            info.setBillId(bill.getLong("id"));
            info.setBillNo(bill.getString(numberField));
            info.setEntityType(entity);
            for (String prop : props) {
                if (EmptyUtil.isNoEmpty(prop)) {
                    // The match type may be null, for instance for a field absent from
                    // bizPropAndPropType; bizProp then reads the name.
                    info.getBizProps().add(bizProp(bill, prop, param.getBizPropAndPropType().get(prop)));
                }
            }
            result.add(info);
        }
        return result;
    }

    /**
     * Returns null, meaning no base filter, for an empty string or a condition whose filter part
     * is null.
     */
    private static QFilter baseFilter(MainEntityType entityType, String baseCondition) {
        if (EmptyUtil.isEmpty(baseCondition)) {
            return null;
        }
        CRCondition condition = SerializationUtils.fromJsonString(baseCondition, CRCondition.class);
        if (condition == null || condition.getFilterCondition() == null) {
            return null;
        }
        FilterBuilder builder = new FilterBuilder(entityType, condition.getFilterCondition(), true);
        builder.buildFilter(true);
        return builder.getQFilter();
    }

    /** The condition of one field; null when no bill can meet it. */
    private static QFilter propFilter(MatchRuleBizBillQParam param, String prop, List<Object> values) {
        // Example: mapping infos member 1 to main 10, member 2 to main 20 and member 3 to main 10,
        // with allowed members [1, 3], give main ids [10], so the filter is prop in (10) or assist
        // in (10).
        DimMemberMapping mapping = param.getBizPropAndDimMemberMapping().get(prop);
        if (mapping != null) {
            List<Long> allowedMembers = param.getBizPropDimMemberMappingOptionalValMap().get(prop);
            List<Long> mainIds = mapping.getMappingInfoList().stream()
                    .filter(info -> allowedMembers == null || allowedMembers.contains(info.getMemberId()))
                    .map(MappingInfo::getMainId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
            // No main id left means no bill can match, which makes the caller return an empty
            // list.
            if (mainIds.isEmpty()) {
                return null;
            }
            QFilter filter = new QFilter(prop, "in", mainIds);
            String assist = param.getBizPropAndAssistBizProp().get(prop);
            return EmptyUtil.isEmpty(assist) ? filter : filter.or(new QFilter(assist, "in", mainIds));
        }
        // A null list sets no value rule, only that the field is filled.
        if (values == null) {
            return new QFilter(prop, "is not null", null);
        }
        if (values.isEmpty()) {
            return null;
        }
        // Only two Date values make a range, both ends inclusive; two values where one is not a
        // Date fall through to an in list.
        if (values.size() == 2 && values.stream().allMatch(v -> v instanceof Date)) {
            return new QFilter(prop, ">=", values.get(0)).and(prop, "<=", values.get(1));
        }
        MatchPropType propType = param.getBizPropAndPropType().get(prop);
        // Number and name matches go through the basedata's own field, as in prop.number in the
        // given values.
        if (propType == MatchPropType.NUMBER) {
            return new QFilter(prop + ".number", "in", values);
        }
        if (propType == MatchPropType.NAME) {
            return new QFilter(prop + ".name", "in", values);
        }
        return new QFilter(prop, "in", values);
    }

    private static BizProps bizProp(DynamicObject bill, String prop, MatchPropType propType) {
        BizProps bizProps = new BizProps();
        bizProps.setBizProp(prop);
        Object value = bill.get(prop);
        // A basedata field read as a raw id is fetched again as its object; dotted paths and
        // non-basedata fields keep the raw value.
        if (!(value instanceof DynamicObject) && value != null && prop.indexOf('.') < 0
                && bill.getDataEntityType().findProperty(prop) instanceof kd.bos.entity.property.BasedataProp) {
            value = bill.getDynamicObject(prop);
        }
        if (value instanceof DynamicObject) {
            DynamicObject baseData = (DynamicObject) value;
            bizProps.setBaseDataId(baseData.getLong("id"));
            if (propType == MatchPropType.ID) {
                bizProps.setValue(baseData.getLong("id"));
            } else if (propType == MatchPropType.NUMBER) {
                bizProps.setValue(baseData.getString("number"));
            } else {
                bizProps.setValue(baseData.getString("name"));
            }
        } else if (value instanceof Date) {
            // Keeps the day only: a time of 15:30 becomes midnight of the same day in the JVM's
            // time zone.
            bizProps.setValue(java.sql.Date.valueOf(new java.sql.Date(((Date) value).getTime()).toLocalDate()));
        } else {
            // Other values, null included, are kept as read.
            bizProps.setValue(value);
        }
        return bizProps;
    }
}
