package com.soltera.httputils;

import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;

/**
 * Makes one POST request with {@link SpacialHttpUtils#restPostRequest}.
 */
public class CallablePostRestHandler implements Callable<HttpResponse> {

    private final String host;
    private final int port;
    private final String pathWithParams;
    private final String username;
    private final String password;
    private final String jsonData;

    public CallablePostRestHandler(String host, int port, String pathWithParams, String username, String password, String jsonData) {
        this.host = host;
        this.port = port;
        this.pathWithParams = pathWithParams;
        this.username = username;
        this.password = password;
        this.jsonData = jsonData;
    }

    @Override
    public HttpResponse call() throws Exception {
        return SpacialHttpUtils.restPostRequest(host, port, pathWithParams, username, password, jsonData);
    }
}
