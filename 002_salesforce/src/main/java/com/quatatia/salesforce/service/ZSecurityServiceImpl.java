/*
 * Implements the service by passing string bytes through the cipher returned by the injected
 * CryptoManager and carrying the ciphertext as Base64 text. Null input comes back as null on both
 * paths. Decrypt also returns empty text for empty input, and it logs any failure before wrapping
 * it in ZGeneralSecurityException.
 */
package com.quatatia.salesforce.service;

import com.quatatia.salesforce.service.exception.ZGeneralSecurityException;

import java.security.GeneralSecurityException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ZSecurityServiceImpl implements ZSecurityService {

    private final Logger logger = Logger.getLogger(getClass());

    private final CryptoManager cryptoManager;

    public ZSecurityServiceImpl(CryptoManager cryptoManager) throws GeneralSecurityException {
        this.cryptoManager = cryptoManager;
    }

    @Override
    public String encrypt(String plainText, String associatedData) throws GeneralSecurityException {
        if (plainText == null) {
            return null;
        }
        // A null associatedData throws NullPointerException here, because only plainText is
        // null-checked.
        return Base64.encodeBase64String(cryptoManager.getAead().encrypt(plainText.getBytes(), associatedData.getBytes()));
    }

    @Override
    public String decrypt(String cypherText, String associatedData) throws ZGeneralSecurityException {
        try {
            if (cypherText == null) {
                return null;
            } else if (StringUtils.isEmpty(cypherText)) {
                return "";
            }
            // Base64 is decoded first and then deciphered; a malformed or mismatched value is
            // caught below.
            return new String(cryptoManager.getAead().decrypt(Base64.decodeBase64(cypherText), associatedData.getBytes()));
        } catch (Exception e) {
            logger.error("Error decrypting value.", e);
            throw new ZGeneralSecurityException("Error decrypting value. Review Jira logs for more info.");
        }
    }
}
