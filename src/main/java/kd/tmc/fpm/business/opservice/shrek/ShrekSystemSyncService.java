/*
 * Builds the data cube of a fund body system: the syncsys_mdd operation that the member sync
 * triggers when the system is not yet synced. process saves the system as SYNC_DONE first, so the
 * member sync that it then runs for one member of each of the system's dimensions takes the
 * dimension path: each dimension is queued with all its members and their SYNC_DONE stubs saved.
 * afterProcess sends them, with the derived report period dimension, in one SYNC_DIMENSION
 * command; handlerException rewrites the system as SYNC_FAILED with the stubs. Only the first
 * system of the operation is synced, as the member sync reads only the first member's system.
 */
package kd.tmc.fpm.business.opservice.shrek;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.olap.enums.ShrekSyncStatus;

/**
 * 体系同步：体系的全部维度及成员同步到data cube
 */
public class ShrekSystemSyncService extends ShrekMemberSyncService {

    /**
     * fpm_bodysysmanage stub holding only id and sync status; kept so handlerException can mark
     * the same object failed.
     */
    private DynamicObject syncSysObj;

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        syncSysObj = BusinessDataServiceHelper.newDynamicObject("fpm_bodysysmanage");
        syncSysObj.set("id", dynamicObjects[0].getPkValue());
        syncSysObj.set("shreksyncstatus", ShrekSyncStatus.SYNC_DONE.name());
        SaveServiceHelper.update(new DynamicObject[]{syncSysObj});
        // One member of each dimension of the system; a dimension without members is not sent.
        DynamicObject[] members = BusinessDataServiceHelper.load("fpm_member", "id,dimension",
                new QFilter[]{new QFilter("bodysystem", "=", syncSysObj.getPkValue())});
        Map<Long, DynamicObject> dimMemberMap = Arrays.stream(members)
                .collect(Collectors.toMap(m -> m.getLong("dimension.id"), Function.identity(), (a, b) -> a, LinkedHashMap::new));
        for (DynamicObject member : dimMemberMap.values()) {
            super.process(new DynamicObject[]{member});
        }
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        super.handlerException(dataEntities);
        syncSysObj.set("shreksyncstatus", ShrekSyncStatus.SYNC_FAILED.name());
        SaveServiceHelper.update(new DynamicObject[]{syncSysObj});
    }
}
