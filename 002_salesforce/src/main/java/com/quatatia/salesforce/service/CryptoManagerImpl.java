/*
 * Stores and loads one Tink AEAD keyset through CryptoService, so callers can get an Aead
 * primitive to encrypt and decrypt. generateNewKeyset creates an AES-128-GCM keyset and persists
 * it as cleartext JSON, but only when no record is stored yet. getAead reads and parses that
 * record on first use, then caches both the handle and its primitive for later calls. The
 * constructor registers the AEAD configuration, and this must happen before any keyset is
 * generated or turned into a primitive.
 */
package com.quatatia.salesforce.service;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.CleartextKeysetHandle;
import com.google.crypto.tink.JsonKeysetReader;
import com.google.crypto.tink.JsonKeysetWriter;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.aead.AeadConfig;
import com.google.crypto.tink.aead.AeadKeyTemplates;
import com.quatatia.salesforce.ao.CryptoService;
import com.quatatia.salesforce.ao.ZCrypto;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;

import org.apache.log4j.Logger;

public class CryptoManagerImpl implements CryptoManager {

    private final Logger logger = Logger.getLogger(this.getClass());

    private final CryptoService cryptoService;
    private KeysetHandle keysetHandle;
    private Aead aead;

    public CryptoManagerImpl(CryptoService cryptoService) throws GeneralSecurityException {
        this.cryptoService = cryptoService;
        // Registers Tink's AEAD key managers. Without this, both generateNew and getPrimitive fail
        // for the AES-GCM template.
        AeadConfig.register();
    }

    @Override
    public void generateNewKeyset() throws Exception {
        // An existing record is never overwritten; a second call only logs a warning.
        ZCrypto stored = cryptoService.read();
        if (stored == null) {
            logger.info("Generating new keyset...");
            KeysetHandle generatedKeyset = KeysetHandle.generateNew(AeadKeyTemplates.AES128_GCM);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // CleartextKeysetHandle writes the key material unencrypted. The stored string is
            // therefore the raw keyset JSON, converted to a String with the platform default
            // charset.
            CleartextKeysetHandle.write(generatedKeyset, JsonKeysetWriter.withOutputStream(stream));
            cryptoService.create(new String(stream.toByteArray()));
        } else {
            logger.warn("Already exists a keyset.");
        }
    }

    @Override
    public boolean existsCryptoKey() {
        ZCrypto stored = cryptoService.read();
        return stored != null;
    }

    @Override
    public Aead getAead() throws GeneralSecurityException {
        lazyLoadPrimitiveFromKeyset();
        return aead;
    }

    private void lazyLoadPrimitiveFromKeyset() throws GeneralSecurityException {
        // The stored keyset is read once and then cached for the life of this object. When reading
        // fails, keysetHandle stays null, so the next getAead call tries again.
        if (keysetHandle == null) {
            logger.info("Reading if exists a keyset...");
            keysetHandle = readStoredKeyset();
            if (keysetHandle == null) {
                throw new GeneralSecurityException("No stored keyset could be read.");
            }
            aead = keysetHandle.getPrimitive(Aead.class);
        }
    }

    /**
     * Returns null both when no record exists and when parsing fails. Parse errors are logged here
     * rather than thrown, so the caller only reports that no keyset could be read.
     */
    private KeysetHandle readStoredKeyset() {
        KeysetHandle result = null;
        try {
            ZCrypto stored = cryptoService.read();
            if (stored != null) {
                result = CleartextKeysetHandle.read(JsonKeysetReader.withString(stored.getKey()));
            }
        } catch (Exception e) {
            logger.warn("Cannot read stored key object.", e);
        }
        return result;
    }

}
