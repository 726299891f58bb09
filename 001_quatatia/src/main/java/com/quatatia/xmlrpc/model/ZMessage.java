/*
 * Carries a message and a status in a Hashtable, reusing issue key names: the message goes under
 * "description" and the status under "key". getMessage and getStatus read back exactly what the
 * setters wrote.
 */
package com.quatatia.xmlrpc.model;

import com.quatatia.zslayer.jira.listerner.ZJiraListenerConstants;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

public class ZMessage extends Hashtable<String, Object> implements Serializable {
    public ZMessage() {
        super();
    }

    public ZMessage(Map<String, Object> hashObject) {
        super(hashObject);
    }

    /**
     * Accepts any object, though Hashtable still rejects null.
     */
    public void setMessage(Object message) {
        this.put(ZJiraListenerConstants.DESCRIPTION, message);
    }

    public Object getMessage() {
        return this.get(ZJiraListenerConstants.DESCRIPTION);
    }

    public void setStatus(String status) {
        this.put(ZJiraListenerConstants.KEY, status);
    }

    public String getStatus() {
        return (String) this.get(ZJiraListenerConstants.KEY);
    }
}
