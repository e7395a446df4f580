package com.soltera.ui.model;

/**
 * What the user picked in the window: how a pick is resolved into files.
 */
public enum FileType {
    MediaFile, PlaylistFile, Directory, DirectoryAndSubdirectories
}
