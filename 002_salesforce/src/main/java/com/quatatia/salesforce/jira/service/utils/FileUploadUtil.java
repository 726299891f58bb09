/*
 * Copies files uploaded through a WebWork multipart request into temporary files that are deleted
 * when the JVM exits. getUploadedFile walks the request's file fields and passes each one to
 * createTemporaryCopy, which builds the temp file name from a fixed prefix plus the caller's
 * action string.
 */
package com.quatatia.salesforce.jira.service.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;

import org.apache.log4j.Logger;

import webwork.multipart.MultiPartRequestWrapper;

public class FileUploadUtil {
    
    private static final Logger logger = Logger.getLogger(FileUploadUtil.class);
    
    private static final String TEMP_FILE_PREFIX = "TMP_FILE";

    public static File createTemporaryCopy(File sourceFile, String prefix) throws IOException {
        Path sourcePath = sourceFile.toPath();
        // The name starts with TMP_FILE_ followed by the action, for example TMP_FILE_import for
        // action import. Because the suffix is null, the JDK default .tmp suffix is used.
        Path tempFilePath = Files.createTempFile(String.format("%s_%s", TEMP_FILE_PREFIX, prefix), null);
        Files.copy(sourcePath, tempFilePath, StandardCopyOption.REPLACE_EXISTING);
        File tempFile = tempFilePath.toFile();
        tempFile.deleteOnExit();
        return tempFile;
    }    
    
    public static File getUploadedFile(MultiPartRequestWrapper multiWrapper, String action){
    	Enumeration enumeration;
    	String contentType, fileName;
    	File uploadedFile = null;
    	try {
    		// If getFileNames returns null, the loop never runs and null is returned.
    		for(enumeration = multiWrapper.getFileNames(); enumeration != null && enumeration.hasMoreElements();)
            {
                String inputValue = (String)enumeration.nextElement();
                contentType = multiWrapper.getContentType(inputValue);
                fileName = multiWrapper.getFilesystemName(inputValue);
                // Each field overwrites uploadedFile, so with several fields only the last copy is
                // returned. The earlier copies stay on disk until the JVM exits.
                uploadedFile = createTemporaryCopy(multiWrapper.getFile(inputValue), action);
                if (logger.isDebugEnabled()) {
                	logger.debug("Uploaded File: " + uploadedFile + " ContentType " + contentType + " FileName " + fileName);
                }
            }
    	} catch (Exception e) {
    		// Any failure ends the loop. The method then returns the copy made before the failure,
    		// or null.
    		logger.error("Error retrieving uploaded file.", e);
    	}
    	return uploadedFile;
    }
}
