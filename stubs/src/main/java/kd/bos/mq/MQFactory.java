// Stand-in of the platform's message queue factory (kd.bos.mq): hands out publishers onto the in-memory queues
// (standin.MessageQueues), from which the runner delivers each message to the queue's registered consumer.
package kd.bos.mq;

import standin.MessageQueues;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    /** A publisher onto queue {@code queue}; the region (the app) is kept with each message. */
    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                MessageQueues.publish(region, queue, message);
            }

            @Override
            public void close() {
            }
        };
    }
}
