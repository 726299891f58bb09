/*
 * Reads the Salesforce org id that the caller sends in the Z-Org-Id request header.
 */
package com.quatatia.salesforce.rest.util;

import jakarta.servlet.http.HttpServletRequest;

public class URIParamsUtil {

	public static String getSFOrgIDHeader(final HttpServletRequest servletRequest) {
		return servletRequest.getHeader("Z-Org-Id");
	}

}
