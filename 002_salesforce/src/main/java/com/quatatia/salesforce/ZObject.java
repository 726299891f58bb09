package com.quatatia.salesforce;

import org.apache.log4j.Logger;

public class ZObject {

    /**
     * Transient so the logger is never serialized; getLogger recreates it on first use.
     */
    private transient Logger logger = null;

    /**
     * Lazily creates the logger, since the transient field is not restored after deserialization.
     */
    public Logger getLogger() {
        return logger == null ? logger = Logger.getLogger(this.getClass()) : logger;
    }

}
