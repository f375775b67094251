/*
 * Holds backend settings bound by Spring Boot from properties under the "backend" prefix, as six
 * string maps keyed by share type. Spring fills each map through its setter at startup. The
 * per-key getters then look up one entry, and the list getters hand back the whole map.
 * AuthManager and EndpointManager read from it.
 */
package com.kt.io.ncs.components;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "backend")
public class BackendPropertyList {
    /**
     * Each map stays null until binding supplies that group, so a per-key getter on an
     * unconfigured group throws NullPointerException.
     */
    private Map<String,String> endpoint;
    private Map<String,String> cliaccount;
    private Map<String,String> clipassword;
    private Map<String,String> apiaccount;
    private Map<String,String> apipassword;
    private Map<String,String> disctype;

    public Map<String,String> getEndpointList() {
        return endpoint;
    }
    public Map<String,String> getDisctypeList() { return disctype; }

    public Map<String,String> getApiaccountList() {
        return apiaccount;
    }

    public Map<String,String> getCliaccountList() {
        return cliaccount;
    }

    public Map<String,String> getClipasswordList() {
        return clipassword;
    }

    public Map<String,String> getApipasswordList() {
        return apipassword;
    }

    /**
     * Plain map lookups that return null for an absent key. Callers lowercase the share type
     * first, so configured keys need to be lowercase to be found.
     */
    public String getEndpoint(String key){
        return endpoint.get(key);
    }
    public String getCliaccount(String key){
        return cliaccount.get(key);
    }
    public String getClipassword(String key){
        return clipassword.get(key);
    }
    public String getApiaccount(String key){
        return apiaccount.get(key);
    }
    public String getApipassword(String key){
        return apipassword.get(key);
    }
    public String getDisctype(String key){ return disctype.get(key); }

    /**
     * Used by configuration binding. Each setter replaces the whole map reference rather than
     * merging entries.
     */
    public void setEndpoint(Map<String,String> endpoint) {
        this.endpoint=endpoint;
    }

    public void setCliaccount(Map<String,String> cliaccount) {
        this.cliaccount=cliaccount;
    }

    public void setClipassword(Map<String,String> clipassword) {
        this.clipassword=clipassword;
    }

    public void setApiaccount(Map<String,String> apiaccount) {
        this.apiaccount=apiaccount;
    }

    public void setApipassword(Map<String,String> apipassword) {
        this.apipassword=apipassword;
    }

    public void setDisctype(Map<String,String> disctype) { this.disctype=disctype; }

}
