// Stand-in of the platform's message queue consumer (kd.bos.mq): the class that a queue's registration names.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
