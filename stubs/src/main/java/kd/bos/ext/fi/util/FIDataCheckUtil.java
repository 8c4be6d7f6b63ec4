// Stand-in of the finance data-check helper (kd.bos.ext.fi): keeps the results that checks save, in memory.
package kd.bos.ext.fi.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FIDataCheckUtil {

    private static final List<Map<String, Object>> RESULTS = new ArrayList<>();

    private FIDataCheckUtil() {
    }

    /** Whether the data-check job was asked to stop: a stopped job's thread is interrupted. */
    public static boolean isStop() {
        return Thread.currentThread().isInterrupted();
    }

    public static synchronized void saveResult(String checkName, String appId, boolean success, String message, String taskClass) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("check", checkName);
        row.put("app", appId);
        row.put("success", success);
        row.put("message", message);
        row.put("class", taskClass);
        RESULTS.add(row);
    }

    /** The saved results, oldest first. */
    public static synchronized List<Map<String, Object>> getResults() {
        return new ArrayList<>(RESULTS);
    }
}
