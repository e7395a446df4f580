/*
 * Checks how ImportUtilCliParameterHandler turns a command line into Parameters. One full command
 * line has every value read back, one minimal line shows the defaults, and a list of bad lines
 * pins the exact message each must throw. Parsing and validation happen in the constructor, so
 * each case builds a handler and either reads getParameters or catches the constructor's
 * exception. Files the options point at are made in a temporary folder because several options
 * require real files or folders on disk.
 */
package com.soltera.libraryimporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltera.azure.rest.models.BlobInfo;
import com.soltera.parameters.Parameters;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportUtilCliParameterHandlerTest {

    @TempDir
    Path dir;

    /**
     * Writes a.mp3 into the temp folder and returns its path; calling it again rewrites the same
     * file and returns the same path.
     */
    private String song() throws Exception {
        return Files.writeString(dir.resolve("a.mp3"), "a").toString();
    }

    /**
     * Returns the message of the exception the constructor throws, failing the test if none is
     * thrown.
     */
    private static String failure(String... args) {
        return assertThrows(Exception.class, () -> new ImportUtilCliParameterHandler(args)).getMessage();
    }

    @Test
    void acceptsAFullCommandLine() throws Exception {
        // Stale output files that the handler is expected to delete while parsing.
        Files.writeString(dir.resolve("out.mil"), "old");
        Files.writeString(dir.resolve("out-failed.m3u"), "old");
        // In the login value the username is the part before the colon and the password is
        // everything after the first semicolon, so the second semicolon stays in the password.
        ImportUtilCliParameterHandler handler = new ImportUtilCliParameterHandler(new String[]{
            "-l", "dj@example.com:l;se;cret", "-i", "1354", "-f", song(), "-d", dir.toString(), "-m", "*.mp3", "-m", "*.wav",
            "-a", "refresh", "-t", "3", "-pp", "-con", "3", "-usl", "100", "-o", dir.resolve("out.mil").toString()});
        Parameters parameters = handler.getParameters();

        assertEquals("dj@example.com", parameters.getLoginUsernameValue());
        assertEquals("se;cret", parameters.getLoginPasswordValue());
        assertEquals("localhost", handler.getRestHost());
        assertEquals(1354L, parameters.getStationIdValue());
        // -f and -d entries share one file list in the order given, and -d alone scans the top
        // folder only.
        assertEquals(List.of(new File(song()), dir.toFile()), parameters.getFileValues());
        assertTrue(parameters.isScanDirectory());
        assertFalse(parameters.isScanSubDirectory());
        assertEquals(List.of("*.mp3", "*.wav"), parameters.getFileMasks());
        // -a refresh maps to ReplaceFileAndMetadata, and the numeric media type 3 maps to PRO.
        assertEquals(BlobInfo.ImportMode.ReplaceFileAndMetadata.getCode(), parameters.getImportMode());
        assertEquals("PRO", parameters.getMediaType());
        // -pp turns filename-only matching off.
        assertFalse(parameters.isMatchOnFilenameOnly());
        assertFalse(parameters.isAddNewFilesOnly());
        assertEquals(3, parameters.getUploadExecutorThreads());
        assertEquals(100, parameters.getSpeedLimit());
        // .mil becomes .m3u; the given file and the old -failed twin are removed at once
        assertEquals(dir.resolve("out.m3u").toString(), parameters.getOutputFile());
        assertEquals(dir.resolve("out-failed.m3u").toString(), parameters.getFailedOutputFile());
        assertFalse(Files.exists(dir.resolve("out.mil")));
        assertFalse(Files.exists(dir.resolve("out-failed.m3u")));
        // True here because -f and -d name files to import; the defaults case has neither and gets
        // false.
        assertTrue(handler.assertValidFileImportOptionSpecified());
    }

    @Test
    void defaultsWhenOptionsAreLeftOut() throws Exception {
        // -n is accepted without -a, which then defaults to ignoring duplicates.
        ImportUtilCliParameterHandler handler = new ImportUtilCliParameterHandler(new String[]{"-l", "u;p", "-i", "7", "-n"});
        Parameters parameters = handler.getParameters();

        assertEquals(BlobInfo.ImportMode.IgnoreDuplicates.getCode(), parameters.getImportMode());
        assertEquals("MUS", parameters.getMediaType());
        assertTrue(parameters.isMatchOnFilenameOnly());
        assertTrue(parameters.isAddNewFilesOnly());
        assertEquals(0, parameters.getSpeedLimit());
        // The thread count defaults to the processor count capped at 5, so 8 cores give 5 and 2
        // cores give 2.
        assertEquals(Math.min(Runtime.getRuntime().availableProcessors(), 5), parameters.getUploadExecutorThreads());
        // Without -o no output playlist is set.
        assertEquals(null, parameters.getOutputFile());
        assertFalse(handler.assertValidFileImportOptionSpecified());
    }

    @Test
    void refusesBadArgumentsWithTheirMessages() throws Exception {
        String song = song();
        // Checks run in a fixed order: a missing -l is reported even though -i is present, so
        // login is checked before the station.
        String login = "Login details not received in the correct format: \"<username>;<password>\"";
        assertEquals(login, failure("-i", "1"));
        // An empty password after the semicolon is rejected with the login message behind a
        // prefix.
        assertEquals("Login Exception: " + login, failure("-l", "bob;", "-i", "1"));
        assertEquals("StationId is a required parameter", failure("-l", "u;p"));
        assertEquals("StationId is required to be > 0", failure("-l", "u;p", "-i", "0"));
        assertEquals("Not a valid file on disk nowhere.mp3", failure("-l", "u;p", "-i", "1", "-f", "nowhere.mp3"));
        // Import option names are case-sensitive: New is refused, while the import tests pass new.
        assertEquals("New is not a valid file import option", failure("-l", "u;p", "-i", "1", "-a", "New"));
        assertEquals("Not a valid input option: -n can only by used if -a is set to new",
                failure("-l", "u;p", "-i", "1", "-a", "replace", "-n"));
        assertEquals("XYZ is not a valid Media Type", failure("-l", "u;p", "-i", "1", "-t", "XYZ"));
        // A numeric media type with no mapping reports null as the type name.
        assertEquals("null is not a valid Media Type", failure("-l", "u;p", "-i", "1", "-t", "9"));
        // -d and -s word their not-a-directory errors differently, down to the trailing period.
        assertEquals(song + " is not a valid Directory", failure("-l", "u;p", "-i", "1", "-d", song));
        assertEquals(song + " is not a valid directory.", failure("-l", "u;p", "-i", "1", "-s", song));
        assertEquals("File Mask (-m) option can only be used with scan directory (-d) or Scan Directory & Sub-Directory (-s) options",
                failure("-l", "u;p", "-i", "1", "-f", song, "-m", "*.mp3"));
        assertEquals("Not a valid concurrent upload transmissions value x", failure("-l", "u;p", "-i", "1", "-con", "x"));
        assertEquals("Not a valid Upload Speed Limit value fast", failure("-l", "u;p", "-i", "1", "-usl", "fast"));
        // The unknown option is reported rather than the missing -i, so unrecognized options fail
        // first.
        assertEquals("Unrecognized option: -zz", failure("-l", "u;p", "-zz"));
    }
}
