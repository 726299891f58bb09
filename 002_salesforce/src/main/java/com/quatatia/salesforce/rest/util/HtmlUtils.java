/*
 * Turns HTML into trimmed plain text. It first replaces the content of each link that wraps an
 * image with the last path segment of the link's href. It then renders the edited markup with "\n"
 * line breaks and with link URLs included.
 */
package com.quatatia.salesforce.rest.util;

import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Source;

public class HtmlUtils {

	/**
	 * Convert HTML to plain text
	 */
	public static String htmlToText(String html) {

		Source source = new Source(html);
		OutputDocument outputDocument = new OutputDocument(source);

		List<Element> atags = source.getAllElements("a");
		if (atags != null && atags.size() > 0) {
			for (Element atag : atags) {
				Element image = atag.getFirstElement("img");
				if (image != null) {
					String href = atag.getAttributeValue("href");
					if (href != null && href.contains("/")) {
						String filename = href.substring(href.lastIndexOf("/")+1);
						// For example, href "/files/a.png" gives "a.png". An href with no slash
						// leaves that link unchanged.
						outputDocument.replace(atag.getContent(), filename);
					}
				}
			}
		}
		String newBody =  outputDocument.toString();
		Source newSource = new Source(newBody);

		String bodyText = newSource
				.getRenderer()
				.setNewLine("\n")
				.setIncludeHyperlinkURLs(true)
				.toString();

		return bodyText.trim();
	}

}
