package com.quatatia.xmlrpc.model;

import com.quatatia.zslayer.jira.listerner.ZJiraListenerConstants;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

/**
 * Base Entity containing basic item information, ID and Name
 *
 */
public class ZBaseEntity<T> extends Hashtable<String, Object> implements Serializable {

    public ZBaseEntity() {
        super();
    }

    /**
     * Copies every entry. A null map, or a null key or value in it, throws NullPointerException
     * because Hashtable rejects nulls.
     */
    public ZBaseEntity(Map<String, Object> hashObject) {
        super();
        this.putAll(hashObject);
    }

    /**
     * Set the ID of the element
     */
    public void setID(T id) {
        this.put(ZJiraListenerConstants.ID, id);
    }

    /**
     * Get the ID of the element
     */
    public T getID() {
        // Unchecked cast: a stored value of the wrong type only fails where the caller uses the
        // result.
        return (T) this.get(ZJiraListenerConstants.ID);
    }

    /**
     * Get the Name of the element
     */
    public String getName() {
        // Reads "entityName", not the "name" constant, so a map filled under "name" gives null
        // here.
        return (String) this.get(ZJiraListenerConstants.ENTITY_NAME);
    }

    /**
     * Set the Name of the element
     */
    public void setName(String name) {
        this.put(ZJiraListenerConstants.ENTITY_NAME, name);
    }

}
