/*
 * An immutable-by-API wrapper around a request or pushed payload: optional context and headers
 * plus a Data body. The getters substitute empty values for a missing context or missing headers,
 * so callers never see null for those two fields.
 */
package com.renvaza;

import java.util.HashMap;
import java.util.Map;

public class Message {
    private String context;
    private Map<String,String> headers;
    private Data body;

    public Message(Data body) {
        this.body = body;
    }

    public Message(Map<String,String> headers, Data body) {
        this.headers = headers;
        this.body = body;
    }

    public Message(String context, Map<String,String> headers, Data body) {
        this.context = context;
        this.headers = headers;
        this.body = body;
    }

    public String getContext() {
        // A null context is returned as an empty string.
        return context == null ? "" : context;
    }

    public Map<String,String> getHeaders() {
        // When headers is null, each call returns a new empty map, so entries put into it are not
        // kept by the message.
        return headers == null ? new HashMap<String,String>(4) : headers;
    }

    public Data getBody() {
        return body;
    }
}
