// Stand-in of the platform's operation message (kd.bos): one error or validation message of an operation.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();

    ErrorLevel getLevel();
}
