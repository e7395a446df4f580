/*
 * Runs the whole import path against a StandInServer started fresh for each test, so library
 * contents never carry from one test to the next. importFiles parses the arguments, imports
 * through FileImportHandler and then writes the output and failed playlists with
 * PlaylistExportHandler. The tests compare the parsed file lists, the written playlist lines and
 * the Library array from the server's snapshot of station 1354. One test launches LibraryImporter
 * in a separate JVM to check its exit status, and one calls AuthenticationHandler directly for the
 * login and permission rules.
 */
package com.soltera.libraryimporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.soltera.azure.rest.models.Station;
import com.soltera.utils.AuthenticationHandler;
import com.soltera.utils.AzureResourcePermissions;
import com.soltera.utils.FileImportHandler;
import com.soltera.utils.PlaylistExportHandler;
import com.soltera.utils.SpacialUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * The import as LibraryImporter runs it, against the stand-in service and Azurite.
 */
class LibraryImportTest {

    /**
     * Login value in the -l format: username before the colon, password after the first semicolon.
     */
    private static final String LOGIN = "dj@example.com:l;secret";

    @TempDir
    Path dir;
    private StandInServer server;

    @BeforeEach
    void startStandIn() throws Exception {
        // Port 0 picks a free port, and each test gets an empty server.
        server = StandInServer.start(0);
    }

    @AfterEach
    void stopStandIn() {
        server.stop();
    }

    /** Parameters, import and output playlists, in LibraryImporter's order. */
    private ImportUtilCliParameterHandler importFiles(String... args) throws Exception {
        ImportUtilCliParameterHandler handler = new ImportUtilCliParameterHandler(args);
        // Set after parsing and before importing, so the import and export calls reach this test's
        // server.
        SpacialUtils.setPort(String.valueOf(server.getPort()));
        new FileImportHandler().handleFileImports(handler);
        // Without -o nothing is exported; the failed playlist is written only when some file
        // failed, so a run with no failures leaves none.
        if (handler.getParameters().getOutputFile() != null) {
            PlaylistExportHandler export = new PlaylistExportHandler(handler);
            export.handlePlaylistExport(handler.getParameters().getFileValues(), handler.getParameters().getOutputFile());
            if (!handler.getParameters().getFileFailedValues().isEmpty()) {
                export.handlePlaylistExport(handler.getParameters().getFileFailedValues(), handler.getParameters().getFailedOutputFile());
            }
        }
        return handler;
    }

    private String file(String name) throws Exception {
        Files.createDirectories(dir.resolve(name).getParent());
        // Returns the file's path as a string, the same form the library entries and playlist
        // lines are compared with.
        return Files.writeString(dir.resolve(name), "bytes of " + name).toString();
    }

    private List<String> lines(String name) throws Exception {
        return Files.readAllLines(dir.resolve(name));
    }

    private List<String> library(String field) {
        List<String> values = new ArrayList<>();
        // Collects one field from every entry of station 1354's Library array, in array order.
        for (JsonElement item : server.snapshot(1354).getAsJsonArray("Library")) {
            values.add(item.getAsJsonObject().get(field).getAsString());
        }
        return values;
    }

    @Test
    void importsPlaylistEntriesAndFilesThenSkipsWhatTheLibraryHolds() throws Exception {
        String a = file("a.mp3");
        String b = file("b.wav");
        String c = file("sub/c.mp3");
        String notes = file("notes.txt");
        // The m3u names a.mp3 and the pls names sub/c.mp3, both relative to the playlists' folder.
        String m3u = Files.writeString(dir.resolve("list.m3u"), "#EXTM3U\na.mp3\n").toString();
        String pls = Files.writeString(dir.resolve("list.pls"), "[playlist]\nFile1=sub/c.mp3\nNumberOfEntries=1\n").toString();

        // Playlists are expanded in place: the m3u gives a, the pls gives c, then b follows, while
        // notes.txt is not imported and is listed as failed.
        ImportUtilCliParameterHandler first = importFiles("-l", LOGIN, "-i", "1354", "-f", m3u, "-f", pls, "-f", b, "-f", notes,
                "-con", "2", "-o", dir.resolve("out.m3u").toString());
        assertEquals(List.of(new File(a), new File(c), new File(b)), first.getParameters().getFileValues());
        assertEquals(List.of(new File(notes)), first.getParameters().getFileFailedValues());
        // Library order and output playlist lines follow argument order even with two upload
        // threads, and both record full paths.
        assertEquals(List.of(a, c, b), library("originalFilename"));
        assertEquals(List.of(a, c, b), lines("out.m3u"));
        assertEquals(List.of(notes), lines("out-failed.m3u"));

        // With -a new and -n every file is already in the library, so all three fail and nothing
        // is added; again.mil is written as again.m3u, which comes out empty.
        ImportUtilCliParameterHandler second = importFiles("-l", LOGIN, "-i", "1354", "-f", m3u, "-f", pls, "-f", b,
                "-a", "new", "-n", "-o", dir.resolve("again.mil").toString());
        assertEquals(List.of(), second.getParameters().getFileValues());
        assertEquals(List.of(new File(a), new File(c), new File(b)), second.getParameters().getFileFailedValues());
        assertEquals(3, library("id").size());
        assertEquals(List.of(), lines("again.m3u"));
        assertEquals(List.of(a, c, b), lines("again-failed.m3u"));
    }

    @Test
    void refreshRegistersAFolderTreeAgainWithItsNewMediaType() throws Exception {
        String a = file("a.mp3");
        String c = file("sub/c.mp3");
        file("sub/skipped.wav");
        String empty = Files.createDirectory(dir.resolve("empty")).toString();

        // nothing found to import still ends the batch
        assertEquals(List.of(), importFiles("-l", LOGIN, "-i", "1354", "-d", empty).getParameters().getFileValues());

        // -s scans subfolders and the mask keeps only mp3 files, so sub/skipped.wav is left out.
        importFiles("-l", LOGIN, "-i", "1354", "-s", dir.toString(), "-m", "*.mp3");
        assertEquals(List.of(a, c), library("originalFilename"));
        // Entry ids before the refresh, compared after it.
        List<String> ids = library("id");

        // The mask *.MP3 still matches the lowercase files, and refresh registers them again with
        // media type SFX given by name.
        ImportUtilCliParameterHandler refresh = importFiles("-l", LOGIN, "-i", "1354", "-s", dir.toString(), "-m", "*.MP3",
                "-a", "refresh", "-t", "SFX", "-pp");
        assertEquals(List.of(new File(a), new File(c)), refresh.getParameters().getFileValues());
        // The ids are unchanged, so refresh updated the existing entries instead of adding new
        // ones.
        assertEquals(ids, library("id"));
        assertEquals(List.of("SFX", "SFX"), library("mediaType"));

        // -d scans only the top folder, so this run reaches a.mp3 but not sub/c.mp3, and both
        // entries still report SFX afterwards.
        importFiles("-l", LOGIN, "-i", "1354", "-d", dir.toString(), "-a", "replace", "-t", "2");
        assertEquals(List.of("SFX", "SFX"), library("mediaType"));
    }

    @Test
    void aFailedImportExitsWithAnErrorAndWritesNoPlaylist() throws Exception {
        Path settings = Files.createDirectories(dir.resolve("settings"));
        // The settings folder goes first on the child's classpath, so the child reads this
        // server's host, port and environment from this file.
        Files.writeString(settings.resolve("local-environment.properties"), "host=localhost\nport=" + server.getPort() + "\nenvironment=local\n");
        // -con 0 leaves the import no upload thread, so it fails
        Process importer = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-cp", settings + File.pathSeparator + System.getProperty("java.class.path"), LibraryImporter.class.getName(),
                "-l", LOGIN, "-i", "1354", "-f", file("a.mp3"), "-con", "0", "-o", dir.resolve("out.m3u").toString()).inheritIO().start();
        // The child runs this JVM's java binary with its trust store and classpath and shares its
        // output; it must exit with status 255 and leave no output playlist.
        assertEquals(255, importer.waitFor());
        assertFalse(Files.exists(dir.resolve("out.m3u")));
    }

    @Test
    void loginAndStationRules() throws Exception {
        // Parsed only to obtain the REST host and port; the port is set before getRestPort is
        // read.
        ImportUtilCliParameterHandler handler = new ImportUtilCliParameterHandler(new String[]{"-l", LOGIN, "-i", "2001"});
        SpacialUtils.setPort(String.valueOf(server.getPort()));
        String host = handler.getRestHost();
        int port = handler.getRestPort();

        // A wrong password throws with this exact message.
        assertEquals("Login credentials failed", assertThrows(Exception.class,
                () -> AuthenticationHandler.authenticateUserAndStation(2001, "dj@example.com", "wrong", host, port, "LibraryImporter")).getMessage());
        // An unknown station returns null rather than throwing.
        assertNull(AuthenticationHandler.authenticateUserAndStation(9999, "dj@example.com", "secret", host, port, "LibraryImporter"));
        Station importer = AuthenticationHandler.authenticateUserAndStation(2001, "dj@example.com", "secret", host, port, "LibraryImporter");
        // Station 2001 grants media import, while station 3001 is reachable with the same login
        // but lacks that permission.
        assertTrue(AuthenticationHandler.isOwnerOrHasPermission(importer, AzureResourcePermissions.IMPORT_MEDIA));
        Station reader = AuthenticationHandler.authenticateUserAndStation(3001, "dj@example.com", "secret", host, port, "LibraryImporter");
        assertFalse(AuthenticationHandler.isOwnerOrHasPermission(reader, AzureResourcePermissions.IMPORT_MEDIA));
    }
}
