/*
 * Drives FileResolver the way the window's controller does. A TableView is handed to the resolver,
 * and populateValidPlaylistFiles turns playlist, folder and media-file entries into
 * UploadProgressTask rows in that table. validateFileTasks then checks those rows against the
 * service run by StandInServer. Setup starts the JavaFX toolkit and the server once for the class
 * and points SpacialUtils at the server's port, so every resolver built here talks to that server.
 * Entries that cannot become rows, or that turn out to be duplicates, are expected in the
 * parameters' failed-file list.
 */
package com.soltera.uiutils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soltera.azure.rest.models.ImportDestination;
import com.soltera.parameters.Parameters;
import com.soltera.ui.model.FileListItemModel;
import com.soltera.ui.model.FileType;
import com.soltera.ui.model.UploadProgressTask;
import com.soltera.ui.model.UploadStatus;
import com.soltera.utils.Environment;
import com.soltera.utils.SpacialUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * FileResolver as the window's controller drives it, against the stand-in service.
 */
class FileResolverTest {

    /**
     * Started once before all tests and stopped after them, so both tests share one server.
     */
    private static StandInServer server;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        // Platform.startup may run only once per JVM before JavaFX work, since a second call
        // throws IllegalStateException, which is why it sits in the @BeforeAll method.
        Platform.startup(() -> { });
        // Port 0 lets the system pick a free port; getPort reads back the one chosen, and setPort
        // hands it to SpacialUtils in the local environment.
        server = StandInServer.start(0);
        SpacialUtils.changeEnvironment(Environment.LOCAL);
        SpacialUtils.setPort(String.valueOf(server.getPort()));
    }

    @AfterAll
    static void stop() {
        server.stop();
        Platform.exit();
    }

    /** The parameters the controller's getParameters makes for station 1354 and the library. */
    private static FileResolver resolver(TableView<UploadProgressTask> table) {
        Parameters parameters = new Parameters();
        parameters.setLoginUsernameValue("dj@example.com");
        parameters.setLoginPasswordValue("secret");
        parameters.setStationIdValue(1354);
        parameters.setImportMode(0);
        parameters.setMediaType("MUS");
        parameters.setMatchOnFilenameOnly(true);
        parameters.setDestinationType(ImportDestination.DestinationType.Library);
        parameters.setUploadExecutorThreads(2);
        // Built like the controller's getParameters, with import mode 0, media type MUS,
        // filename-only matching and two upload threads; the destination is also set on the
        // resolver itself, not only in the parameters.
        FileResolver resolver = new FileResolver(new UIImportParameterHandler(parameters), table);
        resolver.setImportDestination(new ImportDestination(ImportDestination.DestinationType.Library));
        return resolver;
    }

    private File file(String name) throws Exception {
        // Creates parent folders first so nested names such as sub/b.wav work, and each file's
        // content names the file so no two files share bytes.
        Files.createDirectories(dir.resolve(name).getParent());
        return Files.writeString(dir.resolve(name), "bytes of " + name).toFile();
    }

    private static List<String> names(TableView<UploadProgressTask> table) {
        // Row names are bare file names in table order, with folders stripped.
        return table.getItems().stream().map(UploadProgressTask::getFilename).collect(Collectors.toList());
    }

    @Test
    void resolvesPlaylistsAndFoldersIntoRows() throws Exception {
        file("a.mp3");
        file("notes.txt");
        file("sub/b.wav");
        // The playlist lists sub/b.wav before a.mp3 and leaves out notes.txt; gone.mp3 is never
        // written, so it does not exist on disk.
        File m3u = Files.writeString(dir.resolve("list.m3u"), "#EXTM3U\nsub/b.wav\na.mp3\n").toFile();
        File gone = dir.resolve("gone.mp3").toFile();

        TableView<UploadProgressTask> table = new TableView<>();
        FileResolver resolver = resolver(table);
        resolver.populateValidPlaylistFiles(List.of(new FileListItemModel(m3u, FileType.PlaylistFile)));
        // Rows follow playlist order, not name order: b.wav comes before a.mp3.
        assertEquals(List.of("b.wav", "a.mp3"), names(table));

        TableView<UploadProgressTask> folders = new TableView<>();
        resolver = resolver(folders);
        // Top folder, then the same folder with subfolders, then the missing file. The expected
        // rows show that notes.txt and list.m3u give no row, that a.mp3, reached by both folder
        // entries, appears once, and that b.wav comes only from the subfolder scan.
        resolver.populateValidPlaylistFiles(List.of(new FileListItemModel(dir.toFile(), FileType.Directory),
                new FileListItemModel(dir.toFile(), FileType.DirectoryAndSubdirectories), new FileListItemModel(gone, FileType.MediaFile)));
        assertEquals(List.of("a.mp3", "b.wav"), names(folders));
        // The missing file becomes no row and is recorded in the failed list instead.
        assertEquals(List.of(gone), resolver.getParameterHandler().getParameters().getFileFailedValues());
    }

    @Test
    void uploadsAValidRowAndMarksItsTwinDuplicate() throws Exception {
        File song = file("song.mp3");
        TableView<UploadProgressTask> table = new TableView<>();
        FileResolver resolver = resolver(table);
        resolver.populateValidPlaylistFiles(List.of(new FileListItemModel(song, FileType.MediaFile)));
        // validateFileTasks gets a separate copy of the table's rows and sets each row's status; a
        // file the service has not seen comes out VALID.
        resolver.validateFileTasks(new ArrayList<>(table.getItems()));
        UploadProgressTask task = table.getItems().get(0);
        assertEquals(UploadStatus.VALID, task.getStatus());

        // A row needs the handler and executor before run; the controller normally supplies them,
        // so here they are set by hand, and run uploads the file and ends SUCCESSFUL.
        task.setParameterHandler(resolver.getParameterHandler());
        task.setExecutor(resolver.getExecutor());
        task.run();
        assertEquals(UploadStatus.SUCCESSFUL, task.getStatus());

        TableView<UploadProgressTask> again = new TableView<>();
        // A second resolver with a fresh table validates the same file again; the service now
        // holds it, so the row is DUPLICATE and the file is recorded as failed.
        FileResolver second = resolver(again);
        second.populateValidPlaylistFiles(List.of(new FileListItemModel(song, FileType.MediaFile)));
        second.validateFileTasks(new ArrayList<>(again.getItems()));
        assertEquals(UploadStatus.DUPLICATE, again.getItems().get(0).getStatus());
        assertEquals(List.of(song), second.getParameterHandler().getParameters().getFileFailedValues());
    }
}
