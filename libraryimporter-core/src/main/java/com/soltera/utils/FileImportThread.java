/*
 * Uploads one local file to storage and then registers it with the station library, as a Runnable
 * meant to run on an executor. run logs timing and speed, and it sets the optional progress task's
 * final status from the boolean that fileImportExecute returns. fileImportExecute first has
 * FileToAzureHandler fetch an upload URL and upload the file, then sends the blob info for that
 * URL. Each phase waits and tries again on failure, sharing one retry counter that is reset
 * between the phases. Permanent failures remove the file from the parameters' file values and add
 * it to the failed values.
 */
package com.soltera.utils;

import com.soltera.azure.rest.models.ImportDestination;
import com.soltera.parameters.ParameterHandler;
import com.soltera.ui.model.UploadProgressTask;
import com.soltera.ui.model.UploadStatus;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileImportThread implements Runnable {
    private static final Logger LOGGER = LogManager.getLogger(FileImportThread.class.getName());
    ParameterHandler parameters;
    private File uploadFile = null;
    FileToAzureHandler fileToAzureHandler;
    private final URL blobUrl;
    private ExecutorService executor;
    /**
     * Counts the retries already made. It is an instance field so the recursive calls in
     * fileImportExecute see the same count, and it is reset to 0 once the upload succeeds.
     */
    private int retry = 0;
    /**
     * Epoch milliseconds, set at the start of every fileImportExecute call, so after retries run
     * measures only the last attempt.
     */
    private long startTime;
    private UploadProgressTask uploadProgressTask;
    private ImportDestination importDestination;

    public FileImportThread(ParameterHandler params, File uploadFile, URL blobUrl) {
        this.parameters = params;
        this.uploadFile = uploadFile;
        this.blobUrl = blobUrl;
        // Defaults to a library destination; the five-argument constructor replaces it.
        this.importDestination=new ImportDestination(ImportDestination.DestinationType.Library);
        this.fileToAzureHandler = new FileToAzureHandler(parameters);

    }
    public FileImportThread(ParameterHandler params, File uploadFile, URL blobUrl, ExecutorService executor) {
        this(params, uploadFile, blobUrl);
        this.executor = executor;
    }
    public FileImportThread(ParameterHandler params, UploadProgressTask uploadProgressTask, URL blobUrl, ExecutorService executor, ImportDestination importDestination) {
        // The file to upload is taken from the progress task and made absolute.
        this(params, uploadProgressTask.getFile().getAbsoluteFile(), blobUrl);
        this.executor = executor;
        this.uploadProgressTask = uploadProgressTask;
        this.importDestination=importDestination;
    }

    @Override
    public void run() {
        // The long division happens before widening to double, so 2560 bytes gives 2.0, not 2.5.
        double kilobytes=uploadFile.length() / 1024;
        LOGGER.info(String.format("Starting with file upload: %s [%s kb]", this.uploadFile.getAbsolutePath(), kilobytes ));
        System.out.println(String.format("Starting with file upload: %s [%s kb]", this.uploadFile.getAbsolutePath(), kilobytes ));

        if(fileImportExecute()) {
            int speedLimit = this.parameters.getParameters().getSpeedLimit();
            // Splits the configured limit among the executor's active threads for the log line
            // only. For example, a limit of 1000 with 4 active threads gives 250. A limit of 0 or
            // less yields 0, and the suffix is left empty. The cast requires the executor to be a
            // ThreadPoolExecutor.
            int currentSpeedLimit=(speedLimit > 0 ? (speedLimit / ((ThreadPoolExecutor) executor).getActiveCount()) : 0);
            long seconds = (new Date().getTime() - startTime) / 1000;
            // The average divides by at least one second, so a 2048 kb file done in 0 s reports
            // 2048 kb/s.
            LOGGER.info(String.format("Done with file upload: %s in %s seconds. {average speed: %skb/s %s}",this.uploadFile.getAbsolutePath(),
                    seconds,
                    Math.round(kilobytes / (seconds > 0 ? seconds : 1)),
                    currentSpeedLimit > 0 ? "limit: " + currentSpeedLimit + "kb/s" : ""
                    ));
            System.out.println(String.format("Done with file upload: %s in %s seconds. {average speed: %skb/s %s}",this.uploadFile.getAbsolutePath(),
                    seconds,                    Math.round(kilobytes / (seconds > 0 ? seconds : 1)),
                    currentSpeedLimit > 0 ? "limit: " + currentSpeedLimit + "kb/s" : ""
                    ));
            if(uploadProgressTask!=null) {
                uploadProgressTask.setProgress(1.0);
                uploadProgressTask.setStatus(UploadStatus.SUCCESSFUL);
            }
          
        }
        else if(uploadProgressTask!=null){
            // When a task exists, both failed and cancelled runs end here, and progress is still
            // set to 1.0.
            uploadProgressTask.setStatus(UploadStatus.FAILED);
            uploadProgressTask.setProgress(1.0);
        }
       

    }

    public boolean fileImportExecute() {
       
        startTime = new Date().getTime();
        URL newBlobUrl = null;

        try {
            // Returns the URL the server issued for this upload, which the blob info update below
            // needs.
            newBlobUrl = this.fileToAzureHandler.uploadBlobToStation(uploadFile, blobUrl, executor, uploadProgressTask);
        } catch (URISyntaxException ex) {
            LOGGER.debug(String.format("URISyntaxException: %s", ex.getMessage()));
            LOGGER.debug("File import URISyntaxException", ex);
            // A malformed URL is not retried; the file is marked failed at once.
            this.parameters.getParameters().removeFileValue(uploadFile);
            this.parameters.getParameters().addFailedFileValue(uploadFile);
            return false;
        } 
        catch (Exception ex) {
            // With retry starting at 0, the upload gets three attempts. The first failure waits 5
            // s and sets retry to 1, the second waits 10 s and sets it to 2, and the third failure
            // lands here.
            if (retry >= 2) {
                LOGGER.debug(String.format("%s ,Upload failed permanently for: '%s'. see Log file for more details.", ex.getMessage(), uploadFile.getAbsolutePath()));
                LOGGER.error(String.format("Upload of the following failed permanently: %s ", uploadFile.getAbsolutePath()));
                System.out.println(String.format("Upload of the following failed permanently: %s ", uploadFile.getAbsolutePath()));
                this.parameters.getParameters().removeFileValue(uploadFile);
                this.parameters.getParameters().addFailedFileValue(uploadFile);
                return false;
            } else {
                try {

                    LOGGER.warn(String.format("Retry {%s}, upload: %s ", retry + 1, uploadFile.getAbsolutePath()));
                    Thread.sleep(retry < 1 ? 5000 : 10000);
                    retry++;
                    // The recursion restarts the whole method, including startTime and, on
                    // success, the blob info step.
                    return fileImportExecute();
                } catch (InterruptedException ex1) {
                    // Interrupted before the retry: the upload never completed.
                    LOGGER.debug("InterruptedException", ex1);
                    // Restores the interrupt flag that Thread.sleep cleared, so code running this
                    // task can still see it.
                    Thread.currentThread().interrupt();
                    this.parameters.getParameters().removeFileValue(uploadFile);
                    this.parameters.getParameters().addFailedFileValue(uploadFile);
                    return false;
                }
            }
            
        }
        
        
        // A task cancelled during the upload stops here, without the blob info step and without
        // touching the failed values; run then sets its status to FAILED.
        if(uploadProgressTask!=null && uploadProgressTask.isCancelled()){
          return false;
        }
        try {
            // Resetting gives the blob info step its own retry count, so retry is 0 when the catch
            // below runs and its wait is 5 s.
            retry = 0;
            LOGGER.debug(String.format("Starting BlobInfo update for: %s ", uploadFile.getAbsolutePath()));
            this.fileToAzureHandler.updateBlobInfo(uploadFile, newBlobUrl, importDestination);
            return true;
        } catch (Exception ex) {
            
            // After the wait there is one further attempt. If it fails, the exception is logged,
            // the file is marked failed and the method returns false.
            if (retry < 2) {
                try {
                    LOGGER.debug(String.format("Retry {%s}, Blob info update for: %s ", retry + 1, uploadFile.getAbsolutePath()));
                    Thread.sleep(retry < 1 ? 5000 : 10000);
                    retry++;
                    this.fileToAzureHandler.updateBlobInfo(uploadFile, newBlobUrl, importDestination);
                    return true;
                } catch (InterruptedException ex1) {
                    LOGGER.debug("InterruptedException", ex1);
                } catch (URISyntaxException ex1) {
                    LOGGER.debug("URISyntaxException", ex1);
                } catch (Exception ex1) {
                    LOGGER.debug("Exception", ex1);
                }
            }
            else{
                    LOGGER.debug(String.format("%s ,Blob info update failed permanently for: '%s'. see Log file for more details.", ex.getMessage(), uploadFile.getAbsolutePath()));
                    LOGGER.debug(String.format("Blob info update failed permanently for: %s ", uploadFile.getAbsolutePath()), ex);
            }
            // Every failure of the second attempt, including an interrupted wait, is only logged
            // above and ends here.
            this.parameters.getParameters().removeFileValue(uploadFile);
            this.parameters.getParameters().addFailedFileValue(uploadFile);
            return false;
        }
      
    }

}
