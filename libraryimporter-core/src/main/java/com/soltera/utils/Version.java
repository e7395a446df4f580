package com.soltera.utils;

/**
 * The published version text: the newest version, the lowest one still supported, and a message.
 */
public class Version {

    private String version;
    private String lowestVersion;
    private String message;

    public String getVersion() {
        return version;
    }

    public String getLowestVersion() {
        return lowestVersion;
    }

    public String getMessage() {
        return message;
    }
}
