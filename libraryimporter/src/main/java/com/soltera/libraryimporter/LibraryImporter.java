/*
 * Runs the library import from the command line. It parses and validates the arguments through
 * ImportUtilCliParameterHandler, authenticates the user against the station, and checks for import
 * permission and at least one import source. It then sends two usage events to the metrics
 * service, runs the file import, and optionally writes playlist files. Every failure, including
 * one from the import or export, is logged and ends the process with status -1, and success exits
 * with 0.
 */
package com.soltera.libraryimporter;

import com.google.gson.GsonBuilder;
import com.soltera.azure.rest.models.Station;
import com.soltera.httputils.MetricsApiHandler;
import com.soltera.utils.AuthenticationHandler;
import com.soltera.utils.AzureResourcePermissions;
import com.soltera.utils.FileImportHandler;
import com.soltera.utils.PlaylistExportHandler;
import com.soltera.utils.SpacialUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LibraryImporter {
    private final static Logger LOGGER = LogManager.getLogger(LibraryImporter.class.getName());

    public static void main(String[] args) {

        try {
            // Construction parses and validates everything and may exit the process itself for
            // help, version or -xenv; on bad input it throws and the outer catch exits with -1.
            ImportUtilCliParameterHandler parameterHandler = new ImportUtilCliParameterHandler(args);
            
            // The station id is converted with intValue for this call. Host and port are read
            // after validation, so a :s or :l username suffix has already chosen the environment.
            Station loggedInStation = AuthenticationHandler.authenticateUserAndStation(parameterHandler.getParameters().getStationIdValue().intValue(), parameterHandler.getParameters().getLoginUsernameValue(), parameterHandler.getParameters().getLoginPasswordValue(), parameterHandler.getRestHost(), parameterHandler.getRestPort(), "LibraryImporter");

            // A null station from authentication is reported as permission denied for the given
            // station id.
            if(loggedInStation == null) {
                System.out.println(String.format("Permission Denied: The station Id that was provided does not match or you do not permission to edit this station %s", parameterHandler.getParameters().getStationIdValue()));
                throw new Exception(String.format("Permission Denied: The station Id that was provided does not match or you do not permission to edit this station %s", parameterHandler.getParameters().getStationIdValue()));
            }
            
            LOGGER.info("Authentication successful");

            System.out.println("Authentication successful");

            /*********************************************************************************
             * Assert valid authorize 
             *********************************************************************************/
            if(!AuthenticationHandler.isOwnerOrHasPermission(loggedInStation, AzureResourcePermissions.IMPORT_MEDIA)) {
                // A false result from isOwnerOrHasPermission for IMPORT_MEDIA stops the run before
                // anything is imported.
                System.out.println(String.format("Login failed for station %s", parameterHandler.getParameters().getStationIdValue()));
                throw new Exception(String.format("Login failed for station %s", parameterHandler.getParameters().getStationIdValue()));
            }

            // Checked after authentication, so a run with none of -f, -d or -s still contacts the
            // server first.
            if(!parameterHandler.assertValidFileImportOptionSpecified()) {
                System.out.println("At least one file to import needs to be specified. See help documentation for more information");
                throw new Exception("At least one file to import needs to be specified. See help documentation for more information");
            }

            /*********************************************************************************
             * Log usage to metrics service
             *********************************************************************************/
            // Mask the login details so the password is not sent with the usage event
            String[] loggedArgs = args.clone();
            // The loop stops one short of the end so that i + 1 stays in range: ["-l", "bob;pw",
            // "-i", "7"] becomes ["-l", "****", "-i", "7"]. Working on a clone leaves args
            // unchanged, and a trailing "-l" with no value is left as is.
            for (int i = 0; i < loggedArgs.length - 1; i++) {
                if ("-l".equals(loggedArgs[i])) {
                    loggedArgs[i + 1] = "****";
                }
            }

            // The masked arguments are sent as a JSON array; HTML escaping is disabled, so
            // characters such as < or = in paths stay literal.
            MetricsApiHandler.logUsageEvent(
                parameterHandler.getParameters().getStationIdValue(), 
                "LibraryImporter", 
                new GsonBuilder().disableHtmlEscaping().create().toJson(loggedArgs), 
                parameterHandler.getRestHost(), 
                parameterHandler.getRestPort(), 
                parameterHandler.getParameters().getLoginUsernameValue(), 
                parameterHandler.getParameters().getLoginPasswordValue()
            );

            // A second event records the tool version together with the username.
            MetricsApiHandler.logUsageEvent(
                parameterHandler.getParameters().getStationIdValue(), 
                "LibraryImporter -v", 
                String.format("%s is using version %s of the LibraryImporter tool.",parameterHandler.getParameters().getLoginUsernameValue(), SpacialUtils.getVersion()), 
                parameterHandler.getRestHost(), 
                parameterHandler.getRestPort(), 
                parameterHandler.getParameters().getLoginUsernameValue(), 
                parameterHandler.getParameters().getLoginPasswordValue()
            );
            
            FileImportHandler fileImportHandler = new FileImportHandler();
            try 
            {
                // An import failure skips the playlist export and exits with -1 below.
                fileImportHandler.handleFileImports(parameterHandler);
            } 
            catch (Exception ex) 
            {
                LOGGER.error(ex.getMessage(), ex);
                // Logged here with its stack trace, then rethrown so the outer catch logs the
                // message again and exits with -1.
                throw ex;
            }
            finally
            {
                fileImportHandler = null;
            }

            /*********************************************************************************
             * Optional if specified output an m3u playlist file of the provided files
             *********************************************************************************/
            if (parameterHandler.getParameters().getOutputFile() != null)
            {
                // Export runs only when -o was given, because the handler leaves the output file
                // null otherwise.
                PlaylistExportHandler playlistExportHandler = new PlaylistExportHandler(parameterHandler);
                try 
                {
                    // The main playlist is written from getFileValues to the output path. The
                    // failed list goes to the "-failed" path derived during validation, and only
                    // when it holds at least one entry.
                    playlistExportHandler.handlePlaylistExport(parameterHandler.getParameters().getFileValues(), parameterHandler.getParameters().getOutputFile());

                    if(parameterHandler.getParameters().getFileFailedValues().size() > 0 ) {
                        playlistExportHandler.handlePlaylistExport(parameterHandler.getParameters().getFileFailedValues(), parameterHandler.getParameters().getFailedOutputFile());
                    }
                }
                catch (Exception ex) 
                {
                    LOGGER.error(ex.getMessage(), ex);
                    throw ex;
                }
                finally
                {
                    playlistExportHandler = null;
                }
            }
        } catch (Exception e) {
            LOGGER.error("Application exception: " + e.getMessage());
            // Any exception, including the rethrown import or export errors, ends with status -1;
            // only the message is logged here.
            System.exit(-1);
        }

        // Reached only when nothing threw.
        System.exit(0);
    }

}
