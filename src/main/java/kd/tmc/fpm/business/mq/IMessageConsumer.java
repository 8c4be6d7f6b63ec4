/*
 * A consumer that FpmMQConsumer can hand a message to. canApply decides by the message's business
 * type; onMessage does the work and must acknowledge (ack or discard) the message itself.
 */
package kd.tmc.fpm.business.mq;

import kd.bos.mq.MessageAcker;

public interface IMessageConsumer {

    /**
     * 是否处理该业务类型的消息
     */
    boolean canApply(String messageType);

    /**
     * 处理消息，处理完成后由实现类负责确认（ack）或丢弃（discard）消息
     */
    void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker);
}
