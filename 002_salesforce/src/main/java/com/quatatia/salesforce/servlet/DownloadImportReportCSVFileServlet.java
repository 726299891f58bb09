/*
 * Sends a configured CSV import report to the browser as a file download in answer to a POST.
 * doPost first checks the XSRF token, then whether a user is logged in, then insists on an empty
 * body. Only after that does it read the report path from ZAppProperties and stream the file with
 * download headers.
 */
package com.quatatia.salesforce.servlet;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.XsrfInvocationChecker;
import com.atlassian.plugins.rest.api.security.annotation.AdminOnly;
import com.quatatia.salesforce.properties.ZAppProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

@AdminOnly
public class DownloadImportReportCSVFileServlet extends HttpServlet {

	private final Logger logger = Logger.getLogger(DownloadImportReportCSVFileServlet.class);

	/**
	 * This name is what the browser saves the file as; the file on disk can be named anything.
	 */
	private final String REPORT_FILENAME = "CsvImportReport.csv";
	private final ZAppProperties zAppProperties;

	private final JiraAuthenticationContext authenticationContext;
	private final XsrfInvocationChecker xsrfInvocationChecker;

	public DownloadImportReportCSVFileServlet(ZAppProperties zAppProperties, JiraAuthenticationContext jiraAuthenticationContext, XsrfInvocationChecker xsrfInvocationChecker) {
		this.zAppProperties = zAppProperties;
		this.authenticationContext = jiraAuthenticationContext;
		this.xsrfInvocationChecker = xsrfInvocationChecker;
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {

		// The token check runs before the login check, so a request without a valid token goes to
		// the missing-token page even when nobody is logged in.
		if (!xsrfInvocationChecker.checkWebRequestInvocation(req).isValid()) {
			String errorMsg = "Missing xsrf token.";
			logger.error(errorMsg);
			resp.sendRedirect(req.getContextPath() + "/secure/ZMissingSecurityToken.jspa");
			return;
		}

		if (!authenticationContext.isLoggedInUser()) {
			resp.sendRedirect(getLoginRedirectionPath(req));
			return;
		}

		// The whole body is read. Any non-empty body gets a 400, so only bodyless POSTs receive
		// the report.
		String body = IOUtils.toString(req.getReader());
		if (body != null && !body.isEmpty()) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		String filePath = zAppProperties.getImportReportPathname();

		// The client then gets an empty response with the default status.
		if (filePath == null || filePath.isEmpty()) {
			// No report configured, nothing to send
			return;
		}

		BufferedInputStream buf = null;
		ServletOutputStream stream = null;

		try {
			File file = new File(filePath);
			resp.setContentType("text/csv");
			resp.setHeader("Cache-Control", "max-age=30");
			resp.setHeader("Pragma", "No-cache");
			resp.setDateHeader("Expires", 0);
			// The attachment disposition makes browsers save the content rather than display it.
			resp.addHeader("Content-Disposition", "attachment; filename=" + REPORT_FILENAME);

			stream = resp.getOutputStream();

			FileInputStream input =new FileInputStream(file);
			buf = new BufferedInputStream(input);

			int readBytes = 0;

			// read() returns one byte at a time and -1 at end of file. The buffered wrapper avoids
			// a disk read per byte.
			while ((readBytes = buf.read()) != -1)
				stream.write(readBytes);

			resp.setContentLength((int) file.length());
			stream.flush();

		} catch (IOException ioe) {
			logger.error(ioe.getMessage());
			// Errors opening or reading the file are logged and answered with status 500.
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

		} finally {
			// The nested finally closes the input stream even if closing the output stream throws.
			try {
				if (stream != null) {
					stream.close();
				}
			} finally {
				if (buf != null) {
					buf.close();
				}
			}
		}
	}

	/**
	 * With context path "/jira" this yields "/jira/login.jsp".
	 */
	private String getLoginRedirectionPath(HttpServletRequest request) {
		return request.getContextPath() + "/login.jsp";
	}

}
