// Stand-in for OSWorkflow's ActionDescriptor: an action (transition) of a workflow, its id and name.
package com.opensymphony.workflow.loader;

public class ActionDescriptor extends AbstractDescriptor {
    private final int id;
    private final String name;

    public ActionDescriptor(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
