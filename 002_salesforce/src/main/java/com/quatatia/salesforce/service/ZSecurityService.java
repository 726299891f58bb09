/*
 * Declares string encryption and decryption bound to associated data; encrypt throws the standard
 * security exception, decrypt the project-specific one.
 */
package com.quatatia.salesforce.service;

import com.quatatia.salesforce.service.exception.ZGeneralSecurityException;

import java.security.GeneralSecurityException;

public interface ZSecurityService {

    String encrypt(String clearText, String associatedData) throws GeneralSecurityException;

    String decrypt(String encryptedText, String associatedData) throws ZGeneralSecurityException;
}
