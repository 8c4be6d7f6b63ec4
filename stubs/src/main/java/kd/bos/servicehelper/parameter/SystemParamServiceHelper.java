/*
 * Stand-in for the platform's SystemParamServiceHelper: an application's custom parameters from the
 * stored parameter objects (entity bos_appcustomparam: appid and one field per parameter).
 */
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.orm.query.QFilter;
import standin.MemoryStore;

public class SystemParamServiceHelper {

    public static final String PARAM_ENTITY = "bos_appcustomparam";

    /** The parameters of the application (empty when none are stored). */
    public static Map<String, String> loadAppCustomParameterFromCache(AppCustomParam param) {
        Map<String, String> out = new LinkedHashMap<>();
        QFilter f = new QFilter("appid", "=", param.getAppId());
        for (DynamicObject o : MemoryStore.get().load(PARAM_ENTITY, new QFilter[]{f}, null, -1)) {
            for (String k : o.getValueMap().keySet()) {
                if (!"id".equals(k) && !"appid".equals(k)) {
                    out.put(k, o.getString(k));
                }
            }
        }
        return out;
    }
}
