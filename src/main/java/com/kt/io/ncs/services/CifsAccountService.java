/*
 * Builds the CIFS calls of the cluster's REST API for servers, local users, shares and share ACLs,
 * and sends each through RequestManager to the cluster of the given share type. Changing calls
 * return RequestManager.result, that is "Success" or the cluster's error message. Lookups read one
 * field from each record of a filtered collection query. Share and ACL paths need an svm uuid, so
 * those methods first look it up from an svm name or a share name.
 */
package com.kt.io.ncs.services;

import com.kt.io.ncs.components.RequestManager;
import com.kt.io.ncs.views.cifs.acls.Acls;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service
public class CifsAccountService {
    private static final String SHARES = "/api/protocols/cifs/shares";
    private static final String LOCAL_USERS = "/api/protocols/cifs/local-users";

    @Autowired RequestManager requestManager;

    public String cifsVserverCreate(String svmName, String cifsName, String workGroup, String shareType) {
        // Map.of rejects null keys and values, so a null argument throws NullPointerException
        // before any call is sent.
        Map<String, Object> server = Map.of("svm", Map.of("name", svmName), "name", cifsName, "workgroup", workGroup);
        return requestManager.result(HttpMethod.POST, "/api/protocols/cifs/services", server, shareType);
    }

    public boolean cifsServerExist(String svmName, String shareType) {
        // Only whether the services query returns a record matters; the listed names are
        // discarded.
        return !requestManager.list("/api/protocols/cifs/services?svm.name=" + svmName, "/name", shareType).isEmpty();
    }

    public boolean cifsShareExist(String shareName, String shareType) {
        return !requestManager.list(SHARES + "?name=" + shareName, "/name", shareType).isEmpty();
    }

    public String svmUuidGetByName(String svmName, String shareType) {
        // Null when no svm carries that name.
        return requestManager.first("/api/svm/svms?name=" + svmName, "/uuid", shareType);
    }

    public ArrayList<String> cifsShareListBySvmUuid(String svmUuid, String shareType) {
        return requestManager.list(SHARES + "?svm.uuid=" + svmUuid, "/name", shareType);
    }

    private String svmUuidGetByShareName(String shareName, String shareType) {
        return requestManager.first(SHARES + "?name=" + shareName, "/svm/uuid", shareType);
    }

    // The CIFS shares on the svm of the given share, itself included.
    public ArrayList<String> cifsShareList(String shareName, String shareType) {
        // An unknown share yields a null uuid, which string concatenation turns into the query
        // text svm.uuid=null.
        return cifsShareListBySvmUuid(svmUuidGetByShareName(shareName, shareType), shareType);
    }

    private String localUser(String svmName, String userId) {
        // svm os_a and user u1 give local-users?svm.name=os_a&name=u1, the path the tests expect.
        return LOCAL_USERS + "?svm.name=" + svmName + "&name=" + userId;
    }

    public String localUserCreate(String userId, String svmName, String password, String shareType) {
        Map<String, Object> user = Map.of("svm", Map.of("name", svmName), "name", userId, "password", password);
        return requestManager.result(HttpMethod.POST, LOCAL_USERS, user, shareType);
    }

    public boolean userIdExist(String svmName, String userId, String shareType) {
        return !requestManager.list(localUser(svmName, userId), "/name", shareType).isEmpty();
    }

    public String localUserPasswordChange(String userId, String svmName, String password, String shareType) {
        // A missing user returns the gateway's own message, and no PATCH is sent.
        if (!userIdExist(svmName, userId, shareType)) {
            return "[N-Gateway]Failed : user id doesn't exist";
        }
        return requestManager.result(HttpMethod.PATCH, localUser(svmName, userId), Map.of("password", password), shareType);
    }

    public String localUserDelete(String userId, String svmName, String shareType) {
        return requestManager.result(HttpMethod.DELETE, localUser(svmName, userId), null, shareType);
    }

    public String cifsAccountRemoveAll(String svmName, String shareType) {
        // The DELETE goes to the collection filtered only by svm name, so it targets every local
        // user of that svm at once.
        return requestManager.result(HttpMethod.DELETE, LOCAL_USERS + "?svm.name=" + svmName, null, shareType);
    }

    private String acls(String svmUuid, String shareName) {
        // svm uuid sv1 and share s1 give /api/protocols/cifs/shares/sv1/s1/acls.
        return SHARES + "/" + svmUuid + "/" + shareName + "/acls";
    }

    public String cifsPermissionOperator(String svmName, String shareName, String userId, String shareType) throws IOException, InterruptedException {
        // Every grant made here is full_control of type windows.
        Map<String, Object> acl = Map.of("user_or_group", userId, "permission", "full_control", "type", "windows");
        return requestManager.result(HttpMethod.POST, acls(svmUuidGetByName(svmName, shareType), shareName), acl, shareType);
    }

    public String userPermissionDelete(String shareType, String shareName, String svmName, String userId) {
        // The ACL entry to remove is chosen by the user_or_group query value, not by a path
        // segment.
        String path = acls(svmUuidGetByName(svmName, shareType), shareName) + "?user_or_group=" + userId;
        return requestManager.result(HttpMethod.DELETE, path, null, shareType);
    }

    // The users granted on the share; userIds stays null when the share is not found.
    public Acls localUserInfo(String shareName, String shareType) throws IOException {
        Acls acls = new Acls();
        String svmUuid = svmUuidGetByShareName(shareName, shareType);
        if (svmUuid != null) {
            // Each ACL record gives its user_or_group, so records for u1 and u2 become userIds
            // [u1, u2].
            acls.setUserIds(requestManager.list(acls(svmUuid, shareName), "/user_or_group", shareType));
        }
        return acls;
    }
}
