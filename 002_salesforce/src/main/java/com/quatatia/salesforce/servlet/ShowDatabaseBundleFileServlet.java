/*
 * Handles an admin POST that exports the add-on's data and configuration into two XML files, zips
 * them under fixed entry names, and then either streams the zip to the browser or leaves it in the
 * export folder under the Jira home. doPost runs its checks in this order: admin rights, XSRF
 * token, allowed parameters, and then the shared process slot, which keeps other processes from
 * running during the export. Once the export has started, each failure deletes the files that
 * exist so far and redirects to the data management page with an error message.
 */
package com.quatatia.salesforce.servlet;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.security.xsrf.XsrfInvocationChecker;
import com.atlassian.plugins.rest.api.security.annotation.AdminOnly;
import com.quatatia.salesforce.jira.backup.ZBackupManager;
import com.quatatia.salesforce.jira.backup.ZExporterStax;
import com.quatatia.salesforce.jira.service.CurrentUserContextService;
import com.quatatia.salesforce.service.ZSharedProcessService;
import com.quatatia.salesforce.service.ZSharedProcessService.ProcessType;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.CharEncoding;
import org.apache.log4j.Logger;

@AdminOnly
public class ShowDatabaseBundleFileServlet extends HttpServlet {

	Logger logger = Logger.getLogger(ShowDatabaseBundleFileServlet.class);
	private final CurrentUserContextService currentUserContextService;
	private final ZExporterStax zExporter;
	private final ZBackupManager zBackupManager;

	/**
	 * These are the entry names inside the zip, and they do not depend on the dated names of the
	 * exported files.
	 */
	public static String CONFIG_FILE_NAME  = "SalesforceJIRA_Configuration.xml";
	public static String ENTITIES_FILE_NAME = "SalesforceJIRA_Entities.xml";

	private final XsrfInvocationChecker xsrfInvocationChecker;

	private final ZSharedProcessService sharedProcessService;

	public ShowDatabaseBundleFileServlet(CurrentUserContextService currentUserContextService, ZExporterStax zExporter, ZBackupManager zBackupManager,
			XsrfInvocationChecker xsrfInvocationChecker, ZSharedProcessService sharedProcessService) {

		this.currentUserContextService = currentUserContextService;
		this.zExporter = zExporter;
		this.zBackupManager=zBackupManager;
		this.xsrfInvocationChecker=xsrfInvocationChecker ;
		this.sharedProcessService = sharedProcessService ;

	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		// A non-admin gets an HTML page with status 400, not a redirect, and nothing is exported.
		if(!currentUserContextService.isAdmin()){
			String message = "You are not allowed to use this resource.";
			logger.error(message);
			buildBadRequestMessage(resp, message);
			return;
		}

		if(!xsrfInvocationChecker.checkWebRequestInvocation(req).isValid()){
			String errorMsg = "Missing xsrf token.";
			logger.error(errorMsg);
			resp.sendRedirect(req.getContextPath() + "/secure/ZMissingSecurityToken.jspa");
			return;
		}

		Map parameters = req.getParameterMap();

		// Only the atl_token and download parameters are accepted
		if(parameters.size() > 2 || (parameters.size() == 2 && !(parameters.containsKey("atl_token") && parameters.containsKey("download")))){
			String message = "Failed to generate Backup data. Invalid parameters.";
			logger.error(message);
			buildBadRequestMessage(resp, message);
			return;
		}

		String redirectUrl = req.getContextPath() + "/secure/ZSalesforceDataManagement.jspa";

		// This returns false when another process is running, and then no export is attempted.
		if(!sharedProcessService.checkRunningProcessAndSet(false, true)) {
			resp.sendRedirect(redirectUrl + "?errorMsg="+"Can't Backup Data. Another process is being executed. ");
			return;
		}
		sharedProcessService.start(ProcessType.EXPORT_XML, ProcessType.EXPORT_XML);

		String downloadParameter = req.getParameter("download");
		boolean download = false;
		if(downloadParameter != null){
			// Boolean parsing gives true only for "true" in any case. Any other value gives false,
			// so the zip is kept on the server instead of being downloaded.
			download = new Boolean(downloadParameter);
		}

		// The same yyyyMMdd_HHmmss stamp names both the entities file and the zip, so the two
		// match.
		String dateFormat= new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String filename= "SalesforceJIRA_AOs_"+ dateFormat+".xml";
		String zipFileName= "SalesforceJIRA_Backup_"+ dateFormat;

		logger.info("Running Salesforce Data Backup...");
		long startTime = System.currentTimeMillis();

		File outfile = null;
		try {
			outfile = zExporter.exportBundle(filename);
			// The process slot is released as soon as the bundle export ends, so the configuration
			// export and the zipping run without holding it.
			sharedProcessService.setRunningProcess(false);
			sharedProcessService.finish(ProcessType.EXPORT_XML);

		} catch (Exception e) {
			// The slot is released on failure too, so a failed export does not block later
			// processes.
			sharedProcessService.setRunningProcess(false);
			sharedProcessService.finish(ProcessType.EXPORT_XML);
			logger.error("Error while backing up data: "+e.getMessage(), e);
			e.printStackTrace();
			if(outfile != null && outfile.exists())
				outfile.delete();
			resp.sendRedirect(redirectUrl + "?errorMsg="+"Can't Backup Data.");
			return;
		}

		// The timestamp is taken again, so it can differ from the zip's stamp. Inside the zip this
		// file is stored as CONFIG_FILE_NAME anyway.
		String fileNameConfig = "SalesforceJira_AOs_"+new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())+".xml";
		File outfileConfig = null ;
		try {
			outfileConfig = zExporter.exportConfiguration(fileNameConfig);
		} catch (Exception e) {
			logger.error("Error while backing up configuration: "+e.getMessage());
			e.printStackTrace();
			if(outfile != null && outfile.exists())
				outfile.delete();
			if(outfileConfig != null && outfileConfig.exists())
				outfileConfig.delete();
			resp.sendRedirect(redirectUrl + "?errorMsg="+"Can't Backup Configuration.");
			return;
		}

		File zipFile = null;
		try {

			// With download, the zip is a temporary file from the backup manager. Otherwise it
			// goes to <home>/export/<zipFileName>.zip and stays there after the request.
			if (download) {
				zipFile = zBackupManager.createTempZipFile(zipFileName);
			} else {
				String zipPathExport = getDefaultExportPath()+"/"+zipFileName+".zip";
				zipFile = new File(zipPathExport);
			}

			// Files and entry names are paired by position: the entities export becomes
			// ENTITIES_FILE_NAME and the configuration export becomes CONFIG_FILE_NAME.
			zBackupManager.zipFileListWithCustomNames(Arrays.asList(outfile, outfileConfig),
					Arrays.asList(ENTITIES_FILE_NAME, CONFIG_FILE_NAME), zipFile);

		} catch (Exception e) {
			logger.error("Error while backing up data: " + e.getMessage() + " zipFile: " + zipFile);
			if (outfile != null && outfile.exists()) {
				outfile.delete();
			}
			if (outfileConfig != null && outfileConfig.exists()) {
				outfileConfig.delete();
			}
			if (zipFile != null && zipFile.exists()) {
				zipFile.delete();
			}
			resp.sendRedirect(redirectUrl + "?errorMsg="+"Can't Backup Data.");
			return;
		}


		logger.info("Data backed up in: "+zBackupManager.formatInterval(System.currentTimeMillis() - startTime));
		logger.info("Salesforce Data Backup has finished.");

		if(download){

			ServletOutputStream stream = null;
			BufferedInputStream buf = null;

			try{
				resp.setContentType("application/zip");
				resp.setHeader("Cache-Control", "max-age=30");
				resp.setHeader("Pragma", "No-cache");
				resp.setDateHeader("Expires", 0);
				resp.addHeader("Content-Disposition","attachment; filename="+zipFileName+".zip");
				// The content length is set from the zip's size on disk before any bytes are
				// written.
				resp.setContentLength((int)zipFile.length());

				stream = resp.getOutputStream();
				FileInputStream input = new FileInputStream(zipFile);
				buf = new BufferedInputStream(input);
				int readBytes = 0;
				// The copy reads one byte at a time through the buffered stream until read returns
				// -1 at end of file.
				while((readBytes = buf.read()) != -1)
					stream.write(readBytes);

				stream.flush();
			}catch(IOException ioe){
				// A streaming IOException is only logged. The finally block still removes every
				// file.
				logger.error(ioe.getMessage());
			}finally{
				// In download mode all three files are deleted whether streaming succeeds or
				// fails, so nothing is left on disk.
				if(zipFile != null && zipFile.exists())
					zipFile.delete();
				if(outfile != null && outfile.exists())
					outfile.delete();
				if(outfileConfig != null && outfileConfig.exists())
					outfileConfig.delete();
				// The nested try closes buf even when closing the output stream throws.
				try {
					if(stream != null)
						stream.close();
				} finally {
					if(buf != null)
						buf.close();
				}
			}
		}else{
			// In server mode only the two XML files are removed, and the zip stays in the export
			// folder.
			if(outfile != null && outfile.exists())
				outfile.delete();
			if(outfileConfig != null && outfileConfig.exists())
				outfileConfig.delete();

			// The message holds a file path, so it is URL-encoded as UTF-8 before it goes into the
			// query string.
			resp.sendRedirect(redirectUrl + "?msg="+ URLEncoder.encode("Data successfully backed up to: "+zipFile.getAbsolutePath(), CharEncoding.UTF_8));
		}
	}

	private void buildBadRequestMessage(HttpServletResponse httpServletResponse, String message) throws IOException{
		buildMessage(httpServletResponse, HttpServletResponse.SC_BAD_REQUEST, message);
	}

	private void buildForbiddenMessage(HttpServletResponse httpServletResponse, String message) throws IOException{
		buildMessage(httpServletResponse, HttpServletResponse.SC_FORBIDDEN, message);
	}

	/**
	 * Sets the status code and writes a page meant for the atl.popup decorator. The writer is
	 * closed afterwards, so nothing more can be added to the response.
	 */
	private void buildMessage(HttpServletResponse httpServletResponse, int statusCode, String message) throws IOException {
		String html = "<html><head><title>Oops, It seems something went wrong</title>"
				+ "<content tag='no-page-header'>true</content><meta name='decorator' content='atl.popup'/></head><body>"
				+ "<div id='page'><section id='content' role='main'><center><h2>Oops, It seems something went wrong</h2><h3><b>Add-on Message</b></h3>"
				+ "<table><tbody><tr><td><b>Warning:</b></td><td>"+message+"</td></tr></tbody></table></center></section></div></body></html>";

		httpServletResponse.setStatus(statusCode);
		httpServletResponse.getWriter().write(html);
		httpServletResponse.getWriter().flush();
		httpServletResponse.getWriter().close();
	}

	public String getDefaultExportPath () {
		// The path is looked up from the Jira home on each call, and "/export" is appended to it.
		return ComponentAccessor.getComponentOfType(JiraHome.class).getHomePath()+"/export";
	}

	public ZBackupManager getzBackupManager() {
		return zBackupManager;
	}

	public ZExporterStax getzExporter() {
		return zExporter;
	}
}
