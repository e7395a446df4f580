/*
 * Drives a command-line style import against a station's REST API: it reads M3U, PLS or MIL
 * playlist files into media item ids, then clears, removes, queues, adds to playlists, recycles or
 * empties the recycle bin, depending on the options held by the ParameterHandler.
 * handlePlaylistImport is the single entry point and runs these phases in a fixed order, so clears
 * happen before additions and the recycle bin is emptied last. Playlist names are resolved to
 * category ids through the playlist search endpoint, and M3U/PLS file paths are turned into ids by
 * a library lookup call. Every request reuses the host, port, station id and login credentials
 * from the same ParameterHandler.
 */
package com.soltera.utils;

import christophedelory.playlist.SpecificPlaylist;
import christophedelory.playlist.SpecificPlaylistFactory;
import christophedelory.playlist.m3u.M3U;
import christophedelory.playlist.m3u.Resource;
import christophedelory.playlist.mil.MIL;
import christophedelory.playlist.pls.PLS;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.soltera.azure.rest.models.Category;
import com.soltera.httputils.MetricsApiHandler;
import com.soltera.httputils.SpacialHttpUtils;
import com.soltera.parameters.ParameterHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no state of its own beyond the injected parameters, so one instance can run
 * handlePlaylistImport repeatedly with whatever the ParameterHandler returns at call time.
 */
public class PlaylistImportHandler {

    private static final Logger LOGGER = LogManager.getLogger(PlaylistImportHandler.class.getName());

    /**
     * Shared default Gson used only for parsing responses; request bodies are built with a
     * separate non-HTML-escaping Gson instead.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Source of every REST host, port, station id, credential and command option read by the
     * methods below.
     */
    ParameterHandler parameters;

    public PlaylistImportHandler(ParameterHandler params) {
        this.parameters = params;
    }

    /**
     * Runs the phases in a fixed order: clear (-c), remove, queue add, playlist add, recycle
     * playlist, recycle files, empty recycle bin. Any failed resolution or API call throws and
     * stops the remaining phases, but steps already sent to the server stay done.
     */
    public void handlePlaylistImport() throws URISyntaxException, Exception {
        logMessage(String.format("start handlePlaylistImport of version %s", SpacialUtils.getVersion()), false, LOGGER::debug);

        // Each -c value is either the literal queue, matched case-insensitively, or a playlist
        // name or category id.
        String[] clearValues = parameters.getParameters().getClearValue();
        if (clearValues != null && clearValues.length > 0) {
            for (String clearValue : clearValues) {
                if ("queue".equals(clearValue.toLowerCase())) {
                    logMessage("Clearing queue", true, LOGGER::info);
                    clearRequest("queue", null);
                } else {
                    // Clearing never creates a playlist, so an unknown name yields null and aborts
                    // here after any earlier clears have already run.
                    String playlistGuid = playlistNameToGuid(clearValue, false);
                    if (playlistGuid != null) {
                        logMessage(String.format("Clearing playlist %s", clearValue), true, LOGGER::info);
                        clearRequest("playlist", playlistGuid);
                    } else {
                        throw new Exception(String.format("Could not resolve playlist %s from -c parameter", clearValue));
                    }
                }
            }
        }

        // Remove mode reuses the -p values as targets and also switches off the queue and playlist
        // add phases below.
        if (parameters.getParameters().isRemoveValue()) {
            // if we're going to remove anything, we need to load all the files into an arraylist
            // of guids relevant to the items you want to remove from a playlist

            ArrayList<String> itemsToRemove = new ArrayList<String>();
            // Ids from all files are concatenated, so an id that appears in two files is sent
            // twice.
            for (File playlistFile : parameters.getParameters().getFileValues()) {
                itemsToRemove.addAll(readEntriesFromPlaylist(playlistFile));
            }

            if (itemsToRemove.isEmpty()) {
                throw new Exception("There were no matching items in your library, Please first upload using the import utility");
            }
            // when removing, the -p <playlistname> parameter tells us which playlists
            // to remove the items from; the items are always removed from the queue as well
            String[] playlistsToRemoveFrom = parameters.getParameters().getAddToPlaylistValue();
            // With no -p value only the queue removal below runs.
            if (playlistsToRemoveFrom != null && playlistsToRemoveFrom.length > 0) {

                for (String addToPlaylistValue : playlistsToRemoveFrom) {
                    String playlistGuid = playlistNameToGuid(addToPlaylistValue, false);
                    if (playlistGuid != null) {
                        logMessage(String.format("Removing %s items from playlist: %s",
                            itemsToRemove.size(), addToPlaylistValue), true, LOGGER::info);
                        // Removal matches by media item id, so every occurrence of each id in the
                        // playlist is a candidate, not a single position.
                        URL apiurl = new URL(String.format("https://%s:%s/api/playlist/%s/%s/bulkdelete/matchmediaitemid",
                            parameters.getRestHost(), parameters.getRestPort(), parameters.getParameters().getStationIdValue(),playlistGuid));
                        deletePlaylistInChunks(itemsToRemove, apiurl);
                    } else {
                        throw new Exception(String.format("Could not resolve playlist %s", addToPlaylistValue));
                    }                
                }
            }

            // Reached whenever remove mode is on, so the queue is always cleaned even when -p
            // names playlists.
            logMessage(String.format("Removing %s items from queue", itemsToRemove.size()), true, LOGGER::info);
            {
                // The bare block only scopes this apiurl so it does not clash with the one inside
                // the playlist loop.
                URL apiurl = new URL(String.format("https://%s:%s/api/queue/%s/bulkdelete/matchmediaitemid",
                    parameters.getRestHost(), parameters.getRestPort(),parameters.getParameters().getStationIdValue()));
                deletePlaylistInChunks(itemsToRemove, apiurl);
            }
        }

        // The -q value is passed through unchanged as the position query parameter of the queue
        // endpoint.
        if (parameters.getParameters().getQueueValue() != null && !parameters.getParameters().isRemoveValue()) {
            // the -q parameter is included load the files and send the list to the API

            // collect the guids for the GUID://0101010....xml entries of the playlist file(s)
            ArrayList<String> playlist = new ArrayList<String>();
            for (File playlistFile : parameters.getParameters().getFileValues()) {
                playlist.addAll(readEntriesFromPlaylist(playlistFile));
            }
            if (playlist.isEmpty()) {
                throw new Exception("There were no matching items in your library, Please first upload using the import utility");
            }

            logMessage(String.format("Adding %s items to Queue", playlist.size()), true, LOGGER::info);
            // Unlike removal, the add request is sent as one POST with no chunking.
            URL apiurl = new URL(String.format("https://%s:%s/api/queue/%s/?position=%s",
                    parameters.getRestHost(), parameters.getRestPort(), parameters.getParameters().getStationIdValue(), parameters.getParameters().getQueueValue()));

            restLibraryPostRequest(playlist, apiurl);

            // Null arguments make removeDuplicates target the queue endpoint instead of a
            // playlist.
            if (!parameters.getParameters().isDuplicateAllowed()) {
                removeDuplicates(null, null);
            }
        }
        else if (parameters.getParameters().getAddToPlaylistValue() == null && !parameters.getParameters().isRemoveValue()
            && ! parameters.getParameters().getRecycleBinEmpty() && ! parameters.getParameters().getRecycleBinPlaylist()) {
            // Fires only when neither -q nor -p is given and no remove or recycle option explains
            // the call; a -p-only run skips this and is handled below.
            throw new Exception("-q is a required field when -p is not specified");
        }

        // Read once and reused by both the add phase and the recycle-playlist phase.
        String[] addToPlaylistValues = parameters.getParameters().getAddToPlaylistValue();
        // Recycle-playlist mode also uses -p values, so adding to playlists is skipped when it is
        // on.
        if (!parameters.getParameters().getRecycleBinPlaylist() && addToPlaylistValues != null && addToPlaylistValues.length > 0
                && !parameters.getParameters().isRemoveValue()) {

            // the -p parameter is included, so we load the files and send to the API after finding the guid for the playlist
            ArrayList<String> playlist = new ArrayList<String>();
            ArrayList<File> fileValues = parameters.getParameters().getFileValues();
            for (File playlistFile : fileValues) {
                playlist.addAll(readEntriesFromPlaylist(playlistFile));
            }
            if (playlist.isEmpty()) {
                throw new Exception("There were no matching items in your library, Please first upload using the import utility and try again.");
            }
            for (String addToPlaylistValue : addToPlaylistValues) {
                String playlistGuid;
                // When a create option is present, missing playlists are created under the
                // matching parent folder instead of failing.
                if (parameters.getParameters().getPlaylistCreateValue() != null) {
                    playlistGuid = playlistNameToGuid(addToPlaylistValue, true);
                } else {
                    playlistGuid = playlistNameToGuid(addToPlaylistValue, false);
                }
                if (playlistGuid != null) {
                    // Each file is already capped at 10000 entries, so reaching 10000 here can
                    // come from one full file or several files together; the message is only a
                    // warning and the full list is still posted.
                    if (playlist.size() >= 10000) {
                        LOGGER.warn(String.format("Warning: Only the first 10000 entries of the %s entries in your playlist "
                            + "file(s) (%s) will be added to the %s playlist", playlist.size(), fileValues.toString(), addToPlaylistValue));
                        System.out.println(String.format("Warning: Only the first 10000 entries of the %s entries in your playlist "
                            + "file(s) (%s) will be added to the %s playlist", playlist.size(), fileValues.toString(), addToPlaylistValue));
                    }

                    logMessage(String.format("Adding %s items to %s playlist", playlist.size(), addToPlaylistValue), true, LOGGER::info);
                    // New entries are appended at the bottom of the existing playlist.
                    URL apiurl = new URL(String.format("https://%s:%s/api/playlist/%s/%s/?position=bottom",
                            parameters.getRestHost(), parameters.getRestPort(), parameters.getParameters().getStationIdValue(),playlistGuid));
                    restLibraryPostRequest(playlist, apiurl);

                    // Duplicate removal runs per playlist right after each add, so the server sees
                    // the merged contents.
                    if (!parameters.getParameters().isDuplicateAllowed()) {
                        removeDuplicates(addToPlaylistValue, playlistGuid);
                    }
                } else {
                    System.out.println(String.format("Could not resolve playlist %s", addToPlaylistValue));
                    throw new Exception(String.format("Could not resolve playlist %s", addToPlaylistValue));
                }
            }
        } else if (parameters.getParameters().getQueueValue() == null && !parameters.getParameters().isRemoveValue()
            && ! parameters.getParameters().getRecycleBinEmpty() && ! parameters.getParameters().getRecycleBinPlaylist()) {
            // -p is not required unless we want to clear the playlist
            System.out.println("-p is a required field when -q is not specified");
            // Mirror of the -q check above: no -p, no -q and no remove or recycle option means
            // there is nothing to do.
            throw new Exception("-p is a required field when -q is not specified");
        }

        // Recycles the current contents of each named playlist on the server, independent of any
        // playlist files given.
        if (parameters.getParameters().getRecycleBinPlaylist() && addToPlaylistValues != null) {
            for (String addToPlaylistValue : addToPlaylistValues) {
                String playlistGuid;
                if (parameters.getParameters().getPlaylistCreateValue() != null) {
                    playlistGuid = playlistNameToGuid(addToPlaylistValue, true);
                } else {
                    playlistGuid = playlistNameToGuid(addToPlaylistValue, false);
                }
                if (playlistGuid != null) {
                    recyclePlaylistItems(playlistGuid, addToPlaylistValue);
                } else {
                    throw new Exception(String.format("Could not resolve playlist %s", addToPlaylistValue));
                }
            }
        }

        // File-based recycling runs after playlist recycling, so both can be combined in one call.
        if (parameters.getParameters().getRecycleBinPlaylist() && parameters.getParameters().getFileValues() != null
            && !parameters.getParameters().getFileValues().isEmpty()) {
            // load the files and send the guids to the API in batches

            ArrayList<String> playlist = new ArrayList<String>();
            ArrayList<File> fileValues = parameters.getParameters().getFileValues();
            for (File playlistFile : fileValues) {
                playlist.addAll(readEntriesFromPlaylist(playlistFile));
            }
            if (playlist.isEmpty()) {
                throw new Exception("There were no matching items in your library.");
            }

            // Batches of 1000 ids; for 2500 ids the loop sends 0-1000, 1000-2000 and 2000-2500,
            // and the fourth call to batch returns empty and ends the loop.
            int start = 0;
            int limit = 1000;
            ArrayList<String> batch;
            // The loop depends on batch returning an empty list once start passes the last index.
            while (!(batch=batch(playlist, start, limit)).isEmpty()) {
                logMessage(String.format("Moving %s to %s items to the recycle bin of %s",
                    start, start+batch.size(), playlist.size()), true, LOGGER::info);

                recycleMediaItems(batch);

                start += limit;
            }
        }
        // Kept last so items moved to the recycle bin in this same run are also permanently
        // removed.
        if (parameters.getParameters().getRecycleBinEmpty()) {
           emptyRecycleBin();
        }

    }

    /**
     * The third argument is a count, not an end index: it is added to start, then clamped to the
     * list size. For a list of 2500, batch(all, 2000, 1000) gives indices 2000 to 2499.
     */
    private ArrayList<String> batch(ArrayList<String> all, int start, int end) {
        ArrayList<String> batch = new ArrayList<>();
        // Converts the count into an exclusive end index before the bounds checks.
        end = end + start;
        // A start past the last element returns an empty list, which is the stop signal for the
        // recycle loop; an empty input also lands here since size minus one is -1.
        if (start > all.size()-1) {
            return new ArrayList<>();
        }
        // Clamping keeps the last partial batch inside the list instead of throwing
        // IndexOutOfBoundsException.
        if (end > all.size()) {
            end = all.size();
        }

        for (int i=start; i<end; i++) {
            batch.add(all.get(i));
        }

        return batch;
    }

    /**
     * A null playlistName selects the queue; otherwise playlistGuid must be the resolved category
     * id, since only it goes into the URL.
     */
    private void removeDuplicates(String playlistName, String playlistGuid) throws Exception {
        logMessage("Removing duplicates from " + (playlistName != null ? playlistName : "Queue"), true, LOGGER::info);
        try {
            URL apiurl;
            // The name, not the guid, picks the branch, so callers must pass both or neither.
            if (playlistName != null) {
                apiurl = new URL(String.format("https://%s:%s/api/playlist/%s/%s/duplicates",parameters.getRestHost(),parameters.getRestPort(),
                        parameters.getParameters().getStationIdValue(),playlistGuid));
            } else {
                apiurl = new URL(String.format("https://%s:%s/api/queue/%s/duplicates", parameters.getRestHost(),parameters.getRestPort(),
                        parameters.getParameters().getStationIdValue()));
            }

            restLibraryDELETERequest(apiurl);
        }
        catch (MalformedURLException ex) {
            // Both catches rethrow a plain Exception naming the target, dropping the original
            // cause and message.
            throw new Exception("MalformedURLException: Exception while trying to delete duplicates from " + (playlistName != null?playlistName:"Queue"));
        }
        catch (Exception ex) {
            throw new Exception(ex.getClass().getName()+": Exception while trying to delete duplicates from " + (playlistName != null?playlistName:"Queue"));
        }
    }

    /**
     * Serializes the list as a JSON array and sends it as a POST body; the create-playlist call
     * passes an empty list, so its body is [].
     */
    protected String restLibraryPostRequest(ArrayList<String> itemList, URL apiurl) throws MalformedURLException, Exception {

        String json = new GsonBuilder().disableHtmlEscaping().create().toJson(itemList);
        // Only host, port and the path with query string are forwarded; the https scheme in the
        // URL strings is used just to build a parsable URL.
        HttpResponse response = SpacialHttpUtils.restCallWithCallableRestHandler("POST",
            parameters.getParameters().getLoginUsernameValue(), parameters.getParameters().getLoginPasswordValue(),
            apiurl.getHost(), apiurl.getPort(), apiurl.getFile(), json);

        // The body string is returned as is; callers that need data parse it with GSON, the others
        // ignore it.
        return SpacialHttpUtils.getBodyFromResponse(response);
    }

    /**
     * Same request shape as the POST helper but with no body; the playlist tree lookup is its only
     * caller here.
     */
    protected String restLibraryGETRequest(URL apiurl) throws Exception {
        HttpResponse response = SpacialHttpUtils.restCallWithCallableRestHandler("GET",
                parameters.getParameters().getLoginUsernameValue(), parameters.getParameters().getLoginPasswordValue(),
                apiurl.getHost(), apiurl.getPort(), apiurl.getFile(), null);

        return SpacialHttpUtils.getBodyFromResponse(response);
    }

    /**
     * Used by duplicate removal; the response body is returned but not checked by that caller.
     */
    protected String restLibraryDELETERequest(URL apiurl) throws Exception {
        HttpResponse response = SpacialHttpUtils.restCallWithCallableRestHandler("DELETE",
                parameters.getParameters().getLoginUsernameValue(), parameters.getParameters().getLoginPasswordValue(),
                apiurl.getHost(), apiurl.getPort(), apiurl.getFile(), null);

        return SpacialHttpUtils.getBodyFromResponse(response);
    }

    private ArrayList<String> readEntriesFromPlaylist(File file) throws Exception {
        ArrayList<String> guidList = new ArrayList<String>();

        try {
            String fileExtension = FilenameUtils.getExtension(file.getAbsolutePath());
            // M3U files are read as ISO-8859-1; for other extensions null leaves the charset
            // choice to the playlist library.
            SpecificPlaylist inputSpecificPlaylist = SpecificPlaylistFactory.getInstance().readFrom(file,
                    fileExtension.equalsIgnoreCase("m3u") ? Charsets.ISO_8859_1.displayName() : null);
            if (null != inputSpecificPlaylist) {

                List<Resource> resources = null;

                // MIL handling returns early, so the file lookup below is used only for M3U and
                // PLS.
                if (inputSpecificPlaylist instanceof MIL) {
                    MIL mil = (MIL) inputSpecificPlaylist;
                    resources = mil.getResources();
                    int i = 0;
                    for (Resource resource : resources) {
                        String guid = convertGuidUrlToString(resource.getLocation());
                        // Duplicates are reported and skipped but still count toward the 10000
                        // limit because i increments for every entry.
                        if (guidList.contains(guid)) {
                            LOGGER.warn(String.format("Duplicate found \"%s\". Ignoring ", resource.getLocation()));
                            System.out.println(String.format("Duplicate found \"%s\". Ignoring ", resource.getLocation()));
                        } else {
                            guidList.add(guid);

                        }
                        i++;
                        if (i >= 10000) {
                            break;
                        }
                    }
                    // Both paths return the same list; this branch only adds the limit warning.
                    if (i >= 10000) {
                        LOGGER.warn("Limiting import to 10000 files");
                        System.out.println("Limiting import to 10000 files");
                        return guidList;
                    }

                    return guidList;
                }
                // Only M3U and PLS are accepted past this point; any other parsed format throws
                // instead of returning an empty list.
                if (inputSpecificPlaylist instanceof M3U) {
                    M3U m3u = (M3U) inputSpecificPlaylist;
                    resources = m3u.getResources();
                } else if (inputSpecificPlaylist instanceof PLS) {
                    PLS pls = (PLS) inputSpecificPlaylist;
                    resources = pls.getResources();
                } else {
                    System.out.println("Playlist format not supported yet: URL <" + file.getAbsolutePath() + ">");
                    throw new Exception("Playlist format not supported yet: URL <" + file.getAbsolutePath() + ">");
                }
                // Counts entries read, so exactly 10000 entries also triggers the warning even
                // when nothing was cut off.
                int i=0;
                ArrayList<String> fileNames = new ArrayList<String>();
                for (Resource resource : resources) {
                    fileNames.add(resource.getLocation());
                    i++;
                    if (i >= 10000) {
                        break;
                    }
                }
                if (i >= 10000) {
                    LOGGER.warn("Limiting import to 10000 files");
                    System.out.println("Limiting import to 10000 files");
                }

                // One lookup call for the whole file, so a file of 10000 paths becomes a single
                // POST body.
                List<Map<String, Object>> filenameGuids = lookupGuidsWithFiles(fileNames);

                for (Map<String, Object> result : filenameGuids) {
                    String guid = result.get("id").toString();
                    // Several paths can resolve to the same id; only the first is kept, with no
                    // warning unlike the MIL branch.
                    if (!guidList.contains(guid)) {
                        guidList.add(guid);
                    }
                }
            } else {
                // A null from the playlist factory means the file could not be parsed as any known
                // format.
                throw new Exception("Invalid playlist format from URL <" + file.getAbsolutePath() + ">");
            }
        } catch (FileNotFoundException e) {
            // Both I/O catches print and rethrow with the path and exception text, losing the
            // original stack trace.
            System.out.println("Cannot read playlist from URL <" + file.getAbsolutePath() + ">" + e);
            throw new Exception("Cannot read playlist from URL <" + file.getAbsolutePath() + ">" + e);
        } catch (IOException e) {
            System.out.println("Cannot read playlist from URL <" + file.getAbsolutePath() + ">" + e);
            throw new Exception("Cannot read playlist from URL <" + file.getAbsolutePath() + ">" + e);
        }

        return guidList;
    }

    /**
     * 1) It takes the guid that is used in the MIL file and prunes off the "guid://" to get the guid actually used in the database.<br>
     * 2) Returns that string.
     *
     * @param guid
     *            A String object that is the guid for the library item.
     */
    private String convertGuidUrlToString(String guid) {
        if (guid.startsWith("guid://")) {
            return guid.substring(7);
        } else {
            return guid;
        }
    }

    /**
     * Sends the file paths and returns the parsed JSON array; each map is expected to carry an id
     * key, which readEntriesFromPlaylist dereferences without a null check.
     */
    private List<Map<String, Object>> lookupGuidsWithFiles(ArrayList<String> fileNames)
            throws MalformedURLException, Exception {
        // The filter=found query and the matchFilenameOnly flag both travel in the URL, while the
        // paths go in the body.
        URL apiurl = new URL(String.format("https://%s:%s/api/library/%s/lookup/?filter=found&matchFilenameOnly=%s",
            parameters.getRestHost(), parameters.getRestPort(), parameters.getParameters().getStationIdValue(),
                parameters.getParameters().isMatchOnFilenameOnly()));
        String body = restLibraryPostRequest(fileNames, apiurl);

        // An anonymous TypeToken subclass keeps the generic List<Map<String,Object>> type so Gson
        // does not fall back to raw types.
        Type listType = new TypeToken<List<Map<String, Object>>>(){}.getType();
        return GSON.fromJson(body, listType);
    }


    /**
     * A null playlistGuid builds the station-level path, so the same method clears the queue or
     * one playlist.
     */
    private void clearRequest(String endpoint, String playlistGuid) throws Exception {
        // The usage event is sent before the clear, so it is recorded even when the clear itself
        // fails.
        MetricsApiHandler.logUsageEvent(parameters.getParameters().getStationIdValue(),"clear","request", parameters.getRestHost(),
            parameters.getRestPort(), parameters.getParameters().getLoginUsernameValue(), parameters.getParameters().getLoginPasswordValue());

        String path;
        if (playlistGuid != null) {
            path = String.format("/api/%s/%s/%s/clear", endpoint.toLowerCase() ,parameters.getParameters().getStationIdValue(), playlistGuid);
        } else {
            path = String.format("/api/%s/%s/clear", endpoint.toLowerCase() ,parameters.getParameters().getStationIdValue());
        }

        HttpResponse response = SpacialHttpUtils.restCallWithCallableRestHandler("DELETE",
                parameters.getParameters().getLoginUsernameValue(), parameters.getParameters().getLoginPasswordValue(),
                parameters.getRestHost(), parameters.getRestPort(),
                path,
                null);

        // Only the status line is inspected; the response body is not read.
        int statusCode = response.getStatusLine().getStatusCode();

        // 200 and 204 succeed silently and 400 is accepted as well, so a bad request does not stop
        // the run; 401 and any other status throw.
        if (statusCode == 200 || statusCode == 204 ) {

        } else if(statusCode==400) {
            // tolerated
        } else if (statusCode == 401) {
            System.out.println("Login credentials failed");
            throw new Exception("Login credentials failed");
        } else {
            throw new Exception("Could not complete clear request API call");
        }
    }



    /**
     * Sends one DELETE for the whole station recycle bin, with the same status handling as
     * clearRequest.
     */
    private void emptyRecycleBin() throws Exception {

        int statusCode = 0;

        logMessage("Permanently remove all items in Recycle Bin.", true, LOGGER::info);
        System.out.println("Permanently remove all items in Recycle Bin.");
        HttpResponse response = null;

        // Only the station id varies; no item list is sent, so everything in the bin is removed.
        String path = String.format("/api/library/%s/recycleBin/empty", parameters.getParameters().getStationIdValue());


        response = SpacialHttpUtils.restCallWithCallableRestHandler("DELETE",
           parameters.getParameters().getLoginUsernameValue(), parameters.getParameters().getLoginPasswordValue(),
           parameters.getRestHost(), parameters.getRestPort(),
           path,
           null);

        statusCode = response.getStatusLine().getStatusCode();

        // A 400 here also passes silently, so the success message printed above is no proof of
        // removal.
        if (statusCode == 200 || statusCode == 204 ) {

        } else if(statusCode==400) {
            // tolerated
        } else if (statusCode == 401) {
            System.out.println("Login credentials failed");
            throw new Exception("Login credentials failed");
        } else {
            System.out.println("Could not permanently remove all items in Recycle Bin.");
            throw new Exception("Could not permanently remove all items in Recycle Bin.");
        }

    }

    /**
     * Asks the server to recycle every item of one playlist in a single DELETE; the name is used
     * only in messages.
     */
    private void recyclePlaylistItems(String playlistGuid, String playlistName) throws Exception {

        int statusCode = 0;

        HttpResponse response = null;

        // The playlist guid is part of the path, so it must be the resolved category id, not the
        // display name.
        String path = String.format("/api/library/%s/recycleBin/recycle/playlist/%s", parameters.getParameters().getStationIdValue(), playlistGuid);


          response = SpacialHttpUtils.restCallWithCallableRestHandler("DELETE",
              parameters.getParameters().getLoginUsernameValue(), parameters.getParameters().getLoginPasswordValue(),
              parameters.getRestHost(), parameters.getRestPort(),
              path,
              null);

        statusCode = response.getStatusLine().getStatusCode();

        if (statusCode == 200 || statusCode == 204) {

        } else if(statusCode==400) {
            // tolerated
        } else if (statusCode == 401) {
            System.out.println("Login credentials failed");
            throw new Exception("Login credentials failed");
        } else {
            System.out.println(String.format("Could not add playlist %s items to recycle Bin.", playlistName));
            throw new Exception(String.format("Could not add playlist %s items to recycle Bin.", playlistName));
        }
        // The done message appears only for 200; a 204 or tolerated 400 finishes without it.
        if (statusCode == 200) {
            logMessage(String.format("Done moving all items in playlist %s to recycle bin.", playlistName), true, LOGGER::info);
            System.out.println(String.format("Done moving all items in playlist %s to recycle bin.", playlistName));
        }

    }

    /**
     * Posts one batch of ids, at most 1000 when called from the recycle loop, to the station
     * recycle endpoint.
     */
    private void recycleMediaItems(ArrayList<String> itemList) throws Exception {

        int statusCode = 0;

        HttpResponse response = null;
        // Same non-escaping serializer as restLibraryPostRequest, so the ids go out verbatim.
        String json = new GsonBuilder().disableHtmlEscaping().create().toJson(itemList);

        String path = String.format("/api/library/%s/recycleBin/recycle", parameters.getParameters().getStationIdValue());

        response = SpacialHttpUtils.restCallWithCallableRestHandler("POST",
                parameters.getParameters().getLoginUsernameValue(), parameters.getParameters().getLoginPasswordValue(),
                parameters.getRestHost(), parameters.getRestPort(),
                path,
                json);

        statusCode = response.getStatusLine().getStatusCode();

        if (statusCode == 200 || statusCode == 204 ) {

        } else if(statusCode==400) {
            // tolerated
        } else if (statusCode == 401) {
            System.out.println("Login credentials failed");
            throw new Exception("Login credentials failed");
        } else {
            // On failure the full JSON batch is logged at info without printing, so the offending
            // ids can be found in the log.
            logMessage(String.format("Could not move media items to recycle bin. %s",json), false, LOGGER::info);
            System.out.println("Could not move media items to recycle bin.");
            throw new Exception("Could not move media items to recycle bin.");
        }
        // As in recyclePlaylistItems, only a 200 reports completion, and the batch JSON is then
        // logged at debug level.
        if (statusCode == 200) {
            logMessage("Done moving all items to recycle bin.", true, LOGGER::info);
            System.out.println("Done moving all items to recycle bin.");
            logMessage(json, false, LOGGER::debug);
        }

    }
    /*
        INPUT: Name or CategoryId of the desired playlist
        RETURN: CategoryId of the specified playlist. Return null if playlist does not exist AND create flag is false
        If create flag is true and playlist does not exist, then a new playlist will be created.

        THROWS: Exception if call to API to retrieve playlists fails.
    */

    private String playlistNameToGuid(String playlistName, Boolean create) throws Exception {
        // The full playlist list is fetched on every call, so resolving several names costs one
        // search request each.
        List<Category> playlistList = retrievePlaylistList();
        String playlistCategoryId = null;
        // No break: if several playlists share the name, the last match in the list wins. Matching
        // is exact and case-sensitive against both name and category id.
        for (Category playlist : playlistList) {
            if(playlistName.equals(playlist.getName()) || playlistName.equals(playlist.getCategoryId())){
                playlistCategoryId = playlist.getCategoryId();
            }
        }
        // The create path runs only when nothing matched; otherwise create has no effect.
        if ((playlistCategoryId == null) && create) {
            logMessage(String.format("Creating new %s SAM Broadcaster Cloud playlist: %s",
                parameters.getParameters().getPlaylistCreateValue(),playlistName), true, LOGGER::info);

            String parentPlaylistCategoryId = null;

            URL apiurl = new URL(String.format("https://%s:%s/api/playlist/%s/tree", parameters.getRestHost(), parameters.getRestPort(),
                parameters.getParameters().getStationIdValue()));

            String body = restLibraryGETRequest(apiurl);
            Type treeType = new TypeToken<List<Map<String, Object>>>(){}.getType();

            List<Map<String, Object>> tree = GSON.fromJson(body, treeType);

            // Assumes the tree response is a non-empty array whose first node has a Children list;
            // the parent folder is searched only at that level.
            List<Map<String, Object>> children = (List<Map<String, Object>>) tree.get(0).get("Children");
            for (Map<String, Object> child : children) {
                // Case-insensitive substring match: with a create value of Music, a child named My
                // music playlists matches because it contains music playlists.
                if (child.get("Name").toString().toLowerCase().contains(String.format("%s Playlists", parameters.getParameters().getPlaylistCreateValue()).toLowerCase())) {
                    Object id = child.get("Id");
                    if (id != null) {
                        parentPlaylistCategoryId = id.toString();
                        break;
                    }
                }
            }

            // If no parent folder matches, nothing is created and the method falls through to
            // return null, which the callers turn into an exception.
            if (parentPlaylistCategoryId != null) {

                // The name is URL-encoded because it travels in the query string; a name with
                // spaces or & would otherwise break the query.
                URL createApiurl = new URL(String.format("https://%s:%s/api/playlist/%s?name=%s&parentCategoryId=%s",
                        parameters.getRestHost(), parameters.getRestPort(), parameters.getParameters().getStationIdValue(),
                        URLEncoder.encode(playlistName, StandardCharsets.UTF_8), parentPlaylistCategoryId));

                // The creation call carries its data in the query, so the POST body is just an
                // empty JSON array.
                String createBody = restLibraryPostRequest(new ArrayList<>(), createApiurl);
                Type createType = new TypeToken<Map<String, Object>>() {
                }.getType();
                Map<String, Object> createResponse = GSON.fromJson(createBody, createType);
                // A response without CategoryId also leaves the result null.
                Object catId = createResponse.get("CategoryId");
                if (catId != null) {
                    playlistCategoryId = catId.toString();
                    return playlistCategoryId;
                }
            }
        }

        // Either an existing category id or null; a newly created id is returned earlier.
        return playlistCategoryId;
    }

    /*
    * Retrieves all the playlist "Category" objects of the station.
    */

    private List<Category> retrievePlaylistList() throws Exception {

        // Requests every playlist of the station as JSON; there is no name filter in the query, so
        // matching happens in playlistNameToGuid.
        String path = String.format("/api/playlist/%s/search?format=json", parameters.getParameters().getStationIdValue());

        HttpResponse response = SpacialHttpUtils.restCallWithCallableRestHandler("GET",
            parameters.getParameters().getLoginUsernameValue(), parameters.getParameters().getLoginPasswordValue(),
            parameters.getRestHost(), parameters.getRestPort(),
            path,
            null);

        InputStream in = null;
        String result = "";

        try {
            // The body is read before the status check so the error messages below can quote it.
            result = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
        } catch (IOException | IllegalStateException ex) {
            System.out.println("Could not validate login credentials");
            throw new Exception("Could not validate login credentials");
        } finally {
            if (in != null) { // very important to close InputStream or else your app may start to leak file descriptors!
                in.close();
            }
        }

        // Every non-200 status throws, including 204, because only a 200 body is parsed as a
        // playlist list.
        if (response.getStatusLine().getStatusCode() != 200) {

            // A 400 answers with an error, not a list of playlists.
            if (response.getStatusLine().getStatusCode() == 401) {
                System.out.println("Login credentials failed");
                throw new Exception("Login credentials failed");
            } else if(response.getStatusLine().getStatusCode()==400) {
                throw new Exception(String.format("Playlist search failed: %s", result));
            } else {
                System.out.println (String.format("Login credentials call failed: %s", result));
                throw new Exception (String.format("Login credentials call failed: %s", result));
            }
        }

        // Gson builds a list for a Collection type, which is what the declared List return type
        // relies on.
        Type collectionType = new TypeToken<Collection<Category>>(){}.getType();
        return  GSON.fromJson(result, collectionType);

    }

    // It's possible that we may have thousands of items to delete,
    // so divide them into chunks of 1000 items at a time.
    private void deletePlaylistInChunks(ArrayList<String> playlist, URL apiurl) throws Exception {
        // Below 1000 ids the list goes out in one POST; from 1000 up it is sliced with subList
        // into windows of 1000.
        int playlistSize = playlist.size();
        if (playlistSize<1000) {
            restLibraryPostRequest(playlist, apiurl);
            return;
        }
        // done marks that limit has been stretched to the list end, so the next slice sent is the
        // final one.
        Boolean done = false;
        int start = 0;
        int limit = 1000;
        while (true) {
            // subList(start, limit) takes start inclusive and limit exclusive; with 2500 ids the
            // slices are 0-1000, 1000-2000 and 2000-2500.
            ArrayList<String> playlistToDelete = new ArrayList<String>(playlist.subList(start,limit));
            restLibraryPostRequest(playlistToDelete, apiurl);
            if (done) {
                break;
            }
            start += 1000;
            // When fewer than 1000 ids remain after limit, limit jumps straight to the list size
            // instead of adding another 1000.
            if (playlistSize - limit < 1000) {
                limit = playlistSize;
                done = true;
            } else limit += 1000;
        }
    }

    /**
     * print message using a logging function and optionally print the
     * to stdout.
     *
     * @param message string to print
     * @param print if true, print to stdout.
     * @param func prefered logger function to call (i.e. logger::info, logger::debug, etc)
     */
    public void logMessage(String message, boolean print, Consumer<String> func) {
        // The chosen logger level always receives the message first.
        func.accept(message);
        // Printing adds a second entry through LOGGER.info whatever func was, and writes the same
        // text to stdout.
        if (print) {
            LOGGER.info(message);
            System.out.println(message);
        }
    }

}
