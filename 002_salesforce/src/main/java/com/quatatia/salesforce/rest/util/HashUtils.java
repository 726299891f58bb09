/*
 * Produces a SHA-256 digest of an attachment's identifying fields and returns it Base64-encoded,
 * so the same seven inputs always give the same string.
 */
package com.quatatia.salesforce.rest.util;

import java.security.MessageDigest;

import org.apache.commons.codec.binary.Base64;

public class HashUtils {

    private String ALGORITHM = "SHA-256";

    public String hashAttachment(String sfInstance, String issueKey, String entityId, String attachmentId, String fileName, String contentType, String attachmentObjName) throws Exception
    {
        MessageDigest messageDigest = java.security.MessageDigest.getInstance(ALGORITHM);

        // The fields are joined with no separator, so different splits hash alike: "ab"+"c" and
        // "a"+"bc" give the same result.
        String content = sfInstance + issueKey  + entityId + attachmentId + fileName + contentType + attachmentObjName;

        messageDigest.update(content.getBytes("UTF-8"));

        byte[] digest = messageDigest.digest();

        return Base64.encodeBase64String(digest);

    }
}
