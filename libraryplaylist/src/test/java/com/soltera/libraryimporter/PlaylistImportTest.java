/*
 * Runs the playlist tool end to end against a StandInServer that each test starts anew, so no
 * queue, playlist or bin content carries from one test to the next. Setup uploads a.mp3 and b.mp3
 * for station 1354 through FileImportHandler and records the two library ids. It also writes an
 * M3U that names a.mp3 twice. Tests call the tool through run, or once through
 * LibraryPlaylist.main, and read results back with items and server.snapshot.
 */
package com.soltera.libraryimporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.soltera.parameters.ParameterHandler;
import com.soltera.parameters.Parameters;
import com.soltera.utils.Environment;
import com.soltera.utils.FileImportHandler;
import com.soltera.utils.PlaylistImportHandler;
import com.soltera.utils.SpacialUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * PlaylistImportHandler as LibraryPlaylist drives it, against the stand-in service holding two
 * imported files.
 */
class PlaylistImportTest {

    /**
     * JUnit makes a new temporary directory for each test; the audio files, list.m3u and list.mil
     * are all written into it.
     */
    @TempDir
    Path dir;
    private StandInServer server;
    private String m3u;
    /**
     * Library item ids in the order the snapshot lists them; playlists and the queue are compared
     * against this order.
     */
    private List<String> ids;

    @BeforeEach
    void importTwoFiles() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back for SpacialUtils,
        // whose static host and port the handlers then use.
        server = StandInServer.start(0);
        SpacialUtils.changeEnvironment(Environment.LOCAL);
        SpacialUtils.setPort(String.valueOf(server.getPort()));
        Parameters parameters = new Parameters();
        parameters.setLoginUsernameValue("dj@example.com");
        parameters.setLoginPasswordValue("secret");
        parameters.setStationIdValue(1354);
        parameters.setMediaType("MUS");
        parameters.setMatchOnFilenameOnly(true);
        parameters.setScanDirectory(false);
        parameters.setScanSubDirectory(false);
        parameters.setUploadExecutorThreads(2);
        // Each file holds its own name as content, so the two uploads differ in bytes as well as
        // in name.
        for (String name : List.of("a.mp3", "b.mp3")) {
            parameters.addFileValue(Files.writeString(dir.resolve(name), name).toFile());
        }
        // The anonymous handler passes the Parameters built above and reads host and port from
        // SpacialUtils, so the uploads reach the server started here.
        new FileImportHandler().handleFileImports(new ParameterHandler() {
            @Override
            public Parameters getParameters() {
                return parameters;
            }

            @Override
            public String getRestHost() {
                return SpacialUtils.getHost();
            }

            @Override
            public int getRestPort() {
                return SpacialUtils.getPort();
            }
        });
        ids = new ArrayList<>();
        server.snapshot(1354).getAsJsonArray("Library").forEach(item -> ids.add(item.getAsJsonObject().get("id").getAsString()));
        assertEquals(2, ids.size());
        // Three lines for two files: a playlist filled from it that holds two ids, not three,
        // shows the repeat was dropped.
        m3u = Files.writeString(dir.resolve("list.m3u"), "a.mp3\nb.mp3\na.mp3\n").toString();
    }

    @AfterEach
    void stopStandIn() {
        server.stop();
    }

    /**
     * Prepends the login and station options every call needs, then parses and runs
     * PlaylistImportHandler directly, so a refused call reaches the test as an exception for
     * assertThrows to read.
     */
    private void run(String... args) throws Exception {
        List<String> all = new ArrayList<>(List.of("-l", "dj@example.com;secret", "-i", "1354"));
        all.addAll(List.of(args));
        new PlaylistImportHandler(new PlaylistUtilCliParameterHandler(all.toArray(new String[0]))).handlePlaylistImport();
    }

    /**
     * The name queue reads the station's queue, any other name a playlist by name; a name the
     * snapshot lacks leaves found null and forEach throws NullPointerException.
     */
    private List<String> items(String playlist) {
        JsonArray found = playlist.equals("queue") ? server.snapshot(1354).getAsJsonArray("Queue")
                : server.snapshot(1354).getAsJsonObject("Playlists").getAsJsonArray(playlist);
        List<String> items = new ArrayList<>();
        found.forEach(item -> items.add(item.getAsString()));
        return items;
    }

    private String mil(String... ids) throws Exception {
        StringBuilder text = new StringBuilder("# media ids\n");
        for (String id : ids) {
            text.append("guid://").append(id).append('\n');
        }
        return Files.writeString(dir.resolve("list.mil"), text).toString();
    }

    @Test
    void addsToPlaylistsCreatingAMissingOneAndDroppingDuplicates() throws Exception {
        assertEquals(Environment.LOCAL, SpacialUtils.getEnvironment());
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped because the server runs in this JVM and prints each call there;
        // the finally restores the console even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            // Morning and Fresh are named with -pc shared, which asks for a missing playlist to be
            // created; the same M3U sent to Unknown below without -pc fails.
            LibraryPlaylist.main(new String[]{"-l", "dj@example.com;secret", "-i", "1354", "-f", m3u, "-p", "Morning", "-p", "Fresh", "-pc", "shared"});
        } finally {
            System.setOut(console);
        }
        // the stand-in prints each usage event it is sent; the login goes masked
        List<String> events = printed.toString().lines().filter(line -> line.contains("usage event")).collect(Collectors.toList());
        assertTrue(events.stream().anyMatch(event -> event.contains("****")));
        assertTrue(events.stream().noneMatch(event -> event.contains("secret")));
        // Fresh already holds both ids and this -nd run adds none, so Fresh still equals ids; the
        // first run had no -nd, yet Morning holds two ids for three M3U lines.
        run("-f", m3u, "-p", "Fresh", "-nd");
        assertEquals(ids, items("Morning"));
        assertEquals(ids, items("Fresh"));
        assertEquals("Could not resolve playlist Unknown", assertThrows(Exception.class, () -> run("-f", m3u, "-p", "Unknown")).getMessage());
    }

    @Test
    void addsMilItemsToTheQueueTopWithoutDuplicates() throws Exception {
        run("-f", m3u, "-q", "bottom");
        // The MIL names b twice and b is already queued; after this run the queue holds b then a,
        // one entry each.
        run("-f", mil(ids.get(1), ids.get(1)), "-q", "top", "-nd");
        assertEquals(List.of(ids.get(1), ids.get(0)), items("queue"));
    }

    @Test
    void removesAndClears() throws Exception {
        run("-f", m3u, "-p", "Morning", "-p", "Evening", "-q", "bottom");
        // Only Morning is named with -x, yet the checks below find a gone from both Morning and
        // the queue.
        run("-f", mil(ids.get(0)), "-x", "-p", "Morning");
        assertEquals(List.of(ids.get(1)), items("Morning"));
        assertEquals(List.of(ids.get(1)), items("queue"));
        run("-c", "queue", "-c", "Evening", "-rbe");
        assertEquals(List.of(), items("queue"));
        assertEquals(List.of(), items("Evening"));
    }

    @Test
    void recyclesPlaylistItemsAndEmptiesTheBin() throws Exception {
        run("-f", m3u, "-p", "Morning", "-q", "top");
        // Binning Morning's items also empties the queue, which was filled from the same M3U, and
        // marks every library item inBin.
        run("-rbp", "-p", "Morning");
        assertEquals(List.of(), items("queue"));
        for (JsonElement item : server.snapshot(1354).getAsJsonArray("Library")) {
            assertEquals(true, item.getAsJsonObject().get("inBin").getAsBoolean());
        }
        run("-rbe");
        // Emptying the bin leaves the library with no items, so the later import matches nothing
        // and fails with the message below.
        assertEquals(0, server.snapshot(1354).getAsJsonArray("Library").size());
        assertEquals("There were no matching items in your library, Please first upload using the import utility and try again.",
                assertThrows(Exception.class, () -> run("-f", m3u, "-p", "Evening")).getMessage());
    }
}
