/*
 * Fetches a station's playlist categories over the REST API and turns the JSON reply into
 * PlaylistCategory objects with Gson.
 */
package com.soltera.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soltera.azure.rest.models.PlaylistCategory;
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

public class HttpHandler {

    private static final Logger LOGGER = LogManager.getLogger(HttpHandler.class.getName());

    /**
     * Runs an empty search sorted by name. Only 200 goes on to parse the body as a list. 400, 401
     * and other unexpected codes throw a plain Exception, while 404 throws PageNotFoundException.
     */
    public static List<PlaylistCategory>  retrievePlaylists(String username, String password, String host, int port, Integer stationId) throws Exception  {
        
                // The search term s is empty and results are sorted by name. The credentials come
                // from the caller, not from stored parameters.
                HttpResponse response = SpacialHttpUtils.restCallWithCallableRestHandler("GET", username, password, host,port, String.format("/api/playlist/%s/search?s=&sort(+Name)", stationId), null);

                String result = "";
                try {
                    // The body is read before the status is checked, so the 400 and fallback
                    // messages can include it. A read failure is reported as a credential check
                    // failure.
                    result = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
                } catch (IOException | IllegalStateException ex) {
                    throw new Exception("Could not validate login credentials");
                }
              
                // A 200 needs no action here and falls through to the parsing below.
                if (response.getStatusLine().getStatusCode() == 200) {
                    
                } 
                else if (response.getStatusLine().getStatusCode() == 401) {
                    LOGGER.error("Credentials failed");
                    throw new Exception("Credentials failed");
                } 
                else if(response.getStatusLine().getStatusCode() == 404){                    
                    throw new PageNotFoundException(String.format("Page not found: %s",response.getStatusLine().getReasonPhrase()));
                }
                else if(response.getStatusLine().getStatusCode() == 400){
                    throw new Exception(String.format("Playlist search failed: %s", result));
                }
                else {
                    LOGGER.error(String.format("Credentials call failed: %s", result));
                    throw new Exception(String.format("Credentials call failed: %s", result));
                }     
                
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // PlaylistCategory objects rather than generic maps.
                Type collectionType = new TypeToken<Collection<PlaylistCategory>>(){}.getType();
                return new Gson().fromJson(result, collectionType);
            
       
    
    } 
    
   
}
