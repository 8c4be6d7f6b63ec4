// Stand-in of the platform's message queue server: published messages wait on in-memory queues; deliverAll
// hands each one, in publishing order, to its queue's registered consumer until no message is left.
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

public final class MessageQueues {

    /** One message: where it went, what it was, and what its consumer did with it. */
    public static final class Message {
        public final String id;
        public final String region;
        public final String queue;
        public final Object body;
        public String outcome = "queued";

        Message(String id, String region, String queue, Object body) {
            this.id = id;
            this.region = region;
            this.queue = queue;
            this.body = body;
        }
    }

    private static final AtomicLong SEQ = new AtomicLong();
    private static final Deque<Message> WAITING = new ArrayDeque<>();
    private static final List<Message> ALL = new ArrayList<>();
    private static final Map<String, MessageConsumer> CONSUMERS = new HashMap<>();

    private MessageQueues() {
    }

    public static synchronized String publish(String region, String queue, Object body) {
        Message m = new Message("msg-" + SEQ.incrementAndGet(), region, queue, body);
        WAITING.addLast(m);
        ALL.add(m);
        return m.id;
    }

    public static synchronized boolean isEmpty() {
        return WAITING.isEmpty();
    }

    private static synchronized Message next() {
        return WAITING.pollFirst();
    }

    /** Every message published so far, delivered or not. */
    public static synchronized List<Message> all() {
        return new ArrayList<>(ALL);
    }

    /** Delivers waiting messages (and those their consumers publish) until none is left; returns how many. */
    public static int deliverAll() {
        int count = 0;
        Message m;
        while ((m = next()) != null) {
            deliver(m);
            count++;
        }
        return count;
    }

    private static void deliver(Message m) {
        String spec = PluginRegistry.consumer(m.queue);
        if (spec == null) {
            m.outcome = "no consumer is registered for queue " + m.queue;
            return;
        }
        MessageConsumer consumer;
        try {
            synchronized (CONSUMERS) {
                consumer = CONSUMERS.get(m.queue);
                if (consumer == null) {
                    consumer = (MessageConsumer) PluginRegistry.newInstance(spec, "queue " + m.queue, null);
                    CONSUMERS.put(m.queue, consumer);
                }
            }
        } catch (RuntimeException e) {
            m.outcome = "failed: " + e.getMessage();
            return;
        }
        m.outcome = "delivered, not acknowledged";
        MessageAcker acker = new MessageAcker() {
            @Override
            public void ack(String messageId) {
                if (m.id.equals(messageId)) {
                    m.outcome = "acked";
                }
            }

            @Override
            public void discard(String messageId) {
                if (m.id.equals(messageId)) {
                    m.outcome = "discarded";
                }
            }
        };
        try {
            consumer.onMessage(m.body, m.id, false, acker);
        } catch (RuntimeException e) {
            m.outcome = "failed: " + e;
            e.printStackTrace();
        }
    }

    /** The messages as printable maps. */
    public static List<Map<String, Object>> report() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Message m : all()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", m.id);
            row.put("queue", m.queue);
            row.put("region", m.region);
            row.put("message", m.body);
            row.put("outcome", m.outcome);
            out.add(row);
        }
        return out;
    }
}
