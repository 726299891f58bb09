/*
 * Copies a Jira project component's id, name, description and lead into a new ZComponentBean, with
 * the project name taken from the separate Project argument.
 */
package com.quatatia.salesforce.rest.beans;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.Project;

public class ZComponentBeanFactory
{
    public ZComponentBeanFactory()
    {
    }

    public ZComponentBean createComponent(final Project project, final ProjectComponent component)
    {
        final ZComponentBean componentBean = new ZComponentBean();

        // The numeric component id is stored as a decimal string, for example 10000 becomes
        // "10000".
        componentBean.setId(Long.toString(component.getId()));
        componentBean.setName(component.getName());
        componentBean.setDescription(component.getDescription());
        componentBean.setLeadUserName(component.getLead());
        componentBean.setProjectName(project.getName());

        return componentBean;
    }
}
