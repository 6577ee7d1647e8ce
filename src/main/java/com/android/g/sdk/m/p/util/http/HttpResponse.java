package com.android.g.sdk.m.p.util.http;

/**
 * The status and body of a reply; a failed connection is status -1 with an empty body.
 */
public class HttpResponse {

    private final int statusCode;
    private final String body;

    HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
