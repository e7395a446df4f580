/*
 * Gathers the files named in the import parameters, checks them against the library and waits for
 * their uploads. handleFileImports expands each entry (single file, directory, masked directory
 * tree, or M3U/M3U8/PLS playlist) into a deduplicated list capped at 10,000 and makes that list
 * the parameter file values. validateFiles then checks it in batches of 100 and puts accepted
 * files on the static uploadQueue, starting an UploadQueueListenerThread when none is alive.
 * Skipped or failed files move from the file values to the failed list, so the values left give
 * the success count.
 */
package com.soltera.utils;

import christophedelory.playlist.SpecificPlaylist;
import christophedelory.playlist.SpecificPlaylistFactory;
import christophedelory.playlist.m3u.M3U;
import christophedelory.playlist.m3u.Resource;
import christophedelory.playlist.pls.PLS;

import com.google.gson.GsonBuilder;
import com.soltera.azure.rest.models.BlobInfo;
import com.soltera.parameters.ParameterHandler;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileImportHandler {

    private static final Logger LOGGER = LogManager.getLogger(FileImportHandler.class.getName());
    FileToAzureHandler fileToAzureHandler;
    /**
     * Every gathered file in discovery order; used for duplicate detection and the 10,000 cap, and
     * later becomes the file values.
     */
    ArrayList<File> validPlaylistFiles = new ArrayList<>();
    /**
     * Holds the same entries as validPlaylistFiles; this is the list validateFiles walks.
     */
    ArrayList<File> playlistFiles = new ArrayList<>();
    /**
     * Keys of queued files: the name alone when matching on file name only, else the absolute
     * path.
     */
    HashSet<String> alreadyPresentFiles = new HashSet<>();
    /**
     * Static, so it is shared by every instance and outlives each call.
     */
    static Queue<File> uploadQueue = new LinkedList<>();
    Thread queueListener;
    /**
     * Static and replaced by every handleFileImports call; the wait loop polls its active count.
     */
    static ExecutorService executor;
    ParameterHandler parameters;

    public void handleFileImports(ParameterHandler params) throws URISyntaxException, Exception {
        LOGGER.debug(String.format("Start handleFileImports of version %s", SpacialUtils.getVersion()));

        parameters = params;
        fileToAzureHandler = new FileToAzureHandler(parameters);

        // newFixedThreadPool returns a ThreadPoolExecutor, which the cast in the wait loop relies
        // on.
        executor = Executors.newFixedThreadPool(parameters.getParameters().getUploadExecutorThreads());

        ArrayList<File> files = parameters.getParameters().getFileValues();
        for (File file : files) {
            // Each entry has its own try, so a bad one goes to the failed list and the rest are
            // still processed.
            try {
                String fileExtension = FilenameUtils.getExtension(file.getAbsolutePath());

                // A directory given without either scan option matches no branch but the last and
                // is recorded as failed.
                if (file.isDirectory()
                        && (parameters.getParameters().isScanDirectory()
                        || parameters.getParameters().isScanSubDirectory())) {

                    WildcardFileFilter filter = null;
                    // Without masks the filter stays null and listFiles accepts every entry.
                    if (parameters.getParameters().getFileMasks().size() > 0) {
                        filter = new WildcardFileFilter(parameters.getParameters().getFileMasks(), IOCase.INSENSITIVE);
                    }

                    // With both options set, only the top level is read. If listFiles cannot read
                    // the directory it returns null, the loop in readFilesFromDirectory throws,
                    // and the entry is recorded as failed.
                    if (parameters.getParameters().isScanDirectory()) {
                        readFilesFromDirectory(file.listFiles((FileFilter) filter));
                    } else if (parameters.getParameters().isScanSubDirectory()) {
                        ArrayList<File> fileList = new ArrayList<>();
                        addMatchingFilesToList(file, fileList, filter);
                        readFilesFromDirectory(fileList.toArray(new File[fileList.size()]));
                    }
                } else if(fileExtension.equalsIgnoreCase("m3u") ||
                          fileExtension.equalsIgnoreCase("m3u8") ||
                          fileExtension.equalsIgnoreCase("pls")) {
                    readEntriesFromPlaylist(file);
                } else if (file.isFile()) {
                    if (addFileToList(file)) {
                        // Only this branch ends the whole loop; the directory and playlist
                        // branches stop just their own walk, and later entries are still visited,
                        // with each new file refused.
                        break; // Break out of upload thread creation if batch limit reached
                    }
                } else {
                    throw new Exception(String.format("%s does not match any upload criteria", file.getAbsolutePath()));
                }
            } catch (Exception ex) {
                parameters.getParameters().addFailedFileValue(file);
                LOGGER.error(String.format("%s failed to upload. Adding it to the failed files playlist", file.getAbsolutePath()), ex);
                System.out.println(String.format("%s failed to upload. Adding it to the failed files playlist", file.getAbsolutePath()));
            }
        }

        // From here on, removals and failures apply to the gathered list; entries already recorded
        // as failed stay in the failed list.
        parameters.getParameters().setAndReplaceFileValues(validPlaylistFiles);

        LOGGER.info("\n*******************************\nChecking for existing files.");
        System.out.println("\n*******************************\nChecking for existing files.");
        validateFiles();
        LOGGER.info("Done checking for existing files.\n*******************************");
        System.out.println("Done checking for existing files.\n**********************************");

        // wait for all uploads to complete; no listener was started when nothing was found
        if (queueListener != null) {
            // join(0) waits with no time limit.
            queueListener.join(0);
        }

        int activeThreadCount;
        // Polls once a second until no pool thread is active and the queue is empty, starting a
        // new listener whenever entries remain and none is alive; the body runs at least once.
        do {
            try {
                // An interrupt only shortens this wait; the loop checks again.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            activeThreadCount = ((ThreadPoolExecutor) executor).getActiveCount();

            if (!uploadQueue.isEmpty() && (queueListener == null || !queueListener.isAlive())) {
                queueListener = new UploadQueueListenerThread(parameters);
                queueListener.start();
            }
            if (queueListener != null) {
                queueListener.join(0);
            }
        } while (activeThreadCount > 0 || !uploadQueue.isEmpty());

        // Success is the number of file values left after removals, and failed is the size of the
        // failed list.
        String print = String.format("Batch of files upload complete. {success: %s, failed:%s}",
                parameters.getParameters().getFileValues().size(), parameters.getParameters().getFileFailedValues().size());

        System.out.println(print);
        LOGGER.info(print);
    }

    /**
     * Handles only the plain files of the listing: subdirectories are skipped, playlists are
     * expanded instead of uploaded, and reaching the cap ends just this listing.
     */
    private void readFilesFromDirectory(File[] fileList) throws Exception {
        String currentExtension;

        for (File dirFile : fileList) {
            if (dirFile.isFile()) {
                currentExtension = FilenameUtils.getExtension(dirFile.getAbsolutePath());

                if (currentExtension.equalsIgnoreCase("m3u") ||
                    currentExtension.equalsIgnoreCase("m3u8") ||
                    currentExtension.equalsIgnoreCase("pls")) {
                    readEntriesFromPlaylist(dirFile);
                } else if (addFileToList(dirFile)) {
                    return; // Return out of this upload thread creation if batch limit reached
                }
            }
        }
    }

    private void readEntriesFromPlaylist(File file) throws Exception {
        try {
            String fileExtension = FilenameUtils.getExtension(file.getAbsolutePath());
            // Only .m3u is read as ISO-8859-1; m3u8 and pls pass null and leave the charset to the
            // library.
            SpecificPlaylist inputSpecificPlaylist = SpecificPlaylistFactory.getInstance()
                    .readFrom(file, fileExtension.equalsIgnoreCase("m3u") ? Charsets.ISO_8859_1.displayName() : null);

            String baseFilePath = FilenameUtils.getFullPath(file.getAbsolutePath());
            // A null playlist means the library did not recognise the format.
            if (inputSpecificPlaylist == null) {
                throw new Exception("Invalid playlist format from URL <" + file.getAbsolutePath() + ">");
            }

            List<Resource> resources = null;
            if (inputSpecificPlaylist instanceof M3U) {
                M3U m3u = (M3U) inputSpecificPlaylist;
                resources = m3u.getResources();
            } else if (inputSpecificPlaylist instanceof PLS) {
                PLS pls = (PLS) inputSpecificPlaylist;
                resources = pls.getResources();
            } else {
                throw new Exception("Playlist format not supported yet: URL <" + file.getAbsolutePath() + ">");
            }

            // Entries are not checked for existence here; doFileUploadCheck later fails unreadable
            // ones.
            for (Resource resource : resources) {
                File testFile = new File(resource.getLocation());
                if (testFile.isAbsolute()) {
                    if (addFileToList(testFile)) {
                        return; // Return out of this upload thread creation if batch limit reached
                    }
                } else {
                    // Relative entries resolve against the playlist's folder: /music/list.m3u with
                    // entry a/b.mp3 gives /music/a/b.mp3, because getFullPath keeps the trailing
                    // separator.
                    String newFilePath = baseFilePath + resource.getLocation();
                    if (addFileToList(new File(newFilePath))) {
                        return; // Return out of this upload thread creation if batch limit reached
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            // FileNotFoundException is an IOException caught first, so a playlist that cannot be
            // opened is only logged and not added to the failed list. Other read errors are
            // rethrown to handleFileImports, which records the entry being processed as failed.
            LOGGER.error("File not found", ex);
        } catch (IOException e) {
            throw new Exception("Cannot read playlist from URL <" + file.getAbsolutePath() + ">" + e);
        }
    }

    /**
     * Depth-first: appends every directory below parentDirectory, each one before its own
     * subdirectories.
     */
    private void getAllSubdirectories(File parentDirectory, ArrayList<File> directories) {
        // An unreadable directory lists as null and ends that branch only.
        File[] children = parentDirectory.listFiles();
        if (children == null) {
            return;
        }
        for (File directory : children) {
            if (directory.isDirectory()) {
                directories.add(directory);
                getAllSubdirectories(directory, directories);
            }
        }
    }

    /**
     * Subdirectories are found with unfiltered listings, so the masks never stop the descent; they
     * apply only to the files of each directory, including currentDirectory itself.
     */
    private void addMatchingFilesToList(File currentDirectory, ArrayList<File> fileList, FileFilter fileFilter) {
        ArrayList<File> directories = new ArrayList<>();
        directories.add(currentDirectory);
        getAllSubdirectories(currentDirectory, directories);

        for (File directory : directories) {
            File[] fileAndDirList = directory.listFiles(fileFilter);

            if (fileAndDirList != null) {
                for (File childFileOrDir : fileAndDirList) {
                    if (childFileOrDir.isFile()) {
                        fileList.add(childFileOrDir);
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the cap refuses a new file. Duplicates are found with File.equals,
     * which compares path names, so one file reached by two different paths is kept twice.
     */
    private boolean addFileToList(File file) throws URISyntaxException, Exception {
        if (!validPlaylistFiles.contains(file)) {
            // The 10,000th distinct file is still added at size 9,999; the next one is refused.
            if (validPlaylistFiles.size() >= 10000) {
                LOGGER.warn("Limit of 10 000 files reached. Only first 10 000 files will be uploaded.");
                return true;
            }
            validPlaylistFiles.add(file);
            playlistFiles.add(file);
        } else {
            LOGGER.warn(String.format("%s is a duplicate file.", file.getAbsolutePath()));
        }

        return false;
    }

    /**
     * Walks playlistFiles in chunks of 100, checking each chunk and then starting a listener so
     * uploads begin while later chunks are still being checked. For 250 files, chunks are handled
     * after the 100th and 200th file, and the last 50 after the loop.
     */
    private void validateFiles() {
        try {
            ArrayList<String> filesToCheck = new ArrayList<>();
            ArrayList<File> batch = new ArrayList<>();

            int i = 0;
            for (File file : playlistFiles) {
                try {
                    i++;
                    filesToCheck.add(file.getAbsolutePath());
                    batch.add(file);

                    // handle batches of 100 items at a time
                    if (i >= 100) {
                        handleBatch(filesToCheck, batch, 0);
                        if (queueListener == null || !queueListener.isAlive()) {
                            queueListener = new UploadQueueListenerThread(parameters);
                            queueListener.start();
                        }

                        // start new batch
                        batch = new ArrayList<File>();
                        filesToCheck = new ArrayList<String>();
                        i = 0;
                    }

                } catch (IllegalThreadStateException ite) {
                    LOGGER.error(String.format("%s could not be uploaded.", file.getAbsolutePath()), ite);
                } catch (Exception ex) {
                    // Only the file that closed the chunk is marked here; on a final lookup
                    // failure handleBatch has already marked the whole chunk.
                    LOGGER.error(String.format("%s could not be uploaded.", file.getAbsolutePath()), ex);
                    parameters.getParameters().removeFileValue(file);
                    parameters.getParameters().addFailedFileValue(file);
                }
            }

            // if items remaining, handle as batch
            if (batch.size() > 0) {
                handleBatch(filesToCheck, batch, 0);
                if (queueListener == null || !queueListener.isAlive()) {
                    queueListener = new UploadQueueListenerThread(parameters);
                    queueListener.start();
                }
            }
        } catch (IllegalThreadStateException ite) {
            // A failure to start a listener is only logged at debug level; the wait loop in
            // handleFileImports starts one later if the queue still has entries.
            LOGGER.debug("ValidateFiles: Unable to start queue Listener thread.", ite);
        } catch (Exception ex) {
            LOGGER.error("Validate files failed", ex);
        }
    }

    private void handleBatch(ArrayList<String> filesToCheck, ArrayList<File> batch, int retry) throws Exception {
        try {
            // The library lookup runs only in the IgnoreDuplicates import mode; in any other mode
            // every batch file goes straight to doFileUploadCheck.
            if (parameters.getParameters().getImportMode() == BlobInfo.ImportMode.IgnoreDuplicates.getCode()) {
                // filesToCheck is replaced by the paths the library already has.
                filesToCheck = fileToAzureHandler.getExistingFiles(filesToCheck);

                for (String existing : filesToCheck) {
                    // The lookup answers with the absolute paths it was sent; the batch holds the
                    // files as they were given, which may be relative.
                    File existingFile = batch.stream().filter(f -> f.getAbsolutePath().equals(existing)).findFirst().orElse(new File(existing));
                    if (parameters.getParameters().getFileValues().contains(existingFile)
                            || batch.contains(existingFile)) {
                        // With add-new-files-only, the existing file also moves to the failed
                        // list; otherwise it stays in the file values and counts as a success
                        // without being queued.
                        if (parameters.getParameters().isAddNewFilesOnly()) {
                            parameters.getParameters().removeFileValue(existingFile);
                            LOGGER.warn(String.format("%s already exists in library, skipping", existingFile.getAbsolutePath()));
                            parameters.getParameters().addFailedFileValue(existingFile);
                        }
                        batch.remove(existingFile);
                        LOGGER.warn(String.format("%s already exists in library. Removing from list.", existingFile.getAbsolutePath()));

                        System.out.println(String.format("%s already exists in library. Removing from list.", existingFile.getAbsolutePath()));
                    }
                }
            }
        } catch (Exception ex) {
            // Up to two retries, waiting 5 s and then 10 s. The third failure marks the batch
            // failed and is rethrown.
            if (retry < 2) {
                try {
                    LOGGER.warn(String.format("Retry {%s}, File list lookup: %s ", retry + 1, new GsonBuilder().disableHtmlEscaping().create().toJson(filesToCheck)));

                    System.out.println(String.format("Retry {%s}, File list lookup: %s ", retry + 1, new GsonBuilder().disableHtmlEscaping().create().toJson(filesToCheck)));

                    Thread.sleep(retry < 1 ? 5000 : 10000);
                    handleBatch(filesToCheck, batch, retry + 1);
                    // The retried call has already queued the batch.
                    return;
                } catch (InterruptedException ex1) {
                    // If the wait is interrupted, no retry happens and the batch goes on to the
                    // upload check as it stands.
                    LOGGER.error("InterruptedException", ex1);
                }
            } else {
                LOGGER.error("Handle Batch", ex);
                for (File batchFile : batch) {
                    parameters.getParameters().removeFileValue(batchFile);
                    parameters.getParameters().addFailedFileValue(batchFile);
                }
                throw ex;
            }
        }

        // Reached on success or after an interrupted retry wait; by now, files found in the
        // library have been removed from the batch.
        for (File batchFile : batch) {
            doFileUploadCheck(batchFile);
        }
    }

    /**
     * Three outcomes: the file is queued if it is readable, has an accepted extension and is not
     * yet queued under its key. Otherwise, if its key is already queued, it is marked failed as a
     * duplicate; if not, it is marked failed as unreadable or unaccepted. Under
     * match-on-file-name-only, /a/song.mp3 is queued and /b/song.mp3 then fails as a duplicate.
     */
    private void doFileUploadCheck(File file) throws URISyntaxException, Exception {
        if (file.canRead()
                && SpacialUtils.isAcceptedFile(FilenameUtils.getExtension(file.getName()))
                && !(parameters.getParameters().isMatchOnFilenameOnly() ? alreadyPresentFiles.contains(file.getName()) : alreadyPresentFiles.contains(file.getAbsolutePath()))) {
            addToUploadQueue(file);
        } else if (parameters.getParameters().isMatchOnFilenameOnly() ? alreadyPresentFiles.contains(file.getName()) : alreadyPresentFiles.contains(file.getAbsolutePath())) {
            LOGGER.warn(String.format("%s is a duplicate file of one already in upload queue, so we are skipping this file. %s",
                    file.getAbsolutePath(), parameters.getParameters().isMatchOnFilenameOnly()?"remove the -mof property if this file needs to be uploaded.":""));

            System.out.println(String.format("%s is a duplicate file of one already in upload queue, so we are skipping this file. %s",
                    file.getAbsolutePath(), parameters.getParameters().isMatchOnFilenameOnly()?"remove the -mof property if this file needs to be uploaded.":""));

            parameters.getParameters().removeFileValue(file);
            parameters.getParameters().addFailedFileValue(file);
        } else {
            parameters.getParameters().removeFileValue(file);
            parameters.getParameters().addFailedFileValue(file);
            LOGGER.warn(String.format("%s could not be opened for reading or is not an accepted audio format.", file.getAbsolutePath()));

            System.out.println(String.format("%s could not be opened for reading or is not an accepted audio format.", file.getAbsolutePath()));
        }
    }

    private void addToUploadQueue(File file) throws URISyntaxException, Exception {
        // The key is recorded along with the queue entry, so later files with the same key fail as
        // duplicates.
        uploadQueue.add(file);

        if (parameters.getParameters().isMatchOnFilenameOnly()) {
            alreadyPresentFiles.add(file.getName());
        } else {
            alreadyPresentFiles.add(file.getAbsolutePath());
        }
    }
}
