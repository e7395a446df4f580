/*
 * Uploads one local file to Azure Blob Storage in 1 MiB blocks, with two transfers at a time. It
 * sends rounded progress fractions to an optional UploadProgressTask and sets the blob content
 * type when the file extension maps to a known MIME type. isUploading is true only while
 * uploadFileAzure runs, and the finally block clears it whether the upload succeeds or fails. A
 * failure is logged and printed with the caller's retry count, then rethrown so the caller decides
 * whether to try again.
 */
package com.soltera.httputils;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobClientBuilder;
import com.azure.storage.blob.ProgressReceiver;
import com.azure.storage.blob.models.BlobHttpHeaders;
import com.azure.storage.blob.models.ParallelTransferOptions;
import com.soltera.ui.model.UploadProgressTask;
import com.soltera.utils.MimeTypeUtils;

import java.io.File;
import java.net.URL;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AzureFileUploader {

	private static final Logger LOGGER = LogManager.getLogger(AzureFileUploader.class.getName());

	public File sourceFile;
	public long fileSize;
	public long blockSize;
	public int blockCount;
	public long bytesLeft;
	public int blockNumber;
	public long bytesRead;
	public float pctDone;
	public boolean isUploading = false;
	String lastId;

	public void uploadFileAzure(URL containerUrl, String fileAbsolutePath, int retryCount,
			final UploadProgressTask uploadProgressTask) throws Exception {

		isUploading = true;
		sourceFile = new File(fileAbsolutePath);
		this.fileSize = sourceFile.length();
		this.blockSize = 1 * 1024 * 1024;

		// Create a progress receiver
		ParallelTransferOptions parallelTransferOptions = new ParallelTransferOptions().setBlockSizeLong(blockSize)
				.setMaxConcurrency(2).setProgressReceiver(new ProgressReceiver() {
					@Override
					public void reportProgress(long bytesTransferred) {
						// If there is no UI, there will be no progress task.
						// Guard against a null progress task here to prevent exceptions
						if (uploadProgressTask != null) {
							// Turns bytes sent into a fraction from 0 to 1 rounded to two places,
							// e.g. 1,572,864 of 4,194,304 bytes gives 37.5, rounds to 38, and
							// reports 0.38. For an empty file 0/0 is NaN, which Math.round turns
							// into 0.
							double progress = (Math.round((((double) bytesTransferred) / fileSize) * 100)) / 100.0;
							uploadProgressTask.setProgress(progress);
						}
					}
				});

		// Build out HTTP Headers
		BlobHttpHeaders headers = new BlobHttpHeaders();
		// When no MIME type is found, the header is left unset and the service default applies.
		String mime = MimeTypeUtils.getMimeTypeFromExtension(FilenameUtils.getExtension(sourceFile.getName()));
		if (mime != null) {
			headers.setContentType(mime);
		}

		// Create blob client and upload
		try {
			// The URL is used whole as the endpoint and no credential is set on the builder, so
			// any authorization has to come from the URL itself.
			BlobClient blobClient = new BlobClientBuilder().endpoint(containerUrl.toString()).buildClient();
			// The null arguments leave metadata, access tier, request conditions and timeout
			// unset.
			blobClient.uploadFromFile(sourceFile.getAbsolutePath(), parallelTransferOptions, headers, null, null, null,
					null);
		} catch (Exception ex) {
			// retryCount only labels the message here; this method never retries by itself.
			LOGGER.error(String.format("%s Retry: Upload failed for: %s ", retryCount, fileAbsolutePath), ex);
			System.out.println(String.format("%s Retry: Upload failed for: %s ", retryCount, fileAbsolutePath));
			throw ex;
		} finally {
			isUploading = false;
		}

	}
}
