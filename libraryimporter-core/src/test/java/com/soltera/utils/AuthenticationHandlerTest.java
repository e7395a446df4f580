package com.soltera.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.soltera.azure.rest.models.Station;

import org.junit.jupiter.api.Test;

class AuthenticationHandlerTest {

    private static Station station(long permissions) {
        return new Gson().fromJson("{\"StationId\": 1, \"Name\": \"Rock FM\", \"Permissions\": " + permissions + "}", Station.class);
    }

    @Test
    void ownerHasEveryPermissionOthersOnlyTheirBits() {
        assertTrue(AuthenticationHandler.isOwnerOrHasPermission(station(AzureResourcePermissions.ALL), AzureResourcePermissions.EDIT_QUEUE));
        assertTrue(AuthenticationHandler.isOwnerOrHasPermission(station(AzureResourcePermissions.ALL), 0));
        assertTrue(AuthenticationHandler.isOwnerOrHasPermission(station(AzureResourcePermissions.IMPORT_MEDIA), 32L));
        assertFalse(AuthenticationHandler.isOwnerOrHasPermission(station(AzureResourcePermissions.IMPORT_MEDIA), 128L));
        assertFalse(AuthenticationHandler.isOwnerOrHasPermission(station(AzureResourcePermissions.EDIT_METADATA), 32L));
        assertTrue(AuthenticationHandler.isOwnerOrHasPermission(station(AzureResourcePermissions.EDIT_PLAYLISTS),
                AzureResourcePermissions.ADMIN_PLAYLISTS_IMPLICIT));
        assertFalse(AuthenticationHandler.isOwnerOrHasPermission(station(AzureResourcePermissions.ALL - 1), 0));
    }
}
