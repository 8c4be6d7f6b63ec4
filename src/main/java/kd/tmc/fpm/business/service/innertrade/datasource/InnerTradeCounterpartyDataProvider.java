/*
 * Builds lookup tables that turn a report organization into the counterparty value recorded for it
 * under each inner-trade subject config, and answers lookups from those tables. The constructor
 * first derives each config's match settings and counterparty dimension from the rules and indexes
 * the org dimension members. initDataMap then groups the match data by counterparty dimension and
 * fills either generalDataMap (keyed by dimension id) or counterpartyNameDataMap (keyed by
 * counterparty type) through the init and add methods. Values come from fund plan dimension
 * members, from base data loaded by org number, or from the org's own name or number for text and
 * enum dimensions. getCounterpartyData only reads these maps, so all filling happens during
 * construction.
 */
package kd.tmc.fpm.business.service.innertrade.datasource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.innertrade.InnerTradeRule;
import kd.tmc.fpm.business.domain.model.innertrade.InnerTradeRuleSubjectConfig;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.AccurateMatchScheme;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradePoolMatchDataDTO;
import kd.tmc.fpm.common.enums.MatchRelationEnum;

public class InnerTradeCounterpartyDataProvider {

    /**
     * 关键的缓存数据
     * {维度Id: Map(orgMemberId, Map(MatchAttr, Id))}
     * 将报表组织的维度值作为 orgMemberId，取 matchAttr 作为 key，匹配到的值作为 value
     */
    private Map<Long, Map<Long, Map<String, Object>>> generalDataMap;

    /**
     * 存储对手方类型的数据
     * 与 general 数据区分开: 对手方类型的 orgMemberId 数据可以复用，且能以对手方类型快速减少数据范围
     * {对手方类型: Map(orgMemberId, Map(matchAttr, Id))}
     * 将报表组织的维度值作为 orgMemberId，取 matchAttr 作为 key，对手方基础资料的 id 作为 value
     */
    private Map<String, Map<Long, Map<String, Object>>> counterpartyNameDataMap;

    /**
     * 配置行-对手方取值维度 的配置缓存
     */
    private Map<Long, Dimension> configCounterFieldDimMap;

    /**
     * 多个配置行-匹配规则属性 的配置缓存
     */
    private Map<Long, AccurateMatchScheme.AccurateMatchSchemeEntry> configMatchPropMap;

    /**
     * 报表组织的维度值缓存
     */
    private Map<Long, OrgMember> orgMemberMap;

    /**
     * The caches are built in dependency order. configMatchPropMap comes first because
     * configCounterFieldDimMap and initDataMap look configs up in it, and orgMemberMap comes
     * before initDataMap because matching reads org names and numbers from it. Every subject
     * config must have a scheme with at least one entry, since only entry 0 is read. When a config
     * id appears twice, the first one seen is kept.
     */
    public InnerTradeCounterpartyDataProvider(FundPlanSystem fundPlanSystem,
                                              Collection<InnerTradeRule> innerTradeRules,
                                              Collection<ReportInnerTradePoolMatchDataDTO> matchDataList,
                                              Map<Long,ReportData> allReportOrgDataMap) {
        //构建：配置行-匹配规则属性 的配置缓存
        this.configMatchPropMap = innerTradeRules.stream()
                .map(InnerTradeRule::getSubjectConfigList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(InnerTradeRuleSubjectConfig::getId,
                        (val) -> val.getScheme().getSchemeEntrys().get(0),
                        (a, b) -> a));
        //构建：配置行-对手方取值维度 的配置缓存；依赖上面一个，因为上面那个已经帮忙做了一步，以配置行id为key
        Map<String, Dimension> dimNumber2IdMap = fundPlanSystem.getDimList().stream()
                .collect(Collectors.toMap(dimension -> dimension.getNumber().toLowerCase(), Function.identity(), (a, b) -> a));
        // Each config's otherSideField is looked up against the lowercased dimension numbers, so a
        // config whose field matches no number is stored with a null dimension. Capacity equal to
        // the entry count with load factor 1 lets all entries fit without a resize.
        this.configCounterFieldDimMap = new HashMap<>(configMatchPropMap.size(), 1);
        for (Map.Entry<Long, AccurateMatchScheme.AccurateMatchSchemeEntry> entry : configMatchPropMap.entrySet()) {
            AccurateMatchScheme.AccurateMatchSchemeEntry matchScheme = entry.getValue();
            configCounterFieldDimMap.put(entry.getKey(), dimNumber2IdMap.get(matchScheme.getOtherSideField()));
        }
        //报表组织的维度值缓存
        this.orgMemberMap = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG).getAllDimMemberList(OrgMember.class)
                .stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        //初始化缓存
        initDataMap(fundPlanSystem, matchDataList, allReportOrgDataMap);
    }

    /**
     * 通过[配置行主键] + [报表组织主键] 获取相对应的对手方取值维度Id
     * 用于将 取值维度的 值，填入到基准数据的对应字段
     * @param subjectConfigId : 配置行主键
     * @param orgMemberId : 报表组织主键
     * @return : 配行对应维度值的主键Id
     */
    public Object getCounterpartyData(Long subjectConfigId, Long orgMemberId){
        // Passing a null type sends the lookup to generalDataMap under the config's counterparty
        // dimension.
        return getCounterpartyData(subjectConfigId, orgMemberId, null);
    }

    /**
     * 通过[配置行主键] + [报表组织主键] + [对手方基础资料类型] 获取相对应的对手方取值维度Id
     * 用于将 取值维度的 值，填入到基准数据的对应字段
     * @param subjectConfigId : 配置行主键
     * @param orgMemberId : 报表组织主键
     * @param counterpartyType : 对手方基础资料类型
     * @return : 配行对应维度值的主键Id
     */
    @SuppressWarnings("unchecked")
    public Object getCounterpartyData(Long subjectConfigId, Long orgMemberId, String counterpartyType) {
        // The caller picks the map. A null counterpartyType reads generalDataMap under the
        // config's dimension id. Any other value reads counterpartyNameDataMap under that type,
        // which initCounterpartyNameData keys by the base-data entity name read from the report's
        // counterparty-type dimension.
        Dimension counterFieldDim = configCounterFieldDimMap.get(subjectConfigId);
        //根据维度 详细类型获取不同集合
        Map<Long, Map<String, Object>> curDimCounterpartyDataMap;
        if (Objects.isNull(counterpartyType)) {
            curDimCounterpartyDataMap = generalDataMap.get(counterFieldDim.getId()); //{内部组织主键:{匹配属性:对手方主键}}
        } else {
            curDimCounterpartyDataMap = counterpartyNameDataMap.get(counterpartyType); //{内部组织主键:{匹配属性:对手方主键}}
        }
        //获取规则中的匹配属性 name/number
        AccurateMatchScheme.AccurateMatchSchemeEntry scheme = configMatchPropMap.get(subjectConfigId);
        // The value stored for the org under the config's match attribute is returned. It is a
        // member or base-data id (Long) when matching found a candidate, the org's own name or
        // number for text and enum dimensions, or null when nothing matched. The org must have
        // appeared in that dimension's or type's match data, because the outer lookup has no
        // fallback.
        return curDimCounterpartyDataMap.get(orgMemberId).get(scheme.getAttr().toLowerCase());
    }

    /**
     * Tells whether the given dimension is the one this config takes its counterparty value from,
     * comparing ids. The config must have been among the rules given to the constructor.
     */
    public boolean isConfigCounterFieldDim(Long subjectConfigId, Long dimensionId) {
        Dimension counterFieldDim = configCounterFieldDimMap.get(subjectConfigId);
        return Objects.equals(counterFieldDim.getId(), dimensionId);
    }

    @SuppressWarnings("unchecked")
    private void initDataMap(FundPlanSystem fundPlanSystem,
                             Collection<ReportInnerTradePoolMatchDataDTO> matchDataList,
                             Map<Long, ReportData> reportOrgDataMap) {
        // Both maps start small with load factor 1 and grow as dimensions or counterparty types
        // are added.
        this.generalDataMap = new HashMap<>(8, 1);
        this.counterpartyNameDataMap = new HashMap<>(4, 1);
        Map<Long, Dimension> dimensionMap = fundPlanSystem.getDimList().stream()
                .collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));
        //取值维度的 维度Id分组
        Map<Long, List<ReportInnerTradePoolMatchDataDTO>> counterFieldDimGroupMap = matchDataList.stream()
                .collect(Collectors.groupingBy(matchData -> {
                    // The grouping key is the counterparty dimension id of each row's config. Rows
                    // from different configs that share a dimension are therefore filled together
                    // and share the same per-org maps.
                    Long subjectConfigId = matchData.getSubjectConfigId();
                    Dimension counterFieldDim = configCounterFieldDimMap.get(subjectConfigId);
                    return counterFieldDim.getId();
                }));
        //遍历方法：因为不同类型维度初始化数据的过程不太一样
        for (Map.Entry<Long, List<ReportInnerTradePoolMatchDataDTO>> group : counterFieldDimGroupMap.entrySet()) {
            Long dimId = group.getKey();
            Dimension counterFieldDim = dimensionMap.get(dimId);
            // Counterparty-name dimensions take their candidates from base data whose entity type
            // varies per row, read from the counterparty-type dimension, so they need their own
            // path. Every other dimension has a single candidate source.
            if (counterFieldDim.getDetailDimType() != DetailDimType.COUNTERPARTY_NAME) {
                initGeneralData(counterFieldDim, group.getValue());
            } else {
                initCounterpartyNameData(fundPlanSystem, group.getValue(), reportOrgDataMap);
            }
        }
    }


    @SuppressWarnings("unchecked")
    private void initGeneralData(Dimension dimension, List<ReportInnerTradePoolMatchDataDTO> matchDataList) {
        // There are three sources. Main dimensions match against their own members, base-data
        // dimensions against records loaded by entity name, and text or enum dimensions store the
        // org's own name or number. A non-main dimension with no detail type, or with any other
        // member type, adds nothing, so generalDataMap gets no entry for it.
        if (dimension.getDimType().isMainDimensionType()) {
            //取维度成员
            List<DimMember> dimMemberList = dimension.getAllDimMemberList();
            List<Object> dimMemberObjList = new ArrayList<>(dimMemberList.size());
            dimMemberObjList.addAll(dimMemberList);
            // The members are copied into a List<Object> because addBaseData2DataPool accepts both
            // members and DynamicObjects. The main-dimension branch there casts every member to
            // OrgMember.
            addBaseData2DataPool(dimension, matchDataList, dimMemberObjList);
        } else if (dimension.getDetailDimType() != null) {
            //非主维度
            if (dimension.getMemberType() == MemberType.BASE_DATA) {
                String entityName = dimension.getBaseDataType();
                //取基础资料数据
                Collection<DynamicObject> baseDataColl = loadBaseData(entityName, matchDataList);
                List<Object> baseDataObjList = new ArrayList<>(baseDataColl.size());
                baseDataObjList.addAll(baseDataColl);
                // The entity name is passed as counterpartyType so that the number comparison uses
                // that entity's bill number property. Results still go to generalDataMap, because
                // this dimension's detail type is not counterparty name.
                addBaseData2DataPool(dimension, entityName, matchDataList, baseDataObjList);
            } else if (dimension.getMemberType() == MemberType.TEXT || dimension.getMemberType() == MemberType.ENUM) {
                //纯文本或枚举
                addTextData2DataPool(dimension, matchDataList);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void initCounterpartyNameData(FundPlanSystem fundPlanSystem,
                                          List<ReportInnerTradePoolMatchDataDTO> matchDataList,
                                          Map<Long, ReportData> reportOrgDataMap) {
        Dimension counterpartyTypeDim = fundPlanSystem.getDetailDimensionByDetailType(DetailDimType.CONNTERPARTY_TYPE);   //对手方类型
        Dimension counterpartyNameDim = fundPlanSystem.getDetailDimensionByDetailType(DetailDimType.COUNTERPARTY_NAME);   //对手方名称
        // 1. 根据 counterpartyType 分组匹配数据，以便批量查询基础资料
        Map<String, List<ReportInnerTradePoolMatchDataDTO>> counterpartyTypeGroupMap = matchDataList.stream()
                .collect(Collectors.groupingBy(data -> {
                    // Only the first report data id of each row is read. Its counterparty-type
                    // value becomes the base-data entity name, so rows are split by type and one
                    // query is made per type.
                    ReportData reportData = reportOrgDataMap.get(data.getReportOrgDataIds().get(0));
                    return (String) reportData.getDimValByDimensionId(counterpartyTypeDim.getId());
                }));
        // 2. 根据类型分别加载对应的基础资料
        for (Map.Entry<String, List<ReportInnerTradePoolMatchDataDTO>> entry : counterpartyTypeGroupMap.entrySet()) {
            String entityName = entry.getKey();
            // Each type's records are loaded once and serve as candidates only for that type's
            // rows. They land in counterpartyNameDataMap under the type because the
            // counterparty-name dimension is passed.
            Collection<DynamicObject> baseDataColl = loadBaseData(entityName, entry.getValue());
            List<Object> baseDataList = new ArrayList<>(baseDataColl.size());
            baseDataList.addAll(baseDataColl);
            // 3. 填入 counterpartyNameDataMap
            addBaseData2DataPool(counterpartyNameDim, entityName, entry.getValue(), baseDataList);
        }
    }

    /**
     * Candidates are narrowed to records whose bill number property equals one of the report org
     * numbers involved; org ids missing from orgMemberMap are dropped. The query always filters on
     * number, also for configs that match on name. It reads only id, name and the bill number
     * field, which are the only fields addBaseData2DataPool uses.
     */
    private Collection<DynamicObject> loadBaseData(String entityName, List<ReportInnerTradePoolMatchDataDTO> matchDataList) {
        //筛选内部交易涉及的报表组织(维度值)
        List<String> numberList = matchDataList.stream()
                .map(ReportInnerTradePoolMatchDataDTO::getReportOrgId)
                .distinct()
                .filter(orgMemberMap::containsKey)
                .map(orgMemberMap::get)
                .map(DimMember::getNumber)
                .collect(Collectors.toList());
        // The entity must be a base-data type, because its metadata is cast to BasedataEntityType
        // to get the number property name.
        String billNo = ((BasedataEntityType) MetadataServiceHelper.getDataEntityType(entityName)).getBillNo();
        QFilter qFilter = new QFilter(billNo, "in", numberList);
        Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache(entityName, String.join(",", "id", "name", billNo), qFilter.toArray());
        return load.values();
    }

    private void addBaseData2DataPool(Dimension dimension, List<ReportInnerTradePoolMatchDataDTO> matchDataList,
                                      List<Object> counterpartyDataList) {
        // Only the main-dimension path calls this. There, members are compared through their own
        // getName and getNumber, so no entity type is needed.
        addBaseData2DataPool(dimension, null, matchDataList, counterpartyDataList);
    }

    /**
     * For every row, the org is looked up in orgMemberMap and the id of one candidate whose name
     * or number matches the org's is stored under the row's lowercased match attribute. EQUAL
     * requires equal values; any other relation accepts a candidate whose value contains the org's
     * value, e.g. org name North matches a candidate named North Branch. When several candidates
     * match, findAny returns any one of them.
     */
    @SuppressWarnings("unchecked")
    private void addBaseData2DataPool(Dimension dimension, String counterpartyType, List<ReportInnerTradePoolMatchDataDTO> matchDataList,
                                      List<Object> counterpartyDataList) {

        //根据不同 matchAttr 分组
        Map<String, List<ReportInnerTradePoolMatchDataDTO>> matchAttrGroupMap = matchDataList.stream()
                .collect(Collectors.groupingBy(data -> {
                    Long subjectConfigId = data.getSubjectConfigId();
                    AccurateMatchScheme.AccurateMatchSchemeEntry scheme = configMatchPropMap.get(subjectConfigId);
                    // Lowercasing makes attributes that differ only by case share one slot per
                    // org. The comparisons below treat the value name as name and every other
                    // value as number.
                    return scheme.getAttr().toLowerCase();
                }));
        //根据维度 详细类型获取不同集合
        Map<Long, Map<String, Object>> curDimCounterpartyDataMap;
        // Counterparty-name dimensions write under the type and all others under the dimension id,
        // matching how getCounterpartyData reads with and without a type.
        if (dimension.getDetailDimType() != DetailDimType.COUNTERPARTY_NAME) {
            curDimCounterpartyDataMap = generalDataMap.computeIfAbsent(dimension.getId(), val -> new HashMap<>(8)); //{内部组织主键:{匹配属性:对手方主键}}
        } else {
            curDimCounterpartyDataMap = counterpartyNameDataMap.computeIfAbsent(counterpartyType, val -> new HashMap<>(8)); //{内部组织主键:{匹配属性:对手方主键}}
        }
        // With a type, the number is compared on that entity's bill number property; without one,
        // the field named number is used.
        String billNo = EmptyUtil.isNoEmpty(counterpartyType) ? ((BasedataEntityType) MetadataServiceHelper.getDataEntityType(counterpartyType)).getBillNo() : "number";
        //按匹配属性填入匹配数据，已处理过的组织跳过
        for (Map.Entry<String, List<ReportInnerTradePoolMatchDataDTO>> group : matchAttrGroupMap.entrySet()) {
            String matchAttr = group.getKey();
            for (ReportInnerTradePoolMatchDataDTO matchData : group.getValue()) {
                //判断map里面是否有该组织，如果有，则取
                Long orgMemberId = matchData.getReportOrgId();
                OrgMember orgMember = orgMemberMap.get(orgMemberId);
                // The per-org map is created even if nothing matches. A later lookup then finds
                // the map but gets null for the attribute.
                Map<String, Object> curOrgMemberCounterpartyDataMap = curDimCounterpartyDataMap.computeIfAbsent(orgMemberId, val -> new HashMap<>(2, 1));
                // Once an org has a value for an attribute, later rows for the same org and
                // attribute are skipped even if their configs use another relation, so the first
                // row's config decides. An org with no match is tried again for each of its rows.
                if (curOrgMemberCounterpartyDataMap.containsKey(matchAttr)) {
                    //已经处理过数据
                    continue;
                }
                Long subjectConfigId = matchData.getSubjectConfigId();
                //重新计算，填入
                AccurateMatchScheme.AccurateMatchSchemeEntry scheme = configMatchPropMap.get(subjectConfigId);
                // Main-dimension candidates are OrgMember objects compared through getName and
                // getNumber; all other candidates are DynamicObjects read by field name.
                if (dimension.getDimType().isMainDimensionType()) {
                    Optional<OrgMember> matchDimMemberOpt = counterpartyDataList.stream().map(o -> (OrgMember) o)
                            .filter((member) -> {
                                if (scheme.getRelation() == MatchRelationEnum.EQUAL) {
                                    return matchAttr.equals("name") ? member.getName().equals(orgMember.getName()) : member.getNumber().equals(orgMember.getNumber());
                                } else {
                                    return matchAttr.equals("name") ? member.getName().contains(orgMember.getName()) : member.getNumber().contains(orgMember.getNumber());
                                }
                            }).findAny();
                    // The member id is stored, not the member object.
                    matchDimMemberOpt.ifPresent(member -> curOrgMemberCounterpartyDataMap.put(matchAttr, member.getId()));
                } else {
                    Optional<DynamicObject> matchBaseDataOpt = counterpartyDataList.stream().map(o -> (DynamicObject) o)
                            .filter((member) -> {
                                if (scheme.getRelation() == MatchRelationEnum.EQUAL) {
                                    return matchAttr.equals("name") ? Objects.equals(member.getString("name"), orgMember.getName()) :
                                            Objects.equals(member.getString(billNo), orgMember.getNumber());
                                } else {
                                    return matchAttr.equals("name") ? member.getString("name").contains(orgMember.getName()) :
                                            member.getString(billNo).contains(orgMember.getNumber());
                                }
                            })
                            .findAny();
                    // The record's id is stored as a Long.
                    matchBaseDataOpt.ifPresent(dynamicObject -> curOrgMemberCounterpartyDataMap.put(matchAttr, dynamicObject.getLong("id")));
                }
            }
        }
    }

    /**
     * Text and enum dimensions have no candidate list. For attribute name the org's own name is
     * stored, and for any other attribute its number, in generalDataMap under the dimension id.
     * Orgs that already hold the attribute are skipped.
     */
    @SuppressWarnings("unchecked")
    private void addTextData2DataPool(Dimension dimension, List<ReportInnerTradePoolMatchDataDTO> matchDataList) {
        //根据不同 matchAttr 分组
        Map<String, List<ReportInnerTradePoolMatchDataDTO>> matchAttrGroupMap = matchDataList.stream()
                .collect(Collectors.groupingBy(data -> {
                    Long subjectConfigId = data.getSubjectConfigId();
                    AccurateMatchScheme.AccurateMatchSchemeEntry scheme = configMatchPropMap.get(subjectConfigId);
                    return scheme.getAttr().toLowerCase();
                }));
        Map<Long, Map<String, Object>> curDimCounterpartyDataMap = generalDataMap.computeIfAbsent(dimension.getId(), val -> new HashMap<>(8)); //{内部组织主键:{匹配属性:对手方主键}}
        //按匹配属性填入组织名称或编码，已处理过的组织跳过
        for (Map.Entry<String, List<ReportInnerTradePoolMatchDataDTO>> group : matchAttrGroupMap.entrySet()) {
            String matchAttr = group.getKey();
            for (ReportInnerTradePoolMatchDataDTO matchData : group.getValue()) {
                //判断map里面是否有该组织，如果有，则取
                Long orgMemberId = matchData.getReportOrgId();
                OrgMember orgMember = orgMemberMap.get(orgMemberId);
                Map<String, Object> curOrgMemberCounterpartyDataMap = curDimCounterpartyDataMap.computeIfAbsent(orgMemberId, val -> new HashMap<>(2, 1));
                if (curOrgMemberCounterpartyDataMap.containsKey(matchAttr)) {
                    //已经处理过数据
                    continue;
                }
                Object obj = matchAttr.equals("name") ? orgMember.getName() : orgMember.getNumber();
                curOrgMemberCounterpartyDataMap.put(matchAttr, obj);
            }
        }
    }
}
