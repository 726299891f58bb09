/*
 * Holds a JIRA project as a map. Beyond the inherited id and name, it stores the project key under
 * "key", the same entry name ZAttachment uses for its file bytes.
 */
package com.quatatia.xmlrpc.model;

import com.quatatia.zslayer.jira.listerner.ZJiraListenerConstants;

import java.io.Serializable;
import java.util.Map;

/**
 * Object containing all information relative to a Project
 *
 */
public class ZProject extends ZBaseEntity<String> implements Serializable {

    public ZProject() {
        super();
    }

    public ZProject(Map<String, Object> map) {
        super(map);
    }

    public void setKey(String key) {
        this.put(ZJiraListenerConstants.KEY, key);
    }

    public String getKey() {
        return (String) this.get(ZJiraListenerConstants.KEY);
    }

}
