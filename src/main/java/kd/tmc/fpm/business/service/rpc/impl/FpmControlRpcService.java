/*
 * Handles remote control requests for a set of bills and returns a JSON-serialized ControlResult.
 * dispatch resolves the operation type, builds a ControlContext and runs tryControl, which keeps
 * the bills in ControlBotpUpperHolder while IControlExecuteManager prepares the control. Business
 * exceptions go back to dispatch and become the result's error message. Other exceptions are
 * turned into stack trace text; for actual-write operations that text is saved as one failure
 * record per bill, and an empty result is returned.
 */
package kd.tmc.fpm.business.service.rpc.impl;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.context.ControlBotpUpperHolder;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.ResultCode;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.service.IControlExecuteManager;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.impl.ActualUpdateCheckPostProcessor;
import kd.tmc.fpm.business.service.rpc.IFpmControlRpcService;
import kd.tmc.fpm.business.service.rpc.helper.GenerateControlExecLogParamHelper;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.common.utils.GlobalIdUtil;

public class FpmControlRpcService implements IFpmControlRpcService {

    private static final Log logger = LogFactory.getLog(FpmControlRpcService.class);

    /**
     * Obtained once when the class loads and shared by every instance and call.
     */
    private static final IControlRepository controlRepository = FpmServiceFactory.getBizService(IControlRepository.class);

    @Override
    public String dispatch(DynamicObject[] selectBills, String dbRouteKey, String opBizName, String controlType, String methodName) {
        ControlResult controlResult = new ControlResult();
        try {
            PlanExecuteOpType planExecuteOpType = ITypeEnum.getByNumber(controlType, PlanExecuteOpType.class);

            // Only "tryControl" is handled; any other method name returns an empty serialized
            // ControlResult.
            switch (methodName) {
                case "tryControl":
                    controlResult = tryControl(selectBills, getControlContext(dbRouteKey, opBizName, planExecuteOpType));
                    break;
            }
        } catch (Exception e) {
            logger.error("\u6267\u884c\u8bb0\u5f55\u6821\u9a8c\u5de5\u4f5c\u5931\u8d25\uff0c\u5f02\u5e38\u4fe1\u606f\u5982\u4e0b\uff1a", e);
            controlResult = new ControlResult();
            controlResult.setErrMsg(e.getMessage());
        }
        return FpmSerializeUtil.serializeJson(controlResult);
    }

    private ControlResult tryControl(DynamicObject[] selectBills, ControlContext controlContext) {
        ControlResult controlResult;
        try {
            // The bills stay in the holder for the whole call, and the finally block clears it on
            // every path, including a rethrow.
            ControlBotpUpperHolder.set(selectBills);

            List<ControlExcuteServiceLogParamDTO> executeServiceLogParamDTOList =
                    GenerateControlExecLogParamHelper.generatePlanExecuteRecordParamsOfWrite(selectBills, controlContext);

            IControlExecuteManager executeManager = FpmServiceFactory.getBizService(IControlExecuteManager.class);
            // A successful prepare returns directly, so processControlResult is applied only to
            // results built by processException.
            return executeManager.prepare(controlContext, executeServiceLogParamDTOList);
        } catch (KDBizException e) {
            // business exceptions are passed on to the caller
            throw e;
        } catch (Exception e) {
            controlResult = processException(e, controlContext, selectBills);
        } finally {
            ControlBotpUpperHolder.clean();
        }
        // Reached only after a non-business exception has been turned into a result.
        return processControlResult(controlResult, controlContext);
    }

    private ControlContext getControlContext(String dbRouteKey, String opBizName, PlanExecuteOpType planExecuteOpType) {
        ControlContext controlContext = new ControlContext();
        controlContext.setDbRouteKey(dbRouteKey);
        // split[0] is the text before the first hyphen, or the whole name if there is none; for
        // example, "audit-Audit" gives the op code "audit".
        String[] split = opBizName.split("-");
        controlContext.setOpName(opBizName);
        controlContext.setOpCode(split[0]);
        controlContext.setPlanExecuteOpType(planExecuteOpType);
        registerPostProcessorForPlanExecuteOpType(controlContext);
        return controlContext;
    }

    private void registerPostProcessorForPlanExecuteOpType(ControlContext controlContext) {
        // The actual-update check post-processor is registered only for update operation types.
        if (controlContext.getPlanExecuteOpType().isUpdate()) {
            controlContext.addControlExecuteParamPostProcessor(new ActualUpdateCheckPostProcessor());
        }
    }

    private ControlResult processControlResult(ControlResult controlResult, ControlContext controlContext) {
        // Results for operations that are not actual writes pass through unchanged, including any
        // error message.
        if (!controlContext.getPlanExecuteOpType().isActWriteOp()) {
            return controlResult;
        }

        if (controlResult.getCode() == ResultCode.SUCCESS) {
            return controlResult;
        }

        // a failed actual write returns an empty result; the failure is recorded separately
        return new ControlResult();
    }

    private ControlResult processException(Exception e, ControlContext controlContext, DynamicObject[] selectBills) {
        logger.error("\u6267\u884c\u8bb0\u5f55\u6821\u9a8c\u5de5\u4f5c\u5931\u8d25\uff0c\u5f02\u5e38\u4fe1\u606f\u5982\u4e0b\uff1a", e);

        ControlResult controlResult = new ControlResult();
        String errMsg;
        // Captures the full stack trace as text. If closing the StringWriter throws an
        // IOException, the message falls back to the class name and exception message.
        try (StringWriter stringWriter = new StringWriter()) {
            try (PrintWriter writer = new PrintWriter(stringWriter)) {
                e.printStackTrace(writer);
                StringBuffer buffer = stringWriter.getBuffer();
                errMsg = buffer.toString();
            }
        } catch (IOException exception) {
            errMsg = e.getClass().getName() + ":" + e.getMessage();
        }

        // For operations that are not actual writes, the error text travels back in the result and
        // nothing is stored.
        if (!controlContext.getPlanExecuteOpType().isActWriteOp()) {
            controlResult.setErrMsg(errMsg);
            return controlResult;
        }

        // actual write operations persist a failure record per bill
        List<PlanExecuteRecord> planExecuteRecords = createFailPlanExecuteRecord(controlContext, selectBills, errMsg);
        // If saving fails, that exception leaves tryControl after the holder is cleaned and is
        // reported by dispatch.
        controlRepository.savePlanExecuteRecord(planExecuteRecords);
        return controlResult;
    }

    private static List<PlanExecuteRecord> createFailPlanExecuteRecord(ControlContext controlContext,
                                                                       DynamicObject[] selectBills, String errReason) {
        // One global id is generated per bill, and the loop is bounded by both lengths so the
        // arrays stay aligned.
        long[] ids = GlobalIdUtil.genGlobalLongIds(selectBills.length);

        List<PlanExecuteRecord> planExecuteRecords = new ArrayList<>(selectBills.length);

        for (int i = 0; i < ids.length && i < selectBills.length; i++) {
            DynamicObject selectBill = selectBills[i];

            PlanExecuteRecord planExecuteRecord = new PlanExecuteRecord();
            planExecuteRecord.setId(ids[i]);
            planExecuteRecord.setVersion("");
            planExecuteRecord.setDbRouteKey(controlContext.getDbRouteKey());
            planExecuteRecord.setExecuteOpType(controlContext.getPlanExecuteOpType());

            BillBizInfo billBizInfo = new BillBizInfo();
            billBizInfo.setBillId(selectBill.getLong("id"));
            billBizInfo.setBillNo(selectBill.getString("billno"));
            billBizInfo.setEntityType(selectBill.getDataEntityType().getName());
            planExecuteRecord.setBillBizInfo(billBizInfo);

            // Each record is marked deleted and failed, its original status fields copy the
            // current values, and its version is empty.
            planExecuteRecord.setDeleteStatus(Boolean.TRUE);
            planExecuteRecord.setOriginalDeleteStatus(planExecuteRecord.getDeleteStatus());
            planExecuteRecord.setExecuteStatus(PlanExecuteStatus.FAILURE);
            planExecuteRecord.setOriginalExecuteStatus(planExecuteRecord.getExecuteStatus());
            planExecuteRecord.setBizOpName(controlContext.getOpName());
            planExecuteRecord.setErrReason(errReason);
            planExecuteRecords.add(planExecuteRecord);
        }

        return planExecuteRecords;
    }
}
