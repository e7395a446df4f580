package com.soltera.azure.rest.models;

import com.google.gson.annotations.SerializedName;

/**
 * Where an imported file goes besides the library: a playlist or the queue.
 */
public class ImportDestination {

    @SerializedName("Type")
    private final DestinationType type;
    @SerializedName("PlaylistId")
    private final String playlistId;

    public ImportDestination(DestinationType type) {
        this(type, null);
    }

    public ImportDestination(DestinationType type, String playlistId) {
        this.type = type;
        this.playlistId = playlistId;
    }

    public enum DestinationType {
        Library(0), Playlist(1), Queue(2);

        private final int code;
        /**
         * Whether the window offers this destination for the selected station.
         */
        private boolean disabled;

        DestinationType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public boolean isDisabled() {
            return disabled;
        }

        public void setDisabled(boolean disabled) {
            this.disabled = disabled;
        }
    }
}
