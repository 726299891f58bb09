/*
 * Collects string values for one field under the "values" key, keeping them in a Vector that
 * addValue creates on first use and getValues returns afterwards.
 */
package com.quatatia.xmlrpc.model;

import com.quatatia.zslayer.jira.listerner.ZJiraListenerConstants;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Field entity holding a collection of string values
 *
 */
public class ZFieldValue extends ZBaseEntity<String> implements Serializable {

    public ZFieldValue() {
        super();
    }

    public ZFieldValue(Hashtable<String, Object> object) {
        super(object);
    }

    @SuppressWarnings("unchecked")
    public void addValue(String value) {
        // The literal "values" equals VALUES, so getValues finds the Vector stored here;
        // addValue("a") then addValue("b") leaves [a, b].
        Collection<String> values = getValues();
        if (null == values) {
            values = new Vector<String>();
            put("values", values);
        }
        values.add(value);
    }

    @SuppressWarnings("unchecked")
    public Collection<String> getValues() {
        return (Collection<String>) this.get(ZJiraListenerConstants.VALUES);
    }
}
