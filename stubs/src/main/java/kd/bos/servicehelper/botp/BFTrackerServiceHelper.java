/*
 * Stand-in for the platform's BFTrackerServiceHelper: bill links from the stored link rows (entity
 * botp_link: sourcebill, sourceid, targetbill, targetid). The result holds every bill upstream
 * (or downstream), grouped by entity number, nearest first.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.MemoryStore;

/**
 * Walks the stored links breadth-first from the given bills and marks each entity-and-id pair
 * once, so a cycle of links ends the walk and the starting bills never appear in the result.
 */
public class BFTrackerServiceHelper {

    public static final String LINK_ENTITY = "botp_link";

    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        return walk(entityNumber, billIds, "target", "source");
    }

    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        return walk(entityNumber, billIds, "source", "target");
    }

    private static Map<String, HashSet<Long>> walk(String entityNumber, Long[] billIds, String from, String to) {
        Map<String, HashSet<Long>> out = new LinkedHashMap<>();
        Set<String> seen = new HashSet<>();
        Deque<Object[]> queue = new ArrayDeque<>();
        for (Long id : billIds) {
            queue.add(new Object[]{entityNumber, id});
            seen.add(entityNumber + "#" + id);
        }
        while (!queue.isEmpty()) {
            Object[] bill = queue.poll();
            QFilter f = new QFilter(from + "bill", "=", bill[0]).and(from + "id", "=", bill[1]);
            for (DynamicObject link : MemoryStore.get().load(LINK_ENTITY, new QFilter[]{f}, null, -1)) {
                String entity = link.getString(to + "bill");
                long id = link.getLong(to + "id");
                if (seen.add(entity + "#" + id)) {
                    out.computeIfAbsent(entity, k -> new HashSet<>()).add(id);
                    queue.add(new Object[]{entity, id});
                }
            }
        }
        return out;
    }
}
