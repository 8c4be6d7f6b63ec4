/*
 * Stand-in for the platform's permission service: a stored user (bos_user) whose isadmin is true
 * holds every organization; any other user holds the organizations of the stored perm_userorg
 * rows (user, org) that name him.
 */
package kd.bos.servicehelper.permission;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import standin.MemoryStore;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        DynamicObject[] users = MemoryStore.get().loadByIds("bos_user", new Object[]{userId});
        if (users.length > 0 && users[0].getBoolean("isadmin")) {
            return new HasPermOrgResult(true, null);
        }
        DynamicObject[] rows = MemoryStore.get().load("perm_userorg", new QFilter[]{new QFilter("user", "=", userId)}, null, -1);
        List<Long> orgIds = Arrays.stream(rows).map(row -> row.getLong("org.id")).distinct().collect(Collectors.toList());
        return new HasPermOrgResult(false, orgIds);
    }
}
