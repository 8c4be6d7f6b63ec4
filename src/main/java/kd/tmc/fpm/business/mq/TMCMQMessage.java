/*
 * The message TMCMQPublisher puts on the queue: the id of its tmc_mq_record row, which FpmMQConsumer
 * checks before dispatching, plus the business type and the JSON content for the consumer.
 */
package kd.tmc.fpm.business.mq;

import java.io.Serializable;

public class TMCMQMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long mqRecordId;

    private String businessType;

    private String msgContent;

    public TMCMQMessage() {
    }

    public TMCMQMessage(Long mqRecordId, String businessType, String msgContent) {
        this.mqRecordId = mqRecordId;
        this.businessType = businessType;
        this.msgContent = msgContent;
    }

    public Long getMqRecordId() {
        return mqRecordId;
    }

    public void setMqRecordId(Long mqRecordId) {
        this.mqRecordId = mqRecordId;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    @Override
    public String toString() {
        return "TMCMQMessage{mqRecordId=" + mqRecordId + ", businessType=" + businessType + ", msgContent=" + msgContent + "}";
    }
}
