/*
 * Checks that the PlaylistUtilCliParameterHandler constructor alone turns command-line options
 * into Parameters and refuses bad combinations with fixed messages; no server is involved.
 * playlist writes a one-line file into the temporary directory, so path and extension checks see a
 * real file. failure returns the message of the exception that the constructor must throw.
 */
package com.soltera.libraryimporter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltera.parameters.Parameters;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaylistUtilCliParameterHandlerTest {

    @TempDir
    Path dir;

    private String playlist(String name) throws Exception {
        return Files.writeString(dir.resolve(name), "a.mp3\n").toString();
    }

    /**
     * Messages are compared word for word, so rewording one in the handler fails this test.
     */
    private static String failure(String... args) {
        return assertThrows(Exception.class, () -> new PlaylistUtilCliParameterHandler(args)).getMessage();
    }

    @Test
    void acceptsPlaylistsAndTheirOptions() throws Exception {
        // The login splits at ;, and the :s after the user name is dropped: u:s;p would give user
        // u and password p. The upper-case .MIL and SHARED are accepted.
        Parameters parameters = new PlaylistUtilCliParameterHandler(new String[]{"-l", "dj@example.com:s;secret", "-i", "1354",
            "-f", playlist("a.m3u"), "-f", playlist("b.MIL"), "-p", "Morning", "-p", "New", "-pc", "SHARED", "-nd", "-pp"}).getParameters();

        assertEquals("dj@example.com", parameters.getLoginUsernameValue());
        assertEquals("secret", parameters.getLoginPasswordValue());
        assertEquals(1354L, parameters.getStationIdValue());
        // Files come back as File objects in the order their -f options were given.
        assertEquals(List.of(new File(dir.resolve("a.m3u").toString()), new File(dir.resolve("b.MIL").toString())), parameters.getFileValues());
        assertArrayEquals(new String[]{"Morning", "New"}, parameters.getAddToPlaylistValue());
        assertEquals("SHARED", parameters.getPlaylistCreateValue());
        assertFalse(parameters.isDuplicateAllowed());
        // Filename-only matching is off in this parse but on in the next, which has no -pp.
        assertFalse(parameters.isMatchOnFilenameOnly());
        assertFalse(parameters.isRemoveValue());
        // Options that are not given come back null, not empty.
        assertNull(parameters.getQueueValue());
        assertNull(parameters.getClearValue());

        parameters = new PlaylistUtilCliParameterHandler(new String[]{"-l", "u;p", "-i", "1", "-f", playlist("c.pls"), "-q", "TOP", "-x",
            "-c", "queue", "-c", "Morning"}).getParameters();
        // The queue value keeps the case it was given in.
        assertEquals("TOP", parameters.getQueueValue());
        assertTrue(parameters.isRemoveValue());
        assertTrue(parameters.isDuplicateAllowed());
        assertTrue(parameters.isMatchOnFilenameOnly());
        // Repeated -c values are kept in order, with the queue named as queue.
        assertArrayEquals(new String[]{"queue", "Morning"}, parameters.getClearValue());

        // -rbp is accepted with -p and no -f, together with -rbe.
        parameters = new PlaylistUtilCliParameterHandler(new String[]{"-l", "u;p", "-i", "1", "-rbp", "-p", "Morning", "-rbe"}).getParameters();
        assertTrue(parameters.getRecycleBinPlaylist());
        assertTrue(parameters.getRecycleBinEmpty());
    }

    @Test
    void refusesBadArgumentsWithTheirMessages() throws Exception {
        String m3u = playlist("a.m3u");
        String txt = playlist("a.txt");
        // Login is checked first: with -l absent, the message names the login although -f and -p
        // are absent too.
        assertEquals("(l) Login details missing or not received in the correct format: \"<username>;<password>\"", failure("-i", "1"));
        assertEquals("Login Exception: Login details not received in the correct format: \"<username>;<password>\"",
                failure("-l", "a;b;c", "-i", "1"));
        // With a valid login, the missing station is reported ahead of the other checks.
        assertEquals("(i) StationId is a required parameter", failure("-l", "u;p", "-f", m3u, "-p", "A"));
        // A non-numeric station id gives the number parser's own message, and it fails before any
        // file check.
        assertEquals("For input string: \"abc\"", failure("-l", "u;p", "-i", "abc"));
        assertEquals("(f) Playlist file is a required parameter", failure("-l", "u;p", "-i", "1", "-p", "A"));
        // The path is reported as given, here a relative one.
        assertEquals("Not a valid file on disk nowhere.m3u", failure("-l", "u;p", "-i", "1", "-f", "nowhere.m3u", "-p", "A"));
        // An unsupported extension is reported with the full path of the file.
        assertEquals(txt + " is not supported playlist file (MIL | M3U | M3U8 | PLS)", failure("-l", "u;p", "-i", "1", "-f", txt, "-p", "A"));
        assertEquals("(pc) Playlist create can only be one of the following [station|shared]",
                failure("-l", "u;p", "-i", "1", "-f", m3u, "-p", "A", "-pc", "mine"));
        assertEquals("the -p and/or -q option is required to use the remove function.", failure("-l", "u;p", "-i", "1", "-f", m3u, "-x"));
        assertEquals("(q) Queue parameters can only be one of the following [top|bottom]", failure("-l", "u;p", "-i", "1", "-f", m3u, "-q", "middle"));
        // Neither -p nor -q leaves nothing to add the file to.
        assertEquals("-p <arg> or -q top|bottom should be specified.", failure("-l", "u;p", "-i", "1", "-f", m3u));
        // -rbp takes exactly one of -p and -f; the next check gives -c alone, which counts as
        // neither.
        assertEquals("(rbp) Only one of the following is allowed when -rbp is specified. -p | -f",
                failure("-l", "u;p", "-i", "1", "-f", m3u, "-p", "A", "-rbp"));
        assertEquals("(rbp) -p or -f is required when -rbp is specified.", failure("-l", "u;p", "-i", "1", "-c", "queue", "-rbp"));
    }
}
