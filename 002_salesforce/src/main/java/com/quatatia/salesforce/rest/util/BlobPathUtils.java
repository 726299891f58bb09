/*
 * Accepts a blob path only if the whole string is a /services/data/v<version>.0/ path ending in a
 * feed, ContentVersion, Attachment or Document binary field, or a connect files content path. Each
 * of these forms carries a 15 to 18 character alphanumeric id.
 */
package com.quatatia.salesforce.rest.util;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class BlobPathUtils {

	private static final String OBJECT_ID_REGEX = "[0-9a-zA-Z]{15,18}";
	private static final String FEED_DATA_PATH_REGEX = "(FeedItem|[\\p{Lower}\\p{Upper}_\\d]+Feed)+/" + OBJECT_ID_REGEX + "/ContentData";
	private static final String VERSION_DATA_PATH_REGEX = "ContentVersion/" + OBJECT_ID_REGEX + "/VersionData";
	private static final String BODY_PATH_REGEX = "(Attachment|Document)/" + OBJECT_ID_REGEX + "/(B|b)ody";
	private static final String SOBJECTS_PATH_REGEX = "sobjects/(" + FEED_DATA_PATH_REGEX + "|" + VERSION_DATA_PATH_REGEX + "|" + BODY_PATH_REGEX + ")";
	/**
	 * The lazy .*? after content lets any suffix follow the id's content segment.
	 */
	private static final String CONNECT_PATH_REGEX = "connect/files/" + OBJECT_ID_REGEX + "/content.*?";
	private static final String BLOBPATH_REGEX = "^/services/data/v[0-9]{2,}.0/(" + SOBJECTS_PATH_REGEX + "|" + CONNECT_PATH_REGEX + ")$";
	
	private static final Pattern pattern = Pattern.compile(BLOBPATH_REGEX);
	
	public static boolean validate(String blobPath) {
		// Null, empty and whitespace-only paths are rejected before any matching.
		if (StringUtils.isBlank(blobPath)) {
			return false;
		}
		
		return pattern.matcher(blobPath).matches();
	}
	
}
