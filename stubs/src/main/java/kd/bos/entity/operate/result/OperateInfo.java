// Stand-in of the platform's operation message (kd.bos): the object's pk, the level and the text.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateInfo implements IOperateInfo {

    private Object pkValue;
    private String message;
    private ErrorLevel level = ErrorLevel.Error;

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return level + (pkValue == null ? "" : "[" + pkValue + "]") + ": " + message;
    }
}
