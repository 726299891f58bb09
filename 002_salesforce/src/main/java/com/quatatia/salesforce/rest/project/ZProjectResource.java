/*
 * Serves a GET endpoint under projects that lists the projects in which the logged-in user may
 * create issues. The optional comma-separated projectIds and projectKeys query parameters are
 * split, trimmed and validated, and a bad list ends the request with 400 before any project
 * lookup. The remaining ids and keys are merged into one set used to fetch projects; when both are
 * absent, every project is fetched instead. Archived projects and those lacking the CREATE_ISSUES
 * permission are then dropped, and the rest are returned as uncached id/key/name beans.
 */
package com.quatatia.salesforce.rest.project;

import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.plugins.rest.api.security.annotation.LicensedOnly;
import com.quatatia.salesforce.ZObject;
import com.quatatia.salesforce.rest.util.JsonUtils;
import com.quatatia.salesforce.rest.util.ZCacheControl;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.ProjectIdInputValidator;
import com.quatatia.salesforce.validators.ProjectKeyInputValidator;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@Path("projects")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class ZProjectResource extends ZObject {
    
    private final Logger logger = Logger.getLogger(this.getClass());
    
    private final ProjectManager projectManager;
    private final PermissionManager permissionManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;

    // The validators are built in the constructor rather than injected, and each one receives a
    // whole list at once as a JSON array.
    private final InputValidator projectIdInputValidator;
    private final InputValidator projectKeyInputValidator;

    @Inject
    public ZProjectResource(ProjectManager projectManager,
                            PermissionManager permissionManager,
                            JiraAuthenticationContext jiraAuthenticationContext) {
        this.projectIdInputValidator = new ProjectIdInputValidator();
        this.projectKeyInputValidator = new ProjectKeyInputValidator();

        this.projectManager = projectManager;
        this.permissionManager = permissionManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }
    
    @GET
    @LicensedOnly
    public Response getProjectsWithCreateIssuesPermission(@QueryParam("projectIds") String projectIds,
                                                          @QueryParam("projectKeys") String projectKeys) {
        logger.debug("Entering to getProjectWithCreateIssuePermission(projectIds=" + projectIds + ", projectKeys=" + projectKeys + ")");
        try {
            // Project Ids
            String[] projectIdsAsArray = StringUtils.isNotBlank(StringUtils.trim(projectIds)) ? StringUtils.split(projectIds, ",") : null;
            // The TreeSet removes exact duplicates only, and StringUtils.split drops empty tokens
            // between adjacent commas, so "10,,20" yields two entries. Padded duplicates such as
            // "10, 10" survive here as "10" and " 10". They collapse in the next step, where the
            // trimmed values are collected into a new set.
            Set<String> projectIdsAsList = (projectIdsAsArray == null ? new TreeSet<>() : new TreeSet<>(Arrays.asList(projectIdsAsArray)));
            Set<String> trimmedProjectIdsAsList = projectIdsAsList.stream().map(projectId -> StringUtils.trim(projectId)).collect(Collectors.toSet());
            // An empty list skips validation, so an absent or blank parameter is not an error.
            // Otherwise a single invalid id rejects the whole request with 400, and no project
            // lookup happens.
            if (!(trimmedProjectIdsAsList.isEmpty()) && !projectIdInputValidator.validate(JsonUtils.setToJsonArray(trimmedProjectIdsAsList))) {
                return Response.status(Response.Status.BAD_REQUEST).entity(ErrorCollection.of("Invalid Project Id(s)")).cacheControl(ZCacheControl.NO_CACHE).build();
            }
            // Project Keys
            String[] projectKeysAsArray = StringUtils.isNotBlank(StringUtils.trim(projectKeys)) ? StringUtils.split(projectKeys, ",") : null;
            // Keys go through the same split, dedupe and trim steps as ids.
            Set<String> projectKeysAsList = (projectKeysAsArray == null ? new TreeSet<>() : new TreeSet<>(Arrays.asList(projectKeysAsArray)));
            Set<String> trimmedProjectKeysAsList = projectKeysAsList.stream().map(projectKey -> StringUtils.trim(projectKey)).collect(Collectors.toSet());
            if (!(trimmedProjectKeysAsList.isEmpty()) && !projectKeyInputValidator.validate(JsonUtils.setToJsonArray(trimmedProjectKeysAsList))) {
                return Response.status(Response.Status.BAD_REQUEST).entity(ErrorCollection.of("Invalid Project Key(s)")).cacheControl(ZCacheControl.NO_CACHE).build();
            }
            // obtain working list of projects
            Set<String> paramProjects = Stream.concat(trimmedProjectIdsAsList.stream(), trimmedProjectKeysAsList.stream()).collect(Collectors.toSet());
            List<ZProjectBean> projectsWithCreateIssuesPermission = new ArrayList<>();
            // With no filter given, every project is considered; otherwise only the projects that
            // the arguments resolve to are considered.
            Collection<Project> projects = (paramProjects == null || paramProjects.isEmpty()) ? projectManager.getProjectObjects():projectManager.getProjectsByArgs(paramProjects);
            for (Project project:projects) {
                // Archived projects are skipped before the permission check, which runs against
                // the user currently held by the authentication context.
                if (!(project.isArchived()) && permissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, project, jiraAuthenticationContext.getLoggedInUser())) {
                    // The numeric project id is sent as a string.
                    projectsWithCreateIssuesPermission.add(new ZProjectBean(String.valueOf(project.getId()), project.getKey(), project.getName()));
                }
            }
            return Response.ok(projectsWithCreateIssuesPermission).cacheControl(ZCacheControl.NO_CACHE).build();
        } catch (Exception exception) {
            logger.error("Failed to retrieve Jira Projects", exception);
            throw new RESTException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to retrieve Jira Projects.");
        }
    }
    
    // Response element whose public id, key and name fields carry each project's data into the
    // JSON list.
    private class ZProjectBean {
        public String id;
        public String key;
        public String name;
        
        public ZProjectBean(String id, String key, String name) {
            this.id = id;
            this.key = key;
            this.name = name;
        }
    }
}
