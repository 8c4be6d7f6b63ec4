/*
 * Publishes fpm business messages through the TMC message record: each message first gets a
 * tmc_mq_record row (status SEND, business type, app, topic, content), then a TMCMQMessage carrying
 * that row's id goes onto the topic's queue, whose registered consumer is FpmMQConsumer. If the
 * surrounding transaction rolls back, the row is gone and FpmMQConsumer discards the message.
 */
package kd.tmc.fpm.business.mq;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.enums.MQMsgStatusEnum;
import kd.tmc.fpm.common.property.TMCMQRecordProp;

public class TMCMQPublisher {

    private static final Log logger = LogFactory.getLog(TMCMQPublisher.class);

    /**
     * The same entity holds the row written by sendMsg and the status later written back by
     * updateMsgStatus.
     */
    public static final String ENTITY = "tmc_mq_record";

    public static final String FPM_APP_ID = "fpm";

    /** Queue of the messages sent by sendFpmDefaultMsg. */
    public static final String FPM_DEFAULT_TOPIC = "fpm.default";

    /**
     * 以资金计划默认队列发送消息
     */
    public static Long sendFpmDefaultMsg(MQBusinessTypeEnum businessType, String msgContent) {
        TMCMQSendDTO sendDTO = new TMCMQSendDTO();
        sendDTO.setAppId(FPM_APP_ID);
        sendDTO.setBusinessType(businessType);
        sendDTO.setMsgContent(msgContent);
        sendDTO.setTopicName(FPM_DEFAULT_TOPIC);
        // A new publisher instance is created per call; the instance keeps no state between sends.
        return new TMCMQPublisher().sendMsg(sendDTO);
    }

    /**
     * 记录消息并发送，返回消息记录 id
     */
    public Long sendMsg(TMCMQSendDTO sendDTO) {
        // A String is stored as it is, so it is not quoted a second time by JSON serialization.
        // Null stays null, and any other object is turned into JSON by SerializationUtils.
        Object content = sendDTO.getMsgContent();
        String msgContent = content == null || content instanceof String ? (String) content : SerializationUtils.toJsonString(content);
        // The business type must be set on the DTO; a null type fails here, before any row is
        // saved.
        String businessType = sendDTO.getBusinessType().getValue();

        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        record.set(TMCMQRecordProp.HEAD_APPID, sendDTO.getAppId());
        record.set(TMCMQRecordProp.HEAD_BUSINESSTYPE, businessType);
        record.set(TMCMQRecordProp.HEAD_TOPIC, sendDTO.getTopicName());
        record.set(TMCMQRecordProp.HEAD_MSGCONTENT, msgContent);
        record.set(TMCMQRecordProp.HEAD_MSGSTATUS, MQMsgStatusEnum.SEND.getValue());
        record.set(TMCMQRecordProp.HEAD_SENDTIME, new Date());
        // The row is saved before publishing so that the message can carry its id. The id is read
        // from the saved object returned by save, not from the unsaved one.
        Object[] saved = SaveServiceHelper.save(new DynamicObject[]{record});
        Long recordId = ((DynamicObject) saved[0]).getLong("id");

        // The publisher is closed even when publish throws. In that case the saved row keeps
        // status SEND and the exception reaches the caller.
        MessagePublisher publisher = MQFactory.get().createSimplePublisher(sendDTO.getAppId(), sendDTO.getTopicName());
        try {
            publisher.publish(new TMCMQMessage(recordId, businessType, msgContent));
        } finally {
            publisher.close();
        }
        logger.info("[TMCMQPublisher] >>> 发送消息 topic: {}, businessType: {}, recordId: {}", sendDTO.getTopicName(), businessType, recordId);
        return recordId;
    }

    /**
     * 回写消息记录的处理状态
     */
    public static void updateMsgStatus(Long recordId, MQMsgStatusEnum status, String errorMsg) {
        // A Map message reaches AbstractFpmMessageConsumer without a record id, so null here means
        // there is no row to update.
        if (recordId == null) {
            return;
        }
        // A row that no longer exists is skipped without error, so the consumer's ack still
        // follows.
        if (!TmcDataServiceHelper.exists(recordId, ENTITY)) {
            return;
        }
        DynamicObject record = TmcDataServiceHelper.loadSingle(recordId, ENTITY);
        record.set(TMCMQRecordProp.HEAD_MSGSTATUS, status.getValue());
        // On SUCCESS the error message is null, which clears any error text an earlier attempt
        // left on the row.
        record.set(TMCMQRecordProp.HEAD_ERRORMSG, errorMsg);
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
