/* Stand-in for the treasury layer's MutexServiceHelper: batch data locks on DataMutex, the operation key as the lock group. */
package kd.tmc.fbp.common.helper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.mutex.DataMutex;

public class MutexServiceHelper {

    /** Tries every id; the map tells per id whether its lock was taken now. */
    public static Map<String, Boolean> batchRequest(Collection<String> dataIds, String entityKey, String operationKey) {
        Map<String, Boolean> result = new LinkedHashMap<>(dataIds.size());
        DataMutex mutex = DataMutex.create();
        for (String dataId : dataIds) {
            if (!result.containsKey(dataId)) {
                result.put(dataId, mutex.require(dataId, operationKey, entityKey));
            }
        }
        return result;
    }

    public static void batchRelease(Collection<String> dataIds, String entityKey, String operationKey) {
        DataMutex mutex = DataMutex.create();
        for (String dataId : dataIds) {
            mutex.release(dataId, operationKey, entityKey);
        }
    }
}
