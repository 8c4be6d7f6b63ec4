// Stand-in of the platform's operation result (kd.bos): success, message, the ids that went through,
// the bill numbers, and the errors that plug-ins (addErrorInfo) and validators (addValidateError) added.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.IOperationResult;

public class OperationResult implements IOperationResult {

    private boolean success = true;
    private String message;
    private boolean showMessage = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final List<OperateErrorInfo> validateErrors = new ArrayList<>();

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    @Override
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** Bill number by pk of the operated objects; plug-ins may put their own pairs. */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    /** The errors that the operation's plug-ins added. */
    @Override
    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    @Override
    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }

    /** The errors that the operation's validators found. */
    public List<OperateErrorInfo> getValidateErrors() {
        return validateErrors;
    }

    public void addValidateError(OperateErrorInfo errorInfo) {
        validateErrors.add(errorInfo);
    }

    /** Plug-in errors and validation errors together. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(allErrorInfo);
        all.addAll(validateErrors);
        return all;
    }
}
