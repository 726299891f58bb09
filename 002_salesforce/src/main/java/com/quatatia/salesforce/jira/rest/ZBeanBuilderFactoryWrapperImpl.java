/*
 * Builds Jira REST helper objects whose constructors differ across Jira versions, passing injected
 * Jira services as the arguments. Each builder reads the first public constructor that reflection
 * returns and chooses an argument list by its parameter count. For the issue input assembler it
 * also checks the type of the last parameter, then calls the constructor reflectively. The
 * create-issue resource needs an input assembler, which needs a version bean factory; the project
 * bean factory needs a role bean factory built by the same method. Unsupported constructor shapes
 * and reflection failures are logged or printed and produce null rather than an exception.
 */
package com.quatatia.salesforce.jira.rest;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.project.version.VersionService;
import com.atlassian.jira.bc.projectroles.ProjectRoleService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.plugin.webfragment.SimpleLinkManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.rest.v2.issue.CreateIssueResource;
import com.atlassian.jira.rest.v2.issue.IssueInputParametersAssembler;
import com.atlassian.jira.rest.v2.issue.ResourceUriBuilder;
import com.atlassian.jira.rest.v2.issue.context.ContextUriInfo;
import com.atlassian.jira.rest.v2.issue.project.ProjectBeanFactory;
import com.atlassian.jira.rest.v2.issue.project.ProjectBeanFactoryImpl;
import com.atlassian.jira.rest.v2.issue.project.ProjectRoleBeanFactory;
import com.atlassian.jira.rest.v2.issue.project.ProjectRoleBeanFactoryImpl;
import com.atlassian.jira.rest.v2.issue.version.VersionBeanFactory;
import com.atlassian.jira.rest.v2.issue.version.VersionBeanFactoryImpl;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.UserProjectHistoryManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.DateFieldFormat;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jira.workflow.WorkflowManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings("deprecation")
public class ZBeanBuilderFactoryWrapperImpl implements ZBeanBuilderFactoryWrapper
{
    private final Logger logger = Logger.getLogger(getClass());

    private final IssueManager issueManager;
    private final UserManager userManager;
    private final FieldLayoutManager fieldLayoutManager;
    private final JiraAuthenticationContext authContext;
    private final FieldManager fieldManager;
    /**
     * Created in the constructor rather than injected, and shared by the create-issue resource and
     * the project bean factory.
     */
    private final ResourceUriBuilder uriBuilder;
    private final VelocityRequestContextFactory velocityRequestContextFactory;
    private final ProjectManager projectManager;
    private final PermissionManager permissionManager;
    private final FieldScreenRendererFactory fieldScreenRendererFactory;
    /**
     * baseUrls and jiraBaseUrls are separate injected references: baseUrls goes to the input
     * assembler, jiraBaseUrls to the project and role bean factories.
     */
    private final JiraBaseUrls baseUrls;
    private final WorkflowManager workflowManager;
    private final IssueFactory issueFactory;
    private final SimpleLinkManager simpleLinkManager;
    private final JiraBaseUrls jiraBaseUrls;
    private final IssueSecurityLevelManager issueSecurityLevelManager;
    private final VersionService versionService;
    private final DateFieldFormat dateFieldFormat;
    private final IssueService issueService;
    private final SubTaskManager subTaskManager;
    private final  ConstantsManager constantsManager;
    private final ProjectRoleService projectRoleService;
    private final AvatarService avatarService;
    private final UserProjectHistoryManager userProjectHistoryManager; 
    
    /**
     * Stores each injected service for the later reflective calls. Nothing is built here except
     * the ResourceUriBuilder, so a constructor shape mismatch shows up only when a builder method
     * runs.
     */
    @Autowired
    public ZBeanBuilderFactoryWrapperImpl(UserManager userManager, FieldLayoutManager fieldLayoutManager,
            JiraAuthenticationContext authContext, FieldManager fieldManager,
            VelocityRequestContextFactory velocityRequestContextFactory, ProjectManager projectManager,
            PermissionManager permissionManager, FieldScreenRendererFactory fieldScreenRendererFactory,
            IssueManager issueManager, JiraBaseUrls baseUrls, WorkflowManager workflowManager,
            IssueFactory issueFactory, SimpleLinkManager simpleLinkManager, JiraBaseUrls jiraBaseUrls,
            IssueSecurityLevelManager issueSecurityLevelManager, VersionService versionService, DateFieldFormat dateFieldFormat,
            IssueService issueService, SubTaskManager subTaskManager, ConstantsManager constantsManager,
            ProjectRoleService projectRoleService, AvatarService avatarService, 
            UserProjectHistoryManager userProjectHistoryManager)
    {
        this.userManager = userManager;
        this.fieldLayoutManager = fieldLayoutManager;
        this.authContext = authContext;
        this.fieldManager = fieldManager;
        this.velocityRequestContextFactory = velocityRequestContextFactory;
        this.projectManager = projectManager;
        this.permissionManager = permissionManager;
        this.fieldScreenRendererFactory = fieldScreenRendererFactory;
        this.issueManager = issueManager;
        this.baseUrls = baseUrls;
        this.workflowManager = workflowManager;
        this.issueFactory = issueFactory;
        this.simpleLinkManager = simpleLinkManager;
        this.jiraBaseUrls = jiraBaseUrls;
        this.issueSecurityLevelManager = issueSecurityLevelManager;
        this.uriBuilder = new ResourceUriBuilder();
        this.versionService = versionService;
        this.dateFieldFormat = dateFieldFormat;
        this.issueService = issueService;
        this.subTaskManager = subTaskManager;
        this.constantsManager = constantsManager;
        this.projectRoleService = projectRoleService;
        this.avatarService = avatarService;
        this.userProjectHistoryManager = userProjectHistoryManager;
    }

    /**
     * Builds a CreateIssueResource whose constructor differs between Jira versions. Only the first
     * public constructor is inspected, and its parameter count picks the argument list. Returns
     * null when no count matches, the assembler cannot be built or the reflective call throws.
     */
    @Override
    @SuppressWarnings("unused")
    public CreateIssueResource newCreateIssueResource(ContextUriInfo contextUriInfo)
    {

        // Stays null unless one of the supported constructor shapes is invoked successfully.
        CreateIssueResource createIssueResource = null;

        // getConstructors lists public constructors in no particular order, and only the first
        // entry is examined below.
        Constructor<?> constructors[] = CreateIssueResource.class.getConstructors();

        // Built before the constructor shape is checked, so an assembler is created even when that
        // shape later turns out to be unsupported.
        IssueInputParametersAssembler issueInputParametersAssembler = newIssueInputParametersAssembler(contextUriInfo);
        if (issueInputParametersAssembler == null)
        {
            logger.error("Could not instantiate CreateIssueResource, IssueInputParametersAssembler could not be created");
            return null;
        }

        try
        {
            if (constructors != null && constructors.length > 0 && constructors[0].getParameterTypes() != null)
            {
                // Five parameters take the auth context, issue service, URI builder, sub-task
                // manager and assembler in that order; six add the user project history manager
                // last.
                if(constructors[0].getParameterTypes().length == 5)
                {
                    createIssueResource = (CreateIssueResource) constructors[0].newInstance(
                            authContext,
                            issueService, 
                            uriBuilder,
                            subTaskManager,
                            issueInputParametersAssembler
                            );
                }
                else if(constructors[0].getParameterTypes().length == 6)
                {
                    createIssueResource = (CreateIssueResource) constructors[0].newInstance(
                            authContext,
                            issueService, 
                            uriBuilder,
                            subTaskManager,
                            issueInputParametersAssembler,
                            userProjectHistoryManager 
                            );
                }
                else
                {
                    // e.g. a seven-parameter constructor ends here; the count is logged and the
                    // method returns null.
                    logger.error("Could not instantiate CreateIssueResource using reflection, found wrong number of parameters: "
                            + constructors[0].getParameterTypes().length);                   
                }
            }
            else
            {
                logger.error("Could not find any or non empty constructor for CreateIssueResource");                   
            }
        }
        catch (IllegalArgumentException e)
        {
            // Reflection failures are printed to standard error, not to the logger, and fall
            // through to return null.
            e.printStackTrace();
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
        
        // Null for every failing path, so callers must check before use.
        return createIssueResource;
    }
    
    /**
     * Fifteen parameters take the services in the fixed order below. Sixteen add one last argument
     * fetched from the component registry, chosen by that parameter's class name. Any other shape,
     * or a reflection failure, is logged or printed and returns null.
     */
    @SuppressWarnings("unused")
    protected IssueInputParametersAssembler newIssueInputParametersAssembler(ContextUriInfo contextUriInfo)
    {
        newVersionBeanFactory(contextUriInfo);
        
        IssueInputParametersAssembler issueInputParametersAssembler = null;
        
        // As elsewhere in this class, only the first public constructor is considered.
        Constructor<?> constructors[] = IssueInputParametersAssembler.class.getConstructors();
        try
        {
            if (constructors != null && constructors.length > 0 && constructors[0].getParameterTypes() != null)
            {
                Constructor<?> constructor = constructors[0];
                // Read once and reused for both the count check and the type check of the last
                // parameter.
                Class<?> parameterTypes[] = constructor.getParameterTypes();
                if (parameterTypes.length == 15)
                {
                    // newInstance matches arguments to parameters by position, so reordering any
                    // of them makes the call fail with IllegalArgumentException and return null.
                    issueInputParametersAssembler = (IssueInputParametersAssembler) constructor.newInstance(
                            issueService,
                            fieldManager,
                            projectManager, 
                            constantsManager, 
                            fieldLayoutManager, 
                            authContext, 
                            permissionManager,
                            newVersionBeanFactory(contextUriInfo),
                            velocityRequestContextFactory, 
                            baseUrls, 
                            fieldScreenRendererFactory, 
                            workflowManager, 
                            issueFactory,
                            issueSecurityLevelManager,
                            issueManager
                           );
                }
                else if (parameterTypes.length == 16)
                {
                    // The 16th parameter type differs between Jira versions
                    if (parameterTypes[15].getName().equals("com.atlassian.jira.config.DCFeatureLicenseChecker"))
                    {
                        // The class is looked up by name rather than imported, so this code uses
                        // it only when the constructor actually declares it; the instance comes
                        // from ComponentAccessor rather than injection.
                        Class<?> dcFeatureLicenseCheckerClass = Class.forName("com.atlassian.jira.config.DCFeatureLicenseChecker");
                        Object dcFeatureLicenseChecker = ComponentAccessor.getComponent(dcFeatureLicenseCheckerClass);
                        issueInputParametersAssembler = (IssueInputParametersAssembler) constructor.newInstance(
                                issueService,
                                fieldManager,
                                projectManager, 
                                constantsManager, 
                                fieldLayoutManager, 
                                authContext, 
                                permissionManager,
                                newVersionBeanFactory(contextUriInfo),
                                velocityRequestContextFactory, 
                                baseUrls, 
                                fieldScreenRendererFactory, 
                                workflowManager, 
                                issueFactory,
                                issueSecurityLevelManager,
                                issueManager, 
                                dcFeatureLicenseChecker
                                );
                    }
                    else if (parameterTypes[15].getName().equals("com.atlassian.jira.config.FeatureManager"))
                    {
                        // Same pattern for the other sixteen-parameter shape: the registry
                        // instance of the named class becomes the last argument.
                        Class<?> featureManagerClass = Class.forName("com.atlassian.jira.config.FeatureManager");
                        Object dcFeatureManager = ComponentAccessor.getComponent(featureManagerClass);
                        issueInputParametersAssembler = (IssueInputParametersAssembler) constructor.newInstance(
                                issueService,
                                fieldManager,
                                projectManager, 
                                constantsManager, 
                                fieldLayoutManager, 
                                authContext, 
                                permissionManager,
                                newVersionBeanFactory(contextUriInfo),
                                velocityRequestContextFactory, 
                                baseUrls, 
                                fieldScreenRendererFactory, 
                                workflowManager, 
                                issueFactory,
                                issueSecurityLevelManager,
                                issueManager, 
                                dcFeatureManager
                                );
                    }
                    else {
                        // e.g. a sixteenth parameter of any other class leaves the result null
                        // after this log line.
                        logger.error("Could not instantiate IssueInputParametersAssembler using reflection, unsupported parameter type at position 15: " + parameterTypes[15].getName());   
                    }
                    
                }
                else
                {
                    // Covers every count other than 15 or 16.
                    logger.error("Could not instantiate IssueInputParametersAssembler using reflection, found wrong number of parameters: "
                            + constructors[0].getParameterTypes().length);                   
                }
            }
            else
            {
                logger.error("Could not find any or non empty constructor for IssueInputParametersAssembler");                   
            }
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            // Reached only if Class.forName cannot load a class whose name the constructor
            // declared; printed, and the result stays null.
            e.printStackTrace();
        }
        
        // Null unless one of the three supported argument lists succeeded.
        return issueInputParametersAssembler;
    }
    

    /**
     * Calls VersionBeanFactoryImpl's constructor directly without reflection and returns a new
     * factory on each call.
     */
    protected VersionBeanFactory newVersionBeanFactory(ContextUriInfo contextUriInfo)
    {
        return new VersionBeanFactoryImpl(versionService, contextUriInfo, dateFieldFormat, authContext, simpleLinkManager);
    }
    
    /**
     * Builds a project bean factory from the first public constructor: ten parameters take the
     * nine arguments below plus a final null, nine take the same nine. Each successful call also
     * builds a new role bean factory, which may itself be null.
     */
    @SuppressWarnings("unused")
    protected ProjectBeanFactory newProjectBeanFactory(ContextUriInfo contextUriInfo, VersionBeanFactory versionBeanFactory)
    {
        ProjectBeanFactoryImpl projectBeanFactoryImpl = null;
        
        Constructor<?> constructors[] = ProjectBeanFactoryImpl.class.getConstructors();
        
        try
        {
            // The same guard as the other builders: no public constructor means a logged error and
            // a null result.
            if (constructors != null && constructors.length > 0 && constructors[0].getParameterTypes() != null)
            {
                if(constructors[0].getParameterTypes().length == 10)
                {
                    projectBeanFactoryImpl = (ProjectBeanFactoryImpl) constructors[0].newInstance(
                            versionBeanFactory,
                            contextUriInfo,
                            uriBuilder,
                            projectRoleService, 
                            authContext, 
                            userManager, 
                            jiraBaseUrls, 
                            projectManager,
                            newProjectRoleBeanFactory(contextUriInfo),
                            // the tenth parameter is passed as null
                            null);
                }
                else if(constructors[0].getParameterTypes().length == 9)
                {
                    // The nine-parameter shape receives the same arguments as the ten-parameter
                    // one, without the trailing null.
                    projectBeanFactoryImpl = (ProjectBeanFactoryImpl) constructors[0].newInstance(
                            versionBeanFactory,
                            contextUriInfo,
                            uriBuilder,
                            projectRoleService, 
                            authContext, 
                            userManager, 
                            jiraBaseUrls, 
                            projectManager,
                            newProjectRoleBeanFactory(contextUriInfo));
                }
                else
                {
                    // Any other count leaves the result null after logging it.
                    logger.error("Could not instantiate ProjectBeanFactoryImpl using reflection, found wrong number of parameters: "
                            + constructors[0].getParameterTypes().length);                   
                }
            }
            else
            {
                logger.error("Could not find any or non empty constructor for ProjectBeanFactoryImpl");                   
            }
        }
        catch (IllegalArgumentException e)
        {
            // Only the checked reflection exceptions are caught here; they are printed to standard
            // error and the method returns null.
            e.printStackTrace();
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
        
        return projectBeanFactoryImpl;
    }     
    
    /**
     * Chooses three or four arguments by the first public constructor's parameter count; the
     * four-argument form gets a new ResourceUriBuilder rather than the shared uriBuilder field.
     * Unlike the other builders, it catches any Exception and logs it with its stack trace through
     * the logger.
     */
    @SuppressWarnings("unused")
    protected ProjectRoleBeanFactory newProjectRoleBeanFactory(ContextUriInfo contextUriInfo) {
        ProjectRoleBeanFactoryImpl projectRoleBeanFactory = null;
        Constructor<?>[] constructors = ProjectRoleBeanFactoryImpl.class.getConstructors();
        try {
            if (constructors != null && constructors.length > 0 && constructors[0].getParameterTypes() != null) {
              if (constructors[0].getParameterTypes().length == 3) {
                // The arguments are wrapped in an explicit Object array, which has the same effect
                // as the varargs calls used in the other methods.
                projectRoleBeanFactory = (ProjectRoleBeanFactoryImpl)constructors[0].newInstance(new Object[] { this.jiraBaseUrls, this.avatarService, contextUriInfo });
              } else if (constructors[0].getParameterTypes().length == 4) {
                projectRoleBeanFactory = (ProjectRoleBeanFactoryImpl)constructors[0].newInstance(new Object[] { this.jiraBaseUrls, this.avatarService, contextUriInfo, new ResourceUriBuilder() });
              } else {
                this.logger.error("Could not instantiate ProjectRoleBeanFactoryImpl using reflection, found wrong number of parameters: " + constructors[0].getParameterTypes().length);
              }
            } else {
              this.logger.error("Could not find any constructor for ProjectRoleBeanFactoryImpl");
            }
          } catch (Exception exception) {
              this.logger.error("Could not instantiate ProjectRoleBeanFactoryImpl using reflection", exception);
          } 
          // Null whenever no supported shape was built, and then passed on as an argument to
          // ProjectBeanFactoryImpl.
          return projectRoleBeanFactory;
      }
      
}
