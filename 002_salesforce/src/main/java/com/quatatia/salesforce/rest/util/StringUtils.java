/*
 * Splits and joins delimited strings, and fits a comment body plus a footer within a UTF-8 byte
 * limit. appendFooterAndTruncate uses getLastCompleteCharIndex so the body is cut only at a
 * character boundary.
 */
package com.quatatia.salesforce.rest.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class StringUtils {
	/**
	 * Puts separator only between values, never at the ends; an empty collection gives an empty
	 * string.
	 */
	public static String implode(Collection<String> array, String separator) {
		StringBuffer out = new StringBuffer();
		boolean first = true;
		for (String v : array) {
			if (first) {
				first = false;
			} else {
				out.append(separator);
			}
			out.append(v);
		}
		return out.toString();
	}

	/**
	 * separator is treated as a regular expression by split. Values are trimmed, blanks are
	 * dropped and duplicates merged, so "a, b,,a" split on "," gives {a, b}.
	 */
	public static Set<String> explodeRemovingRepeated(String array, String separator) {
		Set<String> v = new HashSet<String>();
		String values[]= array.split(separator);
		for (int i=0;i<values.length;i++) {
			String value = values[i].trim();
			if (!value.isEmpty()) {
				v.add(value);
			}
		}
		return v;
	}

	public static String appendFooterAndTruncate(String commentBody, String footer, String moreText, int maxBytes) {
		Charset charset = StandardCharsets.UTF_8;
		int moreLength = moreText.getBytes(charset).length;
		int footerLength = footer.getBytes(charset).length;
		// Lengths are counted in UTF-8 bytes, not characters; when body and footer fit, nothing is
		// cut.
		if (commentBody.getBytes(charset).length + footerLength <= maxBytes) {
			return commentBody + footer;
		}
		// Bytes left for the body once moreText and footer are reserved: a 100-byte limit with a
		// 10-byte footer and 3-byte moreText leaves 87.
		int maxLength = maxBytes - moreLength - footerLength;
		byte[] bytes = commentBody.getBytes(charset);
		byte[] truncatedBytes = Arrays.copyOf(bytes, maxLength);
		// Cutting at the lead byte of the last character in the kept bytes drops that whole
		// character, so no partial multi-byte sequence reaches new String.
		int lastCompleteCharIndex = getLastCompleteCharIndex(truncatedBytes);
		truncatedBytes = Arrays.copyOfRange(truncatedBytes, 0, lastCompleteCharIndex);
		String truncatedText = new String(truncatedBytes, charset);
		return truncatedText + moreText + footer;
	}

	// Walks back over UTF-8 continuation bytes to the start of the last character
	private static int getLastCompleteCharIndex(byte[] bytes) {
		int i = bytes.length - 1;
		// A continuation byte has the bit pattern 10xxxxxx; an ASCII byte or a lead byte ends the
		// walk.
		while ((bytes[i] & 0xC0) == 0x80) {
			i--;
		}
		return i;
	}
}
