/*
 * Pairs a chosen file with the FileType that decides how it is expanded. Both fields are final, so
 * an item never changes.
 */
package com.soltera.ui.model;

import java.io.File;

/**
 * One pick of the window's add menu.
 */
public class FileListItemModel {

    private final File file;
    private final FileType type;

    public FileListItemModel(File file, FileType type) {
        this.file = file;
        this.type = type;
    }

    public File getFile() {
        return file;
    }

    public FileType getType() {
        return type;
    }
}
