/*
 * Logs a user in against the station REST service and looks up their stations. Both public lookups
 * fetch the station list with one GET, which throws on any non-200 answer, and then record a
 * "Login" usage event through MetricsApiHandler. authenticateUserAndStation picks the station with
 * the requested id, and getUserStations returns the whole list. isOwnerOrHasPermission tests a
 * station's permission mask against the AzureResourcePermissions flags.
 */
package com.soltera.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soltera.azure.rest.models.Station;
import com.soltera.httputils.MetricsApiHandler;
import com.soltera.httputils.PageNotFoundException;
import com.soltera.httputils.SpacialHttpUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class handles the authentication of user credentials and user authorization
 */
public class AuthenticationHandler {

    private static final Logger LOGGER = LogManager.getLogger(AuthenticationHandler.class.getName());

    public static Station authenticateUserAndStation(int stationId, String username, String password, String host, int port, String application) throws Exception{
        // Failed credentials throw here, before the usage event, so only successful logins are
        // recorded.
        List<Station> listOfStations = retrieveStationList(username, password, host, port);

        // if login succeeds, log in metrics db
        MetricsApiHandler.logUsageEvent(stationId, "Login", application, host, port, username, password);

        for(Station station : listOfStations) {
            if(station.getStationId() == stationId) {
                return station;
            }
        }
        // No station of the user has this id; the login event has already been logged with it.
        return null;
    }

    public static List<Station> getUserStations(String username, String password, String host, int port, String application) throws Exception {
        List<Station> listOfStations = retrieveStationList(username, password, host, port);

        // Gson yields null for an empty body; then, as for an empty list, no event is logged and
        // that value is returned as is. Otherwise the event uses the first station's id.
        if(listOfStations != null && !listOfStations.isEmpty()) {
            // if login succeeds, log in metrics db
            MetricsApiHandler.logUsageEvent(listOfStations.stream().findFirst().get().getStationId(), "Login", application, host, port, username, password);
        }

        return listOfStations;
    }

    public static Boolean isOwnerOrHasPermission(Station station, long requiredPermission) {
        long stationPermission = station.getPermissions();

        // First check if owner
        if ((stationPermission & AzureResourcePermissions.ALL) == AzureResourcePermissions.ALL) {
            return true;
        }

        // Check if has required permission
        return (stationPermission & requiredPermission) != 0;
    }
    
    private static List<Station> retrieveStationList(String username, String password, String host, int port) throws Exception {
        HttpResponse response = SpacialHttpUtils.restCallWithCallableRestHandler("GET",
                username,
                password,
                host,
                port,
                "/api/station/user/stations?ownerFilter=All&format=json",
                null);

        String result = "";
        try {
            // The body is read before the status check so the error messages can include it; a
            // read failure is reported as a credentials error whatever the status.
            result = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
        } catch (IOException | IllegalStateException ex) {
            throw new Exception("Could not validate login credentials");
        }

        if (response.getStatusLine().getStatusCode() != 200) {
            if (response.getStatusLine().getStatusCode() == 401) {
                LOGGER.error("Login credentials failed");
                System.out.println("Login credentials failed");
                throw new Exception("Login credentials failed");
            } else if (response.getStatusLine().getStatusCode() == 404) {
                // A 404 gets its own exception type, so callers can tell it apart from a
                // credentials failure.
                throw new PageNotFoundException(String.format("Page not found: %s", response.getStatusLine().getReasonPhrase()));
            } else {
                LOGGER.error(String.format("Login credentials call failed (%s): %s", response.getStatusLine().getStatusCode(), result));
                throw new Exception(String.format("Login credentials call failed (%s): %s", response.getStatusLine().getStatusCode(), result));
            }
        }

        Type collectionType = new TypeToken<Collection<Station>>(){}.getType();
        // The JSON array is parsed as Collection<Station>, which Gson builds as an ArrayList, so
        // it can be returned as a List.
        return new Gson().fromJson(result, collectionType);
    }
}
