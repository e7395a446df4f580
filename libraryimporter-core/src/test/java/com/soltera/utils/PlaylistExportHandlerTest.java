/*
 * Exercises PlaylistExportHandler.handlePlaylistExport on files in a fresh temporary directory,
 * where the format follows the output file's extension. An .m3u lists one path per line and grows
 * on a second call. A .pls gets numbered entries, a count and a version line, and any other
 * extension throws.
 */
package com.soltera.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaylistExportHandlerTest {

    @TempDir
    Path dir;

    @Test
    void writesThenExtendsAnM3u() throws Exception {
        File song = Files.writeString(dir.resolve("a.mp3"), "a").toFile();
        // Never created, yet its path is still written, so listed files are not checked for
        // existence.
        File missing = dir.resolve("gone.mp3").toFile();
        String output = dir.resolve("out.m3u").toString();
        PlaylistExportHandler handler = new PlaylistExportHandler(null);

        handler.handlePlaylistExport(new ArrayList<>(List.of(song, missing)), output);
        assertEquals(List.of(song.getPath(), missing.getPath()), Files.readAllLines(Path.of(output)));

        // a folder adds its files, and the output file itself is left out of its own list
        handler.handlePlaylistExport(new ArrayList<>(List.of(dir.toFile())), output);
        // The second call appends to the existing lines instead of replacing them; the folder
        // contributes only a.mp3, because gone.mp3 was never written to disk.
        assertEquals(List.of(song.getPath(), missing.getPath(), song.getPath()), Files.readAllLines(Path.of(output)));
    }

    @Test
    void writesAPlsAndRefusesAnUnknownType() throws Exception {
        File song = Files.writeString(dir.resolve("a.mp3"), "a").toFile();
        String output = dir.resolve("out.pls").toString();

        new PlaylistExportHandler(null).handlePlaylistExport(new ArrayList<>(List.of(song)), output);
        assertEquals(List.of("[playlist]", "File1=" + song.getPath(), "NumberOfEntries=1", "Version=2"), Files.readAllLines(Path.of(output)));

        Exception unknown = assertThrows(Exception.class,
                () -> new PlaylistExportHandler(null).handlePlaylistExport(new ArrayList<>(List.of(song)), dir.resolve("out.txt").toString()));
        assertEquals("Unknown type of specific playlist <" + dir.resolve("out.txt") + ">", unknown.getMessage());
    }
}
