package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.permission.api.HasPermOrgResult;

/**
 * Stand-in of the host platform: org permissions as the host grants them, per user. A user the
 * host granted nothing holds no org.
 */
public class PermissionServiceHelper {
    private static final Map<Long, HasPermOrgResult> GRANTS = new ConcurrentHashMap<>();

    /**
     * Ignores app, entity and permission item, unlike the host.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return GRANTS.getOrDefault(userId, new HasPermOrgResult(false, List.of()));
    }

    /** Host: grants the user every org, or the orgs listed. */
    public static void grantOrgs(long userId, boolean allOrgPerm, List<Long> orgs) {
        GRANTS.put(userId, new HasPermOrgResult(allOrgPerm, orgs));
    }
}
