package com.quatatia.xmlrpc.model;

import java.io.Serializable;
import java.util.Map;

/**
 * Wrapper representing a JIRA Issue Type object
 *
 */
public class ZIssueType extends ZBaseEntity<String> implements Serializable {

    public ZIssueType() {

        super();
    }

    /**
     * All entries come from the map, so null keys or values throw NullPointerException.
     */
    public ZIssueType(Map<String, Object> map) {
        super(map);
    }
}
