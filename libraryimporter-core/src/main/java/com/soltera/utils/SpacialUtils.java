/*
 * Holds process-wide settings and helpers for the importer. A Properties table of host, port and
 * environment is loaded from a classpath resource when the class initialises, can be reloaded
 * through changeEnvironment, and is read by getHost, getPort and getEnvironment. compareVersion
 * reads the build version from the manifest and fetches a JSON version text whose address depends
 * on getEnvironment. It prints boxed notices when a newer or required version exists. Smaller
 * helpers check integer text and audio extensions, and setupLogging fixes the log file location
 * and the root log level.
 */
package com.soltera.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.jcabi.manifests.Manifests;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Scanner;

import org.apache.commons.cli.CommandLine;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.maven.artifact.versioning.ComparableVersion;

public class SpacialUtils {

	/**
	 * Shared by every static method: the static block and changeEnvironment fill it, setPort
	 * overwrites one key and the getters read it, so a later load changes what all callers see.
	 */
	private final static Properties ENVIRONMENT_PROPERTIES = new Properties();
	private final static Logger LOGGER = LogManager.getLogger(SpacialUtils.class.getName());
	private final static Gson GSON = new Gson();
	public static String logFilePath;
	/**
	 * Set by setupLogging to ImportUtil.log under the user's home; it is only named there, not
	 * opened or created.
	 */
	public static File logFile;
	public static final String tempDir = System.getProperty("java.io.tmpdir");

	static {
		// getResourceAsStream returns null when the resource is absent, and Properties.load then
		// throws NullPointerException, which only the last catch handles. So a missing file leads
		// to the production defaults, while a read failure ends the process.
		try (InputStream in = SpacialUtils.class.getResourceAsStream("/pro-environment.properties")) {
			ENVIRONMENT_PROPERTIES.load(in);
		} catch (FileNotFoundException ex) {
			LOGGER.error("Please try again, if this error persists. Re-Download or contact the help center.");
			System.err.println("Please try again, if this error persists. Re-Download or contact the help center.");
			System.exit(1);
		} catch (IOException ex) {
			LOGGER.error("Please try again, if this error persists. Re-Download or contact the help center.");
			System.err.println("Please try again, if this error persists. Re-Download or contact the help center.");
			System.exit(1);
		}
		catch (Exception ex) { // Fall back to the production defaults
			ENVIRONMENT_PROPERTIES.setProperty("host", "cloud.vendor.example");
			ENVIRONMENT_PROPERTIES.setProperty("port", "443");
			ENVIRONMENT_PROPERTIES.setProperty("environment", "production");
		}
	}
	
	/**
	 * Loads the chosen file on top of the current table: Properties.load overwrites the keys the
	 * file has and leaves the others. PRODUCTION rereads the file the static block used, and
	 * failures behave as they do there.
	 */
	public static void changeEnvironment(Environment environment) {
		String propertiesFileName = "/pro-environment.properties";
		
		switch(environment) {
			case PRODUCTION: // Do nothing already pro
				break;
			case STAGING:
				propertiesFileName = "/qa-environment.properties";
				break;
			case LOCAL:
				propertiesFileName = "/local-environment.properties";
				break;
		}
		
		try (InputStream in = SpacialUtils.class.getResourceAsStream(propertiesFileName)) {
			ENVIRONMENT_PROPERTIES.load(in);
		} catch (FileNotFoundException ex) {
			LOGGER.error("Please try again, if this error persists. Re-Download or contact the help center.");
			System.err.println("Please try again, if this error persists. Re-Download or contact the help center.");
			System.exit(1);
		} catch (IOException ex) {
			LOGGER.error("Please try again, if this error persists. Re-Download or contact the help center.");
			System.err.println("Please try again, if this error persists. Re-Download or contact the help center.");
			System.exit(1);
		}
		catch (Exception ex) { // Fall back to the production defaults
			ENVIRONMENT_PROPERTIES.setProperty("host", "cloud.vendor.example");
			ENVIRONMENT_PROPERTIES.setProperty("port", "443");
			ENVIRONMENT_PROPERTIES.setProperty("environment", "production");
		}
	}

    /**
     * Uses parsing as the test, so null and text outside int range such as "2147483648" return
     * false, while a leading '+' or '-' is accepted.
     */
    public static boolean isInteger(String s) {
        try {
             Integer.parseInt(s);
        } catch(NumberFormatException e) {
             return false;
        }
        return true;
    }
    
	/**
	 * Takes the extension without its dot and compares it case-insensitively, so "MP3" passes but
	 * ".mp3" does not; a null extension throws NullPointerException.
	 */
	public static boolean isAcceptedFile(String extension) {
		Boolean isValidExtension = false;

		switch (extension.toLowerCase()) {
		case "mp3":
		case "wma":
		case "wav":
		case "aac":
		case "ogg":
		case "flac":
		case "m4a":
			isValidExtension = true;
			break;
		}

		return isValidExtension;
	}

	/**
	 * Get the value of the host to be used for web calls.
	 * @return Returns the value of "host".
	 */
	public static String getHost() {
		return ENVIRONMENT_PROPERTIES.getProperty("host");
	}
	
	/**
	 * Get the value of the port to be used for web calls.
	 * @return Returns the value of "port".
	 */
	public static int getPort() {
		// The stored text is parsed on each call; setPort does not check it, so a non-numeric
		// value makes this throw NumberFormatException.
		return Integer.parseInt(ENVIRONMENT_PROPERTIES.getProperty("port"));
	}
	
	/**
	 * Set the value of the parameter "port".
	 */
	public static void setPort(String port) {
		ENVIRONMENT_PROPERTIES.setProperty("port", port);
	}
	
	/**
	 * Names other than the three lower-case ones give null; the property must be present, since a
	 * switch on a null String throws NullPointerException.
	 */
	public static Environment getEnvironment() {
		Environment environment = null;

		switch(ENVIRONMENT_PROPERTIES.getProperty("environment")) {
			case "production":
				environment = Environment.PRODUCTION;
				break;
			case "staging":
				environment = Environment.STAGING;
				break;
			case "local":
				environment = Environment.LOCAL;
		}
		
		return environment;
	}
	
	/**
	 * Reads the version stored in the manifest.
	 * @return Returns the version, or 0.0.0 when it can't be read
	 */
	public static ComparableVersion getVersion() {
		// Returned when the manifest lacks Spacial-Version or reading it fails; compareVersion
		// never blocks 0.0.0.
		String version = "0.0.0";
		
		try {
		    if (Manifests.exists("Spacial-Version")) {
		    	version = Manifests.read("Spacial-Version");
		    } else {
		    	LOGGER.debug("Build properties error, revision number not found");
		    }
		} catch (Exception ex) { 
			LOGGER.debug("Build properties error", ex);
		}
		
		return new ComparableVersion(version);
	}
	
	/**
	 * Checks the deployed version text against the current.
	 * If the current version is older it prints a message telling them to update,
	 * and exits when it is below the lowest supported version and exitOnFail is set.
	 * 
	 * @return Returns the update message, or an empty string when up to date
	 */
	public static String compareVersion(boolean exitOnFail) {
		ComparableVersion currentVersion = SpacialUtils.getVersion();
		String message = "";
		Version version = null;

		try {
			String baseUrl = "http://downloads.vendor.example/download/LibraryImportUtils";
			URL url;
			
			// LOCAL takes the default branch, so only STAGING reads the staging text.
			switch(SpacialUtils.getEnvironment()) {
				case STAGING:
					url = new URL(baseUrl + "/staging/version.txt");
					break;
				case PRODUCTION:
					url = new URL(baseUrl + "/version.txt");
					break;
				default:
					url = new URL(baseUrl + "/version.txt");
					break;
			}
			
			// Lines are joined without separators, which JSON tolerates; an empty response makes
			// Gson return null, turned below into an IOException so it is logged like a read
			// failure.
			try (Scanner sc = new Scanner(url.openStream())) {
				StringBuilder buildJson = new StringBuilder();

				while (sc.hasNext()) {
					buildJson.append(sc.nextLine());
				}

				version = GSON.fromJson(buildJson.toString(), Version.class);
				if (version == null) {
					throw new IOException("Empty version text file");
				}
				ComparableVersion deployedVersion = new ComparableVersion(version.getVersion());
				ComparableVersion lowestVersion = new ComparableVersion(version.getLowestVersion());

			    // Nothing is printed or returned when the running version is equal or newer.
			    // Example: with deployed 1.3.0 and lowest 1.1.0, current 1.0.0 is blocked in a '!'
			    // box, while current 1.2.0 only gets a '*' notice naming 1.3.0.
			    if (currentVersion.compareTo(deployedVersion) < 0) {
			        // A lowest version of 0.0.0 or below turns blocking off, and an unknown
			        // current version of 0.0.0 is never blocked.
			        if (lowestVersion.compareTo(new ComparableVersion("0.0.0")) > 0 && currentVersion.compareTo(lowestVersion) < 0 && currentVersion.compareTo(new ComparableVersion("0.0.0")) != 0) {
						message = "Please update before you can continue. This version:" + currentVersion.toString() + " is no longer supported:";
			        	
						if (!version.getMessage().isEmpty()) {
							message += "\n\n" + version.getMessage();
						}
						
						printMessageInBox(message, "!");

						if (exitOnFail) {
							System.exit(1);
						}
			        } else {
						message = "There is a newer version avaliable for download: \"" + version.getVersion() + "\"";
						
						printMessageInBox(message, "*");
			        }
			        
			    	// The remote message is shown again in its own dotted box, one row per line,
			    	// after either notice.
			    	if (!version.getMessage().isEmpty()) {
			    		printMessageInBoxSplit(version.getMessage(), ".");
			    	}
			    }
			} catch (IOException | JsonParseException ex) {
				LOGGER.error("Unable to read version text file", ex);
			}
		} catch (MalformedURLException ex) {
			LOGGER.error("Unable to read version text file", ex);
		}
		
		// The message that blocks this version holds the remote message already.
		if (!message.isEmpty() && version != null && !version.getMessage().isEmpty() && !message.contains(version.getMessage())) {
			// Only the newer-version notice gets this suffix; when nothing is out of date the
			// message stays empty and the remote text is not returned.
			message += "... " + version.getMessage();
		}
		
		return message;
	}
	
	private static void printMessageInBox(String message, String borderChar) {
		// Example: "Hi" with "*" becomes "* Hi *", and both border rows are six stars, because new
		// char[n] starts as n NUL characters that replace turns into n border copies.
		message = borderChar + " " + message + " " + borderChar;

		System.out.println("\n" + new String(new char[message.length()]).replace("\0", borderChar));
		System.out.println(message);
		System.out.println(new String(new char[message.length()]).replace("\0", borderChar) + "\n");
	}
	
	private static void printMessageInBoxSplit(String message, String borderChar) {
		String[] messageSplit = message.split("\n");
		int longest = 0;
		
		for (String split : messageSplit) {
			// Box width is the longest line plus four, for a border and a space on each side.
			if (split.length() + 4 > longest) {
				longest = split.length() + 4;
			}
		}
		
		System.out.println(new String(new char[longest]).replace("\0", borderChar));
		
		for (String split : messageSplit) {
			// Pads each row to the box width: shorter rows get width minus length minus three
			// spaces, and the longest gets one. Example: "ab" and "abcd" give width 8, with rows
			// ". ab   ." and ". abcd .", each eight characters.
			split = borderChar + " " + split + new String(new char[((split.length() + 4) != longest ? (longest - split.length()) - 3 : 1)]).replace("\0", " ") + borderChar;
			System.out.println(split.trim());
		}
		
		System.out.println(new String(new char[longest]).replace("\0", borderChar) + "\n");
	}
	
	/**
	 * Sets the log file location and the root log level,
	 * taken from the "level" option when present.
	 * @param prefix
	 * @param commandLine
	 */
	public static void setupLogging(String prefix, CommandLine commandLine) {
		Level level = Level.INFO;
		File logDir = new File(System.getProperty("user.home"), ".spacial/library-importer/log");
		logFile = new File(logDir, "ImportUtil.log");
		
        if (commandLine != null && commandLine.hasOption("level")) {
        	// An unrecognised level name falls back to INFO, though the raw option text is still
        	// echoed below.
        	level = Level.toLevel(commandLine.getOptionValue("level"), Level.INFO);
        	System.out.println("Setting Log Level To:" + commandLine.getOptionValue("level"));
        }
        
        // Sets the level of the root logger, which every logger without its own level follows.
        Configurator.setRootLevel(level);
	}
}
