/*
 * Turns a share type into connection details for its backend: an HTTPS base URL, a disc type, an
 * SSH destination and an SSH password, each read from BackendPropertyList.
 */
package com.kt.io.ncs.components;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EndpointManager {

    @Autowired BackendPropertyList backendPropertyList;

    public String getEndpoint(String shareType){
        shareType = shareType.toLowerCase();
        return "https://" + backendPropertyList.getEndpoint(shareType);
    }

    public String getDiscType(String shareType){
        shareType = shareType.toLowerCase();
        return backendPropertyList.getDisctype(shareType);
    }

    public String getSshDestination(String shareType){
        shareType = shareType.toLowerCase();
        // Forms account@host, for example "admin@host1", or "null@null" when neither is
        // configured.
        return backendPropertyList.getCliaccount(shareType)+"@"+ backendPropertyList.getEndpoint(shareType);
    }

    public String getSshPassword(String shareType){
        shareType = shareType.toLowerCase();
        return backendPropertyList.getClipassword(shareType);
    }
}
