/*
 * Turns the importer's command-line arguments into a validated Parameters object for the rest of
 * the tool. The constructor handles the early exits (-xenv, help, version), parses the arguments
 * against the option set from buildOptions, sets up logging, then calls validateParameters.
 * validateParameters reads the stored CommandLine and fills Parameters one option at a time,
 * throwing at the first invalid value. A username suffix can switch the SpacialUtils environment
 * during that validation, so the host and port later returned by getRestHost and getRestPort
 * reflect it. Callers read the result through getParameters and
 * assertValidFileImportOptionSpecified.
 */
package com.soltera.libraryimporter;

import com.soltera.azure.rest.models.BlobInfo;
import com.soltera.parameters.ParameterHandler;
import com.soltera.parameters.Parameters;
import com.soltera.utils.Environment;
import com.soltera.utils.SpacialUtils;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ImportUtilCliParameterHandler extends ParameterHandler {

    /**
     * Built and returned by validateParameters; getParameters hands out whatever the last
     * validation produced.
     */
    private Parameters parameters;
    /**
     * Set by the constructor before validateParameters and assertValidFileImportOptionSpecified
     * read it, so both assume the parse succeeded.
     */
    private CommandLine commandLine;
    private static final Logger LOGGER = LogManager.getLogger(ImportUtilCliParameterHandler.class.getName());

    public ImportUtilCliParameterHandler(String[] args) throws Exception {
        // -xenv is not registered in buildOptions, so it is honoured only here, when it is the
        // sole argument; an empty argument list skips the loop and falls through to the help
        // output below.
        if (args.length < 2) {
            for(String arg:args)
            {
                if (arg.equals("-xenv") ) {
                    System.out.println("Environment:" + SpacialUtils.getHost() + ":" + SpacialUtils.getPort());
                    // Exits before any parsing or logging setup, with the same status 1 used for
                    // help and version.
                    System.exit(1);            
                }
                
            }
        }
        
        CommandLineParser parser = new DefaultParser();
        Options options = buildOptions();
        HelpFormatter formatter = new HelpFormatter();

        try {
            // parse the command line arguments
            commandLine = parser.parse(options, args);

            // An empty argument list also prints help, so running the tool bare shows usage and
            // exits with status 1.
            if (commandLine.hasOption("h") || args.length == 0) {
                // automatically generate the help statement
                System.out.println("\n");
                formatter.printHelp("-l \"<username>;<password>\" -i <stationId> <arguments>", options);
                System.out.println("\nNOTE: Use \" \" to wrap strings with text containing spaces\n");
                System.exit(1);
            }
            // The version check comes after the help check, so "-h -v" prints only the help.
            if (commandLine.hasOption("v")) {
                System.out.println("Version:" + SpacialUtils.getVersion());
                System.exit(1);
            }
            // Logging setup receives the parsed command line before validation runs, so the LOGGER
            // warnings issued during validation come after it.
            SpacialUtils.setupLogging("ImportUtil", commandLine);
            // validateParameters also stores into the field itself; assigning its return value
            // keeps both the same object.
            parameters = this.validateParameters();
        } catch (ParseException ex) {
            // A ParseException is logged with its stack trace, while other failures below log only
            // the message; both are rethrown as a plain Exception carrying just the message, so
            // the caller loses the original type and cause.
            LOGGER.error(ex.getMessage(), ex);
            throw new Exception(ex.getMessage());
        } 
        catch (Exception ex) {
            LOGGER.error(ex.getMessage());
            throw new Exception(ex.getMessage());
        }
    }

    @Override
    public Parameters getParameters() {
        // Only reachable after the constructor returned, and validation runs inside the
        // constructor, so the result is already filled.
        return parameters;
    }

    /**
     * Every option is registered under a single-hyphen short name; pp, usl, con and level are
     * multi-letter short names, not long options. Each option declared with a value takes one
     * value per occurrence, and repeated -f, -d, -s or -m occurrences are collected, which
     * validateParameters reads with getOptionValues.
     */
    public Options buildOptions() {

        Options options = new Options();
        options.addOption("l", null, true, "Login details in this form: \"<username>;<password>\"");
        options.addOption("i", null, true, "Your station ID");
        options.addOption("o", null, true, "Output playlist file (-o output.m3u)");
        options.addOption("f", null, true, "Specific file to import, can be playlist file. (can have multiple)");
        options.addOption("d", null, true, "Scan directory for accepted media files. (can have multiple)");
        options.addOption("s", null, true, "Scan directory and sub-directory for accepted media files. (can have multiple)");
        options.addOption("m", null, true, "File mask, i.e. -m *.mp3 (Only used for -d and -s) (can have multiple)");
        options.addOption("t", null, true, "MediaType to assign to imported files: (MUS, SFX, JIN, PRO, SID, NWS, COM, INT)");
        options.addOption("a", null, true, "Import mode. new|replace|refresh (new=Ignore duplicates, replace=Replace file, refresh=Replace file AND metadata).");
        options.addOption("n", null, false, "Only add new files to output playlist file");
        options.addOption("pp", null, false, "Preserve file path (Match on full path). Not recommended if you also use web interface to upload as it may cause the same file to be added to your library more than once.");
        // The three-argument overload used for h and v declares no long name and no value.
        options.addOption("h", false, "Print this help message");
        options.addOption("v", false, "Print the application version");
        options.addOption("usl", null, true, "Upload speed limit in kb/s. Default: Unlimited");
        options.addOption("con", null, true, "The amount of concurrent upload connections, Default = 5");
        options.addOption("level", null, true, "The log level, Default = INFO (DEBUG, INFO, WARN, ERROR)");
        return options;
    }

    /**
     * Checks options in a fixed order and throws at the first failure, usually after printing the
     * same message to standard output. Later checks depend on earlier ones: -n reads the import
     * mode set by the -a block. Only -l and -i are mandatory; every other option either gets a
     * default or is simply left unset when absent. It reads commandLine, so it must run only after
     * the constructor has parsed the arguments.
     */
    public Parameters validateParameters() throws ParseException, Exception {
        // Replaces any earlier Parameters, so each call starts from empty values.
        parameters = new Parameters();
        /////////////////////////////////////////////////////////////////////
        //Test for Mandatory options
        /////////////////////////////////////////////////////////////////////
        if(commandLine.hasOption("l")) {
            // Limit 2 on the split cuts at the first semicolon only, so the password may itself
            // contain semicolons: "bob;pa;ss" gives username "bob" and password "pa;ss". A value
            // without a semicolon yields a single part and is rejected.
            String loginDetails = commandLine.getOptionValue("l");
            try {
            //Split login details
                String[] loginParts = loginDetails.split(";", 2);
                
                if (loginParts.length != 2 || loginParts[0].isEmpty() || loginParts[1].isEmpty()) {
                    System.out.println("Login details not received in the correct format: \"<username>;<password>\"");
                    throw new Exception("Login details not received in the correct format: \"<username>;<password>\"");
                }
                
                String username = loginParts[0];
                String password = loginParts[1];

                //check if username has :s or :l
                if(username.toLowerCase().endsWith(":s")) 
                {
                    // The suffix test is case-insensitive: "bob:S" switches to staging and leaves
                    // the username "bob". The switch happens during construction, before main
                    // reads getRestHost and getRestPort.
                    SpacialUtils.changeEnvironment(Environment.STAGING);
                    //Substring from username start to 2 characters before end
                    username = username.substring(0, username.length() - 2);
                }
                else if(username.toLowerCase().endsWith(":l")) 
                {
                    // Same handling for the local suffix: "bob:l" selects LOCAL and leaves "bob".
                    SpacialUtils.changeEnvironment(Environment.LOCAL);
                    //Substring from username start to 2 characters before end
                    username = username.substring(0, username.length() - 2);
                }

                parameters.setLoginUsernameValue(username);
                parameters.setLoginPasswordValue(password);

            } catch (Exception e) {
                    // This catch also wraps the format error thrown above, so that message arrives
                    // prefixed with "Login Exception: ".
                    System.out.println("Login Exception: " + e.getMessage());
                    throw new Exception("Login Exception: " + e.getMessage());
            }
        } else {
            System.out.println("Login details not received in the correct format: \"<username>;<password>\"");
            throw new Exception("Login details not received in the correct format: \"<username>;<password>\"");
        }
        
        /////////////////////////////////////////////////////////////////////
        //Station ID is a required parameter
        /////////////////////////////////////////////////////////////////////
        if(commandLine.hasOption("i")) {
            String stationIdParameter = commandLine.getOptionValue("i");
            try {
                // Long.valueOf rejects text such as "abc" with NumberFormatException, and the
                // catch below passes its message on. "0" and "-3" parse but are refused by the
                // next check.
                Long stationId = Long.valueOf(stationIdParameter);
                if (stationId <= 0) {
                    System.out.println("StationId is required to be > 0");
                    throw new Exception("StationId is required to be > 0");
                }
                parameters.setStationIdValue(stationId);
            } catch (Exception e) {
                // Rethrown with the message only, the same for a parse failure and for the range
                // check.
                throw new Exception(e.getMessage());
            }
        }
        else {
            System.out.println("StationId is a required parameter");
            throw new Exception("StationId is a required parameter");
        }
        
        /////////////////////////////////////////////////////////////////////
        //Output File is optional; without it no playlist file is written
        /////////////////////////////////////////////////////////////////////
        if(commandLine.hasOption("o")) {
            String outputFileParameter = commandLine.getOptionValue("o");
            try {
                // Rejects an empty value such as -o "".
                if (outputFileParameter == null || outputFileParameter.length() <= 0) {
                    System.out.println("Output File needs to be specified");
                    throw new Exception("Output File needs to be specified");
                }
                
                // getExtension returns an empty string for a name without an extension, so "-o
                // list" becomes "list.m3u", while "list.txt" keeps its own extension.
                String fileExtension = FilenameUtils.getExtension(outputFileParameter);

                if(fileExtension.isEmpty())
                {
                    outputFileParameter = outputFileParameter + ".m3u";
                }
                
                File file = new File(outputFileParameter);
                
                // An existing output file is deleted here, at validation time, before any import
                // runs; if deletion fails the whole run stops.
                if(file.exists()) {
                    LOGGER.warn(String.format("Output file exists. We will override it: %s", file.getAbsolutePath()) );
                    System.out.println(String.format("Output file exists. We will override it: %s", file.getAbsolutePath()) );
                    //Delete file
                    boolean isFileDeleted = file.delete();
                    if(isFileDeleted == false) {
                        System.out.println("Could not remove output file. Please do so manually and retry.");
                        throw new Exception("Could not remove output file. Please do so manually and retry."); 
                    }
                } 
                
                // A .mil extension, matched case-insensitively, is swapped for .m3u:
                // "/music/lib.mil" becomes "/music/lib.m3u". The existence check above ran on the
                // name as given.
                if(FilenameUtils.getExtension(file.getAbsolutePath()).equalsIgnoreCase("mil")) {
                    // An extension was found, so the path contains a dot to cut at.
                    String newFile = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(".")) + ".m3u";
                    file = new File(newFile);
                }


                String filePath = FilenameUtils.getFullPath(file.getAbsolutePath());
                String fileName = FilenameUtils.getBaseName(file.getAbsolutePath());
                String extension = FilenameUtils.getExtension(file.getAbsolutePath());
                
                // The failed-file path puts "-failed" before the extension in the same folder:
                // "/music/list.m3u" gives "/music/list-failed.m3u".
                String failedFilePath = filePath + fileName + "-failed." + extension;
                
                File failedFile = new File(failedFilePath);
                
                // Handled like the main output file: an existing failed file is deleted now, and a
                // failed delete stops the run.
                if(failedFile.exists()) {
                    LOGGER.warn(String.format("Output failed file exists. We will override it: %s", failedFile.getAbsolutePath()) );
                    System.out.println(String.format("Output failed file exists. We will override it: %s", failedFile.getAbsolutePath()) );
                    //Delete file
                    boolean isFileDeleted = failedFile.delete();
                    if(isFileDeleted == false) {
                        System.out.println("Could not remove failed output file. Please do so manually retry.");
                        throw new Exception("Could not remove failed output file. Please do so manually retry."); 
                    }
                } 

                // Both stored paths are absolute, because filePath was taken from the absolute
                // path.
                parameters.setOutputFile(file.getAbsolutePath());
                parameters.setFailedOutputFile(failedFilePath);
            } catch (Exception e) {
                throw new Exception(e.getMessage());
            }
        } else {
            System.out.println("Warning: No output file provided (Option -o). Thus no playlist of current imported files will be created.");
            // A null output file is what tells main to skip the playlist export.
            parameters.setOutputFile(null);
            parameters.setFailedOutputFile(null);
        }
        
        /////////////////////////////////////////////////////////////////////
        //Test File Options
        /////////////////////////////////////////////////////////////////////
        if(commandLine.hasOption("f")) {
            // Each -f occurrence is checked on its own, and the first missing path ends validation
            // with a ParseException. File.exists is also true for a directory, so a directory
            // passed with -f is accepted here.
            String[] fileStrings = commandLine.getOptionValues("f");

            for(String fileString:fileStrings) {
                try {
                    File fileFromParam = new File(fileString);
                    if (fileFromParam.exists()) {
                        parameters.addFileValue(fileFromParam);
                    } else {
                        // Thrown only to reach the catch below, which turns it into a
                        // ParseException that names the path.
                        throw new FileNotFoundException();
                    }
                } catch (FileNotFoundException e) {
                    System.out.println("Not a valid file on disk " + fileString);
                    throw new ParseException("Not a valid file on disk " + fileString);
                }
            }
        }
        
        /////////////////////////////////////////////////////////////////////
        //Import mode override default (Ignore Duplicates)
        /////////////////////////////////////////////////////////////////////
        if (commandLine.hasOption("a")) 
        {
            String importModeString = commandLine.getOptionValue("a");
            try 
            {
                // The switch compares strings case-sensitively, so "New" or "REPLACE" falls to the
                // default branch and is rejected.
                switch (importModeString) {
                    case "new":
                        parameters.setImportMode(BlobInfo.ImportMode.IgnoreDuplicates.getCode());
                        break;
                    case "replace":
                        parameters.setImportMode(BlobInfo.ImportMode.ReplaceFile.getCode());
                        break;
                    case "refresh":
                        parameters.setImportMode(BlobInfo.ImportMode.ReplaceFileAndMetadata.getCode());
                        break;
                    default:
                        System.out.println(String.format("%s is not a valid file import option",importModeString));
                        throw new Exception(String.format("%s is not a valid file import option",importModeString));
                }
            } catch (FileNotFoundException e) {
                System.out.println("Invalid import mode " + importModeString);
                throw new ParseException("Invalid import mode " + importModeString);
            }
        }
        else {
            // Without -a the mode is new, meaning duplicates are ignored.
            parameters.setImportMode(BlobInfo.ImportMode.IgnoreDuplicates.getCode());
        }

        if (commandLine.hasOption("n")) {
            // -n takes no value, so the message names the option itself.
            String newFilesOnlyOption = "-n";
            try {
                    // Relies on -a having been handled above: -n together with "-a replace" or "-a
                    // refresh" is rejected, while -n with no -a passes because of the default.
                    if(parameters.getImportMode() != BlobInfo.ImportMode.IgnoreDuplicates.getCode()) {
                        System.out.println(String.format("%s can only by used if -a is set to new",newFilesOnlyOption));
                        throw new Exception(String.format("%s can only by used if -a is set to new",newFilesOnlyOption));
                    }
                    parameters.setAddNewFilesOnly(Boolean.TRUE);
            } catch (Exception e) {
                // The catch adds its own prefix, so a rejection is printed twice: once plain, and
                // once as "Not a valid input option: ...".
                System.out.println("Not a valid input option: " + e.getMessage());
                throw new ParseException("Not a valid input option: " + e.getMessage());
            }
        }
        else {
            parameters.setAddNewFilesOnly(Boolean.FALSE);
        }

        /////////////////////////////////////////////////////////////////////
        //Media Type override default MUS
        /////////////////////////////////////////////////////////////////////
        if (commandLine.hasOption("t")) {
            String mediaTypeString = commandLine.getOptionValue("t");
            try {
                // A numeric value is treated as a media type id; it is validated as an id and then
                // converted to its name. Any other text is validated directly as a name, so either
                // form is stored as the name string.
                Boolean isInteger = SpacialUtils.isInteger(mediaTypeString);
                Boolean validateMediaType = false;
                if(isInteger) 
                {
                    validateMediaType = BlobInfo.isValidMediaType(Integer.parseInt(mediaTypeString));
                    // Conversion follows validation, and the name it returns replaces the numeric
                    // text that was typed.
                    mediaTypeString = BlobInfo.getMediaTypeFromMediaTypeId(Integer.parseInt(mediaTypeString));
                }
                else
                {
                    validateMediaType = BlobInfo.isValidMediaType(mediaTypeString);
                }

                if(!validateMediaType) {
                    System.out.println(String.format("%s is not a valid Media Type", mediaTypeString));
                    throw new Exception(String.format("%s is not a valid Media Type", mediaTypeString));
                }
                parameters.setMediaType(mediaTypeString);
            } catch (FileNotFoundException e) {
                System.out.println("Not a valid media type " + mediaTypeString);
                throw new ParseException("Not a valid media type " + mediaTypeString);
            }
        }
        else 
        {
            // Without -t the media type is MUS.
            parameters.setMediaType(BlobInfo.MediaTypeEnum.MUS.toString());
        }

        /////////////////////////////////////////////////////////////////////
        //Scan entire Directory for accepted media type
        /////////////////////////////////////////////////////////////////////
        if (commandLine.hasOption("d")) {
            // Each -d value must be an existing directory. Directories join the same file list as
            // -f entries, and the scan flag is set only after every value has passed.
            String[] directories = commandLine.getOptionValues("d");

            for(String directory:directories)
            {
                try
                {
                    File file = new File(directory);
                    if(file.isDirectory())
                    {
                        parameters.addFileValue(file);
                    }
                    else if(!directory.contains("\""))
                    {
                        // A non-directory value with no quote character is treated as an ordinary
                        // bad path.
                        System.out.println(String.format("%s is not a valid Directory",directory));
                        throw new Exception(String.format("%s is not a valid Directory",directory));
                    }
                    else {
                        // A quote character inside the value gets a hint instead. The hint takes
                        // the text before the first quote and appends a backslash: C:\Music" gives
                        // C:\Music, and the suggested path is C:\Music\.
                        LOGGER.warn(String.format("%s is not a valid Directory, directory ending with \\\" ",directory));
                        System.out.println(String.format("%s is not a valid Directory, directory ending with \\\" ",directory));
                        System.out.println(String.format("Please remove the \\ at the end of the specified directory and try again. %s\\",directory.split("\"")[0]));
                        throw new Exception(String.format("Please remove the \\ at the end of the specified directory and try again. %s\\",directory.split("\"")[0]));
                    }
                }
                catch(FileNotFoundException ex)
                {
                    LOGGER.error("Not a valid directory " + directory, ex);
                    System.out.println("Not a valid directory " + directory);
                    throw new ParseException("Not a valid directory " + directory);
                }
            }
            // Reached only when every -d value is a directory.
            parameters.setScanDirectory(Boolean.TRUE);
        }
        else {
            parameters.setScanDirectory(Boolean.FALSE);
        }

        /////////////////////////////////////////////////////////////////////
        //Scan entire Directory and Sub-Directory for accepted media type
        /////////////////////////////////////////////////////////////////////
        if (commandLine.hasOption("s")) {
            // Same checks as -d, without the quote hint; a non-directory stops validation.
            String[] directories = commandLine.getOptionValues("s");

            for(String directory:directories)
            {
                try
                {
                    File file = new File(directory);
                    if(file.isDirectory())
                    {
                        parameters.addFileValue(file);
                    }
                    else
                    {
                        System.out.println(String.format("%s is not a valid directory.", directory));
                        throw new Exception(String.format("%s is not a valid directory.", directory));
                    }
                }
                catch(FileNotFoundException e)
                {
                    System.out.println("Not a valid directory " + directory);
                    throw new ParseException("Not a valid directory " + directory);
                }
            }
            // Set only after every -s value has passed.
            parameters.setScanSubDirectory(Boolean.TRUE);
        }
        else {
            parameters.setScanSubDirectory(Boolean.FALSE);
        }

        /////////////////////////////////////////////////////////////////////
        //File Mask only used when -d or -s are used declared
        /////////////////////////////////////////////////////////////////////
        if (commandLine.hasOption("m")) {
            String[] maskStrings = commandLine.getOptionValues("m");
            // Masks are rejected unless -d or -s is also present, even when -f is given. Each mask
            // is passed to setFileMask in the order given on the command line.
            if(commandLine.hasOption("d") || commandLine.hasOption("s")) {
                for(String maskString:maskStrings) {
                    parameters.setFileMask(maskString);
                }
            }
            else
            {
                System.out.println("File Mask (-m) option can only be used with scan directory (-d) or Scan Directory & Sub-Directory (-s) options");
                throw new Exception("File Mask (-m) option can only be used with scan directory (-d) or Scan Directory & Sub-Directory (-s) options");
            }
        }

        /////////////////////////////////////////////////////////////////////
        //Preserve file path. PP option used
        /////////////////////////////////////////////////////////////////////
        if (commandLine.hasOption("pp")) {
            // -pp means matching on the full path, so filename-only matching is turned off;
            // without -pp it is on.
            parameters.setMatchOnFilenameOnly(Boolean.FALSE);
        }
        else {
            parameters.setMatchOnFilenameOnly(Boolean.TRUE);
        }

        /////////////////////////////////////////////////////////////////////
        //Concurrent Connections
        /////////////////////////////////////////////////////////////////////
        if (commandLine.hasOption("con")) {
            try {
                // Only non-numeric text such as "five" is rejected here; any integer value is
                // stored as given.
                int uploadExecutorThreads = Integer.parseInt(commandLine.getOptionValue("con"));
                parameters.setUploadExecutorThreads(uploadExecutorThreads);
            } catch (NumberFormatException exc) {
                System.out.println("Not a valid concurrent upload transmissions value " + commandLine.getOptionValue("con"));
                throw new ParseException("Not a valid concurrent upload transmissions value " + commandLine.getOptionValue("con"));
            }
        }
        else {
            int cores = Runtime.getRuntime().availableProcessors();
            // The default thread count is the core count, capped at 5: 4 cores gives 4, while 6 or
            // 12 cores give 5.
            parameters.setUploadExecutorThreads(cores < 6? cores : 5);
        }

        /////////////////////////////////////////////////////////////////////
        //Set the upload speed limit
        /////////////////////////////////////////////////////////////////////
        if (commandLine.hasOption("usl")) {
            try {
                // Only non-numeric text such as "1.5" or "fast" is rejected; the value is kept in
                // kb/s as the help text describes.
                int speedLimit = Integer.parseInt(commandLine.getOptionValue("usl"));
                parameters.setSpeedLimit(speedLimit);
            } catch (NumberFormatException exc) {
                System.out.println("Not a valid Upload Speed Limit value " + commandLine.getOptionValue("usl"));
                throw new ParseException("Not a valid Upload Speed Limit value " + commandLine.getOptionValue("usl"));
            }
        }
        else {
            // 0 is stored when -usl is absent; the help text calls that default unlimited.
            parameters.setSpeedLimit(0);
        }
        

        return parameters;
    }

    @Override
    public Boolean assertValidFileImportOptionSpecified() {
        
        // Reads the command line parsed in the constructor. It returns true when at least one of
        // -f, -d or -s appeared, and main uses it to refuse a run with nothing to import.
        if(!commandLine.hasOption("f") && !commandLine.hasOption("d") && !commandLine.hasOption("s")) {
            return Boolean.FALSE;
        }
        
        return Boolean.TRUE;               
    }

    @Override
    public String getRestHost() {
        // Read from SpacialUtils on each call, so it reflects any environment picked by a :s or :l
        // username suffix during validation.
        return SpacialUtils.getHost();
    }

    @Override
    public int getRestPort() {
        // Like getRestHost, read from SpacialUtils on each call, after any suffix-driven
        // environment switch.
        return SpacialUtils.getPort();
    }

}
