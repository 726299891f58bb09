package com.quatatia.salesforce.jira.service.exception;

/**
 * Checked exception for an uploaded file that can't be read.
 */
public class FileUploadException extends Exception {

    public FileUploadException(String message) {
        super(message);
    }

}
