/*
 * Builds the HTTP Basic credential for a share type: the type is lowercased, and the configured
 * API account and password are joined by a colon and Base64-encoded.
 */
package com.kt.io.ncs.components;

import java.util.Base64;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuthManager {
    @Autowired BackendPropertyList backendPropertyList;

    public String getAuthBasic(String shareType){
        shareType = shareType.toLowerCase();
        return Base64.getEncoder().encodeToString((backendPropertyList.getApiaccount(shareType)+":"+backendPropertyList.getApipassword(shareType)).getBytes());
    }

}
