/*
 * Holds the importer's UI settings and keeps each one in the java.util.prefs user node for this
 * package. The constructor loads every value with a default, and each setter writes the preference
 * before or after updating its field. Enum settings are stored as integer codes and mapped back by
 * scanning values(). An unmatched code leaves the field null, and the getters for import mode,
 * media type and destination type then return fixed fallbacks. clearState removes all stored keys
 * and blanks the fields.
 */
package com.soltera.libraryimporter;

import com.soltera.azure.rest.models.BlobInfo;
import com.soltera.azure.rest.models.ImportDestination;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class UiState {

    /**
     * The node is chosen by this class's package, so the keys below live in that package's user
     * preferences node.
     */
    private final Preferences PREFS = Preferences.userNodeForPackage(UiState.class);
    private String username;
    private File lastDirectory;
    private Integer stationId;
    private BlobInfo.ImportMode importMode;
    private BlobInfo.MediaTypeEnum mediaType;
    private int concurrentConnections;
    private int speedLimit;
    private ImportDestination.DestinationType destinationType;
    private String destinationId;
    private boolean preserveFilePath;

    public UiState() {
        this.username = PREFS.get("username", "");

        final String lastDirectoryPref = PREFS.get("lastDirectory", "");
        File prefDirectory;
        // A stored path is used only if it still exists and is a directory. Otherwise
        // lastDirectory stays null.
        if (lastDirectoryPref != null && !lastDirectoryPref.isEmpty()
                && (prefDirectory = new File(lastDirectoryPref)).exists() && prefDirectory.isDirectory()) {
            this.lastDirectory = prefDirectory;
        }

        this.stationId = PREFS.getInt("stationId", 0);
        final int importModeCode = PREFS.getInt("importModeCode", 0);
        // The first constant whose code matches wins. For example, with nothing stored the code is
        // 0. If no ImportMode has code 0, importMode stays null and getImportMode returns
        // IgnoreDuplicates.
        for (BlobInfo.ImportMode value : BlobInfo.ImportMode.values()) {
            if (value.getCode() == importModeCode) {
                this.importMode = value;
                break;
            }
        }

        final int mediaTypeCode = PREFS.getInt("mediaTypeCode", 0);
        for (BlobInfo.MediaTypeEnum value : BlobInfo.MediaTypeEnum.values()) {
            if (value.getCode() == mediaTypeCode) {
                this.mediaType = value;
                break;
            }
        }

        // Without stored values this gives two concurrent connections and a speed limit of 0.
        this.concurrentConnections = PREFS.getInt("concurrentConnections", 2);
        this.speedLimit = PREFS.getInt("speedLimit", 0);

        this.destinationId = PREFS.get("destinationId", "");
        final int destinationCode = PREFS.getInt("destinationCode", 0);
        for (ImportDestination.DestinationType value : ImportDestination.DestinationType.values()) {
            if (value.getCode() == destinationCode) {
                this.destinationType = value;
                break;
            }
        }

        this.preserveFilePath = PREFS.getBoolean("preserveFilePath", false);
    }

    public void clearState() {
        try {
            // If clear throws, the assignments below are skipped and the fields keep their old
            // values. After a successful clear, the fields differ from what a fresh UiState would
            // load: for example, concurrentConnections is 0 rather than 2, and username is null
            // rather than an empty string.
            PREFS.clear();
            this.username = null;
            this.lastDirectory = null;
            this.stationId = null;
            this.importMode = null;
            this.mediaType = null;
            this.concurrentConnections = 0;
            this.speedLimit = 0;
            this.destinationType = null;
            this.destinationId = null;
            this.preserveFilePath = false;
        } catch (BackingStoreException ex) {
            Logger.getLogger(UiState.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
        // Preferences.put throws NullPointerException for a null value, and this happens after the
        // field is already set.
        PREFS.put("username", username);
    }

    public File getLastDirectory() {
        return this.lastDirectory;
    }

    public void setLastDirectory(File lastDirectory) {
        this.lastDirectory = lastDirectory;
        // lastDirectory must not be null, because its absolute path is stored.
        PREFS.put("lastDirectory", lastDirectory.getAbsolutePath());
    }

    public Integer getStationId() {
        return this.stationId;
    }

    public void setStationId(Integer stationId) {
        // Unboxing a null stationId throws here, before the field changes.
        PREFS.putInt("stationId", stationId);
        this.stationId = stationId;
    }

    public BlobInfo.ImportMode getImportMode() {
        // With no stored or matching code this falls back to IgnoreDuplicates. Media type and
        // destination type fall back the same way.
        return this.importMode != null ? this.importMode : BlobInfo.ImportMode.IgnoreDuplicates;
    }

    public void setImportMode(BlobInfo.ImportMode importMode) {
        PREFS.putInt("importModeCode", importMode.getCode());
        this.importMode = importMode;
    }

    public BlobInfo.MediaTypeEnum getMediaType() {
        return this.mediaType != null ? this.mediaType : BlobInfo.MediaTypeEnum.MUS;
    }

    public void setMediaType(BlobInfo.MediaTypeEnum mediaType) {
        PREFS.putInt("mediaTypeCode", mediaType.getCode());
        this.mediaType = mediaType;
    }

    public int getConcurrentConnections() {
        return this.concurrentConnections;
    }

    public void setConcurrentConnections(int concurrentConnections) {

        // The value is stored as given, and the constructor reads it back with 2 as the default.
        PREFS.putInt("concurrentConnections", concurrentConnections);
        this.concurrentConnections = concurrentConnections;
    }

    public int getSpeedLimit() {
        return this.speedLimit;
    }

    public void setSpeedLimit(int speedLimit) {
        PREFS.putInt("speedLimit", speedLimit);
        this.speedLimit = speedLimit;
    }

    public ImportDestination.DestinationType getDestinationType() {
        return this.destinationType != null ? this.destinationType : ImportDestination.DestinationType.Library;
    }

    public void setDestinationType(ImportDestination.DestinationType destinationType) {
        PREFS.putInt("destinationCode", destinationType.getCode());
        this.destinationType = destinationType;
    }

    public String getDestinationId() {
        return this.destinationId;
    }

    public void setDestinationId(String destinationId) {
        // Preferences.put throws NullPointerException for a null value, so destinationId must not
        // be null. The field is set after the write.
        PREFS.put("destinationId", destinationId);
        this.destinationId = destinationId;
    }

    public boolean isPreserveFilePath() {
        return this.preserveFilePath;
    }

    public void setPreserveFilePath(boolean preserveFilePath) {
        PREFS.putBoolean("preserveFilePath", preserveFilePath);
        this.preserveFilePath = preserveFilePath;
    }
}
