/*
 * Scheduled task that generates in/out collect bills for every enabled periodic plan template, a
 * few templates at a time. It reads the futuredays parameter, loads the ids of enabled
 * fpm_cronplanmaintain records, and splits them into batches. For each batch it runs
 * CronPlanCollectGenerateBillService with the template ids and days passed as operation variables.
 * Each batch result is only logged, so a failing batch does not stop later ones. The run throws
 * only when no enabled template exists.
 */
package kd.tmc.fpm.business.task;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.opservice.inoutpool.CronPlanCollectGenerateBillService;

import org.apache.commons.collections.CollectionUtils;

public class CronPlanGenInoutCollectBillTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(CronPlanGenInoutCollectBillTask.class);

    /**
     * Number of template ids sent per service call; for example, 25 ids run as batches of 10, 10
     * and 5.
     */
    public static final int SINGLE_EXEC_LIMIT = 10;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        int futureDays = getParamValOrDefault(map);
        logger.info("周期性任务执行参数：futureDays:{}", futureDays);

        QFilter qFilter = new QFilter("enable", "=", "1");
        // Only the id field is loaded, because the service receives templates as ids in a
        // variable. Having no enabled template fails the whole run with a business exception.
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_cronplanmaintain", "id", new QFilter[]{qFilter});
        if(load == null || load.length == 0){
            String errorMessage = ResManager.loadKDString("无可用模板。", "CronPlanGenInoutCollectBillTask_0", "tmc-fpm-business", new Object[0]);
            logger.info(errorMessage);
            throw new KDBizException(errorMessage);
        }
        // Empty primary keys are dropped before the ids are turned into strings.
        List<String> stringList = Arrays.stream(load).map(DataEntityBase::getPkValue).filter(EmptyUtil::isNoEmpty).map(String::valueOf).collect(Collectors.toList());
        OperateOption operateOption = OperateOption.create();
        // One OperateOption is shared by all batches: the days value stays fixed while the
        // template id variable is overwritten per batch.
        operateOption.setVariableValue("GENERATE_OPERATOR_VARIABLE_DAYS", String.valueOf(futureDays));
        int count = 1;
        List<List<String>> partitionIds = Lists.partition(stringList, SINGLE_EXEC_LIMIT);
        for (List<String> partitionId : partitionIds) {
            // Ids are passed as one comma-separated string, such as "1,2,3".
            String templateIdStr = String.join(",", partitionId.toArray(new String[0]));
            operateOption.setVariableValue("GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID", templateIdStr);
            OperationResult operationResult = doGenerateBill(operateOption);
            processResult(operationResult, count);
            count++;
        }
    }

    /**
     * A new service with a fresh OperationResult per batch keeps results from mixing across
     * batches. process(null) passes no data entities, so the service works only from the
     * variables.
     */
    private OperationResult doGenerateBill(OperateOption operateOption) {
        logger.info("任务调度-开始执行单据生成");
        CronPlanCollectGenerateBillService cronPlanCollectGenerateBillService = new CronPlanCollectGenerateBillService();
        cronPlanCollectGenerateBillService.setOperationResult(new OperationResult());
        cronPlanCollectGenerateBillService.setOperationVariable(operateOption.getVariables());
        cronPlanCollectGenerateBillService.process(null);
        OperationResult operationResult = cronPlanCollectGenerateBillService.getOperationResult();
        logger.info("任务调度-单据生成执行结束");
        return operationResult;
    }

    /**
     * On success, or on failure with no error details, the overall message is logged; otherwise
     * only the first error's message is logged, tagged with the batch number counted from 1.
     */
    private void processResult(OperationResult operationResult, int count) {
        if (operationResult.isSuccess()) {
            logger.info("第{}批生成单据结果： " + operationResult.getMessage(), count);
            return;
        }
        List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
        if (CollectionUtils.isEmpty(allErrorInfo)) {
            logger.info("第{}批生成单据结果： " + operationResult.getMessage(), count);
            return;
        }
        OperateErrorInfo operateErrorInfo = allErrorInfo.get(0);
        logger.info("第{}批生成单据结果： " + operateErrorInfo.getMessage(), count);
    }

    /**
     * Defaults to 30 days. An Integer or a numeric String is accepted. An unparsable string is
     * logged and keeps 30, and any other type, such as a Long, keeps 30 without a log line.
     */
    private int getParamValOrDefault(Map<String, Object> map) {
        Object futureDaySObj = map.get("futuredays");
        int futureDays = 30;
        if(EmptyUtil.isEmpty(futureDaySObj)) {
            logger.info("没有配置参数【{}】或参数值为空，将使用默认值：30天", "futuredays");
        } else {
            if (futureDaySObj instanceof Integer) {
                futureDays = (Integer) futureDaySObj;
                logger.info("{}:参数值为:{}", "futuredays", futureDays);
            } else if (futureDaySObj instanceof String) {
                try {
                    futureDays = Integer.parseInt((String) futureDaySObj);
                    logger.info("{}:参数值为:{}", "futuredays", futureDays);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        return futureDays;
    }

    @Override
    public boolean isSupportReSchedule() {
        return true;
    }
}
