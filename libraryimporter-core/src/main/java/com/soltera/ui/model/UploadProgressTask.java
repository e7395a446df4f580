/*
 * Tracks and runs the upload of one file as a JavaFX Task. call() builds a FileImportThread from
 * the handler, executor, blob URL and destination held here, and runs it on the task's own thread.
 * It passes this task along so the upload can report back through setStatus and setProgress.
 * setParameterHandler and setExecutor must be called before the task runs, since call() passes
 * whatever they hold then. Each status change becomes the task message, and FAILED or DUPLICATE
 * also cancel the task.
 */
package com.soltera.ui.model;

import com.soltera.azure.rest.models.ImportDestination;
import com.soltera.parameters.ParameterHandler;
import com.soltera.utils.FileImportThread;

import java.io.File;
import java.net.URL;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UploadProgressTask extends Task<Void> {
    private final static Logger LOGGER = LogManager.getLogger(UploadProgressTask.class.getName());
    private File file;
    private String filename;
    private String size;
    private UploadStatus status;
    private URL blobUrl;

    /**
     * Latest fraction from setProgress; the queued FX update reads this field when it runs, so it
     * shows the newest value rather than the one it was queued with.
     */
    private double currentProgress;
    
    private ParameterHandler parameterHandler;
    private ExecutorService executor;    
    private final ImportDestination importDestination;
    private final FileListItemModel fileListItemModel;

    public UploadProgressTask(File file,
                              ImportDestination importDestination,
                              FileListItemModel fileListItemModel)
    {
        this.file = file;
        this.status = UploadStatus.FOUND;
        this.importDestination = importDestination;
        this.fileListItemModel = fileListItemModel;

        // getFilename dereferences file, so a null file makes the constructor throw
        // NullPointerException.
        updateTitle("Task:" + getFilename());
        // A new Task reports -1 (indeterminate); this starts it at 0 of 1 instead.
        updateProgress(0, 1);
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getFilename() {
        // Recomputed on each call, so it follows any later setFile.
        filename = this.file.getName();
        return filename;
    }

    public String getSize() {
        // Rounded to two decimals. For example, 5,500,000 bytes gives "5.25 MB".
        double sizeInMBs = Math.round(file.length() * 100d / 1024 / 1024) / 100d;
        size = sizeInMBs + " MB";
        return size;
    }

    public UploadStatus getStatus() {
        return status;
    }

    public FileListItemModel getFileListItemModel() {
        return fileListItemModel;
    }
    
    public void setStatus(UploadStatus status) {
        this.status = status;
        // Calls the failed() hook directly, then cancel(true), which interrupts the thread running
        // call() if it has started; the message below is still updated afterwards.
        if (status == UploadStatus.FAILED || status == UploadStatus.DUPLICATE) {
            this.failed();
            this.cancel(true);
        }
        this.updateMessage(this.status.toString());
    }

    public URL getBlobUrl() {
        return blobUrl;
    }

    public void setBlobUrl(URL blobUrl) {
        this.blobUrl = blobUrl;
    }

    public void setProgress(double progress) {
        currentProgress = progress;
        // The maximum is 1.0, so progress is a fraction: 0.4 shows as 40%.
        Platform.runLater(() -> updateProgress(currentProgress, 1.0));
    }

    public ParameterHandler getParameterHandler() {
        return parameterHandler;
    }

    public void setParameterHandler(ParameterHandler parameterHandler) {
        this.parameterHandler = parameterHandler;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }
    
    public void cancelInterrupt() {
        this.cancel(true);
        
        LOGGER.info(String.format("Upload cancelled: %s", file.getAbsolutePath()));
    }

    @Override
    protected Void call() throws Exception {  
        // run() is called directly, not start(), so the upload runs on this task's thread and
        // call() returns only when it ends; the blob URL is null unless setBlobUrl was called
        // first.
        FileImportThread fileImportThread = new FileImportThread(parameterHandler, this, this.getBlobUrl(), executor, importDestination);
        fileImportThread.run();
        return null;
    }
}
