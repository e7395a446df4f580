/*
 * Parses the PlaylistUtil command line with Apache Commons CLI. With -h or no arguments, it prints
 * usage and exits the process. Otherwise it sets up logging, runs the version check, and calls
 * validateParameters. validateParameters checks options in a fixed order (login, station, files,
 * clear, create, duplicates, remove, queue, recycle bin, playlists, path matching) and stops at
 * the first bad value or combination. Host and port for REST calls come from SpacialUtils, not
 * from the arguments.
 */
package com.soltera.libraryimporter;

import christophedelory.playlist.SpecificPlaylistFactory;
import christophedelory.playlist.SpecificPlaylistProvider;
import christophedelory.playlist.m3u.M3UProvider;
import christophedelory.playlist.mil.MILProvider;
import christophedelory.playlist.pls.PLSProvider;

import com.soltera.parameters.ParameterHandler;
import com.soltera.parameters.Parameters;
import com.soltera.utils.SpacialUtils;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public final class PlaylistUtilCliParameterHandler extends ParameterHandler {

	private Parameters parameters;
	/**
	 * Set by the constructor; validateParameters reads it, so it depends on a successful parse
	 * having run first.
	 */
	private CommandLine line;

	public PlaylistUtilCliParameterHandler(String[] args) throws Exception {

		CommandLineParser parser = new DefaultParser();

		Options options = buildOptions();

		HelpFormatter formatter = new HelpFormatter();

		try {
			line = parser.parse(options, args);

			// throw usage if needed
			if ((line.hasOption("h")) || args.length == 0) {
				System.out.println("\n");
				formatter.printHelp("PlaylistUtil", options);
				System.out.println("\nSAMPLE: -l test@web.com;password -i 1354 -f test.m3u -p myPlaylist\n");
				System.out.println("\nNOTE: Use \" \" to wrap strings with text containing spaces\n");
				SpacialUtils.compareVersion(false);
				System.exit(1);
			}

			// Logging and the version check run before validation, so their output appears even
			// when validation then fails.
			SpacialUtils.setupLogging("ImportUtil", line);
			SpacialUtils.compareVersion(true);
			parameters = validateParameters();

		} catch (ParseException ex) {
			// rethrow the parser error
			throw new Exception(ex.getMessage());
		} catch (Exception ex) {
			// Every failure is rewrapped as a plain Exception that keeps only the message, which
			// is all main prints.
			throw new Exception(ex.getMessage());
		}
	}

	@Override
	public Parameters getParameters() {
		return parameters;
	}

	public Options buildOptions() {
		Options options = new Options();

		// Options that take an argument can be repeated, and getOptionValues then returns every
		// value in order. That is what "can have multiple" relies on.
		options.addOption("l", null, true, "Login details in this form: \"<username>;<password>\" (required)");
		options.addOption("i", null, true, "Your station ID (required)");
		options.addOption("f", null, true, "Playlist file to import (can have multiple, is required)");
		options.addOption("p", null, true,
				"Playlist to add items to or Remove items from (can have multiple, is required)");
		options.addOption("pc", null, true, "Creates playlist(s) if not exist under specified category. shared|station");
		options.addOption("q", null, true, "Add items to queue at specified position. top|bottom.");
		options.addOption("c", null, true, "Clear playlist and/or queue. queue|playlist (can have multiple)");
		options.addOption("x", null, false, "Delete mode. Remove items instead of adding.");
		options.addOption("nd", null, false,
				"Remove duplicate items from playlist and/or queue. Playlist(s)/Queue will only contain every item once.");
		options.addOption("pp", null, false,
				"Preserve file path (Match on full path). Not recommended if you also use web interface to upload as it may cause the same file to be added to your library more than once.");
		options.addOption("rbe", null, false, "Permanently remove all items in Recycle Bin");
		options.addOption("rbp", null, false, "Move all items in selected playlist to Recycle Bin");

		options.addOption("h", false, "print this help message");

		return options;
	}

	public Parameters validateParameters() throws ParseException, Exception {

		parameters = new Parameters();

		if (line.hasOption("l")) {
			String loginDetails = line.getOptionValue("l");
			try {
				// A username or password containing ';' gives more than two parts and is rejected.
				// "user;" also fails, because split drops the trailing empty part and leaves
				// length 1.
				String[] loginParts = loginDetails.split(";");
				if (loginParts.length != 2 || loginParts[0].isEmpty() || loginParts[1].isEmpty()) {
					throw new Exception("Login details not received in the correct format: \"<username>;<password>\"");
				}
				String username = loginParts[0];
				String password = loginParts[1];
				// ":s" is removed only when found after position 0, and then every occurrence
				// goes, e.g. "name:s" becomes "name".
				if (username.lastIndexOf(":s") > 0) {
					username = username.replace(":s", "");
				}
				parameters.setLoginUsernameValue(username);
				parameters.setLoginPasswordValue(password);

			} catch (Exception e) {
				throw new Exception("Login Exception: " + e.getMessage());
			}
		} else {
			throw new Exception("(l) Login details missing or not received in the correct format: \"<username>;<password>\"");
		}

		if (line.hasOption("i")) {
			String stationIdParameter = line.getOptionValue("i");
			try {
				// Non-numeric input makes Long.valueOf throw, and that message is what gets
				// rethrown. Zero and negative IDs are rejected below.
				Long stationId = Long.valueOf(stationIdParameter);
				if (stationId <= 0) {
					throw new Exception("StationId is required to be > 0");
				}
				parameters.setStationIdValue(stationId);
			} catch (Exception e) {
				throw new Exception(e.getMessage());
			}
		} else {
			throw new Exception("(i) StationId is a required parameter");
		}

		// Each -f value must exist on disk and have a MIL, M3U or PLS extension. The first value
		// that fails stops validation as a ParseException.
		if (line.hasOption("f")) { // allowed multiple options
			String[] fileStrings = line.getOptionValues("f");
			for (String fileString : fileStrings) {
				try {
					File fileFromParam = new File(fileString);

					if (!fileFromParam.exists()) {
						throw new FileNotFoundException("Not a valid file on disk " + fileString);
					}

					// Verify file extension is supported
					SpecificPlaylistProvider playlistExtensionProvider = SpecificPlaylistFactory.getInstance()
							.findProviderByExtension(fileString);
					// Read as: no provider, or a provider that is none of the three accepted
					// types.
					if (playlistExtensionProvider == null || !(playlistExtensionProvider instanceof MILProvider)
							&& !(playlistExtensionProvider instanceof M3UProvider)
							&& !(playlistExtensionProvider instanceof PLSProvider)) {
						throw new FileNotFoundException(
								fileString + " is not supported playlist file (MIL | M3U | M3U8 | PLS)");
					}
					parameters.addFileValue(fileFromParam);
				} catch (FileNotFoundException e) {
					throw new ParseException(e.getMessage());
				}
			}
		} else if (!line.hasOption("c") && !line.hasOption("rbe") && !line.hasOption("rbp")) {
			throw new Exception("(f) Playlist file is a required parameter");
		}

		if (line.hasOption("c")) { // allowed multiple options
			String[] clearValues = line.getOptionValues("c");
			try {
				// A single empty -c value defaults to "queue". Other values are stored as given.
				if (clearValues.length < 1 || (clearValues.length == 1 && "".equals(clearValues[0]))) {
					clearValues[0] = "queue";
				}
				parameters.setClearValue(clearValues);
			} catch (Exception e) {
				throw new Exception(e.getMessage());
			}
		} else {
			parameters.setClearValue(null);
		}

		if (line.hasOption("pc")) {
			String playlistCreateParameter = line.getOptionValue("pc");
			if ("".equals(playlistCreateParameter)) {
				// An empty -pc defaults to "station". The check ignores case, but the original
				// casing is stored, e.g. "Shared".
				playlistCreateParameter = "station";
			} // default if not provided.

			if (playlistCreateParameter.toLowerCase().equals("station")
					|| playlistCreateParameter.toLowerCase().equals("shared")) {
				parameters.setPlaylistCreateValue(playlistCreateParameter);
			} else {
				throw new Exception("(pc) Playlist create can only be one of the following [station|shared]");
			}
		} else {
			parameters.setPlaylistCreateValue(null);
		}

		// Duplicates stay allowed unless -nd is given.
		if (line.hasOption("nd")) {
			parameters.setDuplicateAllowed(false);
		} else {
			parameters.setDuplicateAllowed(true);
		}

		if (line.hasOption("x")) {
			// Grouped as (-p with values) or -q. Remove mode needs a target.
			if (line.hasOption("p") && line.getOptionValues("p") != null || line.hasOption("q")) {
				parameters.setRemoveValue(true);
			} else {
				throw new Exception("the -p and/or -q option is required to use the remove function.");
			}
		} else {
			parameters.setRemoveValue(false);
		}

		if (line.hasOption("q")) {
			String queueParameter = line.getOptionValue("q");
			try {
				if (queueParameter.equals("")) {
					// An empty -q means "bottom". As with -pc, the check ignores case but the
					// value keeps the casing it was given.
					queueParameter = "bottom";
				} // default is bottom

				if (queueParameter.toLowerCase().equals("top") || queueParameter.toLowerCase().equals("bottom")) {
					parameters.setQueueValue(queueParameter);
				} else {
					throw new Exception("(q) Queue parameters can only be one of the following [top|bottom]");
				}
			} catch (Exception e) {
				throw new Exception(e.getMessage());
			}
		} else {
			// Without -q, one of -x, -p, -rbe or -rbp must be present, so the run has something to
			// act on.
			if (!line.hasOption("x") && (!line.hasOption("p") || line.getOptionValues("p").length < 1)
					&& !line.hasOption("rbe") && !line.hasOption("rbp")) {
				throw new Exception("-p <arg> or -q top|bottom should be specified.");
			}
		}

		if (line.hasOption("rbp")) {
			// -rbp needs exactly one source of items: either -p or -f, but not both.
			if (line.hasOption("p") || line.hasOption("f")) {
				if (line.hasOption("p") && line.hasOption("f")) {
					throw new Exception(
							"(rbp) Only one of the following is allowed when -rbp is specified. -p | -f");
				} else {
					parameters.setRecycleBinPlaylist(true);
				}
			} else {
				throw new Exception("(rbp) -p or -f is required when -rbp is specified.");
			}
		}

		if (line.hasOption("rbe")) {
			parameters.setRecycleBinEmpty(true);
		}

		if (line.hasOption("p")) {
			String[] addToPlaylistValues = line.getOptionValues("p");
			try {
				// Only the first -p value is checked for being empty.
				if (addToPlaylistValues.length < 1 || addToPlaylistValues[0].equals("")) {
					throw new Exception("(p) Add to playlist requires a valid playlist name");
				}
				parameters.setAddToPlaylistValue(addToPlaylistValues);
			} catch (Exception e) {
				throw new Exception(e.getMessage());
			}
		} else {
			// Mirrors the -q rule above: without -p, one of -x, -q, -rbe or -rbp must be present.
			if (!line.hasOption("x") && (!line.hasOption("q") || line.getOptionValues("q").length < 1)
					&& !line.hasOption("rbe") && !line.hasOption("rbp")) {
				throw new Exception("(p) Add to playlist is a required parameter");
			}
		}

		// By default items are matched on file name only. -pp switches matching to the full path.
		if (line.hasOption("pp")) {
			parameters.setMatchOnFilenameOnly(false);

		} else {
			parameters.setMatchOnFilenameOnly(true);
		}

		return parameters;
	}
	
	@Override
	public String getRestHost() {
		return SpacialUtils.getHost();
	}

	@Override
	public int getRestPort() {
		return SpacialUtils.getPort();
	}
}
