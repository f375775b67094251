/*
 * Runs the whole gateway against a scripted cluster. Before each test, MockRestServiceServer is
 * bound to the shared RestTemplate, and each test then queues, in order, the cluster calls it
 * expects along with canned JSON answers. The gateway is driven over HTTP through MockMvc, or by a
 * typed message sent to the ncs destination of the test binder. Expectations are ordered by
 * default, so the sequence of expect calls is the exact order of cluster calls the gateway must
 * make, and cluster.verify() fails if any queued call was never made. Helper JSON uses single
 * quotes, which json turns into double quotes.
 */
package com.kt.io.ncs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.kt.io.ncs.components.AuthManager;
import com.kt.io.ncs.components.EndpointManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.stream.binder.test.InputDestination;
import org.springframework.cloud.stream.binder.test.TestChannelBinderConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.client.ResponseActions;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.result.MockMvcResultMatchers;
import org.springframework.web.client.RestTemplate;

@SpringBootTest
@AutoConfigureMockMvc
@Import(TestChannelBinderConfiguration.class)
class GatewayTest {
    /**
     * Value every cluster call must carry; the last test checks that AuthManager builds it.
     */
    static final String AUTH = "Basic YWRtaW46bmV0YXBwLXN0YW5kLWlu";
    static final String SHARES = "/protocols/cifs/shares";
    /**
     * Local-user query for user u1 on svm os_a, under the /api prefix that expect adds.
     */
    static final String USER = "/protocols/cifs/local-users?svm.name=os_a&name=u1";
    /**
     * Gateway path for accounts on share s1 of share type standard.
     */
    static final String ACCOUNT = "/ncs/cifs/standard/account/s1";
    static final String NO_SHARE = "[N-Gateway] There are no entries matching your query. : share doesn't exist";

    @Autowired MockMvc mvc;
    @Autowired InputDestination input;
    @Autowired RestTemplate restTemplate;
    @Autowired EndpointManager endpointManager;
    @Autowired AuthManager authManager;
    MockRestServiceServer cluster;

    @BeforeEach
    void bindCluster() {
        // A fresh server per test drops whatever the previous test queued.
        cluster = MockRestServiceServer.bindTo(restTemplate).build();
    }

    static String json(String text) {
        // Every single quote becomes a double quote, so no value here may contain an apostrophe.
        return text.replace('\'', '"');
    }

    static String records(String... records) {
        // records("{'uuid':'v1'}") gives {'records':[{'uuid':'v1'}],'num_records':1}; no arguments
        // give an empty list and 0.
        return "{'records':[" + String.join(",", records) + "],'num_records':" + records.length + "}";
    }

    // One cluster call in its turn, its body checked when given; an answer with an error is a 409.
    void expect(HttpMethod method, String path, String body, String answer) {
        // requestTo compares the whole URL, query included, so query fields must appear in the
        // order the gateway writes them.
        ResponseActions call = cluster.expect(requestTo("https://127.0.0.1:8081/api" + path))
                .andExpect(method(method)).andExpect(header("Authorization", AUTH));
        if (body != null) {
            // Strict comparison: a field missing from or added to the request body fails the test.
            call.andExpect(content().json(json(body), true));
        }
        // Any answer containing the text error is sent with 409, and others with 200; the gateway
        // reads the body either way.
        call.andRespond(withStatus(answer.contains("error") ? HttpStatus.CONFLICT : HttpStatus.OK)
                .contentType(MediaType.APPLICATION_JSON).body(json(answer)));
    }

    void expect(String path, String answer) {
        expect(HttpMethod.GET, path, null, answer);
    }

    // The share's volume, on svm os_a.
    void volume(String share) {
        // The name lookup yields volume v1, whose read then yields svm sv1 named os_a.
        expect("/storage/volumes?name=" + share, records("{'uuid':'v1'}"));
        expect("/storage/volumes/v1", "{'svm':{'uuid':'sv1','name':'os_a'}}");
    }

    // The CIFS shares on the svm of the given share.
    void sharesBeside(String share, String... shares) {
        // First the share's svm uuid, then the share list of that svm, in the order cifsShareList
        // makes them.
        expect(SHARES + "?name=" + share, records("{'svm':{'uuid':'sv1'}}"));
        expect(SHARES + "?svm.uuid=sv1", records(shares));
    }

    void grant(String share, String user) {
        // A grant is an svm lookup by name followed by the full_control ACL POST.
        expect("/svm/svms?name=os_a", records("{'uuid':'sv1'}"));
        expect(HttpMethod.POST, SHARES + "/sv1/" + share + "/acls",
                "{'user_or_group':'" + user + "','permission':'full_control','type':'windows'}", "{}");
    }

    static String message(String message) {
        // The message is inserted unescaped, so it must not contain a double quote.
        return "{\"message\":\"" + message + "\"}";
    }

    void call(MockHttpServletRequestBuilder request, String body, HttpStatus status, String answer) throws Exception {
        // The gateway's answer must match exactly, in both status and JSON.
        mvc.perform(request.contentType(MediaType.APPLICATION_JSON).content(json(body)))
                .andExpect(status().is(status.value())).andExpect(MockMvcResultMatchers.content().json(answer, true));
    }

    void send(String type, String payload) {
        // The type header picks which event the message carries.
        input.send(MessageBuilder.withPayload(json(payload)).setHeader("type", type).build(), "ncs");
    }

    @Test
    void shareUsageAndUnknownShare() throws Exception {
        expect("/storage/volumes?name=s1", records("{'uuid':'v1'}"));
        expect("/storage/volumes/v1", "{'space':{'size':100,'available':60,'used':40},'name':'s1'}");
        expect("/storage/volumes?name=none", records());
        call(get("/ncs/share/standard/s1/usage"), "", HttpStatus.OK, json("{'size':100,'available':60,'used':40}"));
        // An unknown share still answers 200, with a message instead of figures.
        call(get("/ncs/share/standard/none/usage"), "", HttpStatus.OK, message("[N-Gateway]No share found"));
        cluster.verify();
    }

    @Test
    void cifsServerCreate() throws Exception {
        // The request's svm_name tenant0001 reaches the cluster as os_tenant0001; the server name
        // and workgroup are not in the request.
        expect(HttpMethod.POST, "/protocols/cifs/services", "{'svm':{'name':'os_tenant0001'},'name':'cifs_tenant00','workgroup':'WORKGROUP'}", "{}");
        // After creating the server, the gateway checks that it is listed.
        expect("/protocols/cifs/services?svm.name=os_tenant0001", records("{'name':'cifs_tenant00'}"));
        call(post("/ncs/cifs"), "{'svm_name':'tenant0001','share_type':'standard'}", HttpStatus.OK, message("Success"));
        cluster.verify();
    }

    @Test
    void accountCreateGrantsEveryShareOfTheSvm() throws Exception {
        // Order: the share must exist, its volume gives the svm, the user is created and checked,
        // then each share on the svm gets a grant.
        expect(SHARES + "?name=s1", records("{'name':'s1'}"));
        volume("s1");
        expect(HttpMethod.POST, "/protocols/cifs/local-users", "{'svm':{'name':'os_a'},'name':'u1','password':'pw'}", "{}");
        expect(USER, records("{'name':'u1'}"));
        sharesBeside("s1", "{'name':'s1'}", "{'name':'s2'}");
        grant("s1", "u1");
        grant("s2", "u1");
        call(post(ACCOUNT), "{'user_id':'u1','password':'pw'}", HttpStatus.OK, message("Success"));
        cluster.verify();
    }

    @Test
    void accountCreateOnUnknownShareOrRefusedByTheCluster() throws Exception {
        expect(SHARES + "?name=none", records());
        expect(SHARES + "?name=s1", records("{'name':'s1'}"));
        volume("s1");
        // Body left unchecked; the refusal's message becomes the gateway's 400 answer.
        expect(HttpMethod.POST, "/protocols/cifs/local-users", null, "{'error':{'message':'duplicate entry'}}");
        expect(USER, records("{'name':'u1'}"));
        // Only the share query is queued for none, so an unknown share must stop before any other
        // call.
        call(post("/ncs/cifs/standard/account/none"), "{'user_id':'u1','password':'pw'}", HttpStatus.BAD_REQUEST, message(NO_SHARE));
        call(post(ACCOUNT), "{'user_id':'u1','password':'pw'}", HttpStatus.BAD_REQUEST, message("duplicate entry"));
        cluster.verify();
    }

    @Test
    void passwordChangeAndNoSuchUser() throws Exception {
        expect(SHARES + "?name=s1", records("{'name':'s1'}"));
        volume("s1");
        expect(USER, records("{'name':'u1'}"));
        expect(HttpMethod.PATCH, USER, "{'password':'pw2'}", "{'num_records':1}");
        expect(SHARES + "?name=s1", records("{'name':'s1'}"));
        volume("s1");
        // For the second request the user is not found, so no PATCH is queued after it.
        expect(USER, records());
        call(patch(ACCOUNT + "/u1"), "{'password':'pw2'}", HttpStatus.OK, message("Success"));
        call(patch(ACCOUNT + "/u1"), "{'password':'pw2'}", HttpStatus.BAD_REQUEST, message("[N-Gateway]Failed : user id doesn't exist"));
        cluster.verify();
    }

    @Test
    void accountDeleteRemovesUserAndGrants() throws Exception {
        // Deletion removes the user, then its grant on each share of the svm, and finally reads
        // the share's ACLs and the user again.
        volume("s1");
        expect(HttpMethod.DELETE, USER, null, "{'num_records':1}");
        sharesBeside("s1", "{'name':'s1'}");
        expect("/svm/svms?name=os_a", records("{'uuid':'sv1'}"));
        expect(HttpMethod.DELETE, SHARES + "/sv1/s1/acls?user_or_group=u1", null, "{'num_records':1}");
        expect(SHARES + "?name=s1", records("{'svm':{'uuid':'sv1'}}"));
        expect(SHARES + "/sv1/s1/acls", records());
        expect(USER, records());
        call(delete(ACCOUNT + "/u1"), "", HttpStatus.OK, message("Success"));
        cluster.verify();
    }

    @Test
    void accountList() throws Exception {
        expect(SHARES + "?name=s1", records("{'svm':{'uuid':'sv1'}}"));
        expect(SHARES + "/sv1/s1/acls", records("{'user_or_group':'u1'}", "{'user_or_group':'u2'}"));
        // Each ACL's user_or_group becomes an entry of userIds.
        call(get(ACCOUNT), "", HttpStatus.OK, json("{'userIds':['u1','u2']}"));
        cluster.verify();
    }

    // A new share s2 gets the users granted on its sibling s1.
    void siblingGrants() {
        // Order: volume of s2, shares of its svm, svm and ACLs of sibling s1, then a grant of u1
        // on s2.
        volume("s2");
        sharesBeside("s2", "{'name':'s1'}", "{'name':'s2'}");
        expect(SHARES + "?name=s1", records("{'svm':{'uuid':'sv1'}}"));
        expect(SHARES + "/sv1/s1/acls", records("{'user_or_group':'u1'}"));
        grant("s2", "u1");
    }

    @Test
    void newShareGetsSiblingUsersAndTheOnlyShareNone() throws Exception {
        siblingGrants();
        volume("s2");
        sharesBeside("s2", "{'name':'s2'}");
        call(post("/ncs/cifs/standard/share"), "{'share_name':'s2'}", HttpStatus.OK, message("Permission operation's done"));
        // With s2 alone on its svm there is no sibling, so no grant is made and the answer is
        // still 200.
        call(post("/ncs/cifs/standard/share"), "{'share_name':'s2'}", HttpStatus.OK, message("[N-Gateway]No Account Exist"));
        cluster.verify();
    }

    @Test
    void volumePlacedMakesAndAttachesPolicy() {
        volume("s1");
        // Size 10 becomes 100 IOPS, and the policy's svm uuid sv1 comes from the volume read.
        expect(HttpMethod.POST, "/storage/qos/policies", "{'name':'s1','svm':{'uuid':'sv1'},'fixed':{'max_throughput_iops':100}}", "{'uuid':'p1'}");
        expect("/storage/qos/policies?name=s1", records("{'uuid':'p1'}"));
        expect(HttpMethod.PATCH, "/storage/volumes/v1", "{'qos':{'policy':{'uuid':'p1'}}}", "{}");
        send("VolumePlaced", "{'shareName':'s1','shareType':'standard','size':10}");
        cluster.verify();
    }

    @Test
    void qosModifiedChangesPolicy() {
        expect("/storage/qos/policies?name=s1", records("{'uuid':'p1'}"));
        expect(HttpMethod.PATCH, "/storage/qos/policies/p1", "{'fixed':{'max_throughput_iops':200}}", "{}");
        send("QosModified", "{'shareName':'s1','shareType':'standard','size':20}");
        cluster.verify();
    }

    @Test
    void volumeRemovedDropsPolicyAndUsersOfTheLastShareOnly() {
        for (boolean last : new boolean[] {true, false}) {
            // reset clears the queued calls between the two rounds.
            cluster.reset();
            expect("/storage/qos/policies?name=s1", records("{'uuid':'p1'}"));
            expect(HttpMethod.DELETE, "/storage/qos/policies/p1", null, "{}");
            expect("/svm/svms?name=os_a", records("{'uuid':'sv1'}"));
            expect(SHARES + "?svm.uuid=sv1", last ? records("{'name':'s1'}") : records("{'name':'s1'}", "{'name':'s2'}"));
            if (last) {
                // All local users of the svm are deleted only when s1 is its last share.
                expect(HttpMethod.DELETE, "/protocols/cifs/local-users?svm.name=os_a", null, "{'num_records':2}");
            }
            // svmName a reaches the cluster as os_a.
            send("VolumeRemoved", "{'shareName':'s1','shareType':'standard','svmName':'a'}");
            cluster.verify();
        }
    }

    @Test
    void cifsAccountPermittedCopiesSiblingUsers() {
        siblingGrants();
        send("CifsAccountPermitted", "{'shareName':'s2','shareType':'standard'}");
        cluster.verify();
    }

    @Test
    void cifsAccountPermittedWithoutSiblingMakesNoGrant() {
        volume("s2");
        sharesBeside("s2", "{'name':'s2'}");
        send("CifsAccountPermitted", "{'shareName':'s2','shareType':'standard'}");
        cluster.verify();
    }

    @Test
    void eventOfAnotherTypeIsIgnored() {
        // Nothing is queued, so verify passes only if an unknown type makes no cluster call.
        send("SomethingElse", "{'shareName':'s1','shareType':'standard','size':10}");
        cluster.verify();
    }

    @Test
    void settingsOfAShareTypeInAnyCase() {
        // Share type names resolve the same in upper, lower or mixed case.
        assertEquals("https://127.0.0.1:8081", endpointManager.getEndpoint("STANDARD"));
        assertEquals(AUTH, "Basic " + authManager.getAuthBasic("Standard"));
    }
}
