/*
 * Handles the Salesforce OAuth authorization redirect and passes its outcome to the Jira
 * Salesforce configuration page as query parameters. For an error response, only the escaped
 * description is forwarded. Otherwise the state string is parsed into key/value pairs and
 * re-encoded together with the authorization code.
 */
package com.quatatia.salesforce.servlet;

import com.atlassian.plugins.rest.api.security.annotation.AdminOnly;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@AdminOnly
public class OAuthServlet extends HttpServlet {

	private final Logger logger = Logger.getLogger(getClass());

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

		String error = request.getParameter("error");
		String queryParameter = "";
		if(StringUtils.isNotBlank(error)){
			String errorDescription = request.getParameter("error_description");
			logger.error("Failed to get authorization code. Salesforce response with error: "+error+" and error description:" + errorDescription);
			queryParameter = "?errorDescription=" + encode(errorDescription);
		} else {
			String state = request.getParameter("state");

			// The state is parsed like a query string: "sandbox=true&orgAlias=prod" gives
			// {sandbox=true, orgAlias=prod}. A pair such as "orgId=" maps to an empty value, and a
			// repeated key makes toMap throw IllegalStateException.
			Map<String, String> map = Arrays.stream(state.split("&"))
					.map(subString->subString.split("=")).collect(Collectors.toMap(params->params[0], params->params.length==1?"":params[1]));
			String code = request.getParameter("code");
			// Boolean.valueOf yields false for a missing or non-"true" sandbox value. orgId and
			// customDomain are appended only when present in the state.
			queryParameter = "?sandbox=" + Boolean.valueOf(map.get("sandbox")) + "&orgAlias=" + encode(map.get("orgAlias")) + "&code=" + encode(code) + (map.get("orgId") == null?"":"&orgId="+encode(map.get("orgId")))
					+ (map.get("customDomain") == null ? "" : "&customDomain=" + encode(map.get("customDomain")));
		}
		String contextPath = request.getContextPath();
		response.sendRedirect(contextPath+"/secure/ZConfigureSalesforce.jspa"+queryParameter);

	}

	/**
	 * String.valueOf turns a null value into the text "null" before encoding, and URLEncoder
	 * writes spaces as '+'.
	 */
	private static String encode(String value) {
		return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
	}
	


}
