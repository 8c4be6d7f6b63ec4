// Stand-in of the platform's message acknowledgement (kd.bos.mq): a consumer acks or discards each message it gets.
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);

    void discard(String messageId);
}
