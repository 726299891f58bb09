/*
 * Holds a JIRA resolution as a map, using only the inherited id and name accessors from
 * ZBaseEntity.
 */
package com.quatatia.xmlrpc.model;

import java.io.Serializable;
import java.util.Map;

/**
 * Wrapper representing a JIRA Resolution object
 *
 */
public class ZResolution extends ZBaseEntity<String> implements Serializable {

    public ZResolution() {
        super();
    }

    public ZResolution(Map<String, Object> map) {
        super(map);
    }
}
