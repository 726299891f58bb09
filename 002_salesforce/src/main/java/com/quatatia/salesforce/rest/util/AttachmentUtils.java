/*
 * Builds Salesforce REST paths for downloading attachment content, and rewrites the img tags of an
 * HTML body so that each one pointing at a known attachment loads through a Jira servlet.
 * replaceSrcImages first parses the body with Jsoup and collects img elements keyed by the file id
 * found in their src, optionally inserting a Show Image button before each one. It then walks the
 * supplied attachment maps. For each attachment whose full id or 15-character prefix matches a
 * collected image, it blanks src and stores the signed servlet URL in data-src. The one piece of
 * shared state is a HashUtils instance that produces the token for each link.
 */
package com.quatatia.salesforce.rest.util;

import com.atlassian.streams.api.common.uri.Uri;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.ObjectIdInputValidator;
import com.quatatia.salesforce.validators.ObjectNameInputValidator;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public class AttachmentUtils {
	public static String EMAIL_LABEL = "email";
	public static String FEED_LABEL = "feed";
	public static String FEED_COMMENT_LABEL = "feed_comment";

	/**
	 * Produces the token placed in each rewritten image URL from the instance, issue, entity and
	 * attachment details.
	 */
	private final HashUtils hashUtils = new HashUtils();

	/**
	 * A new ObjectIdInputValidator is made on each call; composeBlobpath needs both this check and
	 * the object-name check to pass.
	 */
	private boolean validateId(String id) {
		InputValidator idValidator = new ObjectIdInputValidator();
		return idValidator.validate(id);
	}

	/**
	 * A name must first pass ObjectNameInputValidator and then match one of four source kinds.
	 * ContentVersion, Attachment and Document match in any case, but file matches only in
	 * lowercase, because it is compared with equals.
	 */
	public boolean validateAttachmentSourceObject(String sObjName) {
		InputValidator objectNameInputValidator = new ObjectNameInputValidator();
		if (!objectNameInputValidator.validate(sObjName)) {
			return false;
		}
		return sObjName.equalsIgnoreCase("ContentVersion") || sObjName.equalsIgnoreCase("Attachment") || sObjName.equals("file") || sObjName.equalsIgnoreCase("Document");
	}

	/**
	 * Returns the REST path to the raw content of the record, or null when the object name or the
	 * id fails validation. For example, once validation passes, ("attachment", id) matches the
	 * case-insensitive Attachment branch and yields
	 * /services/data/v56.0/sobjects/Attachment/{id}/body.
	 */
	public String composeBlobpath(String sObjName, String id) {
		if (validateAttachmentSourceObject(sObjName) && validateId(id)) {
			String blobpath = null;
			if (sObjName.equalsIgnoreCase("file")) {
				blobpath = "/services/data/v56.0/connect/files/" + id + "/content";
			} else if (sObjName.equalsIgnoreCase("ContentVersion")) {
				blobpath = "/services/data/v56.0/sobjects/ContentVersion/" + id +	"/VersionData";
			} else if (sObjName.equalsIgnoreCase("Attachment")) {
				blobpath = "/services/data/v56.0/sobjects/Attachment/" + id + "/body";
			} else if (sObjName.equalsIgnoreCase("Document")) {
				blobpath = "/services/data/v56.0/sobjects/Document/" + id + "/Body";
			} else {
				blobpath = "/services/data/v56.0/sobjects/Attachment/" + id + "/body";
			}
			return blobpath;
		}
		return null;
	}

	/**
	 * Returns the whole rewritten Jsoup document as a string. Each attachment map is read for the
	 * keys id, filename, contentType and sObjectName. Each id needs at least 15 characters,
	 * because its 15-character prefix is also tried, which lets a body that refers to an image by
	 * the short form of an id still match.
	 */
	public String replaceSrcImages(String orgId, String jiraBaseUrl, String sfInstance, String issueKey, String entityId, String body, List<Map<String, String>> attachments, boolean renderImages, String sourceTab) throws Exception {
		Document doc = Jsoup.parse(body);
		Elements elements = doc.getElementsByTag("img");
		Iterator<Element> it = elements.iterator();
		// Maps file id to img element. When two images share an id, the later one replaces the
		// earlier here, so only the later one is rewritten below, although both get a Show Image
		// button.
		Map<String, Element> imgs = new HashMap<String, Element>();
		while (it.hasNext()) {
			Element img = it.next();
			String src = img.attr("src");
			try {
				Uri uri = Uri.parse(src);
				// A file query parameter takes precedence; otherwise the id is taken from the path
				// after download/.
				String file = uri.getQueryParameter("file");

				String downloadUrlPart = "download/";
				if (file == null && src.contains(downloadUrlPart)) {
					int fileIdStart = src.indexOf(downloadUrlPart) + downloadUrlPart.length();
					// When src has no "?", the id runs to the end of src.
					int fileIdEnd = src.indexOf("?");
					if (fileIdEnd < 0) {
						fileIdEnd = src.length();
					}
					file = src.substring(fileIdStart, fileIdEnd);
				}

				// Images with no file id are left untouched and are not matched against
				// attachments.
				if (file != null && !file.isEmpty()) {
					imgs.put(file, img);
					if (renderImages) {
						Element showImageLink = new Element(Tag.valueOf("a"), "");
						// The element id joins the file id and sourceTab, so the same image shown
						// on several tabs gets a distinct button on each.
						showImageLink.attr("id", file + "_" + sourceTab + "_show_image");
						// Both arguments are escaped for a JavaScript string literal, so quotes
						// inside them cannot close the single-quoted arguments of showImage.
						showImageLink.attr("onClick", "showImage('" + StringEscapeUtils.escapeEcmaScript(file) + "','" + StringEscapeUtils.escapeEcmaScript(sourceTab) + "')");
						showImageLink.attr("class", "aui-button");
						showImageLink.attr("style", "margin-bottom:5px;");
						showImageLink.text("Show Image");
						// The button and then a line break go before the image, which puts the
						// button on its own line above it.
						img.before(showImageLink);
						img.before(new Element(Tag.valueOf("br"), ""));
					}
				}
			} catch (Exception e) {
				// A src that cannot be parsed only skips that image; the loop continues with the
				// rest.
				e.printStackTrace();
			}
		}
		for (Map<String, String> attachment : attachments) {
			String attachmentId = attachment.get("id");
			if (imgs.containsKey(attachmentId) || imgs.containsKey(attachmentId.substring(0, 15))) {
				String attachmentName = attachment.get("filename");
				String contentType = attachment.get("contentType");
				String sObjectName = attachment.get("sObjectName");
				// Attachment name, token, object name and content type are URL-encoded, while
				// orgId, attachment id, issue key and entity id are appended as given. atl_token
				// is left as the literal text {#atl_token#}.
				String newSrc = jiraBaseUrl + "/plugins/servlet/downloadSalesforceAttachment?orgId=" + orgId +
						"&attachmentId=" + attachmentId +
						"&attachmentName=" + URLEncoder.encode(attachmentName, "UTF-8") +
						"&token=" + URLEncoder.encode(hashUtils.hashAttachment(sfInstance, issueKey, entityId, attachmentId, attachmentName, contentType, sObjectName), "UTF-8") +
						"&sObjName=" + URLEncoder.encode(sObjectName, "UTF-8") +
						"&issueKey=" + issueKey +
						"&entityId=" + entityId +
						"&contentType=" + URLEncoder.encode(contentType, "UTF-8") +
						"&atl_token={#atl_token#}";
				// Prefers the full-id match and falls back to the 15-character prefix that passed
				// the check above.
				Element img = imgs.containsKey(attachmentId) ? imgs.get(attachmentId) : imgs.get(attachmentId.substring(0, 15));
				// With src emptied, the markup no longer loads the image directly; the servlet URL
				// is kept only in data-src.
				img.attr("src", "");
				img.attr("data-src", newSrc);
				// Alt text is wrapped in brackets, so logo becomes [logo], and the width and
				// height attributes are dropped.
				img.attr("alt", "[" + img.attr("alt") + "]");
				img.removeAttr("width");
				img.removeAttr("height");
			}
		}
		return doc.toString();
	}
}
