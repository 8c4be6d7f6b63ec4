/*
 * Checks a batch of plan-compilation reports before they are submitted. A report that fails gets
 * an error message and is dropped, so each later check sees only the reports that passed the
 * earlier ones. validate first stops the whole batch if the reports belong to more than one body
 * system. It then runs four filters in a fixed order: report type and deadline; the lock on the
 * parent main report, for sub-reports; unaudited sub-reports, for main reports; and effective
 * summary reports in the same period, for main reports. As a result each report collects at most
 * one message from the chained checks.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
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
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.helper.ReportMutexHelper;
import kd.tmc.fpm.business.helper.SumPlanRelationHelper;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.enums.ReportPlanTypeEnum;

/**
 * @Description 计划编制单据的提交校验器，要求如下：
 * <p>
 * 1. 当前报表对应表有尚未审核的子表，报表不允许提交
 * <p>
 * 2. 父主体填报状态锁定中，子主体-填报，报表不允许提交
 * <p>
 * 3. 当前单据所属的组织对应存在汇总单据，当前组织单据提交报错
 */
public class ReportPlanSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Every property path that the checks below read from the data entity is added here, so
        // that it is loaded together with the entity being validated.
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
        selector.add("reportplantype");
        selector.add("billno");
        selector.add("parenttemplate.id");
        return selector;
    }

    /**
     * 提交校验方法
     *
     * @param extendedDataEntities
     * @throws KDBizException
     */
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // 首先校验每个报表的体系是否一致，不一致则直接报错
        if (isManySystem(extendedDataEntities)) {
            return;
        }

        // Keeps only reports of the plan-compilation type whose declaration deadline has not
        // passed; the other reports are already marked with an error.
        List<ExtendedDataEntity> dataEntityList = verifyReport(extendedDataEntities);

        // Each step takes the survivors of the step before it, so this order decides which message
        // a report with several problems receives.
        dataEntityList = verifyParentReportIsEdit(dataEntityList);

        dataEntityList = verifySubReportIsAudited(dataEntityList);

        dataEntityList = verifyParentSumReportIsEnable(dataEntityList);
    }

    /**
     * Returns the reports that pass both the type check and the deadline check, keeping their
     * original order.
     */
    private List<ExtendedDataEntity> verifyReport(ExtendedDataEntity[] dataEntitys) {

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntitys.length);

        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject dy = dataEntity.getDataEntity();

            // The enum value is the first argument to Objects.equals, so a null reportplantype
            // simply fails the check and does not throw.
            if (!Objects.equals(ReportPlanTypeEnum.REPORTPLAN.getValue(), dy.getString("reportplantype"))) {

                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "提交失败，报表“%1$s”不是计划编制类型。", "ReportPlanSubmitValidator_6", "tmc-fpm-business"),
                        dy.getString("billno")));

                // Skipping to the next report here means a report of the wrong type never also
                // receives the deadline message.
                continue;
            }

            Date closeDate = dy.getDate("declaredeadline");
            // A negative result means the deadline lies strictly before the current instant; a
            // deadline equal to now still passes.
            if (closeDate.compareTo(new Date()) < 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("已超过“%1$s”的申报截止时间，暂不允许提交，请确认后再处理。", "ReportPlanSubmitValidator_1", "tmc-fpm-business",
                        new Object[0]), dy.getString("name")));
                continue;
            }

            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * 对于子表报表，需要校验父表报表是否处于锁定状态
     *
     * @param dataEntitys
     * @return
     */
    private List<ExtendedDataEntity> verifyParentReportIsEdit(List<ExtendedDataEntity> dataEntitys) {

        String isMainTableProp = "template.ismaintable";

        // Despite the variable name, this filter keeps the sub-reports (ismaintable false),
        // because only they have a parent main report to check.
        List<DynamicObject> mainTableReports = dataEntitys.stream()
                .map(ExtendedDataEntity::getDataEntity)
                // 子报表
                .filter(dataEntity -> !dataEntity.getBoolean(isMainTableProp))
                .collect(Collectors.toList());

        // If the batch holds only main reports, there is no parent to look up and the list is
        // returned unchanged.
        if (mainTableReports.isEmpty()) {
            return dataEntitys;
        }

        // 子报表对象，父报表信息，批量操作
        Map<Long, DynamicObject> parentReportMap = ReportRepository.queryParentReports(mainTableReports);

        // Building a set means that several sub-reports under the same parent cause only one lock
        // lookup for that parent.
        Set<Long> parentIds = parentReportMap.values().stream().map(d -> d.getLong("id"))
                .collect(Collectors.toSet());

        // key：父报表ID，value：父报表是否未被锁定
        Map<Long, Boolean> validatorMap = ReportMutexHelper.batchMainReportLockValidators(parentIds);

        // Collects the parents whose lock check returned false, that is, the parents that are
        // currently locked.
        List<Long> failedParentIds = validatorMap.entrySet().stream()
                .filter(e -> !e.getValue())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        // If no parent is locked, every report passes, and the name and user queries below are
        // skipped.
        if (failedParentIds.isEmpty()) {
            return dataEntitys;
        }

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntitys.size());

        // 批量获取父报表名称
        DynamicObjectCollection parentReports = QueryServiceHelper.query("fpm_report",
                "id,name", new QFilter("id", "in", failedParentIds).toArray());

        // The keys come from a query by primary id, so they are unique and toMap sees no duplicate
        // keys.
        Map<Long, String> parentMap =
                parentReports.stream()
                        .collect(Collectors.toMap(d -> d.getLong("id"), d -> d.getString("name")));

        // key : 单据ID ; value : 用户名称
        Map<String, String> lockMainReportMap = ReportMutexHelper
                .batchGetMutexUserNameByOpKey(failedParentIds.stream().map(Object::toString).collect(Collectors.toList()),
                        "lockMainReport", "fpm_report");

        // 遍历每个子表报表，提示语定位到每个子表报表
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject report = dataEntity.getDataEntity();
            // parentReportMap is keyed by the sub-report's own id. A main report, or a sub-report
            // with no parent found, therefore gets null and passes.
            DynamicObject parentReport = parentReportMap.get(report.getLong("id"));
            if (parentReport == null) {
                dataEntityList.add(dataEntity);
                continue;
            }
            long parentId = parentReport.getLong("id");
            Boolean validate = validatorMap.get(parentId);
            // A null result means no lock result was returned for this parent, and the report is
            // treated the same as one whose parent is editable.
            if (validate == null || validate) {
                // 父主体的主表可以编辑
                dataEntityList.add(dataEntity);
                continue;
            }

            String mainReportName = parentMap.get(parentId);

            String message;

            // The lookup key is a String because the mutex query was given the parent ids as
            // strings.
            String userName = lockMainReportMap.get(String.valueOf(parentId));
            if (EmptyUtil.isNoEmpty(userName)) {
                // 有人在编辑父表
                message = String.format(ResManager.loadKDString("用户“%1$s”正在编辑“%2$s”所对应的主表“%3$s”，退出主表编辑方可提交本报表。", "ReportPlanSubmitValidator_4", "tmc-fpm-business",
                        new Object[0]), userName, report.getString("name"), mainReportName);

            } else {
                // 没人在编辑父表就只提示锁定
                message = String.format(ResManager.loadKDString("“%1$s”所对应的主表“%2$s”正在编辑中，退出主表编辑才能提交本报表。", "ReportPlanSubmitValidator_0", "tmc-fpm-business",
                        new Object[0]), report.getString("name"), mainReportName);
            }

            // The failing report is not added to dataEntityList, so the later checks never see it.
            addErrorMessage(dataEntity, message);
        }

        return dataEntityList;
    }

    /**
     * 子表报表是否审核的校验方法，当前校验逻辑为：先取主表报表，再批量查询其未审核的子表报表
     *
     * @param dataEntitys
     * @return
     */
    private List<ExtendedDataEntity> verifySubReportIsAudited(List<ExtendedDataEntity> dataEntitys) {

        String isMainTableProp = "template.ismaintable";

        // Only main reports can have sub-reports, so only they go through this check.
        List<ExtendedDataEntity> mainReports = dataEntitys.stream()
                .filter(d -> d.getDataEntity().getBoolean(isMainTableProp))
                .collect(Collectors.toList());

        if (mainReports.isEmpty()) {
            return dataEntitys;
        }

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntitys.size());

        // This map is used only to test whether a report is a main report, inside the loop below.
        Map<Object, ExtendedDataEntity> mainReportMap =
                mainReports.stream().collect(Collectors.toMap(ExtendedDataEntity::getBillPkId, d -> d));

        List<DynamicObject> reports =
                mainReports.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());

        // key : 报表ID ; value : 未审核的子表报表
        Map<Long, List<DynamicObject>> subReportMap = ReportRepository.querySubReportIds(reports,
                new QFilter("billstatus", "!=", BillStatus.AUDITED.getNumber()));

        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject report = dataEntity.getDataEntity();
            long reportId = report.getLong("id");

            if (!mainReportMap.containsKey(reportId)) {
                dataEntityList.add(dataEntity);
                continue;
            }

            // If the query found no unaudited sub-report for this id, the result is null or empty
            // and the report passes.
            List<DynamicObject> unAuditSubReportList = subReportMap.get(reportId);

            if (EmptyUtil.isEmpty(unAuditSubReportList)) {
                dataEntityList.add(dataEntity);
                continue;
            }

            // The names are joined with commas; for example, unaudited sub-reports "A" and "B"
            // appear in the message as "A,B".
            String subNameList = unAuditSubReportList.stream().map(o -> o.getString("name"))
                    .collect(Collectors.joining(","));

            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("“%1$s”所对应的“%2$s”尚未审核，请确认所有子表均已审核后，才能提交本报表。", "ReportPlanSubmitValidator_2", "tmc-fpm-business",
                    new Object[0]), report.getString("name"), subNameList)
            );

        }

        return dataEntityList;
    }

    /**
     * 当前单据所属的组织对应存在汇总单据，当前组织单据提交报错
     */
    public List<ExtendedDataEntity> verifyParentSumReportIsEnable(List<ExtendedDataEntity> extendedDataEntities) {

        String isMainTableProp = "template.ismaintable";
        // 这里只需要主表的单据，子表不需要验证
        List<ExtendedDataEntity> mainReports = extendedDataEntities.stream()
                .filter(d -> d.getDataEntity().getBoolean(isMainTableProp))
                .collect(Collectors.toList());

        if (mainReports.isEmpty()) {
            return extendedDataEntities;
        }

        Map<Object, ExtendedDataEntity> mainReportMap =
                mainReports.stream()
                        .collect(Collectors.toMap(ExtendedDataEntity::getBillPkId, d -> d));

        // The system id is read from the first main report only. isManySystem has already ensured
        // that every report in the batch shares one system.
        DynamicObject reportPlan = mainReports.get(0).getDataEntity();
        // 直接按照计划编制的体系查询业务数据
        Long systemId = reportPlan.getLong("bodysys.id");
        // 加载当前批次数据对应的编制期间下的生效的汇总单据
        DynamicObjectCollection effectiveSumReportDyColl = loadEffectiveSumReport(systemId, mainReports);
        // key = 编制期间id , value={组织id}
        Map<Long, Set<Long>> reportPeriod2EffectiveSumOrgIdMap = loadReportPeriod2EffectiveSumOrgIdMap(effectiveSumReportDyColl);
        // key = 编制期间id , value=该编制期间的所有汇总方案快照信息
        Map<Long, List<SumPlanParamConfig>> reportPeriod2SummaryConfigSnapshotMap = loadReportPeriod2SummaryConfigSnapshotMap(effectiveSumReportDyColl);

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(extendedDataEntities.size());

        // Sub-reports pass this check unchanged; main reports are kept only if no effective
        // summary report blocks them.
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject report = dataEntity.getDataEntity();
            long reportId = report.getLong("id");

            if (!mainReportMap.containsKey(reportId)) {
                dataEntityList.add(dataEntity);
                continue;
            }
            // 此值为false，证明这条单据不通过不用加到集合中
            Boolean validFlag = validateIfExistEnableParentSumBill(dataEntity, reportPeriod2SummaryConfigSnapshotMap, reportPeriod2EffectiveSumOrgIdMap);
            // A false result means an error message has already been attached, so the report is
            // simply left out.
            if (validFlag) {
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }

    /**
     * 校验包含父汇总主体的生效单据
     * 当前编报期间对应为含汇总主体的编制方案时，汇总到该主体下的编报主体不允许进行编制
     *
     * @param extendedDataEntity
     * @return
     */
    private boolean validateIfExistEnableParentSumBill(ExtendedDataEntity extendedDataEntity,
                                                       Map<Long, List<SumPlanParamConfig>> reportPeriod2SummaryConfigSnapshotMap,
                                                       Map<Long, Set<Long>> reportPeriod2EffectiveSumOrgIdMap) {

        DynamicObject dataEntity = extendedDataEntity.getDataEntity();

        // Sub-reports always pass, so the method can be given any report; the caller, however,
        // passes only main reports.
        if (!dataEntity.getBoolean("template.ismaintable")) {
            // 子表单据不进行校验，默认为不用拦截
            return true;
        }

        Long reportPeriodId = dataEntity.getLong("reportperiod.id");

        // 不存在有效汇总单据的编制单据均可允许填报
        if (!reportPeriod2EffectiveSumOrgIdMap.containsKey(reportPeriodId)) {
            // If no effective summary report with a snapshot exists for this period, nothing can
            // block the report.
            return true;
        }

        // 当前报表所属编报主体
        Long reportOrgId = dataEntity.getLong("reportorg.id");
        String periodName = dataEntity.getString("reportperiod.name");

        // Both maps are grouped by period from the same rows with a non-empty snapshot id, so this
        // period is also a key of the snapshot map used next.
        Set<Long> effectiveSumOrgIdSet = reportPeriod2EffectiveSumOrgIdMap.get(reportPeriodId);

        // 判断当前汇总方案参数是否包含自己
        boolean orgNotInConfig = reportPeriod2SummaryConfigSnapshotMap.get(reportPeriodId)
                .stream()
                .map(SumPlanParamConfig::getConfigInfoList)
                .flatMap(Collection::stream)
                .filter(info -> !info.isSumAuditNode())
                .map(SumPlanParamConfigInfo::getOrgMemberId)
                .noneMatch(orgId -> Objects.equals(reportOrgId, orgId));
        // The flag is true when no snapshot of the period lists this org as a member that is not a
        // summary audit node. Such an org is blocked outright, whatever its parents are.
        if (orgNotInConfig) {
            addErrorMessage(extendedDataEntity, String.format(
                    ResManager.loadKDString("当前编报主体对应的编制期间%1$s已存在生效的汇总编报处理单，当前计划单据不允许提交或审核。", "ReportPlanSubmitValidator_7",
                            "tmc-fpm-business"), periodName));
            return false;
        }
        // Each snapshot is checked on its own. For example, if snapshot 5 places org 30 under
        // summary org 20, and org 20 has an effective summary report in this period, org 30 is
        // blocked.
        for (SumPlanParamConfig snapshotConfig : reportPeriod2SummaryConfigSnapshotMap.get(reportPeriodId)) {
            // When a snapshot lists the same org member more than once, the first entry is kept,
            // so the map can be built without a duplicate-key failure.
            Map<Long, SumPlanParamConfigInfo> sumPlanParamConfigInfoMap = snapshotConfig.getConfigInfoList()
                    .stream()
                    .collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity(), (a, b) -> a));
            List<Long> allParentSumOrgIds = SumPlanRelationHelper.listAllParentSumOrgId(reportOrgId, sumPlanParamConfigInfoMap);
            // The report is blocked if any parent summary org returned by SumPlanRelationHelper
            // owns an effective summary report in the same period.
            boolean existEffectiveParent = allParentSumOrgIds.stream().anyMatch(effectiveSumOrgIdSet::contains);
            if (existEffectiveParent) {
                // 提示信息: 当前编报主体对应的编制期间存在含有汇总主体的编制方案,当前计划单据不允许提交
                addErrorMessage(extendedDataEntity, String.format(
                        ResManager.loadKDString("当前编报主体对应的编制期间%1$s已存在生效的汇总编报处理单，当前计划单据不允许提交或审核。", "ReportPlanSubmitValidator_7",
                                "tmc-fpm-business"), periodName));
                return false;
            }
        }

        // Reached only when the org is a member of some snapshot and none of its parent summary
        // orgs has an effective summary report in any snapshot.
        return true;
    }

    /**
     * @param systemId                体系ID
     * @param extendedDataEntitieList 当前批次的主表报表
     * @return
     */
    private DynamicObjectCollection loadEffectiveSumReport(Long systemId, List<ExtendedDataEntity> extendedDataEntitieList) {
        // 一个批次对应多条数据，可能为期间、可能为编报主体、可能为期间+编报主体
        // 先校验是否存在主表，不存在主表则不必查询同方案下已存在的汇总单据，肯定不需要做处理
        boolean noneExistMainTable = extendedDataEntitieList.stream()
                .map(ExtendedDataEntity::getDataEntity)
                .noneMatch(dataEntity -> dataEntity.getBoolean("template.ismaintable"));
        // An empty collection makes both loaders below return empty maps, and then every main
        // report passes.
        if (noneExistMainTable) {
            return new DynamicObjectCollection();
        }
        // Each period is queried only once, even when several main reports of the batch share it.
        List<Long> reportPeriodIds = extendedDataEntitieList.stream()
                .map(ExtendedDataEntity::getDataEntity)
                // 提取编制期间范围仅限主表报表
                .filter(dataEntity -> dataEntity.getBoolean("template.ismaintable"))
                .map(dy -> dy.getLong("reportperiod.id"))
                .distinct()
                .collect(Collectors.toList());
        // 查询当前正在编报的单据的编制期间所存在的计划编制的汇总单据
        return QueryServiceHelper.query("fpm_report",
                String.join(",", "id", "reportorg.id", "reportperiod.id", "summaryconfigsnp"),
                new QFilter[]{
                        new QFilter("bodysys", "=", systemId),
                        new QFilter("reportplantype", "=", ReportPlanTypeEnum.SUMPLAN.getValue()),
                        new QFilter("planstatus", "=", ReportPlanStatusEnum.EFFECTIVE.getValue()),
                        new QFilter("reportperiod", "in", reportPeriodIds)}
        );
    }

    /**
     * Maps each period to the orgs that own an effective summary report with a snapshot. For
     * example, rows (period 1, org 10, snapshot 5) and (period 1, org 11, snapshot 6) give {1:
     * {10, 11}}.
     */
    private Map<Long, Set<Long>> loadReportPeriod2EffectiveSumOrgIdMap(DynamicObjectCollection effectiveSumReportDyColl) {
        // Without any snapshot id there is nothing to group, so an empty map is returned.
        if (!needLoadSnapshotData(effectiveSumReportDyColl)) {
            return new HashMap<>(0);
        }
        // key = 编制期间，value = 生效含有汇总主体的列表
        return effectiveSumReportDyColl.stream()
                .filter(dy -> EmptyUtil.isNoEmpty(dy.getLong("summaryconfigsnp")))
                .collect(Collectors.groupingBy(
                        dy -> dy.getLong("reportperiod.id"),
                        Collectors.mapping(dy -> dy.getLong("reportorg.id"), Collectors.toSet())
                ));
    }

    /**
     * key = reportPeriodId , value=该编制期间的所有汇总方案快照信息
     *
     * @param effectiveSumReportDyColl
     * @return key=reportPeriodId , value=该编制期间的所有汇总方案快照信息
     */
    private Map<Long, List<SumPlanParamConfig>> loadReportPeriod2SummaryConfigSnapshotMap(DynamicObjectCollection effectiveSumReportDyColl) {
        // Returns an empty map when no summary report carries a snapshot, which keeps it
        // consistent with the org map built from the same rows.
        if (!needLoadSnapshotData(effectiveSumReportDyColl)) {
            return new HashMap<>(0);
        }
        // 当前编制期间所有生效的汇总单据的数据，查询汇总方案快照的参数进行校验
        List<Long> snapshotIds = effectiveSumReportDyColl.stream()
                .map(dy -> dy.getLong("summaryconfigsnp"))
                .filter(EmptyUtil::isNoEmpty)
                .distinct()
                .collect(Collectors.toList());
        // key = reportPeriodId , value=summaryConfigSnapShotId
        Map<Long, Set<Long>> reportPeriod2SnapshotMap = effectiveSumReportDyColl.stream()
                // 去除无快照数据的
                .filter(dy -> EmptyUtil.isNoEmpty(dy.getLong("summaryconfigsnp")))
                .collect(Collectors.groupingBy(
                        dy -> dy.getLong("reportperiod.id"),
                        Collectors.mapping(dy -> dy.getLong("summaryconfigsnp"), Collectors.toSet())
                ));
        // The summary-config service comes from the service factory and is asked once for the
        // whole batch of snapshots.
        ISummaryConfigService iSummaryConfigService = FpmServiceFactory.getBizService(ISummaryConfigService.class);
        // A single load covers every distinct snapshot id. Its results are then split per snapshot
        // in the loop below.
        List<SumPlanParamConfigInfo> sumPlanParamConfigInfoList = iSummaryConfigService.loadConfigInfoByIdList(snapshotIds);
        // key=reportPeriodId , value=该编制期间的所有汇总方案快照信息
        Map<Long, List<SumPlanParamConfig>> reportPeriod2SummaryConfigMap = new HashMap<>(reportPeriod2SnapshotMap.size());
        for (Map.Entry<Long, Set<Long>> entry : reportPeriod2SnapshotMap.entrySet()) {
            // computeIfAbsent creates one list per period. A period with snapshots {5, 6} ends up
            // holding two configs.
            List<SumPlanParamConfig> curSummaryConfigList = reportPeriod2SummaryConfigMap.computeIfAbsent(entry.getKey(), val -> new ArrayList<>(1));
            for (Long curSnapshotId : entry.getValue()) {
                // A config info is assigned to a snapshot when its id equals the snapshot id. A
                // snapshot with no matching info gets an empty list and contributes no members.
                List<SumPlanParamConfigInfo> curSnapshotConfigInfoList = sumPlanParamConfigInfoList.stream()
                        .filter(info -> Objects.equals(info.getId(), curSnapshotId))
                        .collect(Collectors.toList());
                // Each snapshot becomes one SumPlanParamConfig, so
                // validateIfExistEnableParentSumBill can look up parent orgs one snapshot at a
                // time.
                SumPlanParamConfig curSummaryConfig = new SumPlanParamConfig();
                curSummaryConfig.setId(curSnapshotId);
                curSummaryConfig.setConfigInfoList(curSnapshotConfigInfoList);
                curSummaryConfigList.add(curSummaryConfig);
            }
        }
        return reportPeriod2SummaryConfigMap;
    }

    /**
     * Returns true only if at least one effective summary report row has a non-empty snapshot id.
     * Both snapshot loaders depend on this test.
     */
    private boolean needLoadSnapshotData(DynamicObjectCollection effectiveSumReportDyColl) {
        List<Long> snapshotIds = effectiveSumReportDyColl.stream()
                .map(dy -> dy.getLong("summaryconfigsnp"))
                .filter(EmptyUtil::isNoEmpty)
                .distinct()
                .collect(Collectors.toList());
        return EmptyUtil.isNoEmpty(snapshotIds);
    }

    private boolean isManySystem(ExtendedDataEntity[] extendedDataEntities) {
        // 这里把所有的体系都拿出来
        Set<Long> systemIdSet = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(dy -> dy.getLong("bodysys.id"))
                .collect(Collectors.toSet());
        // With two or more systems, for example reports in systems 1 and 2, every report receives
        // the same message and validate stops before any other check.
        if (systemIdSet.size() > 1) {
            for (ExtendedDataEntity dataEntity : extendedDataEntities) {
                addErrorMessage(dataEntity, ResManager.loadKDString("多个报表提交应为同一体系下。", "ReportPlanSubmitValidator_5", "tmc-fpm-business",
                        new Object[0]));
            }
            return true;
        }
        // A single system, or an empty batch, lets validate continue with the chained checks.
        return false;
    }
}
