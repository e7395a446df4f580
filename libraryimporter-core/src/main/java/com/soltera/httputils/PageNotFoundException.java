package com.soltera.httputils;

/**
 * The service answered 404 for a call.
 */
public class PageNotFoundException extends Exception {

    public PageNotFoundException(String message) {
        super(message);
    }
}
