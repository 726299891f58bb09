/*
 * Holds a workflow action as a map whose id and name are reached through the accessors inherited
 * from ZBaseEntity.
 */
package com.quatatia.xmlrpc.model;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ZWorkflowAction extends ZBaseEntity<String> {

    private List<String> values = new Vector<String>();

    public ZWorkflowAction() {
        super();
    }

    public ZWorkflowAction(Map<String, Object> map) {
        super(map);
    }

}
