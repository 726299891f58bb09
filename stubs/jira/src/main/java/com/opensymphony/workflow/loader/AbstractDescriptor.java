// Stand-in for OSWorkflow's AbstractDescriptor: a configured element of a workflow.
package com.opensymphony.workflow.loader;

public abstract class AbstractDescriptor {
}
