/*
 * Base of the form controllers: runs an AbstractFpmFormOperate, turns a business exception into
 * an error result, and dispatches the result to the operation's success or error callback.
 */
package kd.tmc.fpm.business.mvc.controller;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.impl.AbstractFpmFormOperate;

public abstract class BaseManageController {

    private static final Log logger = LogFactory.getLog(BaseManageController.class);

    /**
     * 执行表单操作
     */
    protected <T> void doFormOperate(AbstractFpmFormOperate<T> operate) {
        doFormOperateAndReturnResult(operate);
    }

    /**
     * 执行表单操作并返回结果；异常转为失败结果，不向表单抛出
     */
    protected <T> FpmOperateResult<T> doFormOperateAndReturnResult(AbstractFpmFormOperate<T> operate) {
        FpmOperateResult<T> result;
        try {
            result = operate.doOperate();
            if (result == null) {
                result = FpmOperateResult.success();
            }
        } catch (KDBizException e) {
            logger.error(operate.getOperateName() + " error", e);
            result = FpmOperateResult.error(e.getMessage());
        }
        if (result.isSuccess()) {
            operate.onOperateSuccess(result);
        } else {
            logger.info("{} failed: {}", operate.getOperateName(), result.getMessageList());
            operate.onOperateError(result);
        }
        return result;
    }
}
