/*
 * Serves GET /ncs/share/{share_type}/{share_name}/usage by resolving the share name to its id
 * through ShareService and returning that share's usage from shareUsageInfo. When no id is found,
 * the body is a SimpleMessage instead, which is why the handler returns Object.
 */
package com.kt.io.ncs.controllers;

import com.kt.io.ncs.services.ShareService;
import com.kt.io.ncs.views.simpleMessage.SimpleMessage;
import com.kt.io.ncs.views.volume.VolumeUsage;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("ncs")
public class ShareController {
    private static final Logger log = LoggerFactory.getLogger(ShareController.class);

    @Autowired ShareService shareService;

    /**
     * Because of consumes, a GET without a JSON Content-Type header is refused by Spring before
     * this handler runs.
     */
    @RequestMapping(value="/share/{share_type}/{share_name}/usage",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.GET)
    public @ResponseBody
    Object shareUsageGet(@PathVariable("share_type") String shareType,
                         @PathVariable("share_name") String shareName
    ) throws IOException{
        log.debug("This is ShareUsage-GET Module");

        String shareUuid = shareService.shareIdGetByName(shareName,shareType);
        SimpleMessage simpleMessage = new SimpleMessage();
        // A null id means the share was not found. The reply still has status 200, and only the
        // body differs.
        if (shareUuid == null) {
            simpleMessage.setMessage("[N-Gateway]No share found");
            return simpleMessage;
        }

        VolumeUsage volumeUsage = shareService.shareUsageInfo(shareUuid,shareType);
        // getUsed is called on the result, so a null VolumeUsage would throw here before anything
        // is returned.
        log.debug("사용량 : " + volumeUsage.getUsed());

        return volumeUsage;
    }
}
