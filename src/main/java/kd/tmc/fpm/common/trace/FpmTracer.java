/*
 * The tracer behind IFpmTracer: each span keeps its start time and the time of each tag, and when
 * closed writes the step, its duration and the duration of each tagged stage to the log.
 */
package kd.tmc.fpm.common.trace;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

class FpmTracer implements IFpmTracer {

    static final FpmTracer INSTANCE = new FpmTracer();

    private static final Log logger = LogFactory.getLog(FpmTracer.class);

    @Override
    public IFpmTraceSpan createSpan(String name) {
        return new Span(name);
    }

    private static class Span implements IFpmTraceSpan {

        private final String name;

        private final long start = System.currentTimeMillis();

        private final List<String> tags = new ArrayList<>(8);

        private final List<Long> tagTimes = new ArrayList<>(8);

        Span(String name) {
            this.name = name;
        }

        @Override
        public void addTag(String tag) {
            tags.add(tag);
            tagTimes.add(System.currentTimeMillis());
        }

        @Override
        public void close() {
            long end = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder("[FpmTrace] ").append(name).append(" cost ").append(end - start).append("ms");
            for (int i = 0; i < tags.size(); i++) {
                long next = i + 1 < tagTimes.size() ? tagTimes.get(i + 1) : end;
                sb.append("; ").append(tags.get(i)).append(' ').append(next - tagTimes.get(i)).append("ms");
            }
            logger.info(sb.toString());
        }
    }
}
