/*
 * One step of a fund-system copy. The steps share a BaseDataCopyContext and run in order (system,
 * dimensions, members, ..., check rules), each reading the id pairs that earlier steps put in the
 * context and adding its own.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext.CopyBaseDataInfo;

public abstract class BaseDataCopyHandler {

    protected BaseDataCopyContext context;

    /**
     * 执行本步骤的复制
     */
    public abstract void handler();

    public void setContext(BaseDataCopyContext context) {
        this.context = context;
    }

    protected String getAppId() {
        return context.getAppId();
    }

    /**
     * Builds a new object from all fields of the old one except id, owner, audit fields and
     * masterid. It links the copy to the new system under the owner property and stamps the
     * current user and time.
     */
    protected DynamicObject newCopy(String entityName, DynamicObject oldDyn, String ownerProp, DynamicObject bSysManage) {
        DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject(entityName);
        DynamicObjectUtil.copy(oldDyn, newDyn, new String[]{"id", ownerProp,
                "createtime", "creator", "modifytime", "modifier", "masterid"});
        newDyn.set(ownerProp, bSysManage);
        newDyn.set("creator", RequestContext.get().getCurrUserId());
        newDyn.set("createtime", new Date());
        return newDyn;
    }

    /**
     * Saves one copy on its own and records its old and new ids. When the save returns an empty
     * first element, no pair is recorded.
     */
    protected void saveCopy(List<CopyBaseDataInfo> copyBDInfoS, DynamicObject oldDyn, DynamicObject newDyn) {
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{newDyn});
        if (EmptyUtil.isEmpty(save[0])) {
            return;
        }
        CopyBaseDataInfo copyBaseDataInfo = new CopyBaseDataInfo();
        // The old id is the loaded object's primary key, and the new id is read from the saved
        // object returned by the save.
        copyBaseDataInfo.setOldId((Long)oldDyn.getPkValue());
        copyBaseDataInfo.setNewId(((DynamicObject)save[0]).getLong("id"));
        copyBDInfoS.add(copyBaseDataInfo);
    }

    /**
     * 按顺序执行各复制步骤，返回共享的上下文
     */
    public static BaseDataCopyContext execute(BaseDataCopyContext context, List<BaseDataCopyHandler> handlers) {
        for (BaseDataCopyHandler handler : handlers) {
            handler.setContext(context);
            handler.handler();
        }
        return context;
    }
}
