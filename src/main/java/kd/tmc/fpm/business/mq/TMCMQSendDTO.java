/*
 * What TMCMQPublisher sends: the sending app, the business type that picks the consumer, the
 * message content and the topic (queue) it goes to.
 */
package kd.tmc.fpm.business.mq;

import java.io.Serializable;

import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;

public class TMCMQSendDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;

    private MQBusinessTypeEnum businessType;

    private Object msgContent;

    private String topicName;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public MQBusinessTypeEnum getBusinessType() {
        return businessType;
    }

    public void setBusinessType(MQBusinessTypeEnum businessType) {
        this.businessType = businessType;
    }

    public Object getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(Object msgContent) {
        this.msgContent = msgContent;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }
}
