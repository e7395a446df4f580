/*
 * Watches an AzureFileUploader's bytesLeft once per second and disconnects the assigned
 * HttpURLConnection when the count stops shrinking for too long. The run loop first polls every
 * half second, for about 15 seconds at most, for isUploading to become true, then compares
 * bytesLeft with lastBytes each second. setRequest must supply the connection and timeout before a
 * stall can disconnect anything, and stop() ends the loop through the volatile flag.
 */
package com.soltera.utils;

import com.soltera.httputils.AzureFileUploader;

import java.net.HttpURLConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RequestTimeoutThread implements Runnable {

	private static final Logger LOGGER = LogManager.getLogger(RequestTimeoutThread.class.getName());
    
	AzureFileUploader azureFileUploader;
	long lastBytes = 0;
	int failCount = 0;
	HttpURLConnection request;
	int timeout;
	
	volatile boolean shutdown = false;
	
	public RequestTimeoutThread(AzureFileUploader azureFileUploader) {
		super();
		this.azureFileUploader = azureFileUploader;
	}
	
	public void stop() {
		this.shutdown = true;
	}
	
	public void setRequest(HttpURLConnection request, int timeout) {
		this.request = request;
		this.timeout = timeout;
	}

	@Override
	public void run() {
		int waitingForConnection = 0;
		int timeoutCounter = 0;
		
		while(!azureFileUploader.isUploading) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {}
			
			waitingForConnection++;
			
			if (waitingForConnection > 30) {
				break;
			}
		}
		
		while (azureFileUploader.bytesLeft > 0 && azureFileUploader.isUploading && !shutdown) {
			if (azureFileUploader.bytesLeft == lastBytes) {
				failCount++;
				
				// A disconnect needs both more than four consecutive unchanged checks and
				// timeoutCounter above timeout; with timeout 10, the check after 11 stalled
				// seconds disconnects.
				if (failCount > 4) {
					if (timeoutCounter > timeout && !shutdown && request != null) {
						request.disconnect();
						return;
					}
				}
				
				LOGGER.debug(String.format("Request Url %s failed %s times, BytesLeft:%s, LastBytes:%s \n", 
						request != null ? request.getURL() : null, failCount, azureFileUploader.bytesLeft, lastBytes));
				
			} else {
				// Progress resets both counters, so the timeout measures only consecutive seconds
				// without progress.
				failCount = 0;
				timeoutCounter = 0;
			}
			
			lastBytes = azureFileUploader.bytesLeft;
			
			// Sleep one second, counting the seconds without progress
			try {
				Thread.sleep(1000);
				timeoutCounter++;
			} catch (InterruptedException e) {}
		}
	}
	
}
