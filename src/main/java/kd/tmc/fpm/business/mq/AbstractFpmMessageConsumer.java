/*
 * Base of the fpm message consumers: takes the content out of a TMCMQMessage (or out of a Map
 * message under the record's content key), runs consume, writes the outcome back to the message's
 * tmc_mq_record row (SUCCESS, or FAIL with the error) and acknowledges the message either way, so a
 * failed message is recorded and not redelivered.
 */
package kd.tmc.fpm.business.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.enums.MQMsgStatusEnum;
import kd.tmc.fpm.common.property.TMCMQRecordProp;

public abstract class AbstractFpmMessageConsumer implements IMessageConsumer {

    private static final Log logger = LogFactory.getLog(AbstractFpmMessageConsumer.class);

    /** The business type this consumer handles. */
    protected abstract MQBusinessTypeEnum getBusinessType();

    /** Does the work of one message; an exception marks the message record failed. */
    protected abstract void consume(String msgContent);

    @Override
    public boolean canApply(String messageType) {
        return getBusinessType().getValue().equals(messageType);
    }

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        Long recordId = null;
        String content = null;
        if (message instanceof TMCMQMessage) {
            recordId = ((TMCMQMessage) message).getMqRecordId();
            content = ((TMCMQMessage) message).getMsgContent();
        } else if (message instanceof Map) {
            Object value = ((Map<?, ?>) message).get(TMCMQRecordProp.HEAD_MSGCONTENT);
            content = value == null || value instanceof String ? (String) value : JSON.toJSONString(value);
        }
        String name = getClass().getSimpleName();
        logger.info("[{}] >>> 开始消费 messageId: {}, content: {}", name, messageId, content);
        try {
            consume(content);
            TMCMQPublisher.updateMsgStatus(recordId, MQMsgStatusEnum.SUCCESS, null);
        } catch (RuntimeException e) {
            logger.error("[" + name + "] >>> 消费失败 messageId: " + messageId, e);
            TMCMQPublisher.updateMsgStatus(recordId, MQMsgStatusEnum.FAIL, String.valueOf(e.getMessage()));
        }
        messageAcker.ack(messageId);
    }

    /**
     * 消息内容（单个 id 或 id 的 JSON 数组）转为 id 列表
     */
    protected static List<Long> toIdList(String content) {
        if (content == null || content.trim().isEmpty()) {
            return new ArrayList<>(0);
        }
        String text = content.trim();
        if (text.startsWith("[")) {
            return JSON.parseArray(text, Long.class);
        }
        List<Long> ids = new ArrayList<>(1);
        ids.add(Long.valueOf(text.replace("\"", "")));
        return ids;
    }
}
