/*
 * Copies only the key and name of a Jira project into a new project bean and leaves out all other
 * project data.
 */
package com.quatatia.salesforce.rest.beans;

import com.atlassian.jira.project.Project;

public class ZProjectBeanFactory {

	public ZProjectBeanFactory() {
	}

    /**
     * Returns a new bean on each call.
     */
    public ZProjectBean createProject(Project project) {
        ZProjectBean projectBean = new ZProjectBean();
        projectBean.setKey(project.getKey());
        projectBean.setName(project.getName());
        return projectBean;
    }
}
