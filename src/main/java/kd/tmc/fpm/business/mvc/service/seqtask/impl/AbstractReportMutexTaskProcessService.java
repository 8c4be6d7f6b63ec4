/*
 * Base of the queued report audit and unaudit tasks. The operation queued the report because
 * the roll-up lock of its parent summary report was held; the task takes that lock again, runs the
 * work under it, and on success writes the report's new bill status the same way the operation
 * wrote the queued one. A lock still held elsewhere fails the task: the consumer marks the message
 * record failed and acknowledges it, the task record stays WAITING, and nothing sends it again.
 */
package kd.tmc.fpm.business.mvc.service.seqtask.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessService;
import kd.tmc.fpm.business.opservice.report.mutex.MutexRequestInfo;
import kd.tmc.fpm.business.opservice.report.mutex.ReportMutexLockService;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.bean.FpmContext;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

public abstract class AbstractReportMutexTaskProcessService implements TaskProcessService {

    private static final Log logger = LogFactory.getLog(AbstractReportMutexTaskProcessService.class);

    protected final ReportBizService reportBizService = new ReportBizService();

    @Override
    public void doProcess(TaskRecord taskRecord) {
        Map<String, Object> params = SerializationUtils.fromJsonString(taskRecord.getTaskInfo(), HashMap.class);
        Long reportId = toLong(params.get("reportPlanId"));
        FpmAssertUtil.isNotNull(reportId, "reportPlanId is null");
        // 报表已删除，无需处理
        if (!TmcDataServiceHelper.exists(reportId, "fpm_report")) {
            taskRecord.setStatus(TaskStatus.DONE.name());
            return;
        }
        DynamicObject reportDy = TmcDataServiceHelper.loadSingle(reportId, "fpm_report");
        ReportMutexLockService lockService = new ReportMutexLockService(
                MutexRequestInfo.getMutexRequestInfoList(Collections.singletonList(reportDy)));
        if (!lockService.tryLock()) {
            throw new KDBizException(String.format(ResManager.loadKDString("报表%1$s：汇总报表%2$s已被锁定。",
                    "AbstractReportMutexTaskProcessService_0", "tmc-fpm-business"), reportId, params.get("waitLockReportId")));
        }
        // 获取到锁后任务即视为完成，业务失败不再重试
        taskRecord.setStatus(TaskStatus.DONE.name());
        FpmContext fpmContext = FpmContext.get();
        try {
            FpmOperateResult<?> result = process(reportDy, params);
            if (!result.isSuccess()) {
                taskRecord.setRetry(9);
                String msg = String.join(";", CommonUtils.getOrDefault(result.getMessageList(), new ArrayList<>(0)));
                throw new KDBizException(reportDy.getString("billno") + ":" + msg);
            }
            List<Object[]> params4Status = new LinkedList<>();
            params4Status.add(new Object[]{successStatus().getValue(), reportId});
            DB.executeBatch(DBRouteConst.TMC, "update t_fpm_report set fbillstatus=? where fid=?", params4Status);
            logger.info("{}-{} done", getTaskType(), reportId);
        } finally {
            fpmContext.clear();
            lockService.unLock();
        }
    }

    /** 在汇总锁内处理报表 */
    protected abstract FpmOperateResult<?> process(DynamicObject reportDy, Map<String, Object> params);

    /** 处理成功后的单据状态 */
    protected abstract ReportProcessStatus successStatus();

    protected static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        String str = String.valueOf(value).trim();
        return EmptyUtil.isEmpty(str) || "null".equals(str) ? null : Long.valueOf(str);
    }
}
