/*
 * Turns chosen files, directories and playlists into upload rows in a JavaFX table, then checks
 * those rows against the remote library before upload. populateValidPlaylistFiles handles each
 * chosen item in turn. Directories are scanned through a wildcard filter, with or without their
 * subdirectories, and playlists are parsed into their entries. Every resulting path ends at
 * addFileToList, which skips paths already in the table and caps the table at 10000 rows.
 * validateFileTasks then feeds the tasks in batches of 100 to handleBatch, which sets each task's
 * status. Both stages read settings from the shared parameters object and write failed files into
 * it.
 */
package com.soltera.uiutils;

import christophedelory.playlist.SpecificPlaylist;
import christophedelory.playlist.SpecificPlaylistFactory;
import christophedelory.playlist.m3u.M3U;
import christophedelory.playlist.m3u.Resource;
import christophedelory.playlist.pls.PLS;

import com.google.gson.GsonBuilder;
import com.soltera.azure.rest.models.BlobInfo;
import com.soltera.azure.rest.models.ImportDestination;
import com.soltera.parameters.ParameterHandler;
import com.soltera.ui.model.FileListItemModel;
import com.soltera.ui.model.FileType;
import com.soltera.ui.model.UploadProgressTask;
import com.soltera.ui.model.UploadStatus;
import com.soltera.utils.FileToAzureHandler;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javafx.scene.control.TableView;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileResolver {

    private static final Logger LOGGER = LogManager.getLogger(FileResolver.class.getName());
    /**
     * Built once from the handler given to the constructor, so setParameterHandler replaces only
     * the field below, and handleBatch's remote lookups still go through the handler passed here.
     */
    private final FileToAzureHandler fileToAzureHandler;
    private ParameterHandler parameterHandler;
    private final ExecutorService executor;
    private final TableView<UploadProgressTask> uploadProgressTaskTable;
    private ImportDestination importDestination;

    public FileResolver(ParameterHandler parameterHandler, TableView<UploadProgressTask> uploadProgressTaskTable) {
        this.parameterHandler = parameterHandler;
        this.fileToAzureHandler = new FileToAzureHandler(this.parameterHandler);
        // Pool size comes from the parameters, and Executors.newFixedThreadPool throws
        // IllegalArgumentException for a count of zero or less, so construction fails in that
        // case.
        this.executor = Executors.newFixedThreadPool(parameterHandler.getParameters().getUploadExecutorThreads());
        this.uploadProgressTaskTable = uploadProgressTaskTable;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public ParameterHandler getParameterHandler() {
        return parameterHandler;
    }

    public void setParameterHandler(ParameterHandler parameterHandler) {
        this.parameterHandler = parameterHandler;
    }

    public ImportDestination getImportDestination() {
        return importDestination;
    }

    /**
     * addFileToList reads this for every new task, so it must be set before
     * populateValidPlaylistFiles, and tasks created earlier keep the value they were given.
     */
    public void setImportDestination(ImportDestination importDestination) {
        this.importDestination = importDestination;
    }

    /**
     * Any exception while handling one item is caught for that item alone, including an unreadable
     * playlist or a path that is neither directory nor file. The item's own file then goes to the
     * failed list and the loop moves on.
     */
    public void populateValidPlaylistFiles(List<? extends FileListItemModel> fileListItemModels) {
        for (FileListItemModel fileListItemModel : fileListItemModels) {
            File file = fileListItemModel.getFile();
            WildcardFileFilter filter;
            try {
                String fileExtension = FilenameUtils.getExtension(file.getAbsolutePath());
                if (file.isDirectory() &&
                        (fileListItemModel.getType() == FileType.Directory || fileListItemModel.getType() == FileType.DirectoryAndSubdirectories)) {
                    // Configured masks take priority, and only an empty mask list falls back to
                    // the built-in audio extensions. Because the filter applies only to directory
                    // scans, a playlist inside a directory is read only if some mask matches its
                    // extension, which the defaults never do.
                    if (parameterHandler.getParameters().getFileMasks().size() > 0) {
                        filter = new WildcardFileFilter(parameterHandler.getParameters().getFileMasks(), IOCase.INSENSITIVE);
                    } else {
                        String[] mask = new String[]{"*.mp3", "*.wma", "*.wav", "*.aac", "*.ogg", "*.flac", "*.m4a"};
                        filter = new WildcardFileFilter(mask, IOCase.INSENSITIVE);
                    }
                    if (fileListItemModel.getType() == FileType.Directory) {
                        // Only the directory's direct children are tested against the filter.
                        readFilesFromDirectory(file.listFiles((FileFilter) filter), fileListItemModel);

                    } else if (fileListItemModel.getType() == FileType.DirectoryAndSubdirectories) {
                        ArrayList<File> fileList = new ArrayList<>();
                        // Collects matches from the directory itself and then from every
                        // subdirectory, in depth-first order of directories.
                        addMatchingFilesToList(file, fileList, filter);
                        readFilesFromDirectory(fileList.toArray(new File[fileList.size()]), fileListItemModel);
                    }
                    // Skips the playlist and plain-file branches below. A directory whose item
                    // type is neither directory kind falls to the last else instead, where isFile
                    // is false and the item is failed.
                    continue;
                } else if (fileExtension.equalsIgnoreCase("m3u") || fileExtension.equalsIgnoreCase("m3u8") || fileExtension.equalsIgnoreCase("pls")) {
                    readEntriesFromPlaylist(file, fileListItemModel);
                } else {
                    if (file.isFile()) {
                        if (addFileToList(file, fileListItemModel)) {
                            // addFileToList returns true only when the table already holds 10000
                            // rows, so this break stops all remaining chosen items, not just this
                            // one.
                            break;
                        }
                    } else {
                        System.out.println(String.format("%s does not match any upload criteria", file.getAbsolutePath()));
                        throw new Exception(String.format("%s does not match any upload criteria", file.getAbsolutePath()));
                    }
                }
            } catch (Exception ex) {
                parameterHandler.getParameters().addFailedFileValue(file);
                LOGGER.error(String.format("%s failed to upload. Adding it to the failed files playlist", file.getAbsolutePath()), ex);
                System.out.println(String.format("%s failed to upload. Adding it to the failed files playlist", file.getAbsolutePath()));
            }
        }
    }

    /**
     * Tasks are checked 100 per lookup. The batch and counter are reset after each lookup, even
     * one that failed.
     */
    public void validateFileTasks(List<UploadProgressTask> uploadProgressTasks) {
        try {
            int i = 0;
            ArrayList<UploadProgressTask> batch = new ArrayList<>();
            for (UploadProgressTask uploadProgressTask : uploadProgressTasks) {
                try {
                    i++;
                    batch.add(uploadProgressTask);
                    // Example: 250 tasks give full batches at the 100th and 200th task inside the
                    // loop and a final batch of 50 after it.
                    if (i >= 100) {
                        try {
                            handleBatch(batch, 0);
                        } finally {
                            batch = new ArrayList<>();
                            i = 0;
                        }
                    }
                } catch (IllegalThreadStateException ite) {
                    LOGGER.warn(String.format("%s could not be uploaded.", uploadProgressTask.getFile().getAbsolutePath()), ite);
                    System.out.println(String.format("%s could not be uploaded.", uploadProgressTask.getFile().getAbsolutePath()));
                } catch (Exception ex) {
                    LOGGER.warn(String.format("%s could not be uploaded.", uploadProgressTask.getFile().getAbsolutePath()), ex);
                    System.out.println(String.format("%s could not be uploaded.", uploadProgressTask.getFile().getAbsolutePath()));
                    // handleBatch has failed the whole batch; this also covers the task itself.
                    parameterHandler.getParameters().removeFileValue(uploadProgressTask.getFile());
                    parameterHandler.getParameters().addFailedFileValue(uploadProgressTask.getFile());
                }
            }

            // Handles the leftover tasks, fewer than 100. A failure here reaches the outer catch
            // and is only logged at debug level, since failBatch has already marked those tasks.
            if (batch.size() > 0) {
                handleBatch(batch, 0);
            }
        } catch (IllegalThreadStateException ite) {
            LOGGER.error("ValidateFiles: Unable to start queue Listener thread.", ite);
        } catch (Exception ex) {
            LOGGER.debug("Validate Files failed", ex);
        }
    }

    /**
     * Only in IgnoreDuplicates mode are paths looked up remotely. Matches are marked DUPLICATE
     * with progress 1, removed from the batch and moved to the failed list. The rest are marked
     * VALID. A failure is tried three times in all, waiting 5 s and then 10 s, before the batch is
     * marked FAILED and the failure rethrown; an interrupted wait does the same at once.
     */
    private void handleBatch(ArrayList<UploadProgressTask> batch, int retry) throws Exception {
        try {
            List<String> existingFiles;
            // In any other import mode no remote call is made, and every task in the batch is
            // simply marked VALID.
            if (parameterHandler.getParameters().getImportMode() == BlobInfo.ImportMode.IgnoreDuplicates.getCode()) {
                batch.forEach(x -> x.setStatus(UploadStatus.VALIDATING));
                // One lookup covers the whole batch by absolute path. Returned strings are matched
                // back to tasks by exact string equality, so each must equal a task's
                // getAbsolutePath.
                existingFiles = fileToAzureHandler.getExistingFiles(batch.stream().map(x -> x.getFile().getAbsolutePath()).collect(Collectors.toList()));
                for (String existing : existingFiles) {
                    File existingFile = new File(existing);
                    UploadProgressTask existingTask = batch.stream().filter(x -> x.getFile().getAbsolutePath().equals(existing)).findFirst().get();
                    if (parameterHandler.getParameters().getFileValues().contains(existingFile) || batch.contains(existingTask)) {
                        parameterHandler.getParameters().removeFileValue(existingFile);
                        parameterHandler.getParameters().addFailedFileValue(existingFile);
                        // Removing the task means a retry after a later failure looks up only the
                        // tasks still in the batch, and failBatch never marks a duplicate FAILED.
                        batch.remove(existingTask);
                        existingTask.setStatus(UploadStatus.DUPLICATE);
                        existingTask.setProgress(1);
                        LOGGER.warn(String.format("%s already exists in library, Removing from list", existingFile.getAbsolutePath()));
                    }
                }
            } else {
                existingFiles = new ArrayList<>();
            }

            //Mark files that do not already exist as valid
            batch.stream().filter(x -> !existingFiles.contains(x.getFile().getAbsolutePath())).forEach(x -> x.setStatus(UploadStatus.VALID));
        } catch (Exception ex) {
            // retry counts the attempts that have already failed: at 0 and 1 the code sleeps and
            // recurses, and at 2 it gives up. The same list is passed on, already trimmed of any
            // duplicates found before the failure.
            if (retry >= 2) {
                LOGGER.error("Handle Batch", ex);
                System.out.println("Handle Batch");
                failBatch(batch);
                throw ex;
            }
            //on failure, sleep and retry
            try {
                LOGGER.debug(String.format("Retry {%s}, File list lookup: %s ", retry + 1, new GsonBuilder().disableHtmlEscaping().create().toJson(batch.stream().map(x -> x.getFile().getAbsolutePath()).collect(Collectors.toList()))));
                Thread.sleep(retry < 1 ? 5000 : 10000);
                retry++;
                // An exception from this recursive call is not caught by the InterruptedException
                // handler below, so it propagates straight up. The deepest call has already run
                // failBatch before rethrowing.
                handleBatch(batch, retry);
            } catch (InterruptedException ex1) {
                LOGGER.error("InterruptedException", ex1);
                System.out.println("InterruptedException");
                // Restores the interrupt flag that Thread.sleep cleared, so callers further up can
                // still see the interruption.
                Thread.currentThread().interrupt();
                failBatch(batch);
                // Rethrows the original lookup failure, not the InterruptedException.
                throw ex;
            }
        }
    }

    /**
     * Marks each task of a batch whose lookup failed FAILED and moves its file to the failed list.
     */
    private void failBatch(List<UploadProgressTask> batch) {
        for (UploadProgressTask task : batch) {
            task.setStatus(UploadStatus.FAILED);
            parameterHandler.getParameters().removeFileValue(task.getFile());
            parameterHandler.getParameters().addFailedFileValue(task.getFile());
        }
    }

    /**
     * Files are handled in array order, and entries that are not regular files are skipped. A
     * playlist found here is expanded into its entries, which the masks do not filter. The break
     * ends only this directory's loop, so the caller moves on to its next item, where each further
     * add hits the limit again.
     */
    private void readFilesFromDirectory(File[] fileList, FileListItemModel fileListItemModel) throws Exception {
        for (File dirFile : fileList) {
            if (dirFile.isFile()) {
                String currentExtension = FilenameUtils.getExtension(dirFile.getAbsolutePath());
                if (currentExtension.equalsIgnoreCase("m3u") || currentExtension.equalsIgnoreCase("m3u8") || currentExtension.equalsIgnoreCase("pls")) {
                    readEntriesFromPlaylist(dirFile, fileListItemModel);
                } else {
                    if (addFileToList(dirFile, fileListItemModel)) {
                        break;
                    }
                }
            }
        }
    }

    private void readEntriesFromPlaylist(File file, FileListItemModel fileListItemModel) throws Exception {
        try {
            String fileExtension = FilenameUtils.getExtension(file.getAbsolutePath());
            // M3U files are read as ISO-8859-1, while m3u8 and pls files get a null charset.
            SpecificPlaylist inputSpecificPlaylist = SpecificPlaylistFactory.getInstance().readFrom(file, fileExtension.equalsIgnoreCase("m3u") ? Charsets.ISO_8859_1.displayName() : null);
            String baseFilePath = FilenameUtils.getFullPath(file.getAbsolutePath());
            if (inputSpecificPlaylist == null) {
                System.out.println("Invalid playlist format from URL <" + file.getAbsolutePath() + ">");
                throw new Exception("Invalid playlist format from URL <" + file.getAbsolutePath() + ">");
            } else {
                List<Resource> resources = null;
                if (inputSpecificPlaylist instanceof M3U) {
                    M3U m3u = (M3U) inputSpecificPlaylist;
                    resources = m3u.getResources();
                } else if (inputSpecificPlaylist instanceof PLS) {
                    PLS pls = (PLS) inputSpecificPlaylist;
                    resources = pls.getResources();
                } else {
                    System.out.println("Playlist format not supported yet: URL <" + file.getAbsolutePath() + ">");
                    throw new Exception("Playlist format not supported yet: URL <" + file.getAbsolutePath() + ">");
                }
                for (Resource resource : resources) {
                    // Entries are added whether or not they exist or have an audio extension. Only
                    // the table's duplicate and limit rules apply to them.
                    File testFile = new File(resource.getLocation());
                    if (testFile.isAbsolute()) {
                        if (addFileToList(testFile, fileListItemModel)) {
                            break;
                        }
                    } else {
                        // getFullPath keeps the trailing separator, so for /music/list.m3u and
                        // entry a/b.mp3 the result is /music/a/b.mp3.
                        String newFilePath = baseFilePath + resource.getLocation();
                        if (addFileToList(new File(newFilePath), fileListItemModel)) {
                            break;
                        }
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            // Rethrown so the caller records the playlist as failed.
            LOGGER.error(ex.getMessage(), ex);
            throw ex;
        } catch (IOException e) {
            System.out.println("Cannot read playlist from URL <" + file.getAbsolutePath() + ">" + e);
            // This catch must stay after the FileNotFoundException one, because
            // FileNotFoundException is a subclass of IOException. Here the error is wrapped in a
            // plain Exception that carries its text.
            throw new Exception("Cannot read playlist from URL <" + file.getAbsolutePath() + ">" + e);
        }
    }

    /**
     * Depth-first: each subdirectory is added before its own children, so a comes before a/b,
     * which comes before a's later siblings. A null listing from an unreadable directory quietly
     * ends that branch.
     */
    private void getAllSubdirectories(File parentDirectory, ArrayList<File> directories) {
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

    private void addMatchingFilesToList(File currentDirectory, ArrayList<File> fileList, FileFilter fileFilter) {

        ArrayList<File> directories = new ArrayList<>();
        directories.add(currentDirectory);
        getAllSubdirectories(currentDirectory, directories);//Adds all subdirectories recursively

        // Directories that cannot be listed return null and are skipped, and subdirectories that
        // match the filter are dropped by the isFile check.
        directories.stream()
                .map(directory -> directory.listFiles(fileFilter))
                .filter(fileAndDirList -> fileAndDirList != null)
                .forEachOrdered(fileAndDirList -> {

                    for (File childFileOrDir : fileAndDirList) {
                        if (childFileOrDir.isFile()) {
                            fileList.add(childFileOrDir);
                        }
                    }
                });
    }

    /**
     * Membership is tested by File equality against a fresh list of every row's file. The cost
     * therefore grows with the table size, and two spellings of the same path, such as /a/./b and
     * /a/b, count as different files.
     */
    private boolean addFileToList(File file, FileListItemModel fileListItemModel) throws URISyntaxException, Exception {
        if (!uploadProgressTaskTable.getItems().stream().map(x -> x.getFile()).collect(Collectors.toList()).contains(file)) {
            // The cap is checked only for new paths, so duplicates are still reported after it is
            // reached. With 10000 rows the file is not added, and the return of true tells callers
            // to stop.
            if (uploadProgressTaskTable.getItems().size() >= 10000) {
                LOGGER.warn("Limit of 10 000 files reached. Only first 10 000 files will be uploaded.");
                System.out.println("Limit of 10 000 files reached. Only first 10 000 files will be uploaded.");
                return true;
            }
            uploadProgressTaskTable.getItems().add(new UploadProgressTask(file, importDestination, fileListItemModel));
        } else {
            LOGGER.warn(String.format("%s is a duplicate file.", file.getAbsolutePath()));
            System.out.println(String.format("%s is a duplicate file.", file.getAbsolutePath()));
        }
        return false;
    }
}
