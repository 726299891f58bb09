/*
 * Copies uploaded files into the JVM temp directory under names that encode an action, and later
 * recognises such copies by their path. getUploadedFile walks a multipart request's file inputs
 * and copies each through createTemporaryCopy, whose TMP_FILE_<prefix> naming isUploadedFile then
 * checks.
 */
package com.quatatia.salesforce.jira.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;

import org.apache.log4j.Logger;

import webwork.multipart.MultiPartRequestWrapper;

public class FileUploadUtil {

	private static Logger logger = Logger.getLogger(FileUploadUtil.class);
	
	private static final String TEMP_FILE_PREFIX = "TMP_FILE";
	
	public static File createTemporaryCopy(File sourceFile, String prefix) throws IOException {
		Path sourcePath = sourceFile.toPath();
		
		// Names are TMP_FILE_ and the prefix, then a random part, and a null suffix gives .tmp, so
		// prefix import yields TMP_FILE_import<random>.tmp.
		Path tempFilePath = Files.createTempFile(String.format("%s_%s", TEMP_FILE_PREFIX, prefix), null);
		Files.copy(sourcePath, tempFilePath, StandardCopyOption.REPLACE_EXISTING);
		
		File tempFile = tempFilePath.toFile();
		// Copies are removed only when the JVM exits normally, so they pile up during a long run.
		tempFile.deleteOnExit();
		
		return tempFile;		
	}
	
	/**
	 * Whether the path, links resolved, names a copy made by createTemporaryCopy for the action, in
	 * temp storage. A path that cannot be resolved is not one.
	 */
	public static boolean isUploadedFile(String path, String action) {
		try {
			File file = new File(path).getCanonicalFile();
			// The parent must be exactly the canonical temp directory, so files in its
			// subdirectories never match.
			return new File(System.getProperty("java.io.tmpdir")).getCanonicalFile().equals(file.getParentFile())
					&& file.getName().startsWith(String.format("%s_%s", TEMP_FILE_PREFIX, action));
		} catch (IOException e) {
			return false;
		}
	}

	public static File getUploadedFile(MultiPartRequestWrapper multiWrapper, String action) {
		
		File uploadedFile = null;
		
		try {
			
			Enumeration enumeration = multiWrapper.getFileNames();
			
			while(enumeration != null && enumeration.hasMoreElements()) {
				String inputValue = (String) enumeration.nextElement();
				
				String contentType = multiWrapper.getContentType(inputValue);
				String fileName = multiWrapper.getFilesystemName(inputValue);
				
				// Each input overwrites uploadedFile, so with several inputs only the last copy is
				// returned and the earlier copies stay on disk.
				uploadedFile = createTemporaryCopy(multiWrapper.getFile(inputValue), action);
				
				if(logger.isDebugEnabled()) {
					logger.debug("Uploaded File: " + uploadedFile + " ContentType " + contentType + " FileName " + fileName);
				}
			}
			
		} catch(Exception exception) {
			// Failures are logged, not thrown, so the result is the last copy made before the
			// failure, or null.
			logger.error("Error retrieving uploaded file.", exception);
		}
		
		return uploadedFile;
	}
}
