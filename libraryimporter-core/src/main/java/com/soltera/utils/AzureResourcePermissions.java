/*
 * Defines the bit flags of a station's permission mask. Each user permission is one bit, ALL sets
 * every bit but the sign bit, and the _IMPLICIT masks group the bits that a broader permission
 * also covers.
 */
package com.soltera.utils;

public class AzureResourcePermissions {

    /**
     * AuthenticationHandler treats a mask containing all of these bits as owner.
     */
    public static final long ALL = Long.MAX_VALUE;
    public static final long NONE = 0;

    // Owner permission
    public static final long OWNER = 1;
    // User permission constants:
    public static final long EDIT_METADATA = 0x10;
    public static final long IMPORT_MEDIA = 0x20;
    public static final long REMOVE_MEDIA = 0x40;
    public static final long EDIT_PLAYLISTS = 0x80;
    public static final long ADMIN_PLAYLISTS = 0x100;

    public static final long START_STOP_STATION = 0x10000;
    public static final long EDIT_STATION_INFO = 0x20000;
    public static final long HISTORY_REPORT = 0x40000;
    public static final long SAM_BC_WEB_INTEGRATION = 0x80000;
    public static final long SOURCE_SWITCHING = 0x100000;
    public static final long SKIP_TRACK = 0x200000;
    public static final long EDIT_SCHEDULED_EVENTS = 0x400000;
    public static final long EDIT_ROTATION_RULES = 0x800000;
    public static final long EDIT_QUEUE = 0x1000000;
    public static final long ACCESS = 0x2000000;
    public static final long SCHEDULED_STREAMING_DJ = 0x4000000;
    public static final long LISTENER_STATISTICS = 0x8000000;

    /**
     * 0x100 | 0x80 = 0x180.
     */
    public static final long ADMIN_PLAYLISTS_IMPLICIT = ADMIN_PLAYLISTS | EDIT_PLAYLISTS;
    /**
     * 0x400000 | 0x800000 | 0x1000000 | 0x200000 | 0x10000 | 0x80 = 0x1E10080.
     */
    public static final long EDIT_SCHEDULED_EVENTS_IMPLICIT = EDIT_SCHEDULED_EVENTS
            | EDIT_ROTATION_RULES
            | EDIT_QUEUE
            | SKIP_TRACK
            | START_STOP_STATION
            | EDIT_PLAYLISTS;
}
