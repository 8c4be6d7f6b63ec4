/* Stand-in for the treasury layer's DynamicObjectUtil: copies one object's values onto another. */
package kd.tmc.fbp.common.util;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectUtil {

    /**
     * Copies every value of source onto target except the ignored properties; entries are copied
     * row by row as new rows (their ids left to the save), references are shared.
     */
    public static void copy(DynamicObject source, DynamicObject target, String[] ignoreProperties) {
        Set<String> ignore = new HashSet<>(Arrays.asList(ignoreProperties == null ? new String[0] : ignoreProperties));
        for (Map.Entry<String, Object> e : source.getValueMap().entrySet()) {
            if (ignore.contains(e.getKey())) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(e.getKey());
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject newRow = rows.addNew();
                    copy(row, newRow, new String[]{"id"});
                    newRow.set("id", 0L);
                }
            } else if (v instanceof Date) {
                target.set(e.getKey(), new Date(((Date) v).getTime()));
            } else {
                target.set(e.getKey(), v);
            }
        }
    }
}
