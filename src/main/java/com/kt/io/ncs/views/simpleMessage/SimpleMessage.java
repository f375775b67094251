/*
 * Body of the gateway's text answers, serialized as a message member.
 */
package com.kt.io.ncs.views.simpleMessage;

public class SimpleMessage {
    private String message;

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
