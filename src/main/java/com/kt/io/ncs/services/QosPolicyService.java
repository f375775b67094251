/*
 * Manages the cluster QoS policy named after a share, whose only limit is a fixed maximum IOPS
 * taken from the share size. It creates the policy on an svm, looks up its uuid, attaches it to a
 * volume, resizes it and deletes it.
 */
package com.kt.io.ncs.services;

import com.kt.io.ncs.components.RequestManager;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service
public class QosPolicyService {
    private static final String POLICIES = "/api/storage/qos/policies";

    @Autowired RequestManager requestManager;

    // A share gets 10 IOPS for each GB of its size.
    private Map<String, Object> fixed(int size) {
        // Size 10 gives 100 and size 20 gives 200; the int product overflows for sizes above
        // 214748364.
        return Map.of("max_throughput_iops", size * 10);
    }

    public String policyMaker(String svmUuid, String shareName, String shareType, int size) {
        Map<String, Object> policy = Map.of("name", shareName, "svm", Map.of("uuid", svmUuid), "fixed", fixed(size));
        // The whole answer comes back as JSON text rather than "Success", so a refusal shows as
        // its error object.
        return requestManager.request(HttpMethod.POST, POLICIES, policy, shareType).toString();
    }

    public String policyIdGetByName(String shareName, String shareType) {
        return requestManager.first(POLICIES + "?name=" + shareName, "/uuid", shareType);
    }

    public String patchQosVolume(String shareUuid, String policyUuid, String shareType) {
        Map<String, Object> qos = Map.of("qos", Map.of("policy", Map.of("uuid", policyUuid)));
        return requestManager.result(HttpMethod.PATCH, "/api/storage/volumes/" + shareUuid, qos, shareType);
    }

    public String policyModify(String policyUuid, String shareType, int size) {
        return requestManager.result(HttpMethod.PATCH, POLICIES + "/" + policyUuid, Map.of("fixed", fixed(size)), shareType);
    }

    public String policyRemove(String policyUuid, String shareType) {
        return requestManager.result(HttpMethod.DELETE, POLICIES + "/" + policyUuid, null, shareType);
    }
}
