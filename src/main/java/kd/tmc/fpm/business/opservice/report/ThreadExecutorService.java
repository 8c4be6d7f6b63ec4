/*
 * Submits reports on the platform thread pool: one ReportPlanSubmitTask per report id, each in its
 * own thread and transaction, waiting for the whole batch. The batch size comes from the fpm app
 * parameter ReportSubmitTaskCount; 0 (the default) means reports are submitted on the caller's
 * thread instead.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import kd.bos.entity.param.AppCustomParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.common.enums.TmcAppEnum;

public class ThreadExecutorService {

    private static final Log logger = LogFactory.getLog(ThreadExecutorService.class);

    public static final String TASK_COUNT_PARAM = "ReportSubmitTaskCount";

    /**
     * 多线程提交的每批任务数，未配置或配置有误时为 0
     */
    public static int getTaskCount() {
        AppCustomParam param = new AppCustomParam();
        param.setAppId(TmcAppEnum.FPM.getId());
        Map<String, String> paramValue = SystemParamServiceHelper.loadAppCustomParameterFromCache(param);
        Object value = paramValue == null ? null : paramValue.get(TASK_COUNT_PARAM);
        if (value == null) {
            return 0;
        }
        try {
            return Math.max(0, Integer.parseInt(String.valueOf(value).trim()));
        } catch (NumberFormatException e) {
            logger.warn("参数{}配置有误：{}", TASK_COUNT_PARAM, value);
            return 0;
        }
    }

    /**
     * 多线程提交报表，等待全部完成；返回提交失败的报表 id 与错误信息
     */
    public Map<Long, String> execute(String name, List<Long> reportIds) {
        Map<Long, String> failures = new ConcurrentHashMap<>(reportIds.size());
        CountDownLatch latch = new CountDownLatch(reportIds.size());
        for (Long reportId : reportIds) {
            ThreadPools.executeOnce(name + "-" + reportId, () -> {
                try {
                    new ReportPlanSubmitTask(reportId).run();
                } catch (Throwable e) {
                    logger.error("报表提交失败：" + reportId, e);
                    failures.put(reportId, String.valueOf(e.getMessage()));
                } finally {
                    latch.countDown();
                }
            });
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return failures;
    }
}
