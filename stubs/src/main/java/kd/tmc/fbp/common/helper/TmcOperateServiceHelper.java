// Stand-in of the treasury layer's operation helper (kd.tmc.fbp): hands an entity operation on to the
// platform's dispatch (OperationServiceHelper).
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, dataEntities, option);
    }

    public static OperationResult execOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, pkIds, option);
    }
}
