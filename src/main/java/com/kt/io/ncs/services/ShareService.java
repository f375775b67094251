/*
 * Reads volumes of the cluster: a volume's uuid by its name, then from that uuid its svm uuid, svm
 * name and space figures. Each of these three methods makes its own GET of the volume.
 */
package com.kt.io.ncs.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.io.ncs.components.RequestManager;
import com.kt.io.ncs.views.volume.VolumeUsage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ShareService {
    @Autowired RequestManager requestManager;
    @Autowired ObjectMapper objectMapper;

    public String shareIdGetByName(String shareName, String shareType) {
        return requestManager.first("/api/storage/volumes?name=" + shareName, "/uuid", shareType);
    }

    private JsonNode volume(String shareId, String shareType) {
        return requestManager.get("/api/storage/volumes/" + shareId, shareType);
    }

    public String svmIdGetByShareId(String shareId, String shareType) {
        // textValue gives null when svm or uuid is absent, since path returns a MissingNode rather
        // than throwing.
        return volume(shareId, shareType).path("svm").path("uuid").textValue();
    }

    public String svmNameGetByShareId(String shareId, String shareType) {
        return volume(shareId, shareType).path("svm").path("name").textValue();
    }

    public VolumeUsage shareUsageInfo(String shareId, String shareType) {
        // The space members size, available and used fill VolumeUsage.
        return objectMapper.convertValue(volume(shareId, shareType).path("space"), VolumeUsage.class);
    }
}
