package com.kt.io.ncs.components;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class RequestManager {
    private static final Logger log = LoggerFactory.getLogger(RequestManager.class);

    @Autowired RestTemplate restTemplate;
    @Autowired EndpointManager endpointManager;
    @Autowired AuthManager authManager;

    // Sends one call to the share type's cluster; an empty answer is a MissingNode.
    public JsonNode request(HttpMethod method, String path, Object body, String shareType) {
        log.debug(method + " " + path);
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.AUTHORIZATION, "Basic " + authManager.getAuthBasic(shareType));
        headers.setContentType(MediaType.APPLICATION_JSON);
        JsonNode answer = restTemplate.exchange(endpointManager.getEndpoint(shareType) + path, method,
                new HttpEntity<>(body, headers), JsonNode.class).getBody();
        return answer == null ? MissingNode.getInstance() : answer;
    }

    public JsonNode get(String path, String shareType) {
        return request(HttpMethod.GET, path, null, shareType);
    }

    // The field at the JSON pointer of every record of the collection.
    public ArrayList<String> list(String path, String pointer, String shareType) {
        ArrayList<String> values = new ArrayList<>();
        for (JsonNode record : get(path, shareType).path("records")) {
            values.add(record.at(pointer).asText());
        }
        return values;
    }

    // The field of the first record, null when there is none.
    public String first(String path, String pointer, String shareType) {
        ArrayList<String> values = list(path, pointer, shareType);
        return values.isEmpty() ? null : values.get(0);
    }

    // Sends one call and answers "Success", or the cluster's reason for refusing it.
    public String result(HttpMethod method, String path, Object body, String shareType) {
        JsonNode answer = request(method, path, body, shareType);
        return answer.has("error") ? answer.path("error").path("message").asText() : "Success";
    }
}
