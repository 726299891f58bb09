/*
 * Holds a JIRA status as a map handled through the id and name accessors of ZBaseEntity.
 */
package com.quatatia.xmlrpc.model;

import java.io.Serializable;
import java.util.Map;

/**
 * Wrapper representing a JIRA Status object
 *
 */
public class ZStatus extends ZBaseEntity<String> implements Serializable {

    public ZStatus() {
        super();
    }

    public ZStatus(Map<String, Object> map) {
        super(map);
    }
}
