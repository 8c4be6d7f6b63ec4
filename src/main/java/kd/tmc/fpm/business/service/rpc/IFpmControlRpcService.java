/*
 * Remote entry of fund-plan control: other applications pass the bills of an operation and get
 * the serialized ControlResult back.
 */
package kd.tmc.fpm.business.service.rpc;

import kd.bos.dataentity.entity.DynamicObject;

public interface IFpmControlRpcService {

    /**
     * 执行控制方法（methodName，如 tryControl），返回序列化的控制结果
     */
    String dispatch(DynamicObject[] selectBills, String dbRouteKey, String opBizName, String controlType, String methodName);
}
