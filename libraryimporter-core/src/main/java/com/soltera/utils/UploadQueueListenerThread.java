/*
 * Feeds files from FileImportHandler.uploadQueue into FileImportHandler.executor, each wrapped in
 * a FileImportThread, at most one per one-second pass and only while the executor's active count
 * is below the configured upload thread count. The loop ends once the queue is empty and the
 * executor reports no active tasks after an extra one-second pause, then logs how many uploads it
 * started.
 */
package com.soltera.utils;

import com.soltera.parameters.ParameterHandler;

import java.io.File;
import java.net.URL;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Limits the number of uploads running at once by
 * starting queued files only while the executor's
 * active thread count is below the configured maximum.
 */
public class UploadQueueListenerThread extends Thread {

	private static final Logger LOGGER = LogManager.getLogger(UploadQueueListenerThread.class.getName());
	
	private URL blobUrl;
	ParameterHandler parameters;
	int threadSleepTimeLong = 1000;
	int total;
	
	/**
	 * Creates the listener for the upload queue.
	 * 
	 * @param params
	 */
	public UploadQueueListenerThread(ParameterHandler params) {
		parameters = params;
	}
	
	@Override
	public void run() {
		LOGGER.debug("Starting upload queue listener...");
		int activeThreadCount;
		int seconds = 0;
		
		while(true)
		{
			// The cast requires the shared executor to be a ThreadPoolExecutor, and getActiveCount
			// is only an approximate figure.
			activeThreadCount = ((ThreadPoolExecutor) FileImportHandler.executor).getActiveCount();
			
			// seconds grows by one per pass, so the count is logged on the first pass and every
			// 30th after it.
			if (seconds++ % 30 == 0) {
				LOGGER.debug("Active Thread Count: " + activeThreadCount);
			}
			
			/*
			 * Start the next queued file only while we're below
			 * the configured number of upload threads.
			 */
			if (activeThreadCount < parameters.getParameters().getUploadExecutorThreads()) {
				File fileToUpload = FileImportHandler.uploadQueue.poll();
				
				if (fileToUpload != null) {
					FileImportHandler.executor.execute(new Thread(new FileImportThread(parameters, fileToUpload, blobUrl, FileImportHandler.executor)));
					total++;
					LOGGER.info("Starting with upload number: " + total);
					System.out.println("Starting with upload number: " + total);
				}
			}
			
			try {
				Thread.sleep(threadSleepTimeLong);
			} catch (InterruptedException ex) {
				LOGGER.error("Sleep before starting new thread for upload failed", ex);
				System.out.println("Sleep before starting new thread for upload failed");
			}
			
			// An empty queue alone is not enough because started uploads may still be running, and
			// the recheck after a further pause guards against ending on a momentary zero count.
			if (FileImportHandler.uploadQueue.isEmpty()) {
				activeThreadCount = ((ThreadPoolExecutor) FileImportHandler.executor).getActiveCount();
				
				if (activeThreadCount <= 0) {
					try {
						Thread.sleep(threadSleepTimeLong);
					} catch (InterruptedException ex) {
						LOGGER.error("Sleep before making sure all threads are done failed", ex);
						System.out.println("Sleep before making sure all threads are done failed");
					}
				}
				
				activeThreadCount = ((ThreadPoolExecutor) FileImportHandler.executor).getActiveCount();
				
				if (activeThreadCount <= 0)
				{
					LOGGER.info("Total Files in this batch were: " + total);
					System.out.println("Total Files in this batch were: " + total);
					break;
				}
			}
		}
	}
}
