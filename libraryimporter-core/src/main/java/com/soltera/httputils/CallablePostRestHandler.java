package com.soltera.httputils;

import org.apache.http.HttpResponse;

/**
 * Makes one POST request with {@link SpacialHttpUtils#restPostRequest}.
 */
public class CallablePostRestHandler extends CallableGetRestHandler {

    /**
     * The body may be null, in which case restPostRequest sends the POST with no entity.
     */
    private final String jsonData;

    public CallablePostRestHandler(String host, int port, String pathWithParams, String username, String password, String jsonData) {
        super(host, port, pathWithParams, username, password);
        this.jsonData = jsonData;
    }

    @Override
    public HttpResponse call() throws Exception {
        return SpacialHttpUtils.restPostRequest(host, port, pathWithParams, username, password, jsonData);
    }
}
