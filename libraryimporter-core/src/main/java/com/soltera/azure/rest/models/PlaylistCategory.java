/*
 * Gson fills both fields from CategoryId and Name, since no setters exist. toString returns the
 * bare name, so a null name prints as null.
 */
package com.soltera.azure.rest.models;

import com.google.gson.annotations.SerializedName;

/**
 * A playlist of a station.
 */
public class PlaylistCategory {

    @SerializedName("CategoryId")
    private String categoryId;
    @SerializedName("Name")
    private String name;

    public String getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
