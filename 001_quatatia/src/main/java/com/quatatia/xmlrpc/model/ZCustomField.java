package com.quatatia.xmlrpc.model;

import com.quatatia.zslayer.jira.listerner.ZJiraListenerConstants;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Represent a custom field object in Jira
 *
 */
public class ZCustomField extends ZBaseEntity<String> {

    public ZCustomField() {
        super();
    }

    public ZCustomField(Map<String, Object> map) {
        super(map);
    }

    /**
     * The stored list must be a Vector, or this cast throws ClassCastException, even though
     * setValues accepts any List.
     */
    @SuppressWarnings("unchecked")
    public List<String> getValues() {
        return (Vector<String>) this.get(ZJiraListenerConstants.VALUES);
    }

    public void setValues(List<String> values) {
        this.put(ZJiraListenerConstants.VALUES, values);
    }
}
