/*
 * Checks BlobInfo's media type lookups. Ids 0 through 7 are valid and their neighbours 8 and -1
 * are not. A name is accepted only if it is known, and an id maps to its short name, or to null
 * when out of range.
 */
package com.soltera.azure.rest.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BlobInfoTest {

    @Test
    void mediaTypesAreKnownByCodeAndByName() {
        assertTrue(BlobInfo.isValidMediaType(0));
        assertTrue(BlobInfo.isValidMediaType(7));
        assertFalse(BlobInfo.isValidMediaType(8));
        assertFalse(BlobInfo.isValidMediaType(-1));
        assertTrue(BlobInfo.isValidMediaType("NWS"));
        assertFalse(BlobInfo.isValidMediaType("XYZ"));
        assertEquals("PRO", BlobInfo.getMediaTypeFromMediaTypeId(3));
        assertEquals("INT", BlobInfo.getMediaTypeFromMediaTypeId(7));
        assertNull(BlobInfo.getMediaTypeFromMediaTypeId(8));
    }
}
