/*
 * Holds a JIRA version as a map, read and written through the id and name accessors it inherits.
 */
package com.quatatia.xmlrpc.model;

import java.io.Serializable;
import java.util.Map;

/**
 * Wrapper representing a JIRA Version object
 *
 */
public class ZVersion extends ZBaseEntity<String> implements Serializable {
    public ZVersion() {
        super();
    }

    public ZVersion(Map<String, Object> map) {
        super(map);
    }
}
