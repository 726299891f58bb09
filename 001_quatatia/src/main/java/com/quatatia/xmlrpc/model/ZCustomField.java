package com.quatatia.xmlrpc.model;

import com.quatatia.zslayer.jira.listerner.ZJiraListenerConstants;

import java.util.List;
import java.util.Map;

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
     * The stored list may be any List implementation, such as a Vector, as accepted by
     * setValues.
     */
    @SuppressWarnings("unchecked")
    public List<String> getValues() {
        return (List<String>) this.get(ZJiraListenerConstants.VALUES);
    }

    public void setValues(List<String> values) {
        this.put(ZJiraListenerConstants.VALUES, values);
    }
}
