package com.quatatia.xmlrpc.model;

import java.io.Serializable;
import java.util.Map;

/**
 * Specific reference to a ZAttachment in jira.
 * The file content is kept under the "key" entry and set using setFile() method.
 *
 */
public class ZAttachment extends ZBaseEntity<String> implements Serializable {

    public ZAttachment() {
        super();
    }

    public ZAttachment(Map<String, Object> hashObject) {
        super(hashObject);
    }

    /**
     * The bytes sit in the shared "key" entry; any other value stored there makes this cast throw
     * ClassCastException.
     */
    public byte[] getFile() {
        return (byte[]) get("key");
    }

    /**
     * A null file throws NullPointerException, because Hashtable rejects null values.
     */
    public void setFile(byte[] file) {
        put("key", file);
    }
}
