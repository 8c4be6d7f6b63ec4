// Stand-in of the platform's message publisher (kd.bos.mq): publishes onto one queue of the in-memory queue stand-in.
package kd.bos.mq;

public interface MessagePublisher {

    void publish(Object message);

    void close();
}
