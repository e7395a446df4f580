package com.soltera.httputils;

import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;

/**
 * Makes one DELETE request with {@link SpacialHttpUtils#restDeleteRequest}.
 */
public class CallableDeleteRestHandler implements Callable<HttpResponse> {

    private final String host;
    private final int port;
    private final String pathWithParams;
    private final String username;
    private final String password;

    public CallableDeleteRestHandler(String host, int port, String pathWithParams, String username, String password) {
        this.host = host;
        this.port = port;
        this.pathWithParams = pathWithParams;
        this.username = username;
        this.password = password;
    }

    @Override
    public HttpResponse call() throws Exception {
        return SpacialHttpUtils.restDeleteRequest(host, port, pathWithParams, username, password);
    }
}
