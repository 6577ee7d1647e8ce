package com.android.g.sdk.m.p.util.http;

import java.util.Map;

/**
 * A url and, for a POST, the form fields to send.
 */
public class HttpRequest {

    private final String url;
    private final Map<String, Object> params;

    public HttpRequest(String url, Map<String, Object> params) {
        this.url = url;
        this.params = params;
    }

    String getUrl() {
        return url;
    }

    Map<String, Object> getParams() {
        return params;
    }
}
