/*
 * Scheduled task that runs the genreportop operation on every enabled report preparation in one
 * call. It first loads enabled ids, then loads full objects with the entity's metadata for the
 * operation. Errors are only logged as JSON, so the task itself does not fail on them.
 */
package kd.tmc.fpm.business.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 定时任务-根据启用的编制表准备生成编制表
 */
public class ReportGenTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(ReportGenTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        logger.info("ReportGenTask execute start");
        List<QFilter> qFilterList = new ArrayList<>(1);
        qFilterList.add(new QFilter("enable", "=", "1"));
        // Only ids are read here; full objects are loaded by id in the next step so the operation
        // receives complete data.
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_reportpreparation", "id", qFilterList.toArray(new QFilter[0]));

        List<Long> idList = Arrays.stream(ids).map(item -> item.getLong("id")).collect(Collectors.toList());
        // 加载所有启用的编制表准备
        DynamicObject[] enablePreArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_reportpreparation"));


        // One operation covers all preparations; its error list is serialized to JSON for the log
        // and never thrown.
        OperationResult operationResult = TmcOperateServiceHelper.execOperate("genreportop", "fpm_reportpreparation", enablePreArr, OperateOption.create());
        logger.info(String.format("ReportGenTask execute result %s", JSON.toJSONString(operationResult.getAllErrorInfo())));
        logger.info("TransNextTask execute end");
    }

    @Override
    public boolean isSupportReSchedule() {
        return true;
    }
}
