/*
 * Reuses the GET handler's fields and constructor and overrides only call. The executor therefore
 * sends a DELETE with the same host, port, path and credentials.
 */
package com.soltera.httputils;

import org.apache.http.HttpResponse;

/**
 * Makes one DELETE request with {@link SpacialHttpUtils#restDeleteRequest}.
 */
public class CallableDeleteRestHandler extends CallableGetRestHandler {

    public CallableDeleteRestHandler(String host, int port, String pathWithParams, String username, String password) {
        super(host, port, pathWithParams, username, password);
    }

    @Override
    public HttpResponse call() throws Exception {
        return SpacialHttpUtils.restDeleteRequest(host, port, pathWithParams, username, password);
    }
}
