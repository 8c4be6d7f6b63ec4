/*
 * Turns fund plan report query rows into flat maps keyed by the matching scheme's field numbers,
 * and builds the compare rules that match two such maps. buildCompareDataMap first builds two
 * lookup tables from the fund plan system: member id to member, and dimension id to dimension
 * number. createDataMap then walks every row and every scheme entry, filling both the our-side and
 * the other-side field through getDimMemberVal, which finds the row's value with getValByDimType.
 * The scheme given to the constructor drives the data maps, while getRule uses only the scheme
 * passed to it.
 */
package kd.tmc.fpm.business.service.interior.offset.service.compare.provider.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.compare.data.CompareRule;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.sumplan.AccurateMatchScheme;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.service.interior.offset.service.compare.provider.IInternalOffsetDataProvider;
import kd.tmc.fpm.common.enums.MatchRelationEnum;

public class InternalOffsetCompareDataProvider implements IInternalOffsetDataProvider {

    private FundPlanSystem fundPlanSystem;

    private AccurateMatchScheme scheme;

    public InternalOffsetCompareDataProvider(FundPlanSystem fundPlanSystem, AccurateMatchScheme scheme) {
        this.fundPlanSystem = fundPlanSystem;
        this.scheme = scheme;
    }

    @Override
    public List<Map<String, Object>> buildCompareDataMap(List<ReportDataQueryResult> datas) {
        // member id -> member of all dimensions
        Map<Long, DimMember> memberMappingRelationMap = fundPlanSystem.getDimList().stream()
                .map(o -> o.getAllDimMemberList())
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(o -> o.getId(), o -> o));
        // dimension id -> dimension number (detail dimensions use their detail type number)
        Map<Long, String> dimIdMappingDimNumber = fundPlanSystem.getDimList().stream().collect(Collectors.toMap(dim -> dim.getId(), dim -> {
            // Keying detail dimensions by their detail type number lets scheme fields such as
            // "business_partner" find them in getValByDimType.
            return dim.getDimType() == DimensionType.DETAILDIM ? dim.getDetailDimType().getNumber() : dim.getNumber();
        }));
        return createDataMap(memberMappingRelationMap, dimIdMappingDimNumber, datas, scheme);
    }

    @Override
    public List<List<CompareRule>> getRule(AccurateMatchScheme scheme) {
        // Each non-null entry yields two rules with the sides swapped, so matching works in both
        // directions; for example, three entries give one group of six rules.
        List<CompareRule> rules = scheme.getSchemeEntrys().stream()
                .filter(Objects::nonNull)
                .map(schemeEntry -> {
                    // each entry yields a rule in both directions
                    List<CompareRule> tempCR = new ArrayList<>(2);
                    Object extraVal = null;
                    CompareRule.Symbol symbol = CompareRule.Symbol.EQUALS;
                    // A LIKE relation uses string matching with extra value 0; every other
                    // relation uses EQUALS with a null extra value.
                    if (schemeEntry.getRelation() == MatchRelationEnum.LIKE) {
                        symbol = CompareRule.Symbol.STR_MATCH;
                        extraVal = 0;
                    }
                    CompareRule cr1 = new CompareRule(symbol, extraVal, schemeEntry.getOurSideField(), schemeEntry.getOtherSideField(), false);
                    tempCR.add(cr1);
                    CompareRule cr2 = new CompareRule(symbol, extraVal, schemeEntry.getOtherSideField(), schemeEntry.getOurSideField(), false);
                    tempCR.add(cr2);
                    return tempCR;
                }).flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // All rules form a single group; a scheme with no entries returns null, not an empty list.
        if (EmptyUtil.isNoEmpty(rules)) {
            return Collections.singletonList(rules);
        }
        return null;
    }

    /**
     * Returns null when the dimension is missing from the row or its value is empty. Business
     * partner and counterparty values are read from base data, text values are returned as they
     * are, and any other value is treated as a member id and resolved to the member's name or
     * number.
     */
    protected String getDimMemberVal(String dimTypeNumber, ReportDataQueryResult queryResult, Map<Long, DimMember> memberMappingRelationMap, Map<Long, String> dimIdMappingDimNumber, String attr) {
        Tuple<Object, DetailDataType> tuple = getValByDimType(dimTypeNumber, dimIdMappingDimNumber, queryResult);
        if (tuple == null) {
            return null;
        }
        Object memberVal = tuple.item1;
        if (EmptyUtil.isEmpty(memberVal)) {
            return null;
        }

        // business partner and counterparty values are base data ids of the entity named by billSign
        String billSign = null;
        if (dimTypeNumber.equals("business_partner")) {
            billSign = DetailDimType.BUSINESS_PARTNER.getExtVal().toString();
        } else if (dimTypeNumber.equals(DetailDimType.COUNTERPARTY_NAME.getNumber())) {
            // The counterparty type dimension in the same row supplies the entity name used to
            // load the counterparty; if that dimension is missing or empty the call throws.
            Tuple<Object, DetailDataType> typeTuple = getValByDimType(DetailDimType.CONNTERPARTY_TYPE.getNumber(), dimIdMappingDimNumber, queryResult);
            if (typeTuple == null || EmptyUtil.isEmpty(typeTuple.item1)) {
                throw new KDBizException("not find bill sign.");
            }
            billSign = typeTuple.item1.toString();
        }
        // Starts empty rather than null, so a base data lookup that finds nothing returns an empty
        // value instead of null.
        String returnVal = "";
        if (billSign == null) {
            if (tuple.item2 == DetailDataType.TEXT || memberVal instanceof String) {
                returnVal = Optional.ofNullable(memberVal)
                        .map(o -> o.toString())
                        .orElseGet(() -> null);
            } else {
                // The lookup only succeeds when the value is a Long equal to a member id; any
                // other value finds no member, and the method returns null.
                DimMember dimMember = memberMappingRelationMap.get(memberVal);
                if (EmptyUtil.isEmpty(dimMember)) {
                    return null;
                }
                // Only the exact attr "name" selects the name; any other attr selects the number.
                if (attr.equals("name")) {
                    returnVal = dimMember.getName();
                } else {
                    returnVal = dimMember.getNumber();
                }
            }
        } else {
            // The bill number field name comes from the entity metadata, and only id, name and
            // that field are loaded, filtered to the single id.
            String billNo = ((BasedataEntityType) MetadataServiceHelper.getDataEntityType(billSign)).getBillNo();
            Map<Object, DynamicObject> baseDataMap = BusinessDataServiceHelper.loadFromCache(billSign, String.format("id,name,%s", billNo), new QFilter[]{new QFilter("id", "=", memberVal)});
            if (!baseDataMap.isEmpty()) {
                DynamicObject billDataDy = baseDataMap.get(memberVal);
                if (attr.equals("name")) {
                    returnVal = billDataDy.getString("name");
                } else {
                    returnVal = billDataDy.getString(billNo);
                }
            }
        }
        return returnVal;
    }

    /**
     * Produces one map per row, holding the row id plus both sides of every scheme entry; when two
     * entries share a field number, the later entry overwrites the earlier value.
     */
    private List<Map<String, Object>> createDataMap(Map<Long, DimMember> memberMappingRelationMap, Map<Long, String> dimIdMappingDimNumber, List<ReportDataQueryResult> datas, AccurateMatchScheme scheme) {
        List<Map<String, Object>> dataMaps = new ArrayList<>(datas.size());
        for (ReportDataQueryResult data : datas) {
            Map<String, Object> dataMap = new HashMap<>(16);
            // put data id
            dataMap.put("id", data.getId());
            for (AccurateMatchScheme.AccurateMatchSchemeEntry schemeEntry : scheme.getSchemeEntrys()) {
                String attr = schemeEntry.getAttr();

                String ourSideField = schemeEntry.getOurSideField();
                dataMap.put(ourSideField, getDimMemberVal(ourSideField, data, memberMappingRelationMap, dimIdMappingDimNumber, attr));
                String otherSideField = schemeEntry.getOtherSideField();
                dataMap.put(otherSideField, getDimMemberVal(otherSideField, data, memberMappingRelationMap, dimIdMappingDimNumber, attr));
            }
            dataMaps.add(dataMap);
        }
        return dataMaps;
    }

    /**
     * Scans the row's template dimensions in order and returns the value at the same index in
     * getDimValList, together with that dimension's detail data type; this relies on the two lists
     * being parallel. Returns null when no dimension matches.
     */
    private Tuple<Object, DetailDataType> getValByDimType(String dimTypeNumber, Map<Long, String> dimIdMappingDimNumber, ReportDataQueryResult queryResult) {
        List<TemplateDim> dimList = queryResult.getDimList();
        DetailDataType detailDataType = null;
        for (int i = 0; i < dimList.size(); i++) {
            String curDimNumber = dimIdMappingDimNumber.get(dimList.get(i).getDimensionId());
            detailDataType = dimList.get(i).getDetailDataType();
            if (Objects.equals(dimTypeNumber, curDimNumber)) {
                // The Optional wrapper adds nothing: the element is returned as is and may be
                // null.
                Object value = Optional.ofNullable(queryResult.getDimValList().get(i)).orElse(null);
                return Tuple.create(value, detailDataType);
            }
        }
        return null;
    }
}
