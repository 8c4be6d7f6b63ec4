// Stand-in of the platform's operation error (kd.bos): an error that a plug-in or a validator adds to an operation.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo extends OperateInfo {

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(Object pkValue, ErrorLevel level, String message) {
        setPkValue(pkValue);
        setLevel(level);
        setMessage(message);
    }
}
