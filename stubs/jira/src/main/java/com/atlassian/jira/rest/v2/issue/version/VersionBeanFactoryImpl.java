// Stand-in for Jira REST's VersionBeanFactoryImpl: versions as Jira's REST API writes them; the plug-in only makes one.
package com.atlassian.jira.rest.v2.issue.version;

import com.atlassian.jira.bc.project.version.VersionService;
import com.atlassian.jira.plugin.webfragment.SimpleLinkManager;
import com.atlassian.jira.rest.v2.issue.context.ContextUriInfo;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.DateFieldFormat;

public class VersionBeanFactoryImpl implements VersionBeanFactory {
    public VersionBeanFactoryImpl(
            VersionService versionService,
            ContextUriInfo contextUriInfo,
            DateFieldFormat dateFieldFormat,
            JiraAuthenticationContext jiraAuthenticationContext,
            SimpleLinkManager simpleLinkManager) {
    }
}
