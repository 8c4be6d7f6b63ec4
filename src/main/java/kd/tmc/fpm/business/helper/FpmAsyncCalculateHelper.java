/*
 * Runs a named report calculation on the platform thread pool, in its own transaction, so the
 * caller does not wait for it. updateBeginEndSubjectRealAmount recalculates the given reports of a
 * fund plan system (param "reportIds" and "system") after their actual amounts changed: the
 * opening subjects take the previous period's closing actual amounts and the formula subjects,
 * closing ones included, are recomputed, and the reports' data are saved.
 */
package kd.tmc.fpm.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.tmc.fpm.business.dataproc.save.IReportDataSaveService;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class FpmAsyncCalculateHelper {

    private static final Log logger = LogFactory.getLog(FpmAsyncCalculateHelper.class);

    public static final String UPDATE_BEGIN_END_SUBJECT_REAL_AMOUNT = "updateBeginEndSubjectRealAmount";

    private static final Map<String, Consumer<Map<String, Object>>> CALCULATIONS = new HashMap<>(4);

    static {
        CALCULATIONS.put(UPDATE_BEGIN_END_SUBJECT_REAL_AMOUNT, FpmAsyncCalculateHelper::updateBeginEndSubjectRealAmount);
    }

    /**
     * 异步执行计算；key 标识计算对象，用于线程命名与日志
     */
    public static void asyncCalculate(String key, String method, Map<String, Object> param) {
        Consumer<Map<String, Object>> calculation = CALCULATIONS.get(method);
        if (calculation == null) {
            throw new KDBizException(String.format("unknown async calculation: %s", method));
        }
        ThreadPools.executeOnce(String.format("fpm-async-%s-%s", method, key), () -> {
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    calculation.accept(param);
                } catch (RuntimeException e) {
                    tx.markRollback();
                    logger.error(String.format("异步计算%s失败：%s", method, key), e);
                    throw e;
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static void updateBeginEndSubjectRealAmount(Map<String, Object> param) {
        Set<Long> reportIds = new HashSet<>((Set<Long>) param.get("reportIds"));
        FundPlanSystem system = (FundPlanSystem) param.get("system");
        if (reportIds.isEmpty()) {
            return;
        }
        IReportRepository reportRepository = FpmServiceFactory.getBizService(IReportRepository.class);
        IReportService reportService = FpmServiceFactory.getBizService(IReportService.class);
        IReportDataSaveService reportDataSaveService = FpmServiceFactory.getBizService(IReportDataSaveService.class);
        List<Report> reports = reportRepository.loadReportWithAllDimension(reportIds);
        for (Report report : reports) {
            reportService.calculateReport(report, system);
            reportDataSaveService.saveReportData(report);
            logger.info("更新期初期末实际执行金额完成：{}", report.getId());
        }
    }

    private FpmAsyncCalculateHelper() {
    }
}
