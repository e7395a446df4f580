package com.soltera.azure.rest.models;

import com.google.gson.annotations.SerializedName;

/**
 * A station the user may work on, with the permission bits the user holds there.
 */
public class Station {

    @SerializedName("StationId")
    private Integer stationId;
    @SerializedName("Name")
    private String name;
    @SerializedName("Permissions")
    private long permissions;

    public Integer getStationId() {
        return stationId;
    }

    public String getName() {
        return name;
    }

    public long getPermissions() {
        return permissions;
    }

    @Override
    public String toString() {
        return name;
    }
}
