// Stand-in of the platform's operation result interface (kd.bos), as handed to onReturnOperation.
package kd.bos.entity.operate;

import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public interface IOperationResult {

    boolean isSuccess();

    void setSuccess(boolean success);

    String getMessage();

    List<Object> getSuccessPkIds();

    List<OperateErrorInfo> getAllErrorInfo();

    void addErrorInfo(OperateErrorInfo errorInfo);
}
