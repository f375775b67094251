/*
 * Exposes REST endpoints under /ncs/cifs that create a CIFS server for an SVM, manage local CIFS
 * users and their share permissions, list a share's ACL users, and copy existing users'
 * permissions onto a newly made share. Most handlers resolve the share name to a share id and then
 * to its SVM name through ShareService. They then delegate backend work to CifsAccountService,
 * passing the share type along so the services reach the matching backend. Outcomes come back as a
 * SimpleMessage, with status 200 or 400 depending on a "Success" result string or a follow-up
 * existence check.
 */
package com.kt.io.ncs.controllers;

import com.kt.io.ncs.services.CifsAccountService;
import com.kt.io.ncs.services.ShareService;
import com.kt.io.ncs.views.cifs.acls.Acls;
import com.kt.io.ncs.views.simpleMessage.SimpleMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/ncs")
public class CifsController {
    private static final Logger log = LoggerFactory.getLogger(CifsController.class);
    @Autowired CifsAccountService cifsAccountService;
    @Autowired ShareService shareService;
    /**
     * The consumes condition means requests without a JSON Content-Type are rejected by Spring
     * before reaching the handler, for this and every mapping below, including the GET.
     */
    @RequestMapping(value = "/cifs",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.POST)
    public ResponseEntity cifsShareCreate(@RequestBody Map<String,String> param) throws Exception {
        log.debug("This is /cifs Post controller");
        // The "os_" prefix is three characters, so substring(3, 11) takes the first eight
        // characters of svm_name. For svm_name "abcd1234ef" the CIFS name is "cifs_abcd1234". A
        // shorter or missing svm_name ("os_null") makes substring throw
        // StringIndexOutOfBoundsException.
        String svmName =  "os_" + param.get("svm_name");
        String shareType = param.get("share_type");

        String cifsName = "cifs_" + svmName.substring(3, 11);
        String workGroup = "WORKGROUP";

        // The create call's own outcome is not inspected. Success is decided only by the existence
        // check that follows.
        cifsAccountService.cifsVserverCreate(svmName, cifsName, workGroup, shareType);

        SimpleMessage simpleMessage = new SimpleMessage();
        if (cifsAccountService.cifsServerExist(svmName,shareType)) {
            simpleMessage.setMessage("Success");
            return new ResponseEntity(simpleMessage, HttpStatus.OK);
        }
        else {
            simpleMessage.setMessage("[N-Gateway]Fail : cifs doesn't exist");
            return new ResponseEntity(simpleMessage, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/cifs/{share_type}/account/{share_name}",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.POST)
    public ResponseEntity cifsAccountCreate(@PathVariable("share_type") String shareType,
                               @PathVariable("share_name") String shareName,
                               @RequestBody Map<String,String> param) throws IOException, InterruptedException {
        log.debug("This is /cifs/{share_type}/account/{share_name} Post controller");
        String userId = param.get("user_id");
        String password = param.get("password");

        SimpleMessage simpleMessage = new SimpleMessage();

        // Checking the share first means the id and SVM lookups run only for a share the service
        // recognises. Otherwise a 400 is returned.
        if (cifsAccountService.cifsShareExist(shareName,shareType)){
            String shareId = shareService.shareIdGetByName(shareName,shareType);
            String svmName = shareService.svmNameGetByShareId(shareId, shareType);
            String result = cifsAccountService.localUserCreate(userId, svmName, password, shareType);

            // Re-creates the user while it is not yet visible on the SVM and the last attempt
            // still returned "Success". The first retry runs immediately and later ones follow
            // one-second pauses. A non-Success result ends the loop and is returned as a 400 with
            // that text.
            while (!cifsAccountService.userIdExist(svmName, userId, shareType) && result.equals("Success")) {
                result = cifsAccountService.localUserCreate(userId, svmName, password, shareType);
                Thread.sleep(1000);
            }

            simpleMessage.setMessage(result);
            if (result.equals("Success")) {
                // The new user is granted permission on each name cifsShareList returns for the
                // requested share. shareName is reused as the loop variable, so the original value
                // is lost after this.
                ArrayList<String> sharesName = cifsAccountService.cifsShareList(shareName,shareType);
                for (int i = 0, l = sharesName.size(); i < l; i++) {
                    shareName = sharesName.get(i);
                    cifsAccountService.cifsPermissionOperator(svmName, shareName, userId,shareType);
                }
                return new ResponseEntity(simpleMessage, HttpStatus.OK);
            } else {
                return new ResponseEntity(simpleMessage, HttpStatus.BAD_REQUEST);
            }
        } else {
            simpleMessage.setMessage("[N-Gateway] There are no entries matching your query. : share doesn't exist");
            return new ResponseEntity(simpleMessage, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/cifs/{share_type}/account/{share_name}/{user_id}",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.PATCH)
    public ResponseEntity cifsAccountPasswordChange(@PathVariable("share_type") String shareType,
                                       @PathVariable("share_name") String shareName, 
                                       @PathVariable("user_id") String userId,
                                       @RequestBody Map<String,String> param) throws IOException {
        log.debug("This is /cifs/{share_type}/account/{share_name}/{user_id} Patch controller");
        String password = param.get("password");

        SimpleMessage simpleMessage = new SimpleMessage();
        if (cifsAccountService.cifsShareExist(shareName,shareType)) {
            String shareId = shareService.shareIdGetByName(shareName,shareType);
            String svmName = shareService.svmNameGetByShareId(shareId, shareType);
            // The service's result string is also the response message, and only the exact string
            // "Success" gives 200.
            String result = cifsAccountService.localUserPasswordChange(userId,svmName,password,shareType);
            if (result.equals("Success")) {
                simpleMessage.setMessage(result);
                return new ResponseEntity(simpleMessage, HttpStatus.OK);
            } else {
                simpleMessage.setMessage(result);
                return new ResponseEntity(simpleMessage, HttpStatus.BAD_REQUEST);
            }
        } else {
            simpleMessage.setMessage("[N-Gateway] There are no entries matching your query. : share doesn't exist");
            return new ResponseEntity(simpleMessage, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/cifs/{share_type}/account/{share_name}/{user_id}",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.DELETE)
    public ResponseEntity cifsAccountDelete(@PathVariable("share_type") String shareType,
                               @PathVariable("share_name") String shareName, 
                               @PathVariable("user_id") String userId) throws IOException {
        log.debug("This is /cifs/{share_type}/account/{share_name}/{user_id} Delete controller");
        // No share existence check comes first here, so an unknown share sends whatever
        // shareIdGetByName returns straight into svmNameGetByShareId.
        String shareId = shareService.shareIdGetByName(shareName,shareType);
        String svmName = shareService.svmNameGetByShareId(shareId,shareType);

        // The user is removed from the SVM before its permissions are removed from each share. The
        // delete call's result is not inspected.
        cifsAccountService.localUserDelete(userId,svmName,shareType);

        ArrayList<String> sharesName = cifsAccountService.cifsShareList(shareName,shareType);
        SimpleMessage simpleMessage = new SimpleMessage();
        // This value is never sent. The method either returns the "already exist" error or
        // overwrites it with "Success".
        simpleMessage.setMessage("Failed");

        for (int i = 0, l = sharesName.size(); i < l; i++) {
            shareName = sharesName.get(i);
            cifsAccountService.userPermissionDelete(shareType,shareName,svmName,userId);
            Acls acls = cifsAccountService.localUserInfo(shareName,shareType);
            boolean exist = false;
            // A null user list counts as the user being absent from that share's ACL.
            if (acls.getUserIds() != null) {
                for (String id : acls.getUserIds()) {
                    if (id.equals(userId))
                        exist = true;
                }
            }
            // Responds 400 at the first share where the user still exists on the SVM and still
            // appears in that share's ACL, leaving later shares unprocessed. An empty share list
            // falls through to Success.
            if (cifsAccountService.userIdExist(svmName, userId, shareType)&&exist) {
                simpleMessage.setMessage("[N-Gateway]Failed : user id already exist");
                return new ResponseEntity(simpleMessage, HttpStatus.BAD_REQUEST);

            }
        }
        simpleMessage.setMessage("Success");
        return new ResponseEntity(simpleMessage, HttpStatus.OK);

    }

    @RequestMapping(value = "/cifs/{share_type}/account/{share_name}",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.GET)
    public @ResponseBody Acls cifsAccountList(@PathVariable("share_type") String shareType,
                                  @PathVariable("share_name") String shareName) throws IOException {
        log.debug("This is /cifs/{share_type}/account/{share_name} Get controller");

        // The service's Acls object becomes the JSON body directly. No existence check precedes
        // it.
        Acls acls = cifsAccountService.localUserInfo(shareName,shareType);
        return acls;
    }

    @RequestMapping(value = "/cifs/{share_type}/share",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.POST)
    public @ResponseBody SimpleMessage afterShareMade(@PathVariable("share_type") String shareType,
                                                @RequestBody Map<String,String> param
    ) throws IOException, InterruptedException {
        log.debug("This is /cifs/{share_type}/share Post controller");
        String shareName = param.get("share_name");
        String shareId = shareService.shareIdGetByName(shareName,shareType);
        String svmName = shareService.svmNameGetByShareId(shareId,shareType);

        SimpleMessage simpleMessage = new SimpleMessage();
        // The new share is dropped so that permissions are copied from a different share.
        // List.remove(Object) drops only the first equal entry.
        ArrayList<String> shareList = cifsAccountService.cifsShareList(shareName,shareType);
        shareList.remove(shareName);
        if (shareList.size() == 0) {
            simpleMessage.setMessage("[N-Gateway]No Account Exist");
            return simpleMessage;
        }
        // Only the first remaining share's ACL is read. Each user found there is granted
        // permission on the new share, and the final message is the same whatever those calls
        // return.
        String sampleShare = shareList.get(0);
        Acls acls = cifsAccountService.localUserInfo(sampleShare,shareType);

        if (acls.getUserIds() == null){
            simpleMessage.setMessage("[N-Gateway]No Account Exist");
            return simpleMessage;
        } else {
            for (String userId : acls.getUserIds()) {
                cifsAccountService.cifsPermissionOperator(svmName, shareName, userId, shareType);
            }
        }
        simpleMessage.setMessage("Permission operation's done");
        return simpleMessage;
    }

}
