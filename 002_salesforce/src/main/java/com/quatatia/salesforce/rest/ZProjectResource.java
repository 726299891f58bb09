/*
 * Serves JSON REST endpoints under "projects": one lists the projects the logged-in user may
 * create issues in, optionally narrowed by comma-separated id and key lists, and two return one
 * project's components or versions. Each endpoint reads the user from the authentication context,
 * looks projects up through the Jira managers or JiraUtils, converts them to beans through the
 * injected factories or the private ZProjectBean, and sends them with caching disabled. Query
 * parameters pass the id and key validators before any project lookup.
 */
package com.quatatia.salesforce.rest;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.rest.v1.util.CacheControl;
import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Lists;
import com.quatatia.salesforce.ZObject;
import com.quatatia.salesforce.rest.beans.ZComponentBean;
import com.quatatia.salesforce.rest.beans.ZComponentBeanFactory;
import com.quatatia.salesforce.rest.beans.ZVersionBean;
import com.quatatia.salesforce.rest.beans.ZVersionBeanFactory;
import com.quatatia.salesforce.rest.util.JiraUtils;
import com.quatatia.salesforce.rest.util.JsonUtils;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.ProjectIdInputValidator;
import com.quatatia.salesforce.validators.ProjectKeyInputValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonProperty;

@Produces({ MediaType.APPLICATION_JSON })
@Path("projects")
public class ZProjectResource extends ZObject
{
	private final Logger logger = Logger.getLogger(getClass());
	
	private final ProjectManager projectManager;
	private final PermissionManager permissionManager;
	private JiraUtils jiraUtils;
	private final ZVersionBeanFactory versionFactory;
	private final ZComponentBeanFactory componentFactory;
	private final JiraAuthenticationContext authContext;
	
	// Both validators are built here rather than injected; each gets the trimmed parameter set as
	// a JSON array, and a false result rejects the whole request.
	private final InputValidator projectIdInputValidator = new ProjectIdInputValidator();
	private final InputValidator projectKeyInputValidator = new ProjectKeyInputValidator();
	
    public ZProjectResource(ProjectManager projectManager, 
    						PermissionManager permissionManager, 
    						JiraUtils jiraUtils, 
    						ZVersionBeanFactory versionFactory,
    						ZComponentBeanFactory componentFactory) 
    {
        this.projectManager = projectManager;
        this.permissionManager = permissionManager;
        this.jiraUtils = jiraUtils;
        this.versionFactory = versionFactory;
    	this.componentFactory = componentFactory;
        // The authentication context comes from the static ComponentAccessor, not the constructor
        // arguments; the logged-in user is read from it on each call.
        this.authContext = ComponentAccessor.getJiraAuthenticationContext();
        
    }

	// With neither parameter, or both blank, every project is checked; otherwise only those found
	// from the given ids and keys.
	@GET
	public Response getProjectsWithCreateIssuesPermission(@QueryParam("projectIds") String projectIds,
														  @QueryParam("projectKeys") String projectKeys) 
	{ 
		logger.debug("Entering to getProjectWithCreateIssuePermission(projectIds=" + projectIds + ", projectKeys=" + projectKeys + ")");
		
		// Parse Project Ids
		try 
		{
			// StringUtils.split drops empty tokens, so "10, 20,,30" gives ["10", " 20", "30"]; a
			// null or blank parameter yields null and then an empty set.
			final String[] projectIdsAsArray = StringUtils.isNotBlank(StringUtils.trim(projectIds)) 
																			? StringUtils.split(projectIds, ",") : null;
			
			final Set<String> projectIdsAsList = projectIdsAsArray == null 
									   				? new TreeSet<String>() 
													: new TreeSet<String>(Arrays.asList(projectIdsAsArray));
			
			// Trimming happens after the TreeSet removes duplicates, so " 20" and "20" only merge
			// here, in the resulting set.
			final Set<String> trimmedProjectIdsAsList = projectIdsAsList.stream()
																		.map(projectId -> StringUtils.trim(projectId))
																		.collect(Collectors.toSet());
			// An empty set skips validation; one rejected entry fails the whole request with 400
			// before any project is fetched.
			if(!trimmedProjectIdsAsList.isEmpty() && !projectIdInputValidator.validate(JsonUtils.setToJsonArray(trimmedProjectIdsAsList)))
			{
				return Response.status(Response.Status.BAD_REQUEST)
						.entity(ErrorCollection.of("Invalid Project Id(s)"))
						.cacheControl(CacheControl.NO_CACHE)
						.build();
			}
			
			// Parse project keys
			final String[] projectKeysAsArray = StringUtils.isNotBlank(StringUtils.trim(projectKeys)) 
					? StringUtils.split(projectKeys, ",") : null;
			
			final Set<String> projectKeysAsList = projectKeysAsArray == null 
					? new TreeSet<String>() 
					: new TreeSet<String>(Arrays.asList(projectKeysAsArray));
					
			final Set<String> trimmedProjectKeysAsList = projectKeysAsList.stream()
																		  .map(projectKey -> StringUtils.trim(projectKey))
																		  .collect(Collectors.toSet());
			
			if(!trimmedProjectKeysAsList.isEmpty() && !projectKeyInputValidator.validate(JsonUtils.setToJsonArray(trimmedProjectKeysAsList)))
			{
				return Response.status(Response.Status.BAD_REQUEST)
						.entity(ErrorCollection.of("Invalid Project Key(s)"))
						.cacheControl(CacheControl.NO_CACHE)
						.build();
			}
			
			// Concatenate and remove duplicates
			final Set<String> paramProjects = Stream.concat(trimmedProjectIdsAsList.stream(),
															trimmedProjectKeysAsList.stream())
															.collect(Collectors.toSet());
			
			// Fetching user projects
			final List<ZProjectBean> projectsWithCreateIssuesPermission = new ArrayList<ZProjectBean>();
			
			// The merged ids and keys go to getProjectsByArgs together; an empty set falls back to
			// all projects.
			Collection<Project> projects = paramProjects != null && !paramProjects.isEmpty() 
																	? projectManager.getProjectsByArgs(paramProjects) 
																	: projectManager.getProjectObjects();
		        
			for (Project project : projects) 
			{
		            // Archived projects are dropped even when named explicitly, and CREATE_ISSUES
		            // is checked for the user logged in at request time.
		            if (!project.isArchived() && permissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, project, authContext.getLoggedInUser())) 
		            {
		            	// The numeric id is sent as a string, so all three bean fields are
		            	// strings.
		            	projectsWithCreateIssuesPermission.add( new ZProjectBean( String.valueOf( project.getId() ), project.getKey(), project.getName() ) );
		            }
		            
			}
			
		    return Response.ok(projectsWithCreateIssuesPermission)
				           .cacheControl(CacheControl.NO_CACHE)
				           .build();
		} 
		catch( Exception exception )
		{
			// Any failure inside the try, including from the validators or managers, is logged
			// with its stack trace and reported to the client only as a generic 500.
			logger.error("Failed to retrieve Jira Projects", exception);

		    throw new RESTException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to retrieve Jira Projects.");
		}    
	    	    
	}
	
    // Lists the components of the project named by the path key, each built by the component
    // factory together with its project.
    @GET @Path ("{projectKey}/components")
    public Response getComponents(@PathParam ("projectKey") String projectKey) 
    {
        // A logged-in user is required here, because its username is read for the log line before
        // the project is fetched.
        final ApplicationUser user = authContext.getLoggedInUser();
        this.getLogger().info("\nuser: " + user.getUsername() + " projetKey: " + projectKey);
        final Project project = jiraUtils.getProject(user, projectKey);
        final Collection<ProjectComponent> components = project.getProjectComponents();
        final Collection<ZComponentBean> componentBeans = Lists.newArrayList();
        
        for (final ProjectComponent component : components) 
        {
            final ZComponentBean componentBean = componentFactory.createComponent(project, component);
            componentBeans.add(componentBean);
        }

        return Response.ok(componentBeans)
                       .cacheControl(CacheControl.NO_CACHE)
                       .build();
    }
    
    @GET @Path ("{projectKey}/versions")
    public Response getVersions(@PathParam ("projectKey") String projectKey, @Context final UriInfo uriInfo) 
    {
        final ApplicationUser user = authContext.getLoggedInUser();
        this.getLogger().info("\nUser: " + user.getUsername() + " projetKey: " + projectKey);
        
        final Project project = jiraUtils.getProject(user, projectKey);
        // The request's absolute path is handed to the factory as its base URI together with all
        // versions of the project.
        Collection<ZVersionBean> versions = versionFactory.createVersionsWithBaseUri(project.getVersions(), uriInfo.getAbsolutePath());
        
        return Response.ok(versions)
                       .cacheControl(CacheControl.NO_CACHE)
                       .build();       
        
    }
	
    // JSON shape for the project list: Jackson writes the three annotated private fields although
    // the class has no getters.
    private class ZProjectBean {
    	
        @JsonProperty
        private String id;
        
        @JsonProperty
        private String key;
        
        @JsonProperty
        private String name;
        
        public ZProjectBean(final String id, final String key, final String name) {
        	
            this.id = id;
            this.key = key;
            this.name = name;
            
        }
        
    }
	    
}
