// Stand-in of the treasury layer's operation validator base (kd.tmc.fbp): the platform's dispatch
// (OperationServiceHelper) runs validate on the operation's objects and stops each object that gets an error.
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;

public abstract class AbstractTmcBizOppValidator {

    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private final Map<OperateErrorInfo, ExtendedDataEntity> errorEntities = new IdentityHashMap<>();

    /** The fields to load on the operation's objects; subclasses add theirs to this list. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;

    /** Whether each message starts with the object's bill number. */
    public boolean isAddBillNoForContent() {
        return false;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, ErrorLevel.Error, message);
    }

    /** An error that stops every object of the operation. */
    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, ErrorLevel.FatalError, message);
    }

    private void addMessage(ExtendedDataEntity dataEntity, ErrorLevel level, String message) {
        String text = message;
        if (isAddBillNoForContent() && dataEntity.getBillNo() != null && !dataEntity.getBillNo().isEmpty()) {
            text = dataEntity.getBillNo() + ": " + message;
        }
        OperateErrorInfo info = new OperateErrorInfo(dataEntity.getBillPkId(), level, text);
        errors.add(info);
        errorEntities.put(info, dataEntity);
    }

    /** The messages that validate added. */
    public List<OperateErrorInfo> getErrors() {
        return errors;
    }

    /** The object that a message of getErrors is about. */
    public ExtendedDataEntity getErrorEntity(OperateErrorInfo error) {
        return errorEntities.get(error);
    }
}
