package com.soltera.ui.model;

// Enum for upload status
public enum UploadStatus {
    FOUND, VALIDATING, UPLOADING, FAILED, SUCCESSFUL, DUPLICATE, VALID;

    // Override toString to make output lowercase
    @Override
    public String toString(){
        // This lowercase form becomes the task message in setStatus.
        return name().toLowerCase();
    }
}
