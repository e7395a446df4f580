/*
 * Builds a JSON object of StationId, Event and Details and posts it to /api/metrics/usage. It goes
 * through restCallWithCallableRestHandler, which blocks until the request and its retries end. A
 * status of 300 or more is logged as a warning. Any entity is then consumed, so the connection is
 * released.
 */
package com.soltera.httputils;

import com.google.gson.JsonObject;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends usage events to the service's metrics endpoint.
 */
public class MetricsApiHandler {

    private static final Logger LOGGER = LogManager.getLogger(MetricsApiHandler.class.getName());

    /**
     * Posts one usage event. A failure is only logged, so it never stops the caller.
     */
    public static void logUsageEvent(long stationId, String event, String details, String host, int port, String username, String password) {
        JsonObject usage = new JsonObject();
        usage.addProperty("StationId", stationId);
        usage.addProperty("Event", event);
        usage.addProperty("Details", details);
        try {
            HttpResponse response = SpacialHttpUtils.restCallWithCallableRestHandler("POST", username, password, host, port,
                    "/api/metrics/usage", usage.toString());
            // Redirects in the 3xx range also count as refused. Only statuses 200 to 299 pass
            // silently.
            if (response.getStatusLine().getStatusCode() >= 300) {
                LOGGER.warn(String.format("Usage event %s was refused: %s", event, response.getStatusLine()));
            }
            // Consuming runs even after a refusal, so the connection is freed in both cases.
            if (response.getEntity() != null) {
                EntityUtils.consumeQuietly(response.getEntity());
            }
        } catch (Exception ex) {
            LOGGER.warn(String.format("Usage event %s could not be sent", event), ex);
        }
    }
}
