/*
 * Packs one request's arguments so SpacialHttpUtils.restCallWithCallableRestHandler can run it on
 * a single-thread executor. The fields are protected and final, so the POST and DELETE subclasses
 * reuse them. The returned response still carries its unread entity.
 */
package com.soltera.httputils;

import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;

/**
 * Makes one GET request with {@link SpacialHttpUtils#restGetRequest}.
 */
public class CallableGetRestHandler implements Callable<HttpResponse> {

    protected final String host;
    protected final int port;
    protected final String pathWithParams;
    protected final String username;
    protected final String password;

    public CallableGetRestHandler(String host, int port, String pathWithParams, String username, String password) {
        this.host = host;
        this.port = port;
        this.pathWithParams = pathWithParams;
        this.username = username;
        this.password = password;
    }

    @Override
    public HttpResponse call() throws Exception {
        return SpacialHttpUtils.restGetRequest(host, port, pathWithParams, username, password);
    }
}
