/*
 * Checks that SpacialHttpUtils.getBodyFromResponse returns a response entity's whole text
 * unchanged, and that a read failure escapes as IOException instead of yielding partial or empty
 * text.
 */
package com.soltera.httputils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.Test;

class SpacialHttpUtilsTest {

    /**
     * Wraps an entity in a bare HTTP/1.1 200 response, so no network or client is involved.
     */
    private static HttpResponse ok(HttpEntity entity) {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setEntity(entity);
        return response;
    }

    @Test
    void readsTheWholeBodyAndFailsWhenTheReadFails() throws Exception {
        // The pretty-printed JSON keeps its newlines and indentation, so a reader that dropped
        // line separators would fail this equality.
        String pretty = "[\n  {\"CategoryId\": \"1\", \"Name\": \"Morning\"}\n]";
        assertEquals(pretty, SpacialHttpUtils.getBodyFromResponse(ok(new StringEntity(pretty, StandardCharsets.UTF_8))));

        // A stream whose first read fails, like a connection dropped mid-body.
        InputStream dropped = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("Connection reset");
            }
        };
        assertThrows(IOException.class, () -> SpacialHttpUtils.getBodyFromResponse(ok(new InputStreamEntity(dropped))));
    }
}
