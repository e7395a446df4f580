/*
 * Checks AuthenticationHandler.isOwnerOrHasPermission against stations built with different
 * permission values. The ALL value passes any requirement, including 0, and a single permission
 * passes only its own requirement. EDIT_PLAYLISTS also satisfies ADMIN_PLAYLISTS_IMPLICIT.
 */
package com.soltera.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.soltera.azure.rest.models.Station;

import org.junit.jupiter.api.Test;

class AuthenticationHandlerTest {

    /**
     * Builds a Station through Gson from JSON, so the keys StationId, Name and Permissions must
     * match Station's field or serialized names for the value to arrive.
     */
    private static Station station(long permissions) {
        return new Gson().fromJson("{\"StationId\": 1, \"Name\": \"Rock FM\", \"Permissions\": " + permissions + "}", Station.class);
    }

    @Test
    void ownerHasEveryPermissionOthersOnlyTheirBits() {
        assertTrue(AuthenticationHandler.isOwnerOrHasPermission(station(AzureResourcePermissions.ALL), AzureResourcePermissions.EDIT_QUEUE));
        assertTrue(AuthenticationHandler.isOwnerOrHasPermission(station(AzureResourcePermissions.ALL), 0));
        assertTrue(AuthenticationHandler.isOwnerOrHasPermission(station(AzureResourcePermissions.IMPORT_MEDIA), AzureResourcePermissions.IMPORT_MEDIA));
        assertFalse(AuthenticationHandler.isOwnerOrHasPermission(station(AzureResourcePermissions.IMPORT_MEDIA), AzureResourcePermissions.EDIT_PLAYLISTS));
        assertFalse(AuthenticationHandler.isOwnerOrHasPermission(station(AzureResourcePermissions.EDIT_METADATA), AzureResourcePermissions.IMPORT_MEDIA));
        assertTrue(AuthenticationHandler.isOwnerOrHasPermission(station(AzureResourcePermissions.EDIT_PLAYLISTS),
                AzureResourcePermissions.ADMIN_PLAYLISTS_IMPLICIT));
        // A value one below ALL fails a zero requirement, so passing with 0 depends here on
        // holding exactly ALL.
        assertFalse(AuthenticationHandler.isOwnerOrHasPermission(station(AzureResourcePermissions.ALL - 1), 0));
    }
}
