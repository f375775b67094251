/*
 * Consumes share lifecycle events from the input binding and turns each into calls on the share,
 * QoS policy and CIFS account services, picking the handler by the message's 'type' header. A
 * placed volume gets a new QoS policy sized from the event and attached to it, and a QoS change
 * resizes that existing policy. A removed volume loses its policy, and when no other CIFS share
 * remains on its SVM every account there is removed. A permitted CIFS account applies, to the
 * named share, each user id read from another share on the list. The handlers share only the
 * injected service fields.
 */
package com.kt.io.ncs.kafka;

import com.kt.io.ncs.events.CifsAccountPermitted;
import com.kt.io.ncs.events.QosModified;
import com.kt.io.ncs.events.VolumePlaced;
import com.kt.io.ncs.events.VolumeRemoved;
import com.kt.io.ncs.services.CifsAccountService;
import com.kt.io.ncs.services.QosPolicyService;
import com.kt.io.ncs.services.ShareService;
import com.kt.io.ncs.views.cifs.acls.Acls;

import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.stream.annotation.StreamListener;
import org.springframework.cloud.stream.messaging.Sink;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Service;

@Service
public class KafkaListener {

    private static final Logger log = LoggerFactory.getLogger(KafkaListener.class);

    /**
     * Injected by field; the handlers only read these services, so the bean keeps no state between
     * events.
     */
    @Autowired
    ShareService shareService;

    @Autowired
    QosPolicyService qosPolicyService;

    @Autowired
    CifsAccountService cifsAccountService;

    @StreamListener(target = Sink.INPUT, condition = "headers['type']=='VolumePlaced'")
    public void handle(@Payload VolumePlaced volumePlaced) throws InterruptedException {

        // The work runs on the listener thread, so an event is done before the next one, and an
        // exception thrown in run() reaches the binding.
        Runnable work = new Runnable() {
            @Override
            public void run() {
                log.info("[SUB] VolumePlaced : " + volumePlaced.getShareName());

                if(volumePlaced == null) {
                    return;
                }

                String shareName = volumePlaced.getShareName();
                String shareType = volumePlaced.getShareType();
                int size = volumePlaced.getSize();

                // The share id is resolved first because both the SVM lookup and the final patch
                // depend on it.
                String shareUuid = shareService.shareIdGetByName(shareName, shareType);
                String svmUuid = shareService.svmIdGetByShareId(shareUuid, shareType);
                // The policy is created on the SVM with the event's size before it is looked up by
                // share name, so the id lookup after it can find it.
                String responseMakingPolicy = qosPolicyService.policyMaker(svmUuid, shareName, shareType, size);
                System.out.println(responseMakingPolicy);
                String policyUuid = qosPolicyService.policyIdGetByName(shareName, shareType);
                // Attaches the policy found above to the volume, which completes the placement.
                qosPolicyService.patchQosVolume(shareUuid, policyUuid, shareType);
            }
        };

        work.run();
    }

    @StreamListener(target = Sink.INPUT, condition = "headers['type']=='QosModified'")
    public void handle(@Payload QosModified qosModified) {

        Runnable work = new Runnable() {
            @Override
            public void run() {
                log.info("[SUB] QosModified : " + qosModified.getShareName());

                if (qosModified == null) {
                    return;
                }

                String shareName = qosModified.getShareName();
                String shareType = qosModified.getShareType();
                int size = qosModified.getSize();

                // Finds the existing policy by share name and type and changes only its size; no
                // policy is created here.
                String policyUuid = qosPolicyService.policyIdGetByName(shareName, shareType);
                qosPolicyService.policyModify(policyUuid, shareType, size);
            }
        };
        work.run();
    }

    @StreamListener(target = Sink.INPUT)
    public void handle(@Payload String unknownEvent) {
        // Receives input messages with no header condition and does nothing with the payload.
        return;
    }

    /**
     * Like the other handlers, this one runs on the listener thread, so an IOException
     * propagates to the binding.
     */
    @StreamListener(target = Sink.INPUT, condition = "headers['type']=='VolumeRemoved'")
    public void handle(@Payload VolumeRemoved volumeRemoved) throws IOException {
        log.info("[SUB] VolumeRemoved : " + volumeRemoved.getShareName());
        if (volumeRemoved == null) {
            return;
        }

        String shareName = volumeRemoved.getShareName();
        String shareType = volumeRemoved.getShareType();
        // The event's SVM name gets an "os_" prefix, and this prefixed form is used for both the
        // uuid lookup and the account removal.
        String svmName = "os_" + volumeRemoved.getSvmName();
        // Stays empty when accounts are kept, so the debug line then logs an empty string.
        String result = "";

        // policy 삭제
        String policyUuid = qosPolicyService.policyIdGetByName(shareName, shareType);
        qosPolicyService.policyRemove(policyUuid, shareType);

        String svmUuid = cifsAccountService.svmUuidGetByName(svmName, shareType);
        ArrayList<String> shareNames = cifsAccountService.cifsShareListBySvmUuid(svmUuid, shareType);
        // Drops the removed share so only the others are counted; a list [a, b] with a removed
        // leaves [b] and accounts stay, while [a] leaves [] and all accounts are removed.
        shareNames.remove(shareName);

        if (shareNames.size() == 0) {
            result = cifsAccountService.cifsAccountRemoveAll(svmName, shareType);
        }

        log.debug(result);
    }

    @StreamListener(target = Sink.INPUT, condition = "headers['type']=='CifsAccountPermitted'")
    public void handle(@Payload CifsAccountPermitted cifsAccountPermitted) {

        Runnable work = new Runnable() {
            @Override
            public void run() {
                log.info("[SUB] CifsAccountPermitted : " + cifsAccountPermitted.getShareName());

                if (cifsAccountPermitted == null) {
                    return;
                }

                String shareName = cifsAccountPermitted.getShareName();
                String shareType = cifsAccountPermitted.getShareType();

                String shareId = shareService.shareIdGetByName(shareName, shareType);
                // The SVM name comes from the share id found just above; a null result ends
                // handling before any account work.
                String svmName = shareService.svmNameGetByShareId(shareId, shareType);

                if (svmName == null) {
                    log.debug("svmName is null");
                    return;
                }

                ArrayList<String> shareList = cifsAccountService.cifsShareList(shareName, shareType);
                // The share itself is removed so the list holds only other shares that can serve
                // as a source of users.
                shareList.remove(shareName);

                if (shareList == null || shareList.size() == 0) {
                    log.debug("share list has no values");
                    return;
                }

                // The first remaining share is used as the sample whose local users are copied.
                String sampleShare = shareList.get(0);
                // Starts as an empty object so that when the read below fails, only the exception
                // is logged and handling goes on to the user-id check.
                Acls acls = new Acls();
                try {
                    acls = cifsAccountService.localUserInfo(sampleShare, shareType);
                } catch (IOException e) {
                    log.debug(e.getMessage());
                }

                if(acls.getUserIds() == null) {
                    log.debug(shareName + "has no acls");
                    return;
                }

                // Each user id gets permission on the new share; a failure for one user is logged
                // and the loop moves on, so later users are still processed.
                for (String u : acls.getUserIds()) {
                    try {
                        cifsAccountService.cifsPermissionOperator(svmName, shareName, u, shareType);
                    } catch (IOException e) {
                        log.debug(e.getMessage());
                    } catch (InterruptedException e) {
                        log.debug(e.getMessage());
                    }
                }
            }
        };
        work.run();
    }
}
