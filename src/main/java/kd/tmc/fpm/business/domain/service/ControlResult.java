/*
 * The result of a control execution: a ResultCode that starts as SUCCESS and an error message.
 * Setting an error message turns the result into FAIL. The control RPC service returns it as JSON.
 */
package kd.tmc.fpm.business.domain.service;

import java.io.Serializable;

/**
 * 控制执行结果：默认成功，记下错误信息即为失败
 */
public class ControlResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private ResultCode code = ResultCode.SUCCESS;
    private String errMsg;

    public static ControlResult success() {
        return new ControlResult();
    }

    public static ControlResult fail(String errMsg) {
        ControlResult result = new ControlResult();
        result.setErrMsg(errMsg);
        return result;
    }

    public ResultCode getCode() {
        return code;
    }

    public void setCode(ResultCode code) {
        this.code = code;
    }

    public String getErrMsg() {
        return errMsg;
    }

    /**
     * 记下错误信息，结果随之转为失败
     */
    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
        this.code = ResultCode.FAIL;
    }

    public boolean isFailed() {
        return code != ResultCode.SUCCESS;
    }
}

