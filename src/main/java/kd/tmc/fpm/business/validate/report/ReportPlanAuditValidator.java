/*
 * Checks a batch of report plans before audit. validate first rejects the whole batch when the
 * entries span more than one bodysys. It then runs one query for effective summary-plan reports in
 * that system, limited to the periods of main-table entries. From those rows it builds two maps
 * keyed by period: reporting org ids, and snapshot configs loaded through ISummaryConfigService.
 * Both maps use the same filter, rows with a non-empty summaryconfigsnp, so they share a key set.
 * Each entry of the plan-compilation type is then checked against both maps.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.helper.SumPlanRelationHelper;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.enums.ReportPlanTypeEnum;

public class ReportPlanAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the fields that the validation below reads from each entity.
        List<String> selector = super.getSelector();
        selector.add("informant");
        selector.add("initflag");
        selector.add("bodysys.id");
        selector.add("reportperiod.reporttype.id");
        selector.add("reportperiod.id");
        selector.add("reportperiod.name");
        selector.add("name");
        selector.add("declaredeadline");
        selector.add("template.templatetype");
        selector.add("template.ismaintable");
        selector.add("reportorg.id");
        selector.add("templatebak.templateid");
        selector.add("reportperiod.id");
        selector.add("reportplantype");
        selector.add("parenttemplate");
        selector.add("billno");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // isManySystem has already put an error on every entity, so nothing further is checked.
        if (isManySystem(extendedDataEntities)){
            // 多个体系不会执行后续校验
            return;
        }
        // The first entity's system stands for the batch, because isManySystem has just shown that
        // every entity shares one bodysys id.
        DynamicObject randomReportPlan = extendedDataEntities[0].getDataEntity();
        Long systemId = randomReportPlan.getLong("bodysys.id");
        DynamicObjectCollection effectiveSumReportDyColl = loadEffectiveSumReport(systemId, extendedDataEntities);

        Map<Long, Set<Long>> reportPeriod2EffectiveSumOrgIdMap = loadReportPeriod2EffectiveSumOrgIdMap(effectiveSumReportDyColl);
        Map<Long, List<SumPlanParamConfig>> reportPeriod2SummaryConfigSnapshotMap = loadReportPeriod2SummaryConfigSnapshotMap(effectiveSumReportDyColl);

        for (ExtendedDataEntity dataEntity : extendedDataEntities){
            DynamicObject dy = dataEntity.getDataEntity();
            // Entries of any other type get an error and skip the parent check. Every remaining
            // entry is checked on its own, so one failure does not stop the others.
            if (!Objects.equals(ReportPlanTypeEnum.REPORTPLAN.getValue(), dy.getString("reportplantype"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("审核失败，报表“%1$s”不是计划编制类型。", "ReportPlanAuditValidator_2", "tmc-fpm-business", new Object[0]), dy.getString("billno")));
                continue;
            }
            validateIfExistEnableParentSumBill(dataEntity, reportPeriod2SummaryConfigSnapshotMap, reportPeriod2EffectiveSumOrgIdMap);
        }
    }

    /**
     * 是否多个体系；
     * 如果存在多体系，全部报表执行失败，且不再执行后续校验；
     *
     * @param extendedDataEntities
     * @return
     */
    private boolean isManySystem(ExtendedDataEntity[] extendedDataEntities){
        // Collects distinct bodysys ids. A null id counts as a distinct value in the set.
        Set<Long> systemIdSet = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(dy -> dy.getLong("bodysys.id"))
                .collect(Collectors.toSet());
        // For example, ids {1, 2} give a set size of 2, so every entity gets the same error and
        // true is returned.
        if (systemIdSet.size() > 1){
            for (ExtendedDataEntity dataEntity : extendedDataEntities){
                addErrorMessage(dataEntity, ResManager.loadKDString("多个报表审核应为同一体系下。", "ReportPlanAuditValidator_1", "tmc-fpm-business",new Object[0]));
            }
            return true;
        }
        return false;
    }

    /**
     * 判断是否存在生效的上级编报处理单，存在则返回 false
     * 上级编报处理单，判断范围：编报期间、当前编报主体下存在生效的计划编报处理单
     *
     * @param extendedDataEntity
     * @param reportPeriod2SummaryConfigSnapshotMap
     * @param reportPeriod2EffectiveSumOrgIdMap
     * @return
     */
    private boolean validateIfExistEnableParentSumBill(ExtendedDataEntity extendedDataEntity,
                                                       Map<Long, List<SumPlanParamConfig>> reportPeriod2SummaryConfigSnapshotMap,
                                                       Map<Long, Set<Long>> reportPeriod2EffectiveSumOrgIdMap){
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // 编报模板不是主表，不校验
        if (!dataEntity.getBoolean("template.ismaintable")){
            return true;
        }

        Long reportPeriodId = dataEntity.getLong("reportperiod.id");
        // The period is a key only when an effective summary report with a non-empty snapshot
        // exists for it.
        if (!reportPeriod2EffectiveSumOrgIdMap.containsKey(reportPeriodId)) {
            // 当前报表的期间，下不存在生效的汇总编报处理单，不校验
            return true;
        }

        // Because both maps are built from the same filtered rows, a period found in the org map
        // also has a snapshot list, so the get calls below return non-null.
        Long reportOrgId = dataEntity.getLong("reportorg.id");
        String periodName = dataEntity.getString("reportperiod.name");
        // 生效的汇总编报处理单编报组织
        Set<Long> effectiveSumOrgIdSet = reportPeriod2EffectiveSumOrgIdMap.get(reportPeriodId);
        // 当前编报组织是否在配置中
        boolean orgNotInConfig = reportPeriod2SummaryConfigSnapshotMap.get(reportPeriodId).stream()
                .map(SumPlanParamConfig::getConfigInfoList)
                .flatMap(Collection::stream)
                .filter(info -> !info.isSumAuditNode())
                .map(SumPlanParamConfigInfo::getOrgMemberId)
                .noneMatch(orgId -> Objects.equals(reportOrgId, orgId));
        // The org appears in no non-audit-node config info of any snapshot for this period. With
        // an effective summary already in place, that blocks the entry.
        if (orgNotInConfig){
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("当前编报主体对应的编报期间%1$s已存在生效的汇总编报处理单，当前计划单据不允许提交或审核。",
                    "ReportPlanSubmitValidator_7", "tmc-fpm-business", new Object[0]), periodName));
            return false;
        }

        // 计划编制：当前编报组织，存在生效的上级编报处理单，不允许提交或审核
        for (SumPlanParamConfig snapshotConfig : reportPeriod2SummaryConfigSnapshotMap.get(reportPeriodId)){
            // 按编报组织构建配置单的子项集合
            Map<Long, SumPlanParamConfigInfo> sumPlanParamConfigInfoMap = snapshotConfig.getConfigInfoList().stream()
                    .collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity(), (a, b) ->a));
            // 当前编报组织全部的上级
            List<Long> allParentSumOrgIds = SumPlanRelationHelper.listAllParentSumOrgId(reportOrgId, sumPlanParamConfigInfoMap);
            // An ancestor of the reporting org that owns an effective summary report blocks the
            // entry. For example, org 30 with parent 20 in the snapshot and effective orgs {20}
            // gives an error. When config infos repeat an org id, the toMap merge keeps the first
            // one. Each snapshot is walked on its own, so the first snapshot that matches ends the
            // check.
            boolean existEffectiveParent = allParentSumOrgIds.stream().anyMatch(effectiveSumOrgIdSet::contains);
            if (existEffectiveParent){
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("当前编报主体对应的编报期间%1$s已存在生效的汇总编报处理单，当前计划单据不允许提交或审核。",
                        "ReportPlanSubmitValidator_7", "tmc-fpm-business", new Object[0]), periodName));
                return false;
            }
        }

        // Reached when the org is configured and no ancestor in any snapshot has an effective
        // summary.
        return true;
    }

    /**
     * 加载当前体系下，主表编报期间内状态为生效的汇总编报处理单
     *
     * @param systemId
     * @param extendedDataEntities
     * @return
     */
    private DynamicObjectCollection loadEffectiveSumReport(Long systemId,
                                                           ExtendedDataEntity[] extendedDataEntities){
        // 没有主表，不校验
        boolean noneExistMainTable = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .noneMatch(dataEntity -> dataEntity.getBoolean("template.ismaintable"));
        // With no main-table entry there is no period to query. The empty result makes both maps
        // empty.
        if (noneExistMainTable){
            return new DynamicObjectCollection();
        }
        // 记录主表的期间集合
        List<Long> reportPeriodIds = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .filter(dataEntity -> dataEntity.getBoolean("template.ismaintable"))
                .map(dy -> dy.getLong("reportperiod.id"))
                .distinct()
                .collect(Collectors.toList());

        // Reads only the columns that the two map builders need. The rows are summary-plan reports
        // in effective status, in the same system and in the main-table periods.
        return QueryServiceHelper.query("fpm_report",
                String.join(",", "id", "reportorg.id", "reportperiod.id", "summaryconfigsnp"),
                new QFilter[]{
                        new QFilter("bodysys", "=", systemId),
                        new QFilter("reportplantype", "=", ReportPlanTypeEnum.SUMPLAN.getValue()),
                        new QFilter("planstatus", "=", ReportPlanStatusEnum.EFFECTIVE.getValue()),
                        new QFilter("reportperiod", "in", reportPeriodIds),
                });
    }

    /**
     * 当前体系生效的汇总编报处理单，按编报期间分组，统计编报组织
     *
     * @param effectiveSumReportDyColl
     * @return
     */
    private Map<Long, Set<Long>> loadReportPeriod2EffectiveSumOrgIdMap(DynamicObjectCollection effectiveSumReportDyColl){
        // With no snapshot id in any row, the map is empty, so every period is skipped at the
        // containsKey check.
        if (!needLoadSnapshotData(effectiveSumReportDyColl)){
            // 汇总编报处理单的启用快照为空，不执行后续流程
            return new HashMap<>(0);
        }

        // Rows without a snapshot id are left out here as well, which keeps this map's keys in
        // line with the snapshot map.
        return effectiveSumReportDyColl.stream()
                .filter(dy -> EmptyUtil.isNoEmpty(Long.valueOf(dy.getLong("summaryconfigsnp"))))
                .collect(Collectors.groupingBy(dy -> dy.getLong("reportperiod.id"),
                        Collectors.mapping(dy -> dy.getLong("reportorg.id"), Collectors.toSet())));
    }

    /**
     * 当前体系生效的汇总编报处理单，按编报期间分组
     *
     * @param effectiveSumReportDyColl
     * @return
     */
    private Map<Long, List<SumPlanParamConfig>> loadReportPeriod2SummaryConfigSnapshotMap(DynamicObjectCollection effectiveSumReportDyColl){
        // Skips the service call when no row carries a snapshot id.
        if (!needLoadSnapshotData(effectiveSumReportDyColl)){
            // 汇总编报处理单的启用快照为空，不执行后续流程
            return new HashMap<>(0);
        }

        // Distinct non-empty snapshot ids are gathered so that all config infos load in one
        // service call.
        List<Long> snapshotIds = effectiveSumReportDyColl.stream()
                .map(dy -> dy.getLong("summaryconfigsnp"))
                .filter(EmptyUtil::isNoEmpty)
                .distinct()
                .collect(Collectors.toList());

        // key：编报期间、value：生效的快照
        Map<Long, Set<Long>> reportPeriod2SnapshotMap = effectiveSumReportDyColl.stream()
                .filter(dy -> EmptyUtil.isNoEmpty(Long.valueOf(dy.getLong("summaryconfigsnp"))))
                .collect(Collectors.groupingBy(dy -> dy.getLong("reportperiod.id"),
                        Collectors.mapping(dy -> dy.getLong("summaryconfigsnp"), Collectors.toSet())));

        ISummaryConfigService iSummaryConfigService = FpmServiceFactory.getBizService(ISummaryConfigService.class);
        // Config infos for every snapshot arrive as one flat list. Below they are matched back to
        // a snapshot by comparing each info's id with the snapshot id.
        List<SumPlanParamConfigInfo> sumPlanParamConfigInfoList = iSummaryConfigService.loadConfigInfoByIdList(snapshotIds);

        Map<Long, List<SumPlanParamConfig>> reportPeriod2SummaryConfigMap = new HashMap<>(reportPeriod2SnapshotMap.size());
        for (Map.Entry<Long, Set<Long>> entry : reportPeriod2SnapshotMap.entrySet()){
            // 当前编报期间下，生效的汇总编报处理单的启用快照配置
            List<SumPlanParamConfig> curSummaryConfigList = reportPeriod2SummaryConfigMap.computeIfAbsent(entry.getKey(), val -> new ArrayList<>(1));
            // Each snapshot of the period becomes its own SumPlanParamConfig. For example, period
            // 5 with snapshots {100, 101} yields two configs, each holding only the infos whose id
            // matches.
            for (Long curSnapshotId : entry.getValue()){
                // 当前快照记录的子项集合
                List<SumPlanParamConfigInfo> curSnapshotConfigInfoList = sumPlanParamConfigInfoList.stream()
                        .filter(info -> Objects.equals(info.getId(), curSnapshotId))
                        .collect(Collectors.toList());


                // A snapshot with no matching infos still yields a config with an empty list. Such
                // a config adds no org to the orgNotInConfig check.
                SumPlanParamConfig curSummaryConfig = new SumPlanParamConfig();
                curSummaryConfig.setId(curSnapshotId);
                curSummaryConfig.setConfigInfoList(curSnapshotConfigInfoList);

                curSummaryConfigList.add(curSummaryConfig);
            }
        }

        return reportPeriod2SummaryConfigMap;
    }

    /**
     * 是否需要加载快照数据；
     * 没有加载的必要：汇总编报处理单的“启用快照”配置为空；
     *
     * @param effectiveSumReportDyColl
     * @return true：需要加载快照数据
     */
    private boolean needLoadSnapshotData(DynamicObjectCollection effectiveSumReportDyColl){
        // Uses the same extraction as loadReportPeriod2SummaryConfigSnapshotMap, and skips rows
        // with an empty snapshot id.
        List<Long> snapshotIds = effectiveSumReportDyColl.stream()
                .map(dy -> dy.getLong("summaryconfigsnp"))
                .filter(EmptyUtil::isNoEmpty)
                .distinct()
                .collect(Collectors.toList());

        // An empty collection of rows also yields false, so both maps come back empty.
        return EmptyUtil.isNoEmpty(snapshotIds);
    }

}
