/*
 * Declares project-level Salesforce operations, keyed by a Salesforce context or a project id.
 * These react to renamed fix versions, affects versions and components, changed project keys and
 * deleted projects. Others bulk-sync a project's issues and report on that sync: issues to
 * process, remaining events, and the keys currently synchronizing, with a way to abort it.
 */
package com.quatatia.salesforce.service;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.quatatia.salesforce.ao.dtos.ZSfContext;

import java.util.Collection;

public interface ProjectNotifierService {

	void processFixVersionRename(ZSfContext zSfContext, Version version);

	void processAffectsVersionRename(ZSfContext zSfContext, Version version);

	void processComponentRename(ZSfContext zSfContext, ProjectComponent component);

	void processProjectKeyChange(Project project, Project oldProject, ZSalesforceAsyncService async);

	void processProjectIssuesSync(Long projectId);

	void processProjectDelete(ZSfContext zSfContext, Project project);

	int getTotalIssuesToProcess(Long projectId);

	String hasRemainingEvent(Long projectId);

	void abortSyncProcess();

	Collection<String> getProjectKeysSynchronizing();	

}
