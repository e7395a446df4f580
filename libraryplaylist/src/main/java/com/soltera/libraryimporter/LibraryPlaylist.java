/*
 * Command-line entry point that imports playlist files into a station's library. It parses and
 * validates the arguments, authenticates the user against the station, and requires ownership or
 * the IMPORT_MEDIA permission. It then records two usage events and hands the parsed parameters to
 * PlaylistImportHandler. Any exception, whether from parsing, a failed check or the import, ends
 * up as one error line from CliOutputHandler, and main returns without rethrowing it.
 */
package com.soltera.libraryimporter;

import com.google.gson.GsonBuilder;
import com.soltera.azure.rest.models.Station;
import com.soltera.httputils.MetricsApiHandler;
import com.soltera.utils.AuthenticationHandler;
import com.soltera.utils.AzureResourcePermissions;
import com.soltera.utils.CliOutputHandler;
import com.soltera.utils.PlaylistImportHandler;
import com.soltera.utils.SpacialUtils;

/**
 * 
 * @Description: LibraryPlaylist imports a playlist file and adds to station
 *               library.
 * 
 */

public class LibraryPlaylist {

	public static void main(String[] args) {

		try {
			
			PlaylistUtilCliParameterHandler cliParameters = new PlaylistUtilCliParameterHandler(args);

			Station station = AuthenticationHandler.authenticateUserAndStation(
					cliParameters.getParameters().getStationIdValue().intValue(),
					cliParameters.getParameters().getLoginUsernameValue(),
					cliParameters.getParameters().getLoginPasswordValue(), cliParameters.getRestHost(),
					cliParameters.getRestPort(), "LibraryPlaylist");

			// A null station means authentication failed or the station ID did not match. The
			// message is printed here, then shown again by writeError in the catch below.
			if (station == null) {
				System.out.println(String.format(
						"Permission Denied: The station Id that was provided does not match or you do not permission to edit this station %s",
						cliParameters.getParameters().getStationIdValue()));
				throw new Exception(String.format(
						"Permission Denied: The station Id that was provided does not match or you do not permission to edit this station %s",
						cliParameters.getParameters().getStationIdValue()));
			}
			// Being authenticated is not enough: the user must own the station or hold the import
			// permission.
			if (!AuthenticationHandler.isOwnerOrHasPermission(station, AzureResourcePermissions.IMPORT_MEDIA)) {
				System.out.println(String.format("Login failed for station %s",
						cliParameters.getParameters().getStationIdValue()));
				throw new Exception(String.format("Login failed for station %s",
						cliParameters.getParameters().getStationIdValue()));
			}

			// Usage is only logged once authentication and the permission check have both passed.
			// The login details are masked so the password is not sent. HTML escaping is disabled
			// so the other arguments are recorded as typed.
			String[] loggedArgs = args.clone();
			// The loop stops one short of the end so that i + 1 is always in range. Example:
			// ["-l", "a;b", "-i", "5"] becomes ["-l", "****", "-i", "5"]. Only an argument exactly
			// equal to "-l" triggers masking.
			for (int i = 0; i < loggedArgs.length - 1; i++) {
				if ("-l".equals(loggedArgs[i])) {
					loggedArgs[i + 1] = "****";
				}
			}
			// The real username and password are still passed here as credentials for the metrics
			// call. Only the recorded argument text is masked.
			MetricsApiHandler.logUsageEvent(cliParameters.getParameters().getStationIdValue(), "PlaylistImport",
					new GsonBuilder().disableHtmlEscaping().create().toJson(loggedArgs),
					cliParameters.getRestHost(), cliParameters.getRestPort(),
					cliParameters.getParameters().getLoginUsernameValue(),
					cliParameters.getParameters().getLoginPasswordValue());

			// Log tool versioning
			MetricsApiHandler.logUsageEvent(cliParameters.getParameters().getStationIdValue(),
					"PlaylistImport -v",
					String.format("%s is using version %s of the PlaylistImport tool.",
							cliParameters.getParameters().getLoginUsernameValue(), SpacialUtils.getVersion()),
					cliParameters.getRestHost(), cliParameters.getRestPort(),
					cliParameters.getParameters().getLoginUsernameValue(),
					cliParameters.getParameters().getLoginPasswordValue());
			
			// The import only starts after both usage events have been sent.
			PlaylistImportHandler importHandler = new PlaylistImportHandler(cliParameters);
			importHandler.handlePlaylistImport();
			
		} catch (Exception e) {
			CliOutputHandler.writeError("Application exception: " + e.getMessage());
		}

	}
}
