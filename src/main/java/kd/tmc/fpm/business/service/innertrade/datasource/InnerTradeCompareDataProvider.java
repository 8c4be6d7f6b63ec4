/*
 * Builds inputs for record comparison in internal trade matching. getRule turns an
 * AccurateMatchScheme into compare rules. buildCompareDataMap flattens each query result into a
 * map keyed by the scheme's field numbers. The constructor fills two lookups from the
 * FundPlanSystem: main-dimension members by id, and dimensions by number. getDimMemberVal uses
 * both lookups to turn a stored dimension value into a member name or number, or a base data name
 * or number.
 */
package kd.tmc.fpm.business.service.innertrade.datasource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.compare.data.CompareRule;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.sumplan.AccurateMatchScheme;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.enums.MatchRelationEnum;

/**
 * 内部交易比对数据提供
 *
 */
public class InnerTradeCompareDataProvider {
    /**
     * Maps a dimension id to its members by member id. Period and currency dimensions are left
     * out, so getDimMemberVal returns null for them because they are main dimensions with no entry
     * here.
     */
    private final Map<Long, Map<Long, DimMember>> mainDimMemberMap;
    /**
     * The key is the detail dimension type number for detail dimensions and the dimension number
     * for all others. The first dimension wins on a duplicate key. Scheme field names must match
     * these keys, because getDimMemberVal looks fields up here.
     */
    private final Map<String, Dimension> dimNumberMap;

    public InnerTradeCompareDataProvider(FundPlanSystem fundPlanSystem) {
        List<Dimension> mainDimList = fundPlanSystem.getMainDimList().stream().filter(dim -> dim.getDimType() != DimensionType.PERIOD)
                .filter(dim -> dim.getDimType() != DimensionType.CURRENCY).collect(Collectors.toList());
        mainDimMemberMap = new HashMap<>(mainDimList.size());
        for (Dimension dimension : mainDimList) {
            // Duplicate member ids keep the first member.
            Map<Long, DimMember> dimMemberMap = dimension.getAllDimMemberList().stream()
                    .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
            mainDimMemberMap.put(dimension.getId(), dimMemberMap);
        }
        dimNumberMap = fundPlanSystem.getDimList().stream()
                .collect(Collectors.toMap(dim -> dim.getDimType() == DimensionType.DETAILDIM ? dim.getDetailDimType().getNumber() : dim.getNumber(),
                        Function.identity(), (a, b) -> a));

    }

    public List<Map<String, Object>> buildCompareDataMap(List<ReportDataQueryResult> dataList, AccurateMatchScheme scheme) {
        return createDataMap(dataList, scheme);
    }

    /**
     * Each scheme entry gives two rules, our-to-other and other-to-our, so a match is tested in
     * both directions. LIKE entries use STR_MATCH with extra value 0, and all other relations use
     * EQUALS. All rules form one group. The method returns null, not an empty list, when no rules
     * result.
     */
    public List<List<CompareRule>> getRule(AccurateMatchScheme scheme) {
        List<CompareRule> rules = scheme.getSchemeEntrys().stream()
                .filter(Objects::nonNull)
                .map(schemeEntry -> {
                    List<CompareRule> tempCR = new ArrayList<>(2);
                    Object extraVal = null;
                    CompareRule.Symbol symbol = CompareRule.Symbol.EQUALS;
                    if (schemeEntry.getRelation() == MatchRelationEnum.LIKE) {
                        symbol = CompareRule.Symbol.STR_MATCH;
                        extraVal = 0;
                    }
                    CompareRule cr1 = new CompareRule(symbol, extraVal, schemeEntry.getOurSideField(), schemeEntry.getOtherSideField(), false);
                    tempCR.add(cr1);
                    CompareRule cr2 = new CompareRule(symbol, extraVal, schemeEntry.getOtherSideField(), schemeEntry.getOurSideField(), false);
                    tempCR.add(cr2);
                    return tempCR;
                }).flatMap(Collection::stream).filter(Objects::nonNull)
                .collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(rules)) {
            return Collections.singletonList(rules);
        }
        return null;
    }

    protected String getDimMemberVal(String dimTypeNumber, ReportDataQueryResult queryResult, String attr) {
        // dimTypeNumber must be a key of dimNumberMap, because the dimension is used without a
        // null check.
        Dimension dimension = dimNumberMap.get(dimTypeNumber);
        Object dimVal = DimensionInfoHelper.getDimVal(queryResult.getDimList(), queryResult.getDimValList(), dimension.getId());
        //为空没有必要再往下走了
        if (Objects.isNull(dimVal)) {
            return null;
        }
        //主维度
        if (dimension.getDimType() != DimensionType.DETAILDIM) {
            // When attr is "name" (any case) the member name is returned, otherwise its number. A
            // value not found among the dimension's members gives null.
            if (mainDimMemberMap.containsKey(dimension.getId()) && mainDimMemberMap.get(dimension.getId()).containsKey(dimVal)) {
                DimMember dimMember = mainDimMemberMap.get(dimension.getId()).get(dimVal);
                if ("name".equalsIgnoreCase(attr)) {
                    return dimMember.getName();
                } else {
                    return dimMember.getNumber();
                }
            } else {
                return null;
            }
        }
        //对手方的名称需要先获取类型
        DetailDimType detailDimType = dimension.getDetailDimType();

        Object auxDimVal = null;
        // The counterparty type value is read only for the counterparty name dimension. It names
        // the base data entity that the name value belongs to.
        if (detailDimType == DetailDimType.COUNTERPARTY_NAME) {
            auxDimVal = DimensionInfoHelper.getDimVal(queryResult.getDimList(), queryResult.getDimValList(),
                    DimensionType.DETAILDIM, DetailDimType.CONNTERPARTY_TYPE);
        }

        // 对手方名称按对手方类型对应的基础数据取值，无类型时直接取维度值
        if (DetailDimType.COUNTERPARTY_NAME == detailDimType) {
            // With a type present, dimVal is used as a primary key of that entity. With no type,
            // the raw value is returned as text.
            if (EmptyUtil.isNoEmpty(auxDimVal)) {
                String bdEntity = (String) auxDimVal;
                return getDetailDimDataAttrVal(dimension.getMemberType(), dimVal, bdEntity, attr);
            } else {
                return String.valueOf(dimVal);
            }
        }
        // Other detail dimensions resolve through the dimension's own base data type.
        return getDetailDimDataAttrVal(dimension.getMemberType(), dimVal, dimension.getBaseDataType(), attr);
    }

    private List<Map<String, Object>> createDataMap(List<ReportDataQueryResult> datas, AccurateMatchScheme scheme) {
        // Each result becomes one map with "id" plus both sides' fields for every scheme entry. If
        // two entries share a field, the later entry's attr decides that field's value.
        List<Map<String, Object>> dataMaps = new ArrayList<>(datas.size());
        for (ReportDataQueryResult data : datas) {
            Map<String, Object> dataMap = new HashMap<>(16);
            dataMap.put("id", data.getId());
            for (AccurateMatchScheme.AccurateMatchSchemeEntry schemeEntry : scheme.getSchemeEntrys()) {
                String attr = schemeEntry.getAttr();
                String ourSideField = schemeEntry.getOurSideField();
                dataMap.put(ourSideField, getDimMemberVal(ourSideField, data, attr));
                String otherSideField = schemeEntry.getOtherSideField();
                dataMap.put(otherSideField, getDimMemberVal(otherSideField, data, attr));
            }
            dataMaps.add(dataMap);
        }
        return dataMaps;
    }

    /**
     * A missing member type gives null. Base data types load one cached record reading id, name
     * and the entity's number field. Every other member type returns the raw value as text.
     */
    private static String getDetailDimDataAttrVal(MemberType detailDataType, Object dimVal, String billSign, String attr) {
        if (EmptyUtil.isEmpty(detailDataType)) {
            return null;
        }
        switch (detailDataType) {
            case BASE_DATA:
            case MUTI_BASE_DATA:
                if (!EmptyUtil.isEmpty(billSign) && !EmptyUtil.isEmpty(dimVal)) {
                    // billNo is the name of the entity's number field, taken from metadata.
                    // billSign must therefore name a base data entity for this cast to hold.
                    String billNo = ((BasedataEntityType) MetadataServiceHelper.getDataEntityType(billSign)).getBillNo();

                    // The value may come as a Long or as a numeric string, for example "1001"
                    // becomes 1001L.
                    Long pkId = (dimVal instanceof Long) ? (Long) dimVal : Long.valueOf(String.valueOf(dimVal));
                    DynamicObject baseDataDy = BusinessDataServiceHelper.loadSingleFromCache(pkId, billSign, String.format("id,name,%s", billNo));
                    if (Objects.isNull(baseDataDy)) {
                        return null;
                    }
                    if ("name".equalsIgnoreCase(attr)) {
                        return baseDataDy.getString("name");
                    }
                    return baseDataDy.getString(billNo);
                }
                // This point is reached when the entity name or the value is empty, and the method
                // then returns null.
                break;
            default:
                return String.valueOf(dimVal);
        }
        return null;
    }

}
