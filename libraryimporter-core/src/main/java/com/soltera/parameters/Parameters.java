/*
 * Holds the options for one import run as a mutable set of fields, filled through setters and read
 * back by the rest of the importer. Three lists track the files to import, the files whose import
 * failed and the file masks. Their getters hand out the live lists, so changes a caller makes show
 * up here. Boxed Boolean fields stay null until set, except the three the constructor sets to
 * false, and the int fields start at 0.
 */
package com.soltera.parameters;

import com.soltera.azure.rest.models.ImportDestination;

import java.io.File;
import java.util.ArrayList;

/**
 * Data structure that stores key options for operation of the API.
 *
 */
public class Parameters {

    /**
     * setFileValue and setAndReplaceFileValues both swap this reference, so a list passed in is
     * then shared with the caller; after a null is passed, addFileValue throws
     * NullPointerException.
     */
    private ArrayList<File> fileValues = new ArrayList<>();
    /**
     * Kept free of duplicates by addFailedFileValue, but setFileFailedValues installs whatever
     * list it is given, duplicates included.
     */
    private ArrayList<File> fileFailedValues = new ArrayList<>();
    /**
     * setFileMask appends to this list, while setFileMasks replaces the whole list.
     */
    private ArrayList<String> fileMasks = new ArrayList<>();
    private String loginUsername;
    private String loginPassword;
    private String outputFile;
    private String failedOutputFile;
    /**
     * Boxed, so it reads null until setStationIdValue, which takes a primitive long, is called.
     */
    private Long stationId;
    /**
     * Like speedLimit and uploadExecutorThreads, this stays 0 unless set, and nothing here checks
     * its range.
     */
    private int importMode;
    private String mediaType;
    private Boolean addNewFilesOnly;
    private Boolean scanDirectory;
    private Boolean scanSubDirectory;
    private Boolean matchOnFilenameOnly;
    private int speedLimit;
    private ImportDestination.DestinationType destinationType;
    private String destinationPlaylistId;
    private String[] clearValue;
    /**
     * Starts null like the other unset Booleans, so isRemoveValue may return null; unboxing it in
     * a condition would then throw NullPointerException.
     */
    private Boolean removeValue = null;
    private String queueValue;
    private String[] addToPlaylistValue;
    private Boolean duplicateAllowed;
    private String playlistCreate;
    private Boolean recycleBinEmpty;
    private Boolean recycleBinPlaylist;
    private int uploadExecutorThreads;

    // default values
    public Parameters() {
        // Only these three flags get false; every other Boolean, such as scanDirectory or
        // duplicateAllowed, starts null.
        this.addNewFilesOnly = false;
        this.recycleBinEmpty = false;
        this.recycleBinPlaylist = false;
    }

    /**
     * Return login username
     *
     * @return
     */
    public final String getLoginUsernameValue() {
        return loginUsername;
    }

    /**
     * Updates the login username
     *
     * @param username
     */
    public final void setLoginUsernameValue(String username) {
        this.loginUsername = username;
    }

    /**
     * Return login password
     *
     * @return
     */
    public final String getLoginPasswordValue() {
        return loginPassword;
    }

    /**
     * Updates the login password
     *
     * @param password
     */
    public final void setLoginPasswordValue(String password) {
        this.loginPassword = password;
    }

    /**
     * Retrieve station ID
     *
     * @return
     */
    public final Long getStationIdValue() {
        return stationId;
    }

    /**
     * Updates the stationId
     *
     * @param stationId
     */
    public final void setStationIdValue(long stationId) {
        this.stationId = stationId;
    }

    /**
     * Retrieves the list of file paths
     *
     * @return list of files
     */
    public final ArrayList<File> getFileValues() {
        return fileValues;
    }

    /**
     * Updates the file paths
     *
     * @param fileValue
     */
    public final void setFileValue(ArrayList<File> fileValue) {
        this.fileValues = fileValue;
    }

    /**
     * Adds the a file to the list of file paths
     *
     * @param fileValue
     */
    public final void addFileValue(File fileValue) {
        fileValues.add(fileValue);
    }

    /**
     * Removes the given file value from list of file paths
     *
     * @param fileValue
     */
    public final void removeFileValue(File fileValue) {
        // Removes the first entry whose File equals the argument; File.equals compares abstract
        // pathnames, so a relative path and an absolute path to the same file do not match, and an
        // absent entry leaves the list unchanged.
        fileValues.remove(fileValue);
    }

    /**
     * Replaces the existing file values with a new list.
     *
     * @param fileValues - New list of file paths
     */
    public final void setAndReplaceFileValues(ArrayList<File> fileValues) {
        // Same effect as setFileValue: the list is stored by reference, not copied.
        this.fileValues = fileValues;
    }

    /**
     * Updated the failed import list
     * @param failedFileValue 
     */
    public final void addFailedFileValue(File failedFileValue) {
        // contains uses File.equals, so a path added twice is kept once; the check scans the whole
        // list on each add.
        if(!fileFailedValues.contains(failedFileValue)){
            fileFailedValues.add(failedFileValue);
        }
    }
    
    // Getter Setter methods

    public ArrayList<File> getFileFailedValues() {
        return fileFailedValues;
    }

    public void setFileFailedValues(ArrayList<File> fileFailedValues) {
        this.fileFailedValues = fileFailedValues;
    }

    public ArrayList<String> getFileMasks() {
        return fileMasks;
    }
    
    public void setFileMasks(ArrayList<String> fileMasks) {
        this.fileMasks = fileMasks;
    }
    
    /**
     * Each call adds one more mask rather than replacing the list: calling it with "*.mp3" and
     * then "*.wav" leaves both in the list.
     */
    public void setFileMask(String fileMask) {
        this.fileMasks.add(fileMask);
    }

    public String getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    public String getFailedOutputFile() {
        return failedOutputFile;
    }

    public void setFailedOutputFile(String failedOutputFile) {
        this.failedOutputFile = failedOutputFile;
    }
    
    public int getImportMode() {
        return importMode;
    }

    public void setImportMode(int importMode) {
        this.importMode = importMode;
    }
    
    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Set to false by the constructor, so unlike isScanDirectory this returns null only after
     * setAddNewFilesOnly(null).
     */
    public Boolean isAddNewFilesOnly() {
        return addNewFilesOnly;
    }

    public void setAddNewFilesOnly(Boolean addNewFilesOnly) {
        this.addNewFilesOnly = addNewFilesOnly;
    }

    public Boolean isScanDirectory() {
        return scanDirectory;
    }

    public void setScanDirectory(Boolean scanDirectory) {
        this.scanDirectory = scanDirectory;
    }

    public Boolean isScanSubDirectory() {
        return scanSubDirectory;
    }

    public void setScanSubDirectory(Boolean scanSubDirectory) {
        this.scanSubDirectory = scanSubDirectory;
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public void setSpeedLimit(int speedLimit) {
        this.speedLimit = speedLimit;
    }

    public ImportDestination.DestinationType getDestinationType() {
        return destinationType;
    }

    public void setDestinationType(ImportDestination.DestinationType destinationType) {
        this.destinationType = destinationType;
    }

    public String getDestinationPlaylistId() {
        return destinationPlaylistId;
    }

    public void setDestinationPlaylistId(String destinationPlaylistId) {
        this.destinationPlaylistId = destinationPlaylistId;
    }

    public String[] getClearValue() {
        return clearValue;
    }

    public void setClearValue(String[] clearValue) {
        this.clearValue = clearValue;
    }

    public Boolean isRemoveValue() {
        return removeValue;
    }

    public void setRemoveValue(Boolean removeValue) {
        this.removeValue = removeValue;
    }

    public String getQueueValue() {
        return queueValue;
    }

    public void setQueueValue(String queueValue) {
        this.queueValue = queueValue;
    }
    
    public String[] getAddToPlaylistValue() {
        return addToPlaylistValue;
    }

    public void setAddToPlaylistValue(String[] addToPlaylistValue) {
        this.addToPlaylistValue = addToPlaylistValue;
    }

    public Boolean isDuplicateAllowed() {
        return duplicateAllowed;
    }

    public void setDuplicateAllowed(Boolean duplicateAllowed) {
        this.duplicateAllowed = duplicateAllowed;
    }

    public String getPlaylistCreateValue() {
        return this.playlistCreate;
    }

    public void setPlaylistCreateValue(String category) {
        this.playlistCreate = category;
    }

    /**
     * Also defaults to false, as does recycleBinPlaylist, so both read false until a setter
     * changes them.
     */
    public Boolean getRecycleBinEmpty() {
        return recycleBinEmpty;
    }

    public void setRecycleBinEmpty(Boolean recycleBinEmpty) {
        this.recycleBinEmpty = recycleBinEmpty;
    }

    public Boolean getRecycleBinPlaylist() {
        return recycleBinPlaylist;
    }

    public void setRecycleBinPlaylist(Boolean recycleBinPlaylist) {
        this.recycleBinPlaylist = recycleBinPlaylist;
    }

    public Boolean isMatchOnFilenameOnly() {
        return matchOnFilenameOnly;
    }

    public void setMatchOnFilenameOnly(Boolean matchOnFilenameOnly) {
        this.matchOnFilenameOnly = matchOnFilenameOnly;
    }
    
    public int getUploadExecutorThreads() {
        return uploadExecutorThreads;
    }

    public void setUploadExecutorThreads(int uploadExecutorThreads) {
        this.uploadExecutorThreads = uploadExecutorThreads;
    }

}
