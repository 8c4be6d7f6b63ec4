/*
 * Permission look-ups for the fund plan pages.
 */
package kd.tmc.fpm.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ModelHelper {

    /** The platform's view permission item. */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    private ModelHelper() {
    }

    /**
     * Ids of the organizations in which the current user may view the entity of the application.
     * A user with permission in every organization (an administrator) gets all enabled
     * organizations.
     */
    public static List<Long> getOrgAuthScopeWithCheckManager(String appId, String entityNumber) {
        long userId = RequestContext.get().getCurrUserId();
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNumber, VIEW_PERM_ITEM);
        if (result.hasAllOrgPerm()) {
            return QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("enable", "=", "1")})
                    .stream().map(org -> org.getLong("id")).collect(Collectors.toList());
        }
        List<Long> orgIds = result.getHasPermOrgs();
        return orgIds == null ? new ArrayList<>(0) : new ArrayList<>(orgIds);
    }
}
