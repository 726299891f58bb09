package com.quatatia.xmlrpc.model;

import java.io.Serializable;
import java.util.Map;

/**
 * Object containing all information relative to a Component
 *
 */
public class ZComponent extends ZBaseEntity<String> implements Serializable {

    public ZComponent() {
        super();
    }

    /**
     * Entries come straight from the map, so null keys or values throw as in ZBaseEntity.
     */
    public ZComponent(Map<String, Object> map) {
        super(map);
    }
}
