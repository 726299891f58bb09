package com.quatatia.salesforce.service;

import com.google.crypto.tink.Aead;

import java.security.GeneralSecurityException;

/**
 * Manages initialization and access to Crypto Primitives.
 */
public interface CryptoManager
{
    /**
     * Generate a new key and store it, unless a key already exists.
     * @throws Exception if an error occurs during the generation.
     */
    void generateNewKeyset()
            throws Exception;

    /**
     * Check if the crypto key exists.
     * @return true if the crypto key exists otherwise false.
     */
    boolean existsCryptoKey();

    /**
     * Get the Crypto primitive.
     * @return An Aead primitive.
     * @throws GeneralSecurityException when crypto handling goes wrong (usually in initialisation)
     */
    Aead getAead()
            throws GeneralSecurityException;
}
