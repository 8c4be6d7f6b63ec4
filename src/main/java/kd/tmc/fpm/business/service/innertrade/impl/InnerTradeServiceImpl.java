/*
 * Serves inner-trade records of the fpm_innertrade entity, each of which links one report data
 * item to a batch, a match status, a rule and a pair of organisations. The query methods read
 * records by filter, by batch, by report or by counterparty, and join each record with report data
 * fetched through IReportDataQueryService. Records with no matching report data are dropped.
 * saveInnerTradeData inserts and updates records after matching, updateInnerTradeMatchSts changes
 * statuses by batch, and deleteInnerTradeData removes records and resets the rest of their batches
 * to not matched. loadInnerTradeDataBatchIdsByOurSideReport returns exactly the four fields that
 * deleteInnerTradeData reads, so the two are used as a pair.
 */
package kd.tmc.fpm.business.service.innertrade.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.innertrade.InnerTrade;
import kd.tmc.fpm.business.domain.model.innertrade.InnerTradeRule;
import kd.tmc.fpm.business.domain.model.innertrade.InnerTradeRuleSubjectConfig;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.sumplan.InnerRuleSubjectConfig;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.dto.InnerTradeDTO;
import kd.tmc.fpm.business.mvc.service.dto.InnerTradeQueryDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradePoolMatchDataDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckDTO;
import kd.tmc.fpm.business.service.innertrade.IInnerTradeService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.enums.InnerTradeMatchStsEnum;
import kd.tmc.fpm.common.property.InnerTradeProp;
import kd.tmc.fpm.common.utils.GlobalIdUtil;

/**
 * @description: 内部交易Service实现
 */
public class InnerTradeServiceImpl implements IInnerTradeService {

    /**
     * Written to only once, by queryCounterpartyReportData, which logs counts after it builds its
     * result.
     */
    private static final Log logger = LogFactory.getLog(InnerTradeServiceImpl.class);

    /**
     * 更新内部交易数据匹配状态SQL-1(按主键ID更新)
     */
    private static final String UPDATE_TRADE_DATA_MATCH_STS_SQL_1 = "update t_fpm_innertrade set fmatchsts = ? where fid = ?";

    /**
     * 更新内部交易数据匹配状态SQL-2(按系统,期间,批次ID更新)
     */
    private static final String UPDATE_TRADE_DATA_MATCH_STS_SQL_2 = "update t_fpm_innertrade set fmatchsts = ? where fbodysys = ? and freportperiod = ? and fbatchid = ?";

    /** 报表数据查询Service */
    private IReportDataQueryService iReportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);

    /** 报表Repository */
    private IReportRepository reportRepository = new ReportRepository();

    /**
     * 根据条件，查询内部交易读模型
     */
    @Override
    public List<InnerTradeDTO> queryInternalTradeData(InnerTradeQueryDTO queryDTO) {
        // 组织条件
        List<QFilter> qFilters = new ArrayList<>(10);
        // 体系
        if (EmptyUtil.isNoEmpty(queryDTO.getSystemId())) {
            // Each criterion that is set adds one filter, and every filter added narrows the
            // result. A criterion left empty puts no limit on that field.
            qFilters.add(new QFilter("bodysys", QCP.equals, queryDTO.getSystemId()));
        }
        // 报表类型
        if (EmptyUtil.isNoEmpty(queryDTO.getReportTypeId())) {
            qFilters.add(new QFilter("reporttype", QCP.equals, queryDTO.getReportTypeId()));
        }
        // 报表期间
        if (EmptyUtil.isNoEmpty(queryDTO.getReportPeriodIds())) {
            qFilters.add(new QFilter("reportperiod", QCP.in, queryDTO.getReportPeriodIds()));
        }
        // 报表组织
        if (EmptyUtil.isNoEmpty(queryDTO.getReportOrgIds())) {
            // Example: with org ids [A], only-other-side gives correspondenceorg in [A]. Otherwise
            // the filter is reportorg in [A] or correspondenceorg in [A], so records on both sides
            // of a trade with A are returned.
            if (queryDTO.isOnlySearchOtherSideData()) {
                // 只查询对方单据，则调整条件：对应主体(本方单据对应的对方组织) in 组织ID列表
                qFilters.add(new QFilter("correspondenceorg", QCP.in, queryDTO.getReportOrgIds()));
            } else {
                // 正常查询，则调整条件：组织(本方单据组织) or 对应主体(对方单据组织，本方单据对应的对方组织) in 组织ID列表
                qFilters.add(new QFilter("reportorg", QCP.in, queryDTO.getReportOrgIds())
                        .or("correspondenceorg", QCP.in, queryDTO.getReportOrgIds()));
            }
        }
        // 匹配状态(多状态时，以in类型条件筛选)
        if (EmptyUtil.isNoEmpty(queryDTO.getMatchStsEnums())) {
            // The matchsts column stores the enum's number string, so the enums are turned into
            // numbers here. getByNumber reverses this when the records are read back.
            List<String> matchStsList = queryDTO.getMatchStsEnums().stream().map(InnerTradeMatchStsEnum::getNumber).collect(Collectors.toList());
            qFilters.add(new QFilter("matchsts", QCP.in, matchStsList));
        }
        // With no criterion at all, the method returns an empty list instead of querying the whole
        // entity.
        if (EmptyUtil.isEmpty(qFilters)) {
            // 查询条件为空，则不予处理，返回空列表
            return new ArrayList<>(0);
        }
        // 执行内部交易数据查询
        DynamicObjectCollection load = QueryServiceHelper.query("fpm_innertrade", String.join(",", InnerTradeProp.loadMainProps()), qFilters.toArray(new QFilter[0]));
        // No stored records means there is no report data to fetch, so the method stops early.
        if (EmptyUtil.isEmpty(load)) {
            // 无内部交易数据，返回空列表
            return new ArrayList<>(0);
        }
        // 获取报表数据ids(查询成功时，补充报表数据)
        List<Long> reportDataIds = load.stream().map(dy -> dy.getLong("reportdataid")).distinct().collect(Collectors.toList());
        // 组建报表数据查询items
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        // Only the report data that the loaded records point to is requested. The ids were made
        // distinct above, so shared report data is fetched once.
        queryObject.setIdList(reportDataIds);
        // The resource tag "openApi" is passed exactly as it stands, as in every report data query
        // in this class that sets a resource.
        queryObject.setResource("openApi");
        // Source-id entries are never requested by this class's report data queries.
        queryObject.setNeedSourceIdEntry(false);
        // 传入维度及对应成员过滤条件
        if (EmptyUtil.isNoEmpty(queryDTO.getDimIdList()) && EmptyUtil.isNoEmpty(queryDTO.getDimValList())) {
            // The dimension filter applies only when both the dimension list and the value list
            // are non-empty. The filter can drop report data, and the loop below then also drops
            // the records that point to it.
            queryObject.setDimIdList(queryDTO.getDimIdList());
            queryObject.setDimValList(queryDTO.getDimValList());
        }
        // The detail flag is passed only when the DTO's value is non-empty. Otherwise the query
        // object keeps its own default.
        if (EmptyUtil.isNoEmpty(queryDTO.isQueryDetail())) {
            queryObject.setQueryDetail(queryDTO.isQueryDetail());
        }
        // 查询报表数据
        List<ReportDataQueryResult> reportDataQueryResults = iReportDataQueryService.queryReportData(queryObject);
        // The merge function keeps the first result for a duplicate id. Without it,
        // Collectors.toMap would throw IllegalStateException on a repeated key.
        Map<Long, ReportDataQueryResult> reportDataQueryResultMap = reportDataQueryResults.stream()
                .collect(Collectors.toMap(ReportDataQueryResult::getId, Function.identity(), (a, b) -> a));
        // load.size() is an upper bound, because records whose report data is missing are skipped.
        List<InnerTradeDTO> resultList = new ArrayList<>(load.size());
        // 遍历构造返回内部交易数据
        for (DynamicObject dataEntity : load) {
            Long reportDataId = dataEntity.getLong("reportdataid");
            // A record whose report data did not come back, for example because the dimension
            // filter removed it, is left out. The result can therefore be shorter than load.
            if (!reportDataQueryResultMap.containsKey(reportDataId)) {
                continue;
            }
            // The copy from DynamicObject columns to the DTO is repeated in each query method
            // here, so a new column must be added in every copy.
            InnerTradeDTO tradeDTO = new InnerTradeDTO();
            tradeDTO.setId(dataEntity.getLong("id"));
            tradeDTO.setBatchId(dataEntity.getLong("batchid"));
            tradeDTO.setSystemId(dataEntity.getLong("bodysys"));
            tradeDTO.setReportTypeId(dataEntity.getLong("reporttype"));
            tradeDTO.setReportPeriodId(dataEntity.getLong("reportperiod"));
            tradeDTO.setInnerTradeRuleId(dataEntity.getLong("innertraderule"));
            tradeDTO.setReportOrgId(dataEntity.getLong("reportorg"));
            tradeDTO.setParentOrgId(dataEntity.getLong("parentorg"));
            tradeDTO.setCorrespondenceOrgId(dataEntity.getLong("correspondenceorg"));
            tradeDTO.setReportId(dataEntity.getLong("reportid"));
            tradeDTO.setReportDataId(dataEntity.getLong("reportdataid"));
            tradeDTO.setReportData(reportDataQueryResultMap.get(dataEntity.getLong("reportdataid")));
            // Turns the stored number string back into the enum.
            tradeDTO.setMatchStsEnum(InnerTradeMatchStsEnum.getByNumber(dataEntity.getString("matchsts")));
            resultList.add(tradeDTO);
        }
        return resultList;
    }

    /**
     * 查询同批次内部交易数据
     *
     * @param systemId 体系ID
     * @param reportPeriodId 报表期间ID
     * @param reportDataIds 需要查询的报表数据IDs
     * @return 批次内，体系、期间下所有内部交易数据
     */
    @Override
    public List<InnerTradeDTO> querySameBatchAllInnerTradeData(Long systemId, Long reportPeriodId, List<Long> reportDataIds) {
        // 先查询报表数据涉及的批次ID
        DynamicObjectCollection load = QueryServiceHelper.query("fpm_innertrade",
                "batchid",
                new QFilter[] {
                        new QFilter("bodysys", QCP.equals, systemId),
                        new QFilter("reportperiod", QCP.equals, reportPeriodId),
                        new QFilter("reportdataid", QCP.in, reportDataIds)
                });
        // None of the given report data appears in a record, so no batch can be found.
        if (EmptyUtil.isEmpty(load)) {
            // 无内部交易数据，返回空列表
            return new ArrayList<>(0);
        }
        // 根据batchId查询同批次全部数据
        List<Long> batchIds = load.stream().map(dy -> dy.getLong("batchid")).distinct().collect(Collectors.toList());
        // Second step: every record in the found batches, kept to the same system and period.
        // Example: report data 11 is in batch 5, and batch 5 also holds records for 12 and 13 of
        // the other organisation, so all three are returned even though only 11 was asked for.
        load = QueryServiceHelper.query("fpm_innertrade",
                String.join(",", InnerTradeProp.loadMainProps()),
                new QFilter[] {
                        new QFilter("bodysys", QCP.equals, systemId),
                        new QFilter("reportperiod", QCP.equals, reportPeriodId),
                        new QFilter("batchid", QCP.in, batchIds)
                });
        // 同批次内全部报表数据ID
        List<Long> allReportDataIds = load.stream().map(dy -> dy.getLong("reportdataid")).distinct().collect(Collectors.toList());
        // 组建报表数据查询items
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        // This covers the report data of the whole batch, not only the ids passed in, so both
        // sides of each trade get their report data.
        queryObject.setIdList(allReportDataIds);
        queryObject.setResource("openApi");
        // Summary data only here, unlike loadOrCreateInternalTradeData, which asks for detail.
        queryObject.setQueryDetail(Boolean.FALSE);
        queryObject.setNeedSourceIdEntry(false);
        // 查询报表数据
        List<ReportDataQueryResult> reportDataQueryResults = iReportDataQueryService.queryReportData(queryObject);
        Map<Long, ReportDataQueryResult> reportDataQueryResultMap = reportDataQueryResults.stream()
                .collect(Collectors.toMap(ReportDataQueryResult::getId, Function.identity(), (a, b) -> a));
        List<InnerTradeDTO> resultList = new ArrayList<>(load.size());
        // 遍历构造返回内部交易数据
        for (DynamicObject dataEntity : load) {
            Long reportDataId = dataEntity.getLong("reportdataid");
            // The record is dropped when the query returns nothing for its report data.
            if (!reportDataQueryResultMap.containsKey(reportDataId)) {
                continue;
            }
            InnerTradeDTO tradeDTO = new InnerTradeDTO();
            tradeDTO.setId(dataEntity.getLong("id"));
            tradeDTO.setBatchId(dataEntity.getLong("batchid"));
            tradeDTO.setSystemId(dataEntity.getLong("bodysys"));
            tradeDTO.setReportTypeId(dataEntity.getLong("reporttype"));
            tradeDTO.setReportPeriodId(dataEntity.getLong("reportperiod"));
            tradeDTO.setInnerTradeRuleId(dataEntity.getLong("innertraderule"));
            tradeDTO.setReportOrgId(dataEntity.getLong("reportorg"));
            tradeDTO.setParentOrgId(dataEntity.getLong("parentorg"));
            tradeDTO.setCorrespondenceOrgId(dataEntity.getLong("correspondenceorg"));
            tradeDTO.setReportId(dataEntity.getLong("reportid"));
            tradeDTO.setReportDataId(dataEntity.getLong("reportdataid"));
            tradeDTO.setReportData(reportDataQueryResultMap.get(dataEntity.getLong("reportdataid")));
            tradeDTO.setMatchStsEnum(InnerTradeMatchStsEnum.getByNumber(dataEntity.getString("matchsts")));
            resultList.add(tradeDTO);
        }
        return resultList;
    }

    /**
     * 根据报表ID及报表期间，加载或创建内部交易数据
     * 1.已存在的内部交易，直接查询加载返回
     * 1.1.不存在的交易数据，则返回构造的默认未匹配交易对象
     *
     * @param report 本方主体报表
     * @return 该本方主体在报表期间下的内部交易数据列表
     */
    @Override
    public List<InnerTradeDTO> loadOrCreateInternalTradeData(Report report) {
        // 查询本方报表的全部报表数据
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        // All report data of this one report is loaded with detail, and it drives the result:
        // there is one DTO per report data item.
        queryObject.setReportIdS(Collections.singletonList(report.getId()));
        queryObject.setResource("openApi");
        queryObject.setQueryDetail(Boolean.TRUE);
        queryObject.setNeedSourceIdEntry(false);
        List<ReportDataQueryResult> reportDataQueryResults = iReportDataQueryService.queryReportData(queryObject);
        // 本方单据无报表数据，则返回空集合
        if (EmptyUtil.isEmpty(reportDataQueryResults)) {
            // A report with no report data yields no records, even if stored records exist.
            return new ArrayList<>(0);
        }
        // Keyed by report data id, and the first result wins on a duplicate.
        Map<Long, ReportDataQueryResult> reportDataQueryResultMap = reportDataQueryResults.stream()
                .collect(Collectors.toMap(ReportDataQueryResult::getId, Function.identity(), (a, b) -> a));
        // 查询该本方单据下已存储的全部交易数据
        DynamicObjectCollection load = QueryServiceHelper.query("fpm_innertrade"
                , String.join(",", InnerTradeProp.loadMainProps())
                , new QFilter[] {
                        new QFilter("bodysys", QCP.equals, report.getSystemId()),
                        new QFilter("reportperiod", QCP.equals, report.getCurrentReportPeriod().getId()),
                        new QFilter("reportid", QCP.equals, report.getId())
                });
        // The stored records of this report in its system and current period are keyed by report
        // data id. On a duplicate the first record is kept, so each report data item pairs with at
        // most one record.
        Map<Long, DynamicObject> innerTradeDataMap = load.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("reportdataid"), Function.identity(), (a, b) -> a));
        // The output follows the order of the report data results, not the order of the stored
        // records.
        List<InnerTradeDTO> tradeDTOList = new ArrayList<>(reportDataQueryResults.size());
        // 遍历构造并返回所有交易数据
        for (ReportDataQueryResult reportData : reportDataQueryResults) {
            InnerTradeDTO tradeDTO = new InnerTradeDTO();
            // A report data item with a stored record returns that record's state. Without one, it
            // gets an unsaved not-matched placeholder.
            if (innerTradeDataMap.containsKey(reportData.getId())) {
                // 已存在的交易数据
                DynamicObject dataEntity = innerTradeDataMap.get(reportData.getId());
                tradeDTO.setId(dataEntity.getLong("id"));
                tradeDTO.setBatchId(dataEntity.getLong("batchid"));
                tradeDTO.setSystemId(dataEntity.getLong("bodysys"));
                tradeDTO.setReportTypeId(dataEntity.getLong("reporttype"));
                tradeDTO.setReportPeriodId(dataEntity.getLong("reportperiod"));
                tradeDTO.setInnerTradeRuleId(dataEntity.getLong("innertraderule"));
                tradeDTO.setReportOrgId(dataEntity.getLong("reportorg"));
                tradeDTO.setParentOrgId(dataEntity.getLong("parentorg"));
                tradeDTO.setCorrespondenceOrgId(dataEntity.getLong("correspondenceorg"));
                tradeDTO.setReportId(dataEntity.getLong("reportid"));
                tradeDTO.setReportDataId(dataEntity.getLong("reportdataid"));
                tradeDTO.setReportData(reportDataQueryResultMap.get(dataEntity.getLong("reportdataid")));
                tradeDTO.setMatchStsEnum(InnerTradeMatchStsEnum.getByNumber(dataEntity.getString("matchsts")));
            } else {
                // 未存储的交易数据，构造默认未匹配对象
                tradeDTO.setSystemId(report.getSystemId());
                // The report type is the current period's period type id.
                tradeDTO.setReportTypeId(report.getCurrentReportPeriod().getPeriodTypeId());
                tradeDTO.setReportPeriodId(report.getCurrentReportPeriod().getId());
                // This requires a non-empty company member list whose first entry is an OrgMember.
                // An empty list or any other member type throws.
                tradeDTO.setReportOrgId(report.getCompanyMemberList().get(0).getId());
                tradeDTO.setReportId(report.getId());
                tradeDTO.setReportDataId(reportData.getId());
                tradeDTO.setReportData(reportData);
                // The placeholder has no id, batch id, rule, parent org or correspondence org,
                // because nothing has been stored for it yet.
                tradeDTO.setMatchStsEnum(InnerTradeMatchStsEnum.NOT_MATCH);
            }
            tradeDTOList.add(tradeDTO);
        }
        return tradeDTOList;
    }

    /**
     * 保存一组内部交易匹配数据
     * 1.本方数据已存在则更新匹配状态，不存在则新建交易数据;
     * 2.对方数据仅更新已存在记录的匹配状态；
     *
     * @param ourSideOrgReport 本方主体报表
     * @param matchDataList    内部交易匹配完成数据列表
     */
    @Override
    public void saveInnerTradeData(Report ourSideOrgReport, List<ReportInnerTradePoolMatchDataDTO> matchDataList) {
        // With nothing matched there is nothing to save.
        if (EmptyUtil.isEmpty(matchDataList)) {
            // Returns without touching storage.
            return;
        }
        // 涉及的报表数据ids
        List<Long> otherSideOrgDataIds = matchDataList.stream()
                .map(ReportInnerTradePoolMatchDataDTO::getReportOrgDataIds)
                .flatMap(Collection::stream).filter(EmptyUtil::isNoEmpty).distinct().collect(Collectors.toList());
        // allDataIds starts from the correspondence-org ids, which the loop below treats as this
        // side's data. The other list is then appended, so an id in both lists appears twice,
        // which is harmless inside an in-filter.
        List<Long> allDataIds = matchDataList.stream()
                .map(ReportInnerTradePoolMatchDataDTO::getCorrespondenceOrgDataIds)
                .flatMap(Collection::stream).filter(EmptyUtil::isNoEmpty).distinct().collect(Collectors.toList());
        // The combined list is used only to look up records that already exist.
        allDataIds.addAll(otherSideOrgDataIds);
        // 已存在的内部交易数据
        DynamicObjectCollection allTradeDataColl = QueryServiceHelper.query("fpm_innertrade"
                , String.join(",",
                        "id",
                        "reportdataid",
                        "batchid",
                        "matchsts")
                , new QFilter[] {
                        new QFilter("reportdataid", QCP.in, allDataIds)
                });
        // key: 报表数据ID
        Map<Long, DynamicObject> allTradeDataMap = allTradeDataColl.stream().collect(Collectors.toMap(dy -> dy.getLong("reportdataid"), Function.identity(), (a, b) -> a));
        // 本方需要更新匹配状态的交易单数量
        long allOurSideDataSize = matchDataList.stream().map(ReportInnerTradePoolMatchDataDTO::getCorrespondenceOrgDataIds).flatMap(Collection::stream).filter(EmptyUtil::isNoEmpty).count();
        // Counts this side's non-empty ids that have no stored record yet. Example: ids [1,2,3]
        // with record {2} stored gives 2 inserts and 2 global ids.
        long insertDataSize = matchDataList.stream()
                .map(ReportInnerTradePoolMatchDataDTO::getCorrespondenceOrgDataIds)
                .flatMap(Collection::stream).filter(EmptyUtil::isNoEmpty)
                .filter(id -> !allTradeDataMap.containsKey(id)).count();
        // 新插入的数据
        List<DynamicObject> insertDataList = new ArrayList<>((int) insertDataSize);
        // 需要更新数据量
        long updateDataSize = matchDataList.stream()
                .map(ReportInnerTradePoolMatchDataDTO::getReportOrgDataIds)
                .flatMap(Collection::stream).filter(EmptyUtil::isNoEmpty)
                .filter(id -> allTradeDataMap.containsKey(id))
                .count();
        // 需要更新的数据(SQL)
        List<Object[]> updateDataList = new ArrayList<>((int) (updateDataSize + allOurSideDataSize - insertDataSize));
        // 申请insertDataSize个分布式ID
        long[] insertDataIdArr = GlobalIdUtil.genGlobalLongIds((int) insertDataSize);
        // Moves forward once per insert, so every new record takes its own id from the array
        // allocated in advance.
        int insertDataIdArrIdx = 0;
        // For each match, other-side records are updated first, then this side's records are
        // inserted or updated.
        for (ReportInnerTradePoolMatchDataDTO matchData : matchDataList) {
            // Other-side report data only gets its status updated when a record already exists.
            // Ids with no record are skipped and nothing is inserted for them.
            matchData.getReportOrgDataIds().stream()
                    .filter(allTradeDataMap::containsKey)
                    .map(allTradeDataMap::get)
                    .map(dy -> new Object[]{matchData.getMatchSts(), dy.getLong("id")})
                    .forEach(updateDataList::add);
            // 本方数据：已存在则更新匹配状态，否则新建交易数据
            for (Long reportDataId : matchData.getCorrespondenceOrgDataIds()) {
                // A stored record on this side keeps its id and batch. Only its status changes.
                if (allTradeDataMap.containsKey(reportDataId)) {
                    // The array order [status, id] must follow the placeholders of
                    // UPDATE_TRADE_DATA_MATCH_STS_SQL_1.
                    updateDataList.add(new Object[]{matchData.getMatchSts(), allTradeDataMap.get(reportDataId).getLong("id")});
                } else {
                    // A new record on this side, built from the report and the match data.
                    DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_innertrade");
                    dynamicObject.set("id", insertDataIdArr[insertDataIdArrIdx++]);
                    dynamicObject.set("bodysys", ourSideOrgReport.getSystemId());
                    // The report type is read from the report's period type here, whereas the
                    // query methods read it from the stored column.
                    dynamicObject.set("reporttype", ourSideOrgReport.getReportPeriodType().getReportPeriodId());
                    dynamicObject.set("innertraderule", matchData.getMatchRuleId());
                    dynamicObject.set("reportperiod", ourSideOrgReport.getCurrentReportPeriod().getId());
                    // The batch id comes from the match, which ties the new record to the batch
                    // that updateInnerTradeMatchSts and deleteInnerTradeData act on.
                    dynamicObject.set("batchid", matchData.getBatchId());
                    dynamicObject.set("reportid", ourSideOrgReport.getId());
                    dynamicObject.set("reportdataid", reportDataId);
                    // The organisations are crossed over: the record's reportorg is the match's
                    // correspondence org, and its correspondenceorg is the match's report org.
                    // This is because these report data ids come from the correspondence-org list.
                    dynamicObject.set("reportorg", matchData.getCorrespondenceOrgId());
                    dynamicObject.set("parentorg", matchData.getParentOrgId());
                    dynamicObject.set("correspondenceorg", matchData.getReportOrgId());
                    dynamicObject.set("matchsts", matchData.getMatchSts());
                    insertDataList.add(dynamicObject);
                }
            }
        }
        if (EmptyUtil.isNoEmpty(insertDataList)) {
            // The inserts are saved through the entity service before the status updates. The two
            // are separate calls with no shared transaction in this code.
            SaveServiceHelper.save(insertDataList.toArray(new DynamicObject[0]));
        }
        if (EmptyUtil.isNoEmpty(updateDataList)) {
            // One batched SQL update covers every status change, run directly on the TMC route.
            DB.executeBatch(DBRouteConst.TMC, UPDATE_TRADE_DATA_MATCH_STS_SQL_1, updateDataList);
        }
    }

    /**
     * 根据数据列表，更新对应记录匹配状态
     *
     * @param tradeDataList 内部交易数据列表
     * @param matchDataList 返回匹配结果数据
     */
    @Override
    public void updateInnerTradeMatchSts(List<InnerTradeDTO> tradeDataList, List<ReportInnerTradePoolMatchDataDTO> matchDataList) {
        // Either list being empty means there is nothing to match, so the method returns.
        if (EmptyUtil.isEmpty(tradeDataList) || EmptyUtil.isEmpty(matchDataList)) {
            return;
        }
        // key: batchId
        Map<Long, ReportInnerTradePoolMatchDataDTO> matchDataMap = matchDataList.stream()
                .filter(matchData -> EmptyUtil.isNoEmpty(matchData.getBatchId()))
                .collect(Collectors.toMap(ReportInnerTradePoolMatchDataDTO::getBatchId, Function.identity(), (a, b) -> a));
        // There is at most one update per trade record.
        List<Object[]> updateDataList = new ArrayList<>(tradeDataList.size());
        // Matches are looked up by batch id. Matches without a batch id were left out of the map,
        // so they never update anything.
        for (InnerTradeDTO tradeData : tradeDataList) {
            // 仅需要匹配上的数据记录
            if (!matchDataMap.containsKey(tradeData.getBatchId())) {
                // A record whose batch has no match keeps its current status.
                continue;
            }
            ReportInnerTradePoolMatchDataDTO matchData = matchDataMap.get(tradeData.getBatchId());
            // Parameter order [status, id] follows UPDATE_TRADE_DATA_MATCH_STS_SQL_1. If two
            // matches share a batch, the first one's status is applied.
            Object[] updateData = new Object[]{matchData.getMatchSts(), tradeData.getId()};
            updateDataList.add(updateData);
        }
        if (EmptyUtil.isNoEmpty(updateDataList)) {
            // The update runs only when at least one record matched, so no empty batch is sent.
            DB.executeBatch(DBRouteConst.TMC, UPDATE_TRADE_DATA_MATCH_STS_SQL_1, updateDataList);
        }
    }

    /**
     * 删除batchIds对应交易方数据
     *
     * @param batchIds 批次处理ID
     */
    @Override
    public void deleteInnerTradeData(List<InnerTradeDTO> batchIds) {
        // An empty list deletes and updates nothing.
        if (EmptyUtil.isEmpty(batchIds)) {
            return;
        }
        // 删除交易方数据
        List<Long> waitDeleteDataIds = batchIds.stream()
                .map(InnerTrade::getId).filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
        // Records are deleted by their own ids, and empty ids are filtered out first.
        DeleteServiceHelper.delete("fpm_innertrade", new QFilter[] {
                new QFilter("id", QCP.in, waitDeleteDataIds)
        });
        // 同批次剩余数据匹配状态更新为 未匹配
        List<Object[]> updateOtherSideTradeDataStsList = batchIds.stream()
                .map(batchIdData -> new Object[] {
                        InnerTradeMatchStsEnum.NOT_MATCH.getNumber(),
                        batchIdData.getSystemId(),
                        batchIdData.getReportPeriodId(),
                        batchIdData.getBatchId()
                }).collect(Collectors.toList());
        // The reset runs after the delete, so only the records left in each system, period and
        // batch become not matched. There is one parameter array per input entry, so a batch
        // listed several times is reset several times.
        DB.executeBatch(DBRouteConst.TMC, UPDATE_TRADE_DATA_MATCH_STS_SQL_2, updateOtherSideTradeDataStsList);
    }

    /**
     * 根据本方报表查询对应批次ID数据
     *
     * @param ourSideOrgReports 本方单据列表
     * @return 内部交易数据列表(仅含ID、体系、期间、批次ID)
     */
    @Override
    public List<InnerTradeDTO> loadInnerTradeDataBatchIdsByOurSideReport(List<Report> ourSideOrgReports) {
        // No reports means no records to look up.
        if (EmptyUtil.isEmpty(ourSideOrgReports)) {
            return new ArrayList<>(0);
        }
        // 汇总体系、期间、报表ID
        Set<Long> systemIds = new HashSet<>(ourSideOrgReports.size());
        // The three sets are matched on their own, so a record is returned when its system, period
        // and report id each appear anywhere in the input. They do not have to come from the same
        // report.
        Set<Long> reportPeriodIds = new HashSet<>(ourSideOrgReports.size());
        Set<Long> reportIds = new HashSet<>(ourSideOrgReports.size());
        for (Report report : ourSideOrgReports) {
            systemIds.add(report.getSystemId());
            reportPeriodIds.add(report.getCurrentReportPeriod().getId());
            reportIds.add(report.getId());
        }
        // Only the columns that deleteInnerTradeData reads are selected.
        DynamicObjectCollection batchIdColl = QueryServiceHelper.query(
                "fpm_innertrade"
                , String.join(",", "id", "bodysys", "reportperiod", "batchid")
                , new QFilter[] {
                        new QFilter("bodysys", QCP.in, systemIds),
                        new QFilter("reportperiod", QCP.in, reportPeriodIds),
                        new QFilter("reportid", QCP.in, reportIds)
                });
        // No records means no batches to return.
        if (batchIdColl.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Each DTO carries only id, system, period and batch, which are the fields that
        // deleteInnerTradeData reads. Everything else is left unset.
        return batchIdColl.stream().map(dy -> {
            InnerTradeDTO dto = new InnerTradeDTO();
            dto.setId(dy.getLong("id"));
            dto.setSystemId(dy.getLong("bodysys"));
            dto.setReportPeriodId(dy.getLong("reportperiod"));
            dto.setBatchId(dy.getLong("batchid"));
            return dto;
        }).collect(Collectors.toList());
    }

    /**
     * 查询对手方报表数据
     *
     * 查询策略：只查询规则中涉及到的科目数据，以减少查询数据量
     *
     * @param checkDTO                参数对象
     * @param curReportDataQueryParam 本方报表数据查询参数
     * @return 对手方报表的内部交易数据列表
     */
    @Override
    public List<InnerTradeDTO> queryCounterpartyReportData(ReportInnerTradeRuleCheckDTO checkDTO, 
                                                           ReportDataQueryObject curReportDataQueryParam) {
        Long systemId = checkDTO.getSystemId();
        Long reportPeriodId = checkDTO.getReportPeriodId();
        // Our org id is used twice: to remove our own detail reports, and to keep only stored
        // records whose correspondence org is this org.
        Long ourOrgId = checkDTO.getOrgId();
        
        // 1. 查询同体系下所有明细表
        ReportQDTO reportQDTO = new ReportQDTO();
        reportQDTO.setBodySysId(systemId);
        reportQDTO.setReportPeriodId(reportPeriodId);
        reportQDTO.setReportPlanType(ReportPlanType.REPORTPLAN);
        reportQDTO.setMainTable(false);
        reportQDTO.setTemplateType(TemplateType.DETAIL);
        // Loads every non-main detail report of the reporting plan in the same system and period.
        List<Report> allDetailReports = reportRepository.loadReportForInnerTradeMatch(reportQDTO);
        // With no detail reports there is no counterparty.
        if (EmptyUtil.isEmpty(allDetailReports)) {
            return new ArrayList<>(0);
        }
        
        // 2. 排除本方明细表
        List<Report> counterpartyReports = allDetailReports.stream()
            .filter(report -> !Objects.equals(report.getCompanyMemberList().get(0).getId(), ourOrgId))
            .collect(Collectors.toList());
        // Only our own detail report existed, so there is no counterparty data.
        if (EmptyUtil.isEmpty(counterpartyReports)) {
            return new ArrayList<>(0);
        }
        
        // 3. 构建对手方报表映射
        Map<Long, Report> counterpartyReportMap = counterpartyReports.stream()
            .collect(Collectors.toMap(Report::getId, Function.identity(), (a, b) -> a));
        // This id list sets the batches below. Its order follows counterpartyReports.
        List<Long> counterpartyReportIds = counterpartyReports.stream()
            .map(Report::getId)
            .collect(Collectors.toList());
        
        // 4. 准备过滤维度：币别维度 + 期间维度 + 本次规则涉及到的科目
        List<Dimension> filterDimList = new ArrayList<>(3);
        // Kept in step with filterDimList: entry i holds the values for dimension i.
        List<List<Object>> filterDimValList = new ArrayList<>(3);
        
        // 4.1 币别和期间维度
        if (EmptyUtil.isNoEmpty(curReportDataQueryParam.getDimIdList()) && 
            EmptyUtil.isNoEmpty(curReportDataQueryParam.getDimValList())) {
            // Index i pairs each dimension with its value list in the caller's query object. Any
            // dimension that is not currency, period or subject is dropped, so it does not filter
            // counterparty data.
            for (int i = 0; i < curReportDataQueryParam.getDimIdList().size(); i++) {
                Dimension dim = curReportDataQueryParam.getDimIdList().get(i);
                // Currency and period values are copied unchanged, so counterparty data matches
                // our own currency and period.
                if (dim.getDimType().isCurrencyDim() || dim.getDimType().isPeriodDim()) {
                    filterDimList.add(dim);
                    filterDimValList.add(curReportDataQueryParam.getDimValList().get(i));
                } else if (dim.getDimType().isSubjectDim()) {
                    // 4.2 科目维度以本次规则涉及到的科目替代本方单据的科目条件
                    Set<Long> allRuleSubjectIds = collectAllRuleSubjectIds(checkDTO.getVerifyRules());
                    // With no rule subjects, the subject dimension is left out entirely, so
                    // counterparty data is not filtered by subject at all.
                    if (EmptyUtil.isNoEmpty(allRuleSubjectIds)) {
                        filterDimList.add(dim);
                        filterDimValList.add(new ArrayList<>(allRuleSubjectIds));
                    }
                }
            }
        }
        
        // 5. 分批查询对手方报表数据
        int batchSize = 200;
        // Collects the results of every batch.
        List<ReportDataQueryResult> allReportDataResults = new ArrayList<>();
        
        // Up to 200 report ids per query. Example: 450 ids give the slices [0,200), [200,400) and
        // [400,450).
        for (int i = 0; i < counterpartyReportIds.size(); i += batchSize) {
            List<Long> batchReportIds = counterpartyReportIds.subList(i, 
                Math.min(i + batchSize, counterpartyReportIds.size()));
            
            ReportDataQueryObject queryObject = new ReportDataQueryObject();
            queryObject.setReportIdS(batchReportIds);
            queryObject.setNeedDimIfValueIsNotEmpty(true);
            queryObject.setQueryDetail(Boolean.TRUE);
            queryObject.setNeedSourceIdEntry(false);
            
            // If no dimension was kept, the whole batch of reports is queried without a dimension
            // filter.
            if (EmptyUtil.isNoEmpty(filterDimList)) {
                queryObject.setDimIdList(filterDimList);
                queryObject.setDimValList(filterDimValList);
            }
            
            // A batch with no result adds nothing, and the loop goes on to the next batch.
            List<ReportDataQueryResult> batchResults = iReportDataQueryService.queryReportData(queryObject);
            if (EmptyUtil.isNoEmpty(batchResults)) {
                allReportDataResults.addAll(batchResults);
            }
        }
        
        // No counterparty report data at all means nothing to return.
        if (EmptyUtil.isEmpty(allReportDataResults)) {
            return new ArrayList<>(0);
        }
        
        // 6. 查询已存在的内部交易数据
        List<Long> allReportDataIds = allReportDataResults.stream()
            .map(ReportDataQueryResult::getId)
            .distinct()
            .collect(Collectors.toList());
        // Keyed by report data id. putIfAbsent below keeps the first record of any duplicate.
        Map<Long, DynamicObject> existingTradeDataMap = new HashMap<>(allReportDataIds.size());
        // 仅查询对应主体为本方组织的交易数据
        DynamicObjectCollection existingTradeDataColl = QueryServiceHelper.query(
                "fpm_innertrade",
                String.join(",", InnerTradeProp.loadMainProps()),
                new QFilter[]{
                        new QFilter("bodysys", QCP.equals, systemId),
                        new QFilter("reportperiod", QCP.equals, reportPeriodId),
                        new QFilter("reportdataid", QCP.in, allReportDataIds),
                        new QFilter("correspondenceorg", QCP.equals, checkDTO.getOrgId())
                }
        );
        // Only records whose correspondence org is our org are loaded, so a record belonging to
        // another pairing counts as not stored.
        existingTradeDataColl.forEach(dy -> {
            existingTradeDataMap.putIfAbsent(dy.getLong("reportdataid"), dy);
        });
        
        // 7. 构建返回结果
        Map<Long, ReportDataQueryResult> reportDataMap = allReportDataResults.stream()
            .collect(Collectors.toMap(ReportDataQueryResult::getId, Function.identity(), (a, b) -> a));
        
        // One DTO per report data result, apart from results whose report is not a counterparty
        // report.
        List<InnerTradeDTO> resultList = new ArrayList<>(allReportDataResults.size());
        
        for (ReportDataQueryResult reportData : allReportDataResults) {
            Long reportDataId = reportData.getId();
            Long reportId = reportData.getReportId();
            // Results are tied back to their counterparty report through the report id.
            Report counterpartyReport = counterpartyReportMap.get(reportId);
            
            // A result that belongs to none of the counterparty reports is skipped.
            if (Objects.isNull(counterpartyReport)) {
                continue;
            }
            
            // The counterparty org is the first company member of its report, and it must be an
            // OrgMember.
            Long counterpartyOrgId = counterpartyReport.getCompanyMemberList().get(0).getId();
            InnerTradeDTO tradeDTO = new InnerTradeDTO();
            
            // Data already in the pool returns its stored state. Otherwise a not-matched
            // placeholder is built with no id.
            if (existingTradeDataMap.containsKey(reportDataId)) {
                // 已存在的内部交易数据
                DynamicObject dataEntity = existingTradeDataMap.get(reportDataId);
                tradeDTO.setId(dataEntity.getLong("id"));
                tradeDTO.setBatchId(dataEntity.getLong("batchid"));
                tradeDTO.setSystemId(dataEntity.getLong("bodysys"));
                tradeDTO.setReportTypeId(dataEntity.getLong("reporttype"));
                tradeDTO.setReportPeriodId(dataEntity.getLong("reportperiod"));
                tradeDTO.setInnerTradeRuleId(dataEntity.getLong("innertraderule"));
                tradeDTO.setReportOrgId(dataEntity.getLong("reportorg"));
                tradeDTO.setParentOrgId(dataEntity.getLong("parentorg"));
                tradeDTO.setCorrespondenceOrgId(dataEntity.getLong("correspondenceorg"));
                tradeDTO.setReportId(dataEntity.getLong("reportid"));
                tradeDTO.setReportDataId(dataEntity.getLong("reportdataid"));
                tradeDTO.setReportData(reportDataMap.get(dataEntity.getLong("reportdataid")));
                tradeDTO.setMatchStsEnum(InnerTradeMatchStsEnum.getByNumber(dataEntity.getString("matchsts")));
            } else {
                // 不存在的内部交易数据，构造未匹配对象
                tradeDTO.setSystemId(systemId);
                // The report type comes from the check parameters, not from the counterparty
                // report.
                tradeDTO.setReportTypeId(checkDTO.getReportTypeId());
                tradeDTO.setReportPeriodId(reportPeriodId);
                // The placeholder takes the counterparty's point of view: its reportorg is the
                // counterparty and its correspondenceorg is our org.
                tradeDTO.setReportOrgId(counterpartyOrgId);
                tradeDTO.setCorrespondenceOrgId(ourOrgId);
                tradeDTO.setReportId(reportId);
                tradeDTO.setReportDataId(reportDataId);
                tradeDTO.setReportData(reportData);
                tradeDTO.setMatchStsEnum(InnerTradeMatchStsEnum.NOT_MATCH);
            }
            
            resultList.add(tradeDTO);
        }
        
        // The "new" count is computed as total results minus stored records, not counted directly.
        logger.info("queryCounterpartyReportData: 对手方报表数={}，科目过滤后数据总数={}，已在池中={}，新生成={}", 
            counterpartyReports.size(), allReportDataResults.size(), 
            existingTradeDataMap.size(), allReportDataResults.size() - existingTradeDataMap.size());
        
        return resultList;
    }

    /**
     * 收集所有规则涉及到的科目
     * 
     * @param verifyRules  本次校验用到的规则对象列表
     * @return 所有规则涉及到的科目(去重)
     */
    private Set<Long> collectAllRuleSubjectIds(List<InnerTradeRule> verifyRules) {
        // No rules gives an empty set, and the caller then drops the subject filter.
        if (EmptyUtil.isEmpty(verifyRules)) {
            return Collections.emptySet();
        }
        // A set, so a subject used by several rules or on both sides appears once.
        Set<Long> allSubjectIds = new HashSet<>();
        for (InnerTradeRule rule : verifyRules) {
            // A rule without subject configs adds nothing.
            if (EmptyUtil.isEmpty(rule.getSubjectConfigList())) {
                continue;
            }
            for (InnerTradeRuleSubjectConfig config : rule.getSubjectConfigList()) {
                // Subjects on both the in side and the out side are collected, so data from either
                // direction of a trade passes the filter.
                if (EmptyUtil.isNoEmpty(config.getInSubjectOrderList())) {
                    config.getInSubjectOrderList().stream()
                        .map(InnerRuleSubjectConfig.SubjectOrder::getSubjectId)
                        .forEach(allSubjectIds::add);
                }
                if (EmptyUtil.isNoEmpty(config.getOutSubjectOrderList())) {
                    config.getOutSubjectOrderList().stream()
                        .map(InnerRuleSubjectConfig.SubjectOrder::getSubjectId)
                        .forEach(allSubjectIds::add);
                }
            }
        }
        // Contains the union of in-side and out-side subject ids across every rule.
        return allSubjectIds;
    }

}
