/*
 * Holds the JSON body that Gson writes for one uploaded blob, with each field sent under the
 * capitalised name in its annotation. Values come in only through the setters. The nested enums
 * give the numeric codes, and for media types also the names, that the raw int and String fields
 * hold. Static helpers check a media type by code or by name.
 */
package com.soltera.azure.rest.models;

import com.google.gson.annotations.SerializedName;

/**
 * What is sent when an uploaded blob is registered with the station's library.
 */
public class BlobInfo {

    @SerializedName("BlobUrl")
    private String blobUrl;
    @SerializedName("MediaType")
    private String mediaType;
    /**
     * A raw int with no range check. For example, ReplaceFileAndMetadata is stored as its code, 2.
     */
    @SerializedName("ImportMode")
    private int importMode;
    @SerializedName("BlobBlocks")
    private int blobBlocks;
    @SerializedName("OriginalFilename")
    private String originalFilename;
    @SerializedName("Destination")
    private ImportDestination destination;
    /**
     * A Boolean, so it can stay null. With Gson's default settings a null field is left out, so
     * MatchFilenameOnly is then missing from the JSON.
     */
    @SerializedName("MatchFilenameOnly")
    private Boolean matchFilenameOnly;

    public enum ImportMode {
        /**
         * The codes run 0 to 2 in declaration order, so each code equals its ordinal.
         */
        IgnoreDuplicates(0, "new"), ReplaceFile(1, "replace"), ReplaceFileAndMetadata(2, "refresh");

        private final int code;
        private final String command;

        ImportMode(int code, String command) {
            this.code = code;
            this.command = command;
        }

        public int getCode() {
            return code;
        }

        /**
         * The value of the command line's -a option.
         */
        public String getCommand() {
            return command;
        }
    }

    public enum MediaTypeEnum {
        /**
         * The codes 0 to 7 follow declaration order. For example, code 3 resolves to "PRO".
         */
        MUS(0), SFX(1), JIN(2), PRO(3), SID(4), NWS(5), COM(6), INT(7);

        private final int code;

        MediaTypeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * The Integer is unboxed for the int lookup, so null throws NullPointerException. A code of 8
     * finds no name and gives false.
     */
    public static boolean isValidMediaType(Integer code) {
        return getMediaTypeFromMediaTypeId(code) != null;
    }

    public static boolean isValidMediaType(String name) {
        // The match is exact and case-sensitive, so "MUS" passes and "mus" fails. A null name
        // gives false.
        for (MediaTypeEnum mediaType : MediaTypeEnum.values()) {
            if (mediaType.name().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The name of the media type with that code, or null.
     */
    public static String getMediaTypeFromMediaTypeId(int code) {
        // This is a linear scan over the eight constants. Any code outside 0 to 7 falls through to
        // null.
        for (MediaTypeEnum mediaType : MediaTypeEnum.values()) {
            if (mediaType.getCode() == code) {
                return mediaType.name();
            }
        }
        return null;
    }

    public void setBlobUrl(String blobUrl) {
        this.blobUrl = blobUrl;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setImportMode(int importMode) {
        this.importMode = importMode;
    }

    public void setBlobBlocks(int blobBlocks) {
        this.blobBlocks = blobBlocks;
    }

    public void setOriginalFilename(String originalFilename) {
        this.originalFilename = originalFilename;
    }

    public void setDestination(ImportDestination destination) {
        this.destination = destination;
    }

    public void setMatchFilenameOnly(Boolean matchFilenameOnly) {
        this.matchFilenameOnly = matchFilenameOnly;
    }
}
