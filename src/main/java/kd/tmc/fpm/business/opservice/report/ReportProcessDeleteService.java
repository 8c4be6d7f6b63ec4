/*
 * Deletes filled reports, together with the saved reports linked to them in the same period and
 * organization, after lowering the submitted and unreported counts on the summary plan records
 * these deletions affect. process uses the system of the first entity to load two sets for all
 * touched periods: the non-saved summary plan records and the effective summary reports. It then
 * resolves one summary config per period, preferring the snapshot on an effective summary report
 * and falling back to the enabled config for the record's report type. Per period it gathers the
 * report ids to delete, keyed by report org, and turns the counts under each summary org into
 * update rows. Last, it runs the batch update, the relation cleanup and the report delete, in that
 * order.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IInOutCollectSaveService;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.enums.ReportPlanTypeEnum;

public class ReportProcessDeleteService  extends AbstractTmcBizOppService{

    /**
     * Removes the relation data of the collected reports; it is called before the reports
     * themselves are deleted.
     */
    private IInOutCollectSaveService iInOutCollectSaveService=FpmServiceFactory.getBizService(IInOutCollectSaveService.class);

    /**
     * Supplies snapshot configs by id and enabled configs by system and report type; these are
     * used to find the child orgs of each summary org.
     */
    private ISummaryConfigService iSummaryConfigService = FpmServiceFactory.getBizService(ISummaryConfigService.class);

    /**
     * 更新:已填报数、未填报数的SQL
     */
    private static final String UPDATE_SUM_REPORT_STAT_DATA = "update t_fpm_reportplansum set fsubplannum = ?, funreportedplannum = ? where fid = ?";

    /**
     * The added fields are all read later: the bodysys, reportorg, reportperiod, template and
     * parenttemplate ids drive the related-report queries, and templatebak.ismaintable chooses
     * between the main-table and remark-table paths.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("billstatus");
        selector.add("bodysys.id");
        selector.add("parenttemplate.id");
        selector.add("reportorg.id");
        selector.add("reportperiod.id");
        selector.add("template.id");
        selector.add("templatebak.ismaintable");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // Only the first entity's system id is read, so the array must not be empty, and both
        // loads below filter on this one system for every entity.
        Long systemId = dynamicObjects[0].getLong("bodysys.id");
        // 加载单据状态非保存的汇总计划记录
        DynamicObjectCollection noneSaveSumPlanRecordDyColl = this.loadNoneSaveSumPlanRecord(systemId, dynamicObjects);
        // 加载当前系统下单据状态为生效状态的汇总数据
        DynamicObjectCollection effectiveSumReportDyColl = this.loadEffectiveSumReport(systemId, dynamicObjects);
        // 加载每个报表期间使用的汇总配置
        Map<Long, SumPlanParamConfig> reportPeriod2SummaryConfigMap = this.loadReportPeriod2SummaryConfigMap(noneSaveSumPlanRecordDyColl, effectiveSumReportDyColl);
        // 报表期间所在的单据状态非保存的汇总计划记录
        Map<Long, List<DynamicObject>> reportPeriod2SumPlanRecordMap = noneSaveSumPlanRecordDyColl.stream().collect(Collectors.groupingBy(dy -> dy.getLong("reportperiod.id")));
        // Reports are handled per period because summary records and configs are also resolved per
        // period.
        Map<Long, List<DynamicObject>> reportPeriodGroup = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dataEntity -> dataEntity.getLong("reportperiod.id")));
        Set<Long> allDelReportIdSet = new HashSet<>(dynamicObjects.length);
        // Each row is {subplannum, unreportedplannum, fid}, in the parameter order of the update
        // SQL.
        List<Object[]> noneSaveSumRecordStatUpdateData = new LinkedList<>();
        for (Map.Entry<Long, List<DynamicObject>> reportPeriodEntry : reportPeriodGroup.entrySet()) {
            Long reportPeriodId = reportPeriodEntry.getKey();
            List<DynamicObject> curPeriodReportList = reportPeriodEntry.getValue();
            // 当前报表期间关联的所有报表中应同步删除的报表数据, key-填报组织id, value-报表数据id集合
            Map<Long, Set<Long>> curPeriodDelReportIdMap = new HashMap<>(curPeriodReportList.size());
            // After this call each org key holds the report itself plus the saved reports tied to
            // it; the size of that set is what gets subtracted from the counts below.
            fillSameReportPeriodWaitDelReport(curPeriodDelReportIdMap, curPeriodReportList);
            // 当前报表期间的汇总计划记录的已填报数、未填报数更新数据
            List<Object[]> curPeriodSumRecordStatUpdateData = this.getSumPlanRecordStatUpdateData(
                    reportPeriodId, curPeriodDelReportIdMap, reportPeriod2SumPlanRecordMap, reportPeriod2SummaryConfigMap);
            // 收集全部汇总计划记录的更新数据
            noneSaveSumRecordStatUpdateData.addAll(curPeriodSumRecordStatUpdateData);
            // 收集全部需要删除的报表id
            curPeriodDelReportIdMap.values().forEach(allDelReportIdSet::addAll);
        }

        // 2、更新：汇总计划记录已填报数、未填报数
        if (EmptyUtil.isNoEmpty(noneSaveSumRecordStatUpdateData)) {
            // Runs before any delete, and is skipped entirely when no summary org had deleted
            // reports under its child orgs.
            DB.executeBatch(DBRouteConst.TMC, UPDATE_SUM_REPORT_STAT_DATA, noneSaveSumRecordStatUpdateData);
        }

        // 3. 删除报表的关联数据
        this.iInOutCollectSaveService.deleteReportRelation(allDelReportIdSet);

        // 4. 删除：报表数据
        MainEntityType reportEntityType = MetadataServiceHelper.getDataEntityType("fpm_report");
        // Deletes the union of ids from every period; the set stores an id only once even when
        // several lookups return it.
        DeleteServiceHelper.delete(reportEntityType, allDelReportIdSet.toArray(new Long[0]));
    }


    /**
     * 填充当前报表期间内相关联的待删除的报表ID, 包括：同层级、上层以及子层
     * @param delReportIdMap 待删除的报表id收集map
     * @param reportList 同报表期间内的全部报表
     */
    private void fillSameReportPeriodWaitDelReport(Map<Long, Set<Long>> delReportIdMap, List<DynamicObject> reportList) {

        // Reports of the same org share one set, so an id reached both directly and through a
        // lookup is stored only once.
        for (DynamicObject reportDy : reportList) {
            Set<Long> reportIdSet = delReportIdMap.computeIfAbsent(reportDy.getLong("reportorg.id") ,val -> new HashSet<>(4));
            reportIdSet.add(reportDy.getLong("id"));
            boolean isMainTable = reportDy.getBoolean("templatebak.ismaintable");
            // A main-table report pulls in the saved remark tables built on its template; a remark
            // table pulls in its saved main table and its saved sibling remark tables.
            if (isMainTable) {
                // 主表需获取全部的子表报表数据
                List<Long> saveSubReportIds = getSaveSubReportIds(reportDy);
                // The lookups return null rather than an empty list when nothing matches, so the
                // Optional guard skips that case.
                Optional.ofNullable(saveSubReportIds).ifPresent(reportIdSet::addAll);
            } else {
                // 备注表需获取对应的主表报表
                List<Long> saveParentReportIds = getSaveParentReportIds(reportDy);
                Optional.ofNullable(saveParentReportIds).ifPresent(reportIdSet::addAll);
                // 获取在同一张主表下，同层级的保存状态的备注表
                List<Long> saveSameLevelReportIds = getSavaSameLevelReportIds(reportDy);
                Optional.ofNullable(saveSameLevelReportIds).ifPresent(reportIdSet::addAll);
            }
        }
    }

    /**
     * 获取同报表期间下的备注表报表Id
     * @param reportMain 参数的报表单据
     */
    private List<Long> getSaveSubReportIds(DynamicObject reportMain) {

        Long systemId = reportMain.getLong("bodysys.id");
        Long templateId = reportMain.getLong("template.id");
        Long reportOrgId = reportMain.getLong("reportorg.id");
        Long reportPeriodId = reportMain.getLong("reportperiod.id");

        // Matches saved reports in the same system, period and org whose parent template is this
        // report's template, that is, the remark tables under this main table.
        List<Object> subReportIds = QueryServiceHelper.queryPrimaryKeys("fpm_report", new QFilter[]{
                new QFilter("bodysys", "=", systemId),
                new QFilter("parenttemplate", "=", templateId),
                new QFilter("reportperiod", "=", reportPeriodId),
                new QFilter("reportorg", "=", reportOrgId),
                new QFilter("billstatus", "=", ReportProcessStatus.SAVE.getValue()),
        }, null, -1);

        if (EmptyUtil.isEmpty(subReportIds)) {
            return null;
        }

        // Primary keys come back as Object and are cast to Long, so report ids must be long keys.
        return subReportIds.stream()
                .map(o -> (Long) o)
                .collect(Collectors.toList());

    }

    /**
     * 获取同报表期间的主表报表Id
     * @param subReport 备注表报表单据
     */
    private List<Long> getSaveParentReportIds(DynamicObject subReport) {

        Long systemId = subReport.getLong("bodysys.id");
        Long parentTemplateId = subReport.getLong("parenttemplate.id");
        Long reportOrgId = subReport.getLong("reportorg.id");
        Long reportPeriodId = subReport.getLong("reportperiod.id");

        // Matches saved reports in the same system, period and org whose own template is this
        // remark table's parent template, that is, its main table.
        List<Object> mainReportIds = QueryServiceHelper.queryPrimaryKeys("fpm_report", new QFilter[]{
                new QFilter("bodysys", "=", systemId),
                new QFilter("template", "=", parentTemplateId),
                new QFilter("reportperiod", "=", reportPeriodId),
                new QFilter("reportorg", "=", reportOrgId),
                new QFilter("billstatus", "=", ReportProcessStatus.SAVE.getValue()),
        }, null, -1);

        if (EmptyUtil.isEmpty(mainReportIds)) {
            return null;
        }

        return mainReportIds.stream()
                .map(o -> (Long) o)
                .collect(Collectors.toList());
    }

    /**
     * 获取同层级的在主表下，保存状态的备注表的报表id
     * @param subReport 参数的备注表报表单据
     */
    private List<Long> getSavaSameLevelReportIds(DynamicObject subReport) {

        Long systemId = subReport.getLong("bodysys.id");
        Long parentTemplateId = subReport.getLong("parenttemplate.id");
        Long reportOrgId = subReport.getLong("reportorg.id");
        Long reportPeriodId = subReport.getLong("reportperiod.id");

        // The filter uses the given remark table's own parent template, so the result also
        // includes that report if it is still saved; the caller's set absorbs the duplicate.
        List<Object> subReportIds = QueryServiceHelper.queryPrimaryKeys("fpm_report", new QFilter("parenttemplate", "=", parentTemplateId)
                .and("reportperiod", "=", reportPeriodId)
                .and("reportorg", "=", reportOrgId)
                .and("billstatus", "=", ReportProcessStatus.SAVE.getValue())
                .and("bodysys", "=", systemId)
                .toArray(), null, -1);

        if (EmptyUtil.isEmpty(subReportIds)) {
            return null;
        }

        return subReportIds.stream()
                .map(o -> (Long) o)
                .collect(Collectors.toList());

    }

    /**
     * 加载当前报表期间内单据状态非保存的汇总计划记录，fpm_reportplansum(汇总计划记录)
     * @param systemId 体系
     */
    private DynamicObjectCollection loadNoneSaveSumPlanRecord(Long systemId, DynamicObject[] dataEntities) {

        Set<Long> reportPeriodIdSet = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("reportperiod.id")).collect(Collectors.toSet());
        // Keeps every summary record of this system in the touched periods whose bill status is
        // not saved; its subplannum and unreportedplannum become the base values for the new
        // counts.
        return QueryServiceHelper.query("fpm_reportplansum", String.join(",", "id", "bodysys.id", "reportorg.id", "reportperiod.id", "reporttype.id", "billstatus", "planstatus", "subplannum", "unreportedplannum"), new QFilter[]{
                new QFilter("bodysys", "=", systemId),
                new QFilter("billstatus", "<>", ReportProcessStatus.SAVE.getValue()),
                new QFilter("reportperiod", "in", reportPeriodIdSet),
        });

    }

    /**
     * 加载当前体系下，计划状态为生效且为汇总计划、当前报表期间的单据
     * @param systemId 体系ID
     * @param dataEntities 当前流程操作的报表数据
     * @return 符合条件的所有汇总产生的单据
     */
    private DynamicObjectCollection loadEffectiveSumReport(Long systemId, DynamicObject[] dataEntities) {

        Set<Long> reportPeriodIdSet = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("reportperiod.id")).collect(Collectors.toSet());
        // Fetches only effective summary-plan reports; their summaryconfigsnp gives the config
        // snapshot each period is matched against.
        return QueryServiceHelper.query("fpm_report", String.join(",",
                "id", "bodysys.id", "reportorg.id", "reportperiod.id",
                "summaryconfigsnp", "auditdate"), new QFilter[]{
                new QFilter("bodysys", "=", systemId),
                new QFilter("reportplantype", "=", ReportPlanTypeEnum.SUMPLAN.getValue()),
                new QFilter("planstatus", "=", ReportPlanStatusEnum.EFFECTIVE.getValue()),
                new QFilter("reportperiod", "in", reportPeriodIdSet),
        });
    }

    /**
     * 加载每个待删除的报表所在的报表期间内, 汇总产生的报表数据使用的配置
     * @param noneSaveSumPlanRecordDyColl 同报表期间汇总计划记录
     * @param effectiveSumReportDyColl 当前所有生效状态的汇总报表
     * @return key-报表期间 value：汇总配置参数
     */
    private Map<Long, SumPlanParamConfig> loadReportPeriod2SummaryConfigMap(DynamicObjectCollection noneSaveSumPlanRecordDyColl, DynamicObjectCollection effectiveSumReportDyColl) {

        // With no summary records there is nothing to update, so no config is loaded at all.
        if (EmptyUtil.isEmpty(noneSaveSumPlanRecordDyColl)) {
            return new HashMap<>(0);
        }
        // 在汇总的状态为生效的来获取每个报表期间使用的配置快照
        Map<Long , Long > reportPeriod2SnapshotMap = effectiveSumReportDyColl.stream()
                .filter(dy -> EmptyUtil.isNoEmpty(dy.getLong("summaryconfigsnp")))
                .collect(Collectors.toMap(dy -> dy.getLong("reportperiod.id"), dy -> dy.getLong("summaryconfigsnp"),(a,b) -> a));
        // In the snapshot map above, when a period has several effective summary reports with
        // snapshots, the merge keeps the first one met, so each period maps to one snapshot.
        Map<Long, SumPlanParamConfig> reportPeriod2SummaryConfigMap = new HashMap<>(8);
        // 加载生效的汇总快照配置
        List<Long> snapshotIds = reportPeriod2SnapshotMap.values().stream().filter(EmptyUtil::isNoEmpty).distinct().collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(snapshotIds)) {
            List<SumPlanParamConfigInfo> sumPlanParamConfigInfoList = this.iSummaryConfigService.loadConfigInfoByIdList(snapshotIds);
            for (Map.Entry<Long, Long> entry : reportPeriod2SnapshotMap.entrySet()) {
                Long curReportPeriodId = entry.getKey();
                Long curSnapshotId = entry.getValue();
                // Each period gets a new config wrapping only the info entries of its own snapshot
                // id; for example, if snapshots 11 and 12 are loaded together and period A maps to
                // 11, A sees only the entries of 11.
                List<SumPlanParamConfigInfo> curSnapshotConfigInfoList = sumPlanParamConfigInfoList.stream().filter(info -> Objects.equals(info.getId(), curSnapshotId)).collect(Collectors.toList());
                SumPlanParamConfig curSummaryConfig = new SumPlanParamConfig();
                curSummaryConfig.setId(curSnapshotId);
                curSummaryConfig.setConfigInfoList(curSnapshotConfigInfoList);
                reportPeriod2SummaryConfigMap.put(curReportPeriodId, curSummaryConfig);
            }
        }
        // 从生效的快照中找不到的报表期间，使用启用的汇总配置
        Set<Long> systemIdSet = noneSaveSumPlanRecordDyColl.stream().map(dy -> dy.getLong("bodysys.id")).collect(Collectors.toSet());
        Set<Long> reportTypeIdSet = noneSaveSumPlanRecordDyColl.stream().map(dy -> dy.getLong("reporttype.id")).collect(Collectors.toSet());
        List<SumPlanParamConfig> sumPlanParamConfigList = this.iSummaryConfigService.loadEnableSumConfigBySystems(systemIdSet, reportTypeIdSet);
        Map<Long, List<DynamicObject>> reportPeriodGroup = noneSaveSumPlanRecordDyColl.stream().collect(Collectors.groupingBy(dy -> dy.getLong("reportperiod.id")));
        for (Map.Entry<Long, List<DynamicObject>> entry : reportPeriodGroup.entrySet()) {
            Long curReportPeriodId = entry.getKey();
            // A period already served by a snapshot keeps it; the enabled config is only a
            // fallback.
            if (reportPeriod2SummaryConfigMap.containsKey(curReportPeriodId)) {
                continue;
            }
            // The report type of the first record in the period is used for the whole period.
            Long reportTypeId = entry.getValue().get(0).getLong("reporttype.id");
            // Every enabled config whose getReportPeriodTypeIdS contains this type is put in turn,
            // so when several match, the last one wins; when none match, the period gets no config
            // and no rows.
            sumPlanParamConfigList.stream()
                    .filter(config -> config.getReportPeriodTypeIdS().contains(reportTypeId))
                    .forEach(config -> reportPeriod2SummaryConfigMap.put(curReportPeriodId, config));
        }
        return reportPeriod2SummaryConfigMap;
    }

    /**
     * 获取当前报表期间下汇总计划记录的已填报数、未填报数的更新数据
     * @param delReportIdMap 当前期间下待删除的报表id集合, key-填报组织id
     * @param reportPeriod2SumPlanRecordMap 各报表期间下的汇总计划记录
     * @param reportPeriod2SummaryConfigMap 各报表期间下使用的汇总配置
     * @return 汇总计划记录的更新参数（已填报数、未填报数、记录id）
     */
    private List<Object[]> getSumPlanRecordStatUpdateData(Long reportPeriodId,  Map<Long, Set<Long>> delReportIdMap, Map<Long, List<DynamicObject>> reportPeriod2SumPlanRecordMap, Map<Long, SumPlanParamConfig> reportPeriod2SummaryConfigMap) {
        // Without records or a config for the period there is nothing to recount, so no rows are
        // produced.
        if (!reportPeriod2SumPlanRecordMap.containsKey(reportPeriodId)|| ! reportPeriod2SummaryConfigMap.containsKey(reportPeriodId)) {
            return new ArrayList<>(0);
        }
        // 当前报表期间下的汇总计划记录
        List<DynamicObject> curSumPlanRecordDyColl = reportPeriod2SumPlanRecordMap.get(reportPeriodId);
        SumPlanParamConfig sumPlanParamConfig = reportPeriod2SummaryConfigMap.get(reportPeriodId);
        List<Object[]> updateSumPlanRecordParams = new ArrayList<>(curSumPlanRecordDyColl.size());
        for (DynamicObject sumPlanRecordDy : curSumPlanRecordDyColl) {
            Long sumOrgId = sumPlanRecordDy.getLong("reportorg.id");
            // 查找汇总组织下所有非汇总审核节点的子层组织id
            Set<Long> subReportOrgIdSet = sumPlanParamConfig.getConfigInfoList().stream()
                    .filter(info -> Objects.equals(sumOrgId, info.getOrgMemberId()))
                    .map(SumPlanParamConfigInfo::getAllChildren)
                    .flatMap(Collection::stream)
                    .filter(info -> !info.isSumAuditNode())
                    .map(SumPlanParamConfigInfo::getOrgMemberId)
                    .collect(Collectors.toSet());
            // A config entry whose org is the summary org contributes all its descendants except
            // summary audit nodes; only the deleted ids held under those org keys are counted.
            int deleteSubReportNum = subReportOrgIdSet.stream()
                    .filter(delReportIdMap::containsKey)
                    .mapToInt(subReportOrgId -> delReportIdMap.get(subReportOrgId).size()).sum();
            // Records with no deleted reports under their child orgs are left out of the batch.
            if (deleteSubReportNum <= 0) {
                continue;
            }
            int subPlanSumBeforeDel = sumPlanRecordDy.getInt("subplannum");
            int unreportedPlanNumBeforeDel = sumPlanRecordDy.getInt("unreportedplannum");
            // Both counts drop by the same amount; for example, subplannum 5, unreportedplannum 3
            // and two deleted reports under child orgs give the row {3, 1, id}.
            int subPlanSumAfterDel = subPlanSumBeforeDel - deleteSubReportNum;
            int unreportedPlanNumAfterDel = unreportedPlanNumBeforeDel - deleteSubReportNum;
            updateSumPlanRecordParams.add(new Object[] {subPlanSumAfterDel, unreportedPlanNumAfterDel, sumPlanRecordDy.getLong("id")});
        }

        return updateSumPlanRecordParams;
    }
}
