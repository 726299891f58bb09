/*
 * Keeps one key entity through Active Objects. create rejects blank input, then refuses to insert
 * when any row already exists. read returns the lone row, returns null when there is none, and
 * throws if it finds more than one. Both methods use the same unfiltered select of every row.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.security.InvalidParameterException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.java.ao.DBParam;
import net.java.ao.Query;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.apache.commons.lang3.StringUtils.isBlank;

public class CryptoServiceImpl implements CryptoService {

    private final ActiveObjects ao;
    private final Lock locker;

    public CryptoServiceImpl(ActiveObjects ao) {
        this.ao = checkNotNull(ao);
        this.locker = new ReentrantLock();
    }

    @Override
    public ZCrypto create(String keyObj) {
        if (isBlank(keyObj)) {
            throw new InvalidParameterException("key object cannot be empty or null.");
        }

        // The lock covers the existence check and the insert. Without it, two calls on this
        // instance could both see an empty table and both insert.
        locker.lock();
        try {
            final ZCrypto[] results = find();
            if(results != null && results.length >0){
                throw new IllegalStateException("Already exists a key.");
            }

            return ao.create(ZCrypto.class,
                    new DBParam("KEY", keyObj));
        } finally {
            locker.unlock();
        }
    }

    @Override
    public ZCrypto read() {
        final ZCrypto[] results = find();
        if(results.length == 0 ) {
            return null;
        }
        if (results.length > 1) {
            throw new IllegalStateException("Impossible have multiple keys.");
        }
        return results[0];
    }
    
    private ZCrypto[] find(){
        return ao.find(ZCrypto.class, Query.select());
    }
}
