/*
 * Handles smart-collection sync messages by reading an operation key, an operation name and a map
 * from source entity type to bill data. For each entity type that has sync configuration, it
 * builds a SyncStatusManager, writes the bill list back when the operation is the CAS write-back,
 * and commits the manager. All entity types share one new transaction, and the message is
 * acknowledged whether that transaction commits or rolls back.
 */
package kd.tmc.fpm.business.mq;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncStatusManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * 智能归集	同步数据消息
 */
public class SmartCollectSyncDataMQConsumer implements IMessageConsumer {
    private final static Log logger = LogFactory.getLog(SmartCollectSyncDataMQConsumer.class);

    @Override
    public boolean canApply(String messageType) {
        return MQBusinessTypeEnum.SMART_COLLECT_SYNC_DATA.getValue().equals(messageType);
    }

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        long beginTime = System.currentTimeMillis();
        logger.info("SmartCollectSyncDataMQConsumer : " + FpmSerializeUtil.serializeJson(message));
        Map<String, Object> messageMap = (Map<String, Object>) message;
        String opKey = (String) messageMap.get("__OPERATE_KEY");
        String opName = (String) messageMap.get("__OPERATE_NAME");
        // Keys are entity type names passed to EntityMetadataCache; values are bill lists, which
        // are only used for the write-back operation.
        Map<String, Object> billInfoMap = (Map<String, Object>) messageMap.get("billInfoMap");

        // requiresNew keeps this work apart from any surrounding transaction; one exception rolls
        // back the work for every entity type in the batch.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                for (Map.Entry<String, Object> entry : billInfoMap.entrySet()) {
                    String sourceType = entry.getKey();
                    SyncStatusManager syncMgr = getSyncStatusManager(sourceType, opKey, opName);
                    // Entity types without sync configuration are skipped and never committed.
                    if (!syncMgr.hasConfig()) {
                        continue;
                    }
                    if (isWriteBackOp(opKey)) {
                        syncMgr.writeBack((List) entry.getValue());
                    }
                    syncMgr.commit();
                }
                tx.commit();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                tx.markRollback();
            }
        }
        // Acknowledged even after a rollback, so a failed batch is only logged and is not
        // redelivered.
        messageAcker.ack(messageId);
        logger.info("单批调度任务耗时：" + (System.currentTimeMillis() - beginTime));
    }

    /**
     * The write-back operation uses the shared CAS write-back factory; every other operation
     * builds a manager from the op key and op name.
     */
    private SyncStatusManager getSyncStatusManager(String entityType, String opKey, String opName) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityType);
        if (isWriteBackOp(opKey)) {
            return SyncStatusManager.getCasWriteBackManager(mainEntityType);
        }
        return new SyncStatusManager(mainEntityType, opKey, opName);
    }

    private boolean isWriteBackOp(String opKey) {
        // Objects.equals makes a null op key a non-write-back operation instead of throwing.
        return Objects.equals("__CAS_WRITEBACK", opKey);
    }
}
