/*
 * Builds the data cubes of fund body systems: the syncsys_mdd operation that the member sync
 * triggers when a system is not yet synced. process saves each system of the operation as
 * SYNC_DONE first and gives it a member sync of its own, which it runs for one member of each of
 * the system's dimensions, so each dimension takes the dimension path: it is queued with all its
 * members and their SYNC_DONE stubs saved. afterProcess sends each system's dimensions, with its
 * derived report period dimension, in one SYNC_DIMENSION command to its own cube; a system the
 * cube refuses stays queued, and handlerException rewrites it as SYNC_FAILED with its stubs.
 */
package kd.tmc.fpm.business.opservice.shrek;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fpm.olap.enums.ShrekSyncStatus;

/**
 * 体系同步：每个体系的全部维度及成员同步到其data cube
 */
public class ShrekSystemSyncService extends AbstractTmcBizOppService {

    /**
     * fpm_bodysysmanage stubs holding only id and sync status, each with the member sync that
     * holds the state of its system; a system leaves the map once its cube took it.
     */
    private final Map<DynamicObject, ShrekMemberSyncService> systemSyncs = new LinkedHashMap<>();

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        for (DynamicObject system : dynamicObjects) {
            DynamicObject syncSysObj = BusinessDataServiceHelper.newDynamicObject("fpm_bodysysmanage");
            syncSysObj.set("id", system.getPkValue());
            syncSysObj.set("shreksyncstatus", ShrekSyncStatus.SYNC_DONE.name());
            SaveServiceHelper.update(new DynamicObject[]{syncSysObj});
            ShrekMemberSyncService memberSync = new ShrekMemberSyncService();
            systemSyncs.put(syncSysObj, memberSync);
            // One member of each dimension of the system; a dimension without members is not sent.
            DynamicObject[] members = BusinessDataServiceHelper.load("fpm_member", "id,dimension",
                    new QFilter[]{new QFilter("bodysystem", "=", syncSysObj.getPkValue())});
            Map<Long, DynamicObject> dimMemberMap = Arrays.stream(members)
                    .collect(Collectors.toMap(m -> m.getLong("dimension.id"), Function.identity(), (a, b) -> a, LinkedHashMap::new));
            for (DynamicObject member : dimMemberMap.values()) {
                memberSync.process(new DynamicObject[]{member});
            }
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // Every system is sent; the last refusal is thrown afterwards, so the operation fails and
        // handlerException marks the refused systems, which stay in the map.
        RuntimeException refused = null;
        for (Iterator<ShrekMemberSyncService> it = systemSyncs.values().iterator(); it.hasNext(); ) {
            try {
                it.next().afterProcess(dataEntities);
                it.remove();
            } catch (RuntimeException e) {
                refused = e;
            }
        }
        if (refused != null) {
            throw refused;
        }
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        systemSyncs.forEach((syncSysObj, memberSync) -> {
            memberSync.handlerException(dataEntities);
            syncSysObj.set("shreksyncstatus", ShrekSyncStatus.SYNC_FAILED.name());
            SaveServiceHelper.update(new DynamicObject[]{syncSysObj});
        });
    }
}
