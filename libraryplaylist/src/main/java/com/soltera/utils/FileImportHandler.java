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

/**
 * The file handler that scans folders and files and adds them to the file
 * import job.
 *
 */
public class FileImportHandler {

	private static final Logger LOGGER = LogManager.getLogger(FileImportHandler.class.getName());

	FileToAzureHandler fileToAzureHandler;
	/**
	 * Every file accepted for upload, with duplicates left out, capped at 10000. Values are
	 * compared with File.equals, so the same file reached through two different path strings
	 * counts twice.
	 */
	ArrayList<File> validPlaylistFiles = new ArrayList<>();
	/**
	 * Holds the same files as validPlaylistFiles and is the list validateFiles walks in batches.
	 */
	ArrayList<File> playlistFiles = new ArrayList<>();
	/**
	 * Keys of files already queued: the file name alone in match-on-filename-only mode, otherwise
	 * the path.
	 */
	HashSet<String> alreadyPresentFiles = new HashSet<>();

	/**
	 * Static, so it is shared by every instance of this class.
	 */
	static Queue<File> uploadQueue = new LinkedList<>();
	Thread queueListener;
	/**
	 * Static and replaced on each call to handleFileImports.
	 */
	static ExecutorService executor;
	ParameterHandler parameters;

	/**
	 * This method handles the file scan and adds the file(s) to the import job.
	 *
	 * @param parameters
	 * @throws URISyntaxException
	 * @throws Exception
	 */
	public void handleFileImports(ParameterHandler parameters) throws URISyntaxException, Exception {
		// The steps run in a fixed order: collect every input into validPlaylistFiles, swap those
		// files in as the parameter file values, check and queue them in batches, then wait until
		// the queue and the executor are both drained.
		LOGGER.debug(String.format("Start handleFileImports of version %s", SpacialUtils.getVersion()));
		// Process arguments.
		this.parameters = parameters;
		fileToAzureHandler = new FileToAzureHandler(this.parameters);

		// Create the thread pool executor.
		executor = Executors.newFixedThreadPool(this.parameters.getParameters().getUploadExecutorThreads());

		ArrayList<File> files = this.parameters.getParameters().getFileValues();
		for (File file : files) {
			try {
				String fileExtension = FilenameUtils.getExtension(file.getAbsolutePath());
				// The directory test comes before the extension test. A directory named like a
				// playlist is scanned when a scan flag is set; otherwise it goes to the playlist
				// reader.
				if (file.isDirectory() && (this.parameters.getParameters().isScanDirectory() || this.parameters.getParameters().isScanSubDirectory())) {
					// A null filter makes listFiles return every entry.
					FileFilter fileFilter = null;
					if (this.parameters.getParameters().getFileMasks().size() > 0) {
						// Masks match case-insensitively, so "*.MP3" accepts "song.mp3".
						fileFilter = new WildcardFileFilter(this.parameters.getParameters().getFileMasks(), IOCase.INSENSITIVE);
					}
					// When both scan flags are set, the single-level scan wins.
					if (this.parameters.getParameters().isScanDirectory()) {
						// Only top-level entries are read, because readFilesFromDirectory skips
						// subdirectories. If listing fails, listFiles returns null, and the loop
						// over it throws into the catch below.
						readFilesFromDirectory(file.listFiles(fileFilter));
					} else if (this.parameters.getParameters().isScanSubDirectory()) {
						ArrayList<File> fileList = new ArrayList<>();
						addMatchingFilesToList(file, fileList, fileFilter);
						readFilesFromDirectory(fileList.toArray(new File[fileList.size()]));
					}
				} else if (fileExtension.equalsIgnoreCase("m3u")
					|| fileExtension.equalsIgnoreCase("m3u8")
					|| fileExtension.equalsIgnoreCase("pls")) {
					readEntriesFromPlaylist(file);
				} else if (file.isFile()) {
					if (addFileToList(file)) {
						// The 10000 limit was reached, so the remaining inputs are not looked at.
						break;
					}
				} else {
					// Thrown so that the catch below records this input as failed.
					throw new Exception(String.format("%s does not match any upload criteria", file.getAbsolutePath()));
				}
			} catch (Exception ex) {
				// A failed input is recorded, and the loop moves on to the next one.
				this.parameters.getParameters().addFailedFileValue(file);
				LOGGER.error(String.format("%s failed to upload. Adding it to the failed files playlist", file.getAbsolutePath()), ex);
				System.out.println(String.format("%s failed to upload. Adding it to the failed files playlist", file.getAbsolutePath()));
			}
		}
		//Update parameter file values to piped files
		this.parameters.getParameters().setAndReplaceFileValues(validPlaylistFiles);
		LOGGER.info("\n*******************************\nChecking for existing files.");
		System.out.println("\n*******************************\nChecking for existing files.");
		validateFiles();
		LOGGER.info("Done checking for existing files.\n*******************************");
		System.out.println("Done checking for existing files.\n**********************************");

		//Join with upload queue listener thread that got fired after batch file validation
		if (queueListener != null) {
			// join(0) waits with no timeout until the listener thread ends.
			queueListener.join(0);
		}

		// Wait until the queue has been processed, and there are no more processing going.
		int activeThreadCount;
		// Waits until the executor has no active task and the queue is empty. A listener is
		// restarted whenever items are queued and no listener is alive.
		do {
			// A brief sleep.
			try {
				// An interrupt is ignored, and the loop keeps polling.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			// Get the number of active threads in the executor pool.
			activeThreadCount = ((ThreadPoolExecutor) executor).getActiveCount();
			if (!uploadQueue.isEmpty() && (queueListener == null || !queueListener.isAlive())) {
				queueListener = new UploadQueueListenerThread(this.parameters);
				queueListener.start();
			}
			if (queueListener != null) {
				queueListener.join(0);
			}
		} while (activeThreadCount > 0 || !uploadQueue.isEmpty());

		String print = String.format("Batch of files upload complete. {success: %s, failed:%s}",
			this.parameters.getParameters().getFileValues().size(),
			this.parameters.getParameters().getFileFailedValues().size());
		System.out.println(print);
		LOGGER.info(print);

	}

	/**
	 * Get the files and store them in the {@link validPlaylistFiles} array list.
	 *
	 * @param fileList the list of files.
	 * @throws Exception exceptions thrown.
	 */
	private void readFilesFromDirectory(File[] fileList) throws Exception {
		// Subdirectories in the array are skipped. Playlists are expanded in place, and the break
		// stops only this directory once the limit is hit.
		for (File dirFile : fileList) {
			if (dirFile.isFile()) {
				String currentExtension = FilenameUtils.getExtension(dirFile.getAbsolutePath());
				if (currentExtension.equalsIgnoreCase("m3u")
					|| currentExtension.equalsIgnoreCase("m3u8")
					|| currentExtension.equalsIgnoreCase("pls")) {
					readEntriesFromPlaylist(dirFile);
				} else if (addFileToList(dirFile)) {
					break;
				}
			}
		}
	}

	/**
	 * Get the files from the playlist and read them into the {@link validPlaylistFiles} array list.
	 *
	 * @param file the file object to add to the list.
	 * @throws Exception exceptions thrown.
	 */
	private void readEntriesFromPlaylist(File file) throws Exception {
		try {
			String fileExtension = FilenameUtils.getExtension(file.getAbsolutePath());
			// ".m3u" is read as ISO-8859-1. A null charset leaves the choice to the playlist
			// library for .m3u8 and .pls.
			SpecificPlaylist inputSpecificPlaylist = SpecificPlaylistFactory.getInstance().readFrom(file, fileExtension.equalsIgnoreCase("m3u") ? Charsets.ISO_8859_1.displayName() : null);
			// getFullPath keeps the trailing separator, e.g. "/music/list.m3u" gives "/music/", so
			// the string join below produces a valid path.
			String baseFilePath = FilenameUtils.getFullPath(file.getAbsolutePath());

			if (inputSpecificPlaylist != null) {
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

				for (Resource resource : resources) {
					File testFile = new File(resource.getLocation());
					if (testFile.isAbsolute()) {
						if (addFileToList(testFile)) {
							break;
						}
					} else {
						// A relative entry resolves against the playlist's folder, e.g.
						// "a/song.mp3" becomes "/music/a/song.mp3".
						String newFilePath = baseFilePath + resource.getLocation();
						if (addFileToList(new File(newFilePath))) {
							break;
						}
					}
				}
			} else {
				throw new Exception("Invalid playlist format from URL <" + file.getAbsolutePath() + ">");
			}

		} catch (FileNotFoundException ex) {
			// This catch must come before IOException, its superclass. A missing playlist is only
			// logged, so the caller does not record it as failed.
			LOGGER.error("File not found", ex);
		} catch (IOException e) {
			// Rewrapped as a plain Exception so the caller's catch records the playlist as failed.
			throw new Exception("Cannot read playlist from URL <" + file.getAbsolutePath() + ">" + e);
		}
	}

	/**
	 * This method will get all of the subdirectories in along the file path.
	 *
	 * @param parentDirectory the directory that will be scanned.
	 * @param directories the list that collects the subdirectories.
	 */
	private void getAllSubdirectories(File parentDirectory, ArrayList<File> directories) {

		// listFiles returns null for an unreadable directory or a non-directory, which ends that
		// branch.
		File[] children = parentDirectory.listFiles();
		if (children == null) {
			return;
		}
		for (File directory : children) {
			if (directory.isDirectory()) {
				directories.add(directory);
				// Depth-first: every descendant directory is added, however deep.
				getAllSubdirectories(directory, directories);
			}
		}
	}

	/**
	 * Recursively get the files from the subdirectories that have the correct file format.
	 *
	 * @param currentDirectory the main directory.
	 * @param fileList the list that contains the files to be uploaded.
	 * @param fileFilter the file filter for the file extensions.
	 */
	private void addMatchingFilesToList(File currentDirectory, ArrayList<File> fileList, FileFilter fileFilter) {
		ArrayList<File> directories = new ArrayList<>();
		// The starting directory is checked first. Subdirectories are found without the filter, so
		// a mask like "*.mp3" does not prune folders.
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
	 * Add the file to the file array list of files to be uploaded.
	 *
	 * @param file the file object to add to the list.
	 * @return {@code true} if the file limit has been reached.
	 * @throws URISyntaxException missing parameter or propery exception.
	 * @throws Exception failed to open file exception.
	 */
	private boolean addFileToList(File file) throws URISyntaxException, Exception {
		// Only a new file can hit the limit. A duplicate is logged and never returns true.
		if (!validPlaylistFiles.contains(file)) {
			// Limit the number of files to 10000.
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
	 * Validate the files with the already existing files in the azure blob claims.
	 */
	private void validateFiles() {
		/**check duplicates
		 * handle batch
		 */
		try {
			// Files are checked in batches of 100. After each batch, the upload listener is
			// started if none is alive, so uploads begin while later batches are still being
			// checked.
			ArrayList<String> filesToCheck = new ArrayList<>();
			ArrayList<File> batch = new ArrayList<>();

			int i = 0;
			for (File file : playlistFiles) {
				try {

					i++;
					filesToCheck.add(file.getAbsolutePath());
					batch.add(file);
					if (i >= 100) {
						handleBatch(filesToCheck, batch, 0);
						if (queueListener == null || !queueListener.isAlive()) {
							queueListener = new UploadQueueListenerThread(parameters);
							queueListener.start();
						}
						//Reinit variables
						batch = new ArrayList<>();
						filesToCheck = new ArrayList<>();
						i = 0;
					}

				} catch (IllegalThreadStateException ite) {
					LOGGER.error(String.format("%s could not be uploaded.", file.getAbsolutePath()), ite);
				} catch (Exception ex) {
					LOGGER.error(String.format("%s could not be uploaded.", file.getAbsolutePath()), ex);
					parameters.getParameters().removeFileValue(file);
					parameters.getParameters().addFailedFileValue(file);
				}
			}

			// The last partial batch, e.g. 250 files run as 100, 100 and 50.
			if (batch.size() > 0) {
				handleBatch(filesToCheck, batch, 0);
				if (queueListener == null || !queueListener.isAlive()) {
					queueListener = new UploadQueueListenerThread(parameters);
					queueListener.start();
				}
			}
		} catch (IllegalThreadStateException ite) {
			LOGGER.debug("ValidateFiles: Unable to start queue Listener thread.", ite);
		} catch (Exception ex) {
			LOGGER.error("Validate files failed", ex);
		}
	}

	/**
	 * Local method for processing each batch.
	 *
	 * @param filesToCheck
	 * @param batch
	 * @param retry
	 * @throws Exception
	 */
	private void handleBatch(ArrayList<String> filesToCheck, ArrayList<File> batch, int retry) throws Exception {
		// The library lookup runs only in IgnoreDuplicates mode. In any other mode the whole batch
		// is queued.
		try {
			//Remove files already present in the library when import mode is IgnoreDuplicates
			if (parameters.getParameters().getImportMode() == BlobInfo.ImportMode.IgnoreDuplicates.getCode()) {
				// The list now holds only the paths the library already has.
				filesToCheck = fileToAzureHandler.getExistingFiles(filesToCheck);
				for (String existing : filesToCheck) {
					File existingFile = new File(existing);
					if (parameters.getParameters().getFileValues().contains(existingFile) || batch.contains(existingFile)) {
						// With add-new-files-only, existing files also count as failed. Otherwise
						// they are just dropped from the batch and stay in the success count.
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
			// At most three attempts (retry 0, 1 and 2). After the third failure the batch is
			// marked failed and the exception goes to the caller.
			if (retry >= 2) {
				LOGGER.error("Handle Batch", ex);
				for (File batchFile : batch) {
					parameters.getParameters().removeFileValue(batchFile);
					parameters.getParameters().addFailedFileValue(batchFile);
				}
				throw ex;
			}
			try {
				LOGGER.warn(String.format("Retry {%s}, File list lookup: %s ", retry + 1, new GsonBuilder().disableHtmlEscaping().create().toJson(filesToCheck)));
				System.out.println(String.format("Retry {%s}, File list lookup: %s ", retry + 1, new GsonBuilder().disableHtmlEscaping().create().toJson(filesToCheck)));
				// Retry 0 waits 5000 ms; later retries wait 10000 ms.
				Thread.sleep((retry < 1) ? 5000 : 10000);
				retry++;
				handleBatch(filesToCheck, batch, retry);
				// The retried call has already queued the batch.
				return;
			} catch (InterruptedException ex1) {
				// On interruption the retry is skipped, and the batch is queued as it stands.
				LOGGER.error("InterruptedException", ex1);
			}
		}

		//Add files to queue
		for (File batchFile : batch) {
			doFileUploadCheck(batchFile);
		}
	}

	/**
	 * Function to check file for upload properties and add it to the upload queue if readable
	 *
	 * @param file
	 * @throws URISyntaxException
	 * @throws Exception
	 */
	private void doFileUploadCheck(File file) throws URISyntaxException, Exception {

		// Check if file is readable and acceptable audio format.
		if (file.canRead()
			&& SpacialUtils.isAcceptedFile(FilenameUtils.getExtension(file.getName()))
			&& ((parameters.getParameters().isMatchOnFilenameOnly()) ? !alreadyPresentFiles.contains(file.getName())
				: !alreadyPresentFiles.contains(file.getAbsolutePath()))) {

			// Add the file to the upload queue.
			addToUploadQueue(file);
		} else if ((parameters.getParameters().isMatchOnFilenameOnly()) ? alreadyPresentFiles.contains(file.getName())
			: alreadyPresentFiles.contains(file.getAbsolutePath())) {

			// Ignore this file it matches another file already in the
			// upload queue.
			LOGGER.warn(String.format("%s is a duplicate file of one already in upload queue, so we are skipping this file. %s", file.getAbsolutePath(), (parameters.getParameters().isMatchOnFilenameOnly()) ? "remove the -mof property if this file needs to be uploaded." : ""));
			System.out.println(String.format("%s is a duplicate file of one already in upload queue, so we are skipping this file. %s", file.getAbsolutePath(), (parameters.getParameters().isMatchOnFilenameOnly()) ? "remove the -mof property if this file needs to be uploaded." : ""));

			// A duplicate of a queued file is counted as failed.
			parameters.getParameters().removeFileValue(file);
			parameters.getParameters().addFailedFileValue(file);
		} else {
			// Error file could not be read.
			parameters.getParameters().removeFileValue(file);
			parameters.getParameters().addFailedFileValue(file);
			LOGGER.warn(String.format("%s could not be opened for reading or is not an accepted audio format.", file.getAbsolutePath()));
			System.out.println(String.format("%s could not be opened for reading or is not an accepted audio format.", file.getAbsolutePath()));
		}
	}

	/**
	 * Add file to upload queue when valid
	 *
	 * @param file
	 * @throws URISyntaxException
	 * @throws Exception
	 */
	private void addToUploadQueue(File file) throws URISyntaxException, Exception {
		uploadQueue.add(file);
		if (parameters.getParameters().isMatchOnFilenameOnly()) {
			// Files with the same name in different folders collide, e.g. "/b/song.mp3" is skipped
			// once "/a/song.mp3" is queued.
			alreadyPresentFiles.add(file.getName());
		} else {
			alreadyPresentFiles.add(file.getAbsolutePath());
		}
	}

}
