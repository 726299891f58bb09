/*
 * Holds a JIRA priority as a map, read and written through the id and name accessors inherited
 * from ZBaseEntity.
 */
package com.quatatia.xmlrpc.model;

import java.io.Serializable;
import java.util.Map;

/**
 * Wrapper representing a JIRA Priority object
 *
 */
public class ZIssuePriority extends ZBaseEntity<String> implements Serializable {

    public ZIssuePriority() {
        super();
    }

    public ZIssuePriority(Map<String, Object> map) {
        super(map);
    }
}
