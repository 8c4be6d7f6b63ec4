/* Stand-in for the platform's UserServiceHelper: user information from the stored users (entity bos_user). */
package kd.bos.servicehelper.user;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.MemoryStore;

public class UserServiceHelper {

    public static final String USER_ENTITY = "bos_user";

    /** The user's values (id, name, number, ...); empty when there is no such user. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        Map<String, Object> info = new LinkedHashMap<>();
        DynamicObject[] users = MemoryStore.get().loadByIds(USER_ENTITY, new Object[]{userId});
        if (users.length > 0) {
            users[0].getValueMap().forEach((k, v) -> info.put(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
        }
        return info;
    }
}
