/*
 * Handles source bills that were discarded (deleted or voided) after being collected: the
 * in/out collect bills that collection made from them are abandoned, with the reason and the
 * time, so the balance pool no longer counts them. Bills already abandoned are left as they are.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather.impl;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BalancePoolDiscardService {

    private static final Log logger = LogFactory.getLog(BalancePoolDiscardService.class);

    public static final String TARGET_ENTITY = "fpm_inoutcollect";

    private static final BalancePoolDiscardService INSTANCE = new BalancePoolDiscardService();

    private BalancePoolDiscardService() {
    }

    public static BalancePoolDiscardService getInstance() {
        return INSTANCE;
    }

    /**
     * 作废由丢弃源单采集生成的收支计划归集单，返回作废的单据数
     */
    public int discard(String sourceEntityType, List<SyncData> discardList, Date discardTime) {
        List<Long> sourceIds = discardList.stream().map(SyncData::getId).distinct().collect(Collectors.toList());
        if (sourceIds.isEmpty()) {
            return 0;
        }
        DynamicObject[] collects = BusinessDataServiceHelper.load(TARGET_ENTITY, "id,abandonstatus,abandonreason,abandontime", new QFilter[]{
                new QFilter("sourcebill", "=", sourceEntityType),
                new QFilter("sourcebillid", "in", sourceIds)});
        collects = Arrays.stream(collects).filter(dy -> !dy.getBoolean("abandonstatus")).toArray(DynamicObject[]::new);
        if (collects.length == 0) {
            return 0;
        }
        String reason = ResManager.loadKDString("源单已删除或作废。", "BalancePoolDiscardService_0", "tmc-fpm-business");
        for (DynamicObject collect : collects) {
            collect.set("abandonstatus", Boolean.TRUE);
            collect.set("abandonreason", reason);
            collect.set("abandontime", discardTime);
        }
        SaveServiceHelper.save(collects);
        logger.info("源单{}丢弃{}张，作废收支计划归集单{}张", sourceEntityType, sourceIds.size(), collects.length);
        return collects.length;
    }
}
