/*
 * Stand-in for the treasury layer's CodeRuleHelper: bill numbers from a code rule stored in the store
 * (entity bos_coderule: entity, prefix, datefmt, seqlength, currentseq; the rule's currentseq is
 * saved back), else the entity number in upper case, "-" and a six-digit sequence.
 */
package kd.tmc.fbp.common.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.MemoryStore;

public class CodeRuleHelper {

    public static final String RULE_ENTITY = "bos_coderule";
    private static final Map<String, Long> LAST = new HashMap<>();

    public static synchronized String generateNumber(String entityName, DynamicObject dataEntity, String orgId, String defaultNumber) {
        MemoryStore store = MemoryStore.get();
        DynamicObject[] rules = store.load(RULE_ENTITY, new QFilter[]{new QFilter("entity", "=", entityName)}, "id", 1);
        if (rules.length > 0) {
            DynamicObject rule = rules[0];
            long seq = rule.getLong("currentseq") + 1;
            rule.set("currentseq", seq);
            store.save(new DynamicObject[]{rule});
            String datePart = rule.getString("datefmt") == null || rule.getString("datefmt").isEmpty()
                    ? "" : new SimpleDateFormat(rule.getString("datefmt")).format(new Date());
            int len = Math.max(rule.getInt("seqlength"), 1);
            return nz(rule.getString("prefix")) + datePart + String.format("%0" + len + "d", seq);
        }
        String prefix = entityName.toUpperCase(Locale.ROOT) + "-";
        String field = store.type(entityName) instanceof kd.bos.entity.BillEntityType ? "billno" : "number";
        long max = LAST.getOrDefault(entityName, 0L);
        for (Object v : store.queryRows(entityName, field, new QFilter[]{new QFilter(field, "like", prefix + "%")}, null, -1)
                .stream().map(r -> r.get(field)).toArray()) {
            String tail = String.valueOf(v).substring(prefix.length());
            if (tail.matches("\\d{1,18}")) {
                max = Math.max(max, Long.parseLong(tail));
            }
        }
        LAST.put(entityName, max + 1);
        return prefix + String.format("%06d", max + 1);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
