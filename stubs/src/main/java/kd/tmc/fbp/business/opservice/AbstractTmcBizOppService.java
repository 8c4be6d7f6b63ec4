// Stand-in of the treasury layer's operation plug-in base (kd.tmc.fbp): the platform's dispatch
// (OperationServiceHelper) calls these steps in order on the operation's objects.
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService {

    protected OperationResult operationResult;
    private Map<String, String> operationVariable = new HashMap<>();

    /** The fields to load on the operation's objects; subclasses add theirs to this list. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    /** Before the transaction, on the objects that passed validation. */
    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
    }

    /** Inside the transaction: the plug-in's own work. */
    public abstract void process(DynamicObject[] dataEntities) throws KDException;

    /** Inside the transaction, after process. */
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
    }

    /** After the operation's own work (store, status or delete). */
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }

    /** Last step, with the result that the operation returns. */
    public void onReturnOperation(IOperationResult result) throws KDException {
    }

    /** Called when a step of the operation threw, before the operation returns its failure. */
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }

    public void setOperationVariable(Map<String, String> operationVariable) {
        this.operationVariable = operationVariable == null ? new HashMap<>() : operationVariable;
    }
}
