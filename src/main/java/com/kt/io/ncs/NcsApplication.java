/*
 * Starts the Spring Boot gateway, binds it to Spring Cloud Stream's Sink input channel, and
 * supplies the one RestTemplate that the gateway's cluster calls go through.
 */
package com.kt.io.ncs;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.cloud.stream.messaging.Sink;
import org.springframework.context.annotation.Bean;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

@SpringBootApplication
@EnableBinding(Sink.class)
public class NcsApplication {

    public static void main(String[] args) {
        SpringApplication.run(NcsApplication.class, args);
    }

    // The cluster's refusals come back as answers with an "error" member, not as exceptions.
    @Bean
    public RestTemplate restTemplate() {
        // The Apache HttpComponents factory is used because the JDK's default HttpURLConnection
        // cannot send PATCH, and the services need PATCH.
        RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory());
        restTemplate.setErrorHandler(new DefaultResponseErrorHandler() {
            @Override
            public boolean hasError(ClientHttpResponse response) {
                // No status counts as an error, so exchange never throws and a 409 body is still
                // parsed as JSON.
                return false;
            }
        });
        return restTemplate;
    }
}
