/*
 * Submits reports, either one report through a single-report route or many reports in batches, and
 * then reconciles the operation result with failures collected along the way. process decides
 * whether detail-template reports must be serialised per reporting period under a distributed
 * lock. submitProcess does the actual submit, choosing between the OP single-report route, a
 * threaded batch route and a plain batch route of five. Errors from the threaded route are
 * gathered in execResult. onReturnOperation later turns them into error entries and removes those
 * reports from the success ids.
 */
package kd.tmc.fpm.business.opservice.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.business.service.innertrade.IReportInnerTradeCheckService;
import kd.tmc.fpm.business.service.innertrade.impl.ReportInnerTradeCheckServiceImpl;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;

public class ReportPlanSubmitService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(ReportPlanSubmitService.class);
    private ReportBizService reportBizService;
    private final IDataSaveService dataSaveService;
    private ITemplateRepository iTemplateRepository;
    private IReportInnerTradeCheckService iReportInnerTradeCheckService;

    // 执行异常
    private Map<Long, String> execResult;

    public ReportPlanSubmitService() {
        this.execResult = new HashMap<>();
        this.reportBizService = new ReportBizService();
        this.dataSaveService = new DataSaveServiceImpl();
        this.iTemplateRepository = new TemplateRepository();
        this.iReportInnerTradeCheckService = new ReportInnerTradeCheckServiceImpl();
    }

    @Override
    public List<String> getSelector() {
        // The dotted paths are read back through getString/getLong with the same paths in process,
        // setZeroReport and submitProcess, so removing one breaks those reads.
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("billno");
        selector.add("informant");
        selector.add("reportperiod.id");
        selector.add("reportperiod.name");
        selector.add("zeroreport");
        selector.add("templatebak.id");
        selector.add("templatebak.templatetype");
        selector.add("reportperiod.reporttype.id");
        selector.add("bodysys.id");
        return selector;
    }

    public void process(DynamicObject[] dynamicObjects) throws KDException {

        // When no lock is needed, every report goes through a single submitProcess call.
        if (!ReportHelper.needLockIfExistInnerTrade(dynamicObjects)) {
            submitProcess(dynamicObjects);
            return;
        }
        // Fixed-template reports are submitted first without any lock; in this branch only FIXED
        // and DETAIL templates are submitted at all.
        DynamicObject[] fixReports = Arrays.stream(dynamicObjects).filter(dataEntity -> TemplateTypeEnum.FIXED.getValue()
                        .equals(dataEntity.getString("templatebak.templatetype")))
                .toArray(DynamicObject[]::new);
        submitProcess(fixReports);
        // Detail reports are grouped by period id so each period takes one lock, e.g. three detail
        // reports in periods 10, 10 and 11 give two groups and two lock attempts.
        Map<Long, List<DynamicObject>> detailReportPeriodGroup = Arrays.stream(dynamicObjects)
                .filter(dataEntity -> TemplateTypeEnum.DETAIL.getValue()
                        .equals(dataEntity.getString("templatebak.templatetype")))
                .collect(Collectors.groupingBy(dataEntity -> dataEntity.getLong("reportperiod.id")));
        for (Map.Entry<Long, List<DynamicObject>> group : detailReportPeriodGroup.entrySet()) {
            List<DynamicObject> curPeriodDataList = group.getValue();
            // The name combines the account id, a fixed tag and the period id, so only operations
            // building the same name for the same account and period contend for this lock.
            String dLockName = String.format("%s.%s.%s", CacheKeyUtil.getAcctId(), "detailReportInnerTradeSubmitOrUnSubmit", group.getKey());
            Supplier<FpmOperateResult<Void>> supplier = () -> {
                submitProcess(curPeriodDataList.toArray(new DynamicObject[0]));
                return FpmOperateResult.success();
            };
            // A wait of 0 is passed to processInDLock; on a non-success result, none of the
            // group's reports are submitted by this call.
            FpmOperateResult<Void> result = CommonUtils.processInDLock(dLockName, 0L, supplier);
            if (!result.isSuccess()) {
                // Each report in the group gets its own error tied to its id, the whole operation
                // is marked failed, and billstatus is set back to the saved value.
                curPeriodDataList.forEach((dataEntity) -> {
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setMessage(dataEntity.getString("billno") + "：" + String.format(ResManager.loadKDString("当前编报期间“%1$s”的其他对手方明细表正在提交或撤销中，请稍后重新操作。",
                            "ReportPlanSubmitService_0", "tmc-fpm-business"), dataEntity.getString("reportperiod.name")));
                    operateErrorInfo.setPkValue(dataEntity.getLong("id"));
                    operationResult.addErrorInfo(operateErrorInfo);
                    operationResult.setSuccess(false);
                    dataEntity.set("billstatus", BillStatusEnum.SAVE.getValue());
                });
            }
        }
    }

    /**
     * Computes the zero-report flag: the query looks for a main-dimension entry of this report, in
     * its own period, with a non-zero plan amount. If none exists, fzeroreport is written as "1",
     * otherwise "0". The write is raw SQL on t_fpm_report, and the lambda fills the placeholders
     * in order: flag, then report id.
     */
    private void setZeroReport(DynamicObject dynamicObject) {
        long reportId = dynamicObject.getLong("id");
        long reportPeriodId = dynamicObject.getLong("reportperiod.id");
        QFilter qFilter = new QFilter("id", "=", reportId)
                .and("maindimentry.entryreportperiod", "=", reportPeriodId)
                .and("maindimentry.planamt", "!=", BigDecimal.ZERO);
        DynamicObject queryOne = QueryServiceHelper.queryOne("fpm_report",
                "maindimentry.id", new QFilter[]{qFilter});
        dataSaveService.updateAndCheckResult(() -> "update t_fpm_report set fzeroreport = ? where fid =?",
                Collections.singletonList(reportId),
                (reportIdParam, params) -> {
                    params.add(Objects.isNull(queryOne) ? "1" : "0");
                    params.add(reportIdParam);
                });
    }


    /**
     * 如果是主表模板且存在明细录入方式，则生成编报数据
     *
     * @param reportId   报表id
     * @param template   template
     * @return true 生成数据;false 不需要生成
     */
    private boolean genEmptyReportDataIfMainTable(Long reportId, ReportTemplate template) {
        // Nothing is generated unless the template is a main table and at least one account
        // setting uses DETAIL_INPUT; an empty settings list also yields false.
        boolean noNeedGen = !template.isMainTable()
                || template.getAccountSettings()
                .stream()
                .noneMatch(item -> ReportInputType.DETAIL_INPUT == item.getInputType());
        if (noNeedGen) {
            return false;
        }
        // A qualifying report is submitted through batchSubmitReport as a set of one.
        reportBizService.batchSubmitReport(Sets.newHashSet(reportId));
        return true;
    }

    private void generateInnerTradePoolDataIfDetail(Long reportId, ReportTemplate template) {
        // Only detail templates feed the inner trade pool; the single id is wrapped in a list
        // because the check service takes a list.
        if (!template.getTemplateType().isDetail()) {
            return;
        }
        List<Long> reportIds = new ArrayList<>(1);
        reportIds.add(reportId);
        iReportInnerTradeCheckService.generateInnerTradePoolData(reportIds);

    }

    @Override
    public void onReturnOperation(IOperationResult opResult) throws KDException {
        super.onReturnOperation(opResult);
        // Collects the primary keys of all errors already recorded, ignoring empty ones, so those
        // reports are dropped from the success ids.
        Set<Object> failPkSet = opResult.getAllErrorInfo().stream()
                .map(OperateInfo::getPkValue)
                .filter(EmptyUtil::isNoEmpty)
                .collect(Collectors.toSet());
        opResult.getSuccessPkIds().removeIf(failPkSet::contains);
        // Reports that failed in the threaded route are removed as well; their error entries carry
        // only the message, with no pk value.
        opResult.getSuccessPkIds().removeAll(execResult.keySet());
        execResult.forEach((id, error) -> {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setLevel(ErrorLevel.Error);
            operateErrorInfo.setMessage(packageExceptionErrorMsg(error));
            opResult.addErrorInfo(operateErrorInfo);
        });
        // If no success id is left, the whole operation is marked failed.
        if (opResult.getSuccessPkIds().isEmpty()) {
            getOperationResult().setSuccess(false);
        }
    }


    private void submitProcess(DynamicObject[] dynamicObjects) {
        // An empty array returns at once; this happens when a template-type filter in process
        // matches nothing.
        if (dynamicObjects.length == 0) {
            return;
        }
        // The ReportOpType operation variable picks the route; for OP only the first report of the
        // array is handled, using its loaded template backup.
        String reportOpType = getOperationVariable().get("ReportOpType");
        if (ReportOpType.OP.getNumber().equals(reportOpType)) {
            Long reportId = dynamicObjects[0].getLong("id");
            Long templateBakId = dynamicObjects[0].getLong("templatebak.id");
            ReportTemplate template = iTemplateRepository.loadTemplateBak(templateBakId);
            // When no data is generated for a main table, the zero-report flag is computed
            // instead; the inner trade pool step runs either way but only acts on detail
            // templates.
            if (!genEmptyReportDataIfMainTable(reportId, template)) {
                setZeroReport(dynamicObjects[0]);
            }
            generateInnerTradePoolDataIfDetail(reportId, template);
            return;
        }
        List<Long> reportIds = Arrays.stream(dynamicObjects)
                .map(item -> item.getLong("id"))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(reportIds)) {
            return;
        }
        // A positive task count both selects the threaded route and sets the partition size, e.g.
        // a count of 4 with 10 ids gives partitions of 4, 4 and 2.
        if (ThreadExecutorService.getTaskCount() > 0) {
            // 多线程操作
            int batchSize = ThreadExecutorService.getTaskCount();
            List<List<Long>> partitionIds = Lists.partition(reportIds, batchSize);
            ThreadExecutorService service = new ThreadExecutorService();
            partitionIds.forEach(ids -> {
                // Each returned id-to-message pair marks a failed report: its billstatus is reset
                // to saved in the given array, and the message is kept in execResult for
                // onReturnOperation.
                Map<Long, String> result = service.execute(this.getClass().getName(), ids);
                result.forEach((id, msg) -> {
                    for (DynamicObject item : dynamicObjects) {
                        if (id.equals(item.getLong("id"))) {
                            item.set("billstatus", BillStatusEnum.SAVE.getValue());
                        }
                    }
                });
                execResult.putAll(result);
            });
        }else {
            // Without a task count, reports are submitted on this thread in sets of five, e.g. 12
            // ids give calls with 5, 5 and 2 ids.
            int batchSize = 5;
            List<List<Long>> partitionIds = Lists.partition(reportIds, batchSize);
            partitionIds.forEach(ids -> {
                Set<Long> reportIdSet = new HashSet<>(ids);
                reportBizService.batchSubmitReport(reportIdSet);
            });
        }
    }

    /**
     * Strips the prefix from messages that mention KDBizException by keeping the text after the
     * last ": ", e.g. "x.KDBizException: Period closed" returns "Period closed". Other messages,
     * including null or empty ones, come back unchanged.
     */
    private static String packageExceptionErrorMsg(String errorMsg) {
        String subString = KDBizException.class.getSimpleName();
        if (EmptyUtil.isNoEmpty(errorMsg) && errorMsg.contains(subString)) {
            String[] msgArray = errorMsg.split(": ");
            return msgArray[msgArray.length - 1];
        } else {
            return errorMsg;
        }
    }

}
