/*
 * Declares transactional creation and lookup of the single stored key entity.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.tx.Transactional;

@Transactional
public interface CryptoService {

    ZCrypto create(String keyObj);

    ZCrypto read();

}
