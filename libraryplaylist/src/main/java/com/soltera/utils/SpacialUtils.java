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

/**
 * Utility class that contains methods such as isAcceptedFile, environment, version and logging helpers.
 *
 */
public class SpacialUtils {
    
    /**
     * Loaded once in the static block. changeEnvironment loads into the same object, and
     * Properties.load only adds or overwrites keys, so keys missing from the newer file keep their
     * earlier values.
     */
    private static final Properties ENVIRONMENT_PROPERTIES = new Properties();
    private static final Logger LOGGER = LogManager.getLogger(SpacialUtils.class.getName());
    private static final Gson GSON = new Gson();
    
    public static String logFilePath;
    public static File logFile;
    
    public static final String tempDir = System.getProperty("java.io.tmpdir");
    
    static {
        
        try (InputStream in = SpacialUtils.class.getResourceAsStream("/pro-environment.properties")) {
            // A missing resource gives a null stream. Properties.load then throws
            // NullPointerException, which lands in the last catch and sets the default values. A
            // read failure exits with status 1.
            ENVIRONMENT_PROPERTIES.load(in);
        } catch (FileNotFoundException ex) {
            LOGGER.error("Please try again, if this error persists. Re-Download or contact the help center.");
            System.err.println("Please try again, if this error persists. Re-Download or contact the help center.");
            System.exit(1);
        } catch (IOException ex) {
            LOGGER.error("Please try again, if this error persists. Re-Download or contact the help center.");
            System.err.println("Please try again, if this error persists. Re-Download or contact the help center.");
            System.exit(1);
        } catch (Exception ex) {
            ENVIRONMENT_PROPERTIES.setProperty("host", "cloud.example");
            ENVIRONMENT_PROPERTIES.setProperty("port", "443");
            ENVIRONMENT_PROPERTIES.setProperty("environment", "production");
        }
    }
    
    /**
     * Change the environment config based on user selection
     *
     * @param environment
     */
    public static void changeEnvironment(Environment environment) {
        
        // Any value not matched below, including PRODUCTION, keeps the production file.
        String propertiesFileName = "/pro-environment.properties";
        
        switch (environment) {
            case STAGING:
                propertiesFileName = "/qa-environment.properties";
                break;
            case LOCAL:
                propertiesFileName = "/local-environment.properties";
                break;
            default:
                // default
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
        } catch (Exception ex) {
            ENVIRONMENT_PROPERTIES.setProperty("host", "cloud.example");
            ENVIRONMENT_PROPERTIES.setProperty("port", "443");
            ENVIRONMENT_PROPERTIES.setProperty("environment", "production");
        }
        
    }
    
    /**
     * This method is used to check that a given string value is actually an integer.
     *
     * @param s the string value.
     * @return {@code true} if the string value was indeed an integer, or {@code false} if it wasn't a number.
     */
    public static boolean isInteger(String s) {
        // Returns false for null, for values outside int range such as "2147483648", and for
        // decimals. A leading "+" or "-" is accepted.
        try {
            Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }
    
    /**
     * Boolean method to check if the extension is in the allowed file list of extensions.
     *
     * @param extension The extension to check.
     * @return {@code true} if the file extension is in the list and {@code false} if it is not.
     */
    public static boolean isAcceptedFile(String extension) {
        
        // Expects the extension without its dot and matches it case-insensitively. An empty
        // extension gives false.
        Boolean isValidExtension = false;
        
        switch (extension.toLowerCase()) {
            case "mp3":
                isValidExtension = true;
                break;
            case "wma":
                isValidExtension = true;
                break;
            case "wav":
                isValidExtension = true;
                break;
            case "aac":
                isValidExtension = true;
                break;
            case "ogg":
                isValidExtension = true;
                break;
            case "flac":
                isValidExtension = true;
                break;
            case "m4a":
                isValidExtension = true;
                break;
        }
        
        return isValidExtension;
    }
    
    /**
     * Returns the Host URL for the loaded environment
     *
     * @return The Host URL
     */
    public static String getHost() {
        return ENVIRONMENT_PROPERTIES.getProperty("host");
    }
    
    /**
     * Returns the Port Number for the loaded environment
     *
     * @return The Port Number e.g.- 443
     */
    public static int getPort() {
        // Throws NumberFormatException when "port" is missing or not numeric.
        return Integer.parseInt(ENVIRONMENT_PROPERTIES.getProperty("port"));
    }
    
    /**
     * Set the port of the chosen environment.
     *
     * @param port string value of the port.
     */
    public static void setPort(String port) {
        ENVIRONMENT_PROPERTIES.setProperty("port", port);
    }
    
    /**
     * Returns the chosen environment onfiguration
     *
     * @return the environment, or {@code null} if it is unknown
     */
    public static Environment getEnvironment() {
        
        // A missing "environment" key makes this switch throw NullPointerException, because a
        // switch on a null String throws.
        switch (ENVIRONMENT_PROPERTIES.getProperty("environment")) {
            case "production":
                return Environment.PRODUCTION;
            case "staging":
                return Environment.STAGING;
            case "local":
                return Environment.LOCAL;
            default:
                return null;
        }
    }
    
    /**
     * Get the Spacial version from the jar manifest
     *
     * @return version from manifest file
     */
    public static ComparableVersion getVersion() {
        
        // Stays "0.0.0" when the manifest has no Spacial-Version. compareVersion never blocks that
        // version.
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
     * Compare application version with deployed version
     *
     * @return message to be appended to end of application status message
     */
    public static String compareVersion(boolean exitOnFail) {
        ComparableVersion currentVersion = getVersion();
        
        String message = "";
        Version version = null;
        try {
            String baseUrl = "http://downloads.example/download/LibraryImportUtils";
            URL url;
            switch (getEnvironment()) {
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
            
            // Lines are joined without separators before JSON parsing.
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
                
                // Nothing is printed unless this build is older than the deployed one.
                if (currentVersion.compareTo(deployedVersion) < 0) {
                    // Blocks only when a lowest version above 0.0.0 is set, this build is below
                    // it, and this build is not 0.0.0. Example: with current 1.2 and deployed 1.5,
                    // lowest 1.3 blocks, while lowest 1.0 only prints the update notice.
                    if (lowestVersion.compareTo(new ComparableVersion("0.0.0")) > 0
                            && currentVersion.compareTo(lowestVersion) < 0
                            && currentVersion.compareTo(new ComparableVersion("0.0.0")) != 0) {
                        message = "Please update before you can continue. This version:" + currentVersion.toString() + " is no longer supported:";
                        if (!version.getMessage().isEmpty()) {
                            message += "\n\n" + version.getMessage();
                        }
                        printMessageInBox(message, "!");
                        if (exitOnFail) {
                            // The run is refused.
                            System.exit(1);
                        }
                        
                    } else {
                        message = "There is a newer version avaliable for download: \"" + version.getVersion() + "\"";
                        printMessageInBox(message, "*");
                    }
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
        
        // The returned message gets the remote message appended, unless the message that blocks
        // this version holds it already. The boxes printed above show it separately.
        if (!message.isEmpty() && version != null) {
            if (!version.getMessage().isEmpty() && !message.contains(version.getMessage())) {
                message += "... " + version.getMessage();
            }
        }
        
        return message;
        
    }
    
    private static void printMessageInBox(String message, String borderChar) {
        message = borderChar + " " + message + " " + borderChar;
        // A new char array holds only '\0', so the replace fills it with the border. Example: "Hi"
        // with "*" gives "* Hi *" under and over 6 stars.
        System.out.println("\n" + new String(new char[message.length()]).replace("\0", borderChar));
        System.out.println(message);
        System.out.println(new String(new char[message.length()]).replace("\0", borderChar) + "\n");
        
    }
    
    private static void printMessageInBoxSplit(String message, String borderChar) {
        String[] messageSplit = message.split("\n");
        int longest = 0;
        //work out max length
        for (String split : messageSplit) {
            if (split.length() + 4 > longest) {
                longest = split.length() + 4;
            }
        }
        System.out.println(new String(new char[longest]).replace("\0", borderChar));
        for (String split : messageSplit) {
            // Pads every line to the width longest, which is the longest line plus 4. Example:
            // with lines "ab" and "abcd", longest is 8, and "ab" becomes ". ab" plus 3 spaces plus
            // ".".
            split = borderChar + " " + split + new String((split.length() + 4 != longest) ? new char[longest - split.length() - 3] : new char[1]).replace("\0", " ") + borderChar;
            System.out.println(split.trim());
        }
        System.out.println(new String(new char[longest]).replace("\0", borderChar) + "\n");
        
    }
    
    /**
     * Method to setup logging and override log level
     *
     * @param prefix
     * @param commandLine
     */
    public static void setupLogging(String prefix, CommandLine commandLine) {
        // Log level parameter.
        Level level = Level.INFO;
        
        // Log File location. 
        File logDir = new File(System.getProperty("user.home"), ".spacial/library-importer/log");
        
        // Only the File object is set here. The directory is not created.
        logFile = new File(logDir, "ImportUtil.log");
        
        if ((commandLine != null) && commandLine.hasOption("level")) {
            // A name it does not recognise keeps INFO.
            level = Level.toLevel(commandLine.getOptionValue("level"), Level.INFO);
            System.out.println("Setting Log Level To:" + commandLine.getOptionValue("level"));
        }
        Configurator.setRootLevel(level);
    }
    
}
