/*
 * Builds the Jira REST bean builders that issue, create-meta, edit-meta and transition-meta
 * responses are produced from. Spring hands the Jira components to the constructor, which stores
 * them in fields, and each factory method passes those fields into the constructor of the builder
 * it returns. Several builders get the factory itself, so builders made later for nested parts
 * come from here as well. The create-meta builder, the transition-meta builder and the default
 * field meta helper are made by reflection. Their argument list is picked from the parameter count
 * of the first public constructor, and on a mismatch or an exception the error is logged and null
 * is returned.
 */
package com.quatatia.salesforce.jira.rest;

import com.atlassian.jira.bc.filter.FilterSubscriptionService;
import com.atlassian.jira.bc.project.version.VersionService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.DCFeatureLicenseChecker;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.rest.json.beans.IssueLinksBeanBuilderFactory;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.thumbnail.ThumbnailManager;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.plugin.webfragment.SimpleLinkManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.rest.util.ProjectKeyOrId;
import com.atlassian.jira.rest.v2.issue.CreateMetaBeanBuilder;
import com.atlassian.jira.rest.v2.issue.CreateMetaFieldBeanBuilder;
import com.atlassian.jira.rest.v2.issue.CreateMetaIssueTypeBeanBuilder;
import com.atlassian.jira.rest.v2.issue.DefaultFieldMetaBeanHelper;
import com.atlassian.jira.rest.v2.issue.EditMetaBeanBuilder;
import com.atlassian.jira.rest.v2.issue.IncludedFields;
import com.atlassian.jira.rest.v2.issue.IssueBeanBuilder;
import com.atlassian.jira.rest.v2.issue.IssueBeanBuilder2;
import com.atlassian.jira.rest.v2.issue.OpsbarBeanBuilder;
import com.atlassian.jira.rest.v2.issue.RemoteIssueLinkBeanBuilder;
import com.atlassian.jira.rest.v2.issue.ResourceUriBuilder;
import com.atlassian.jira.rest.v2.issue.TransitionMetaBeanBuilder;
import com.atlassian.jira.rest.v2.issue.attachment.format.AttachmentBeanBuilder;
import com.atlassian.jira.rest.v2.issue.builder.BeanBuilderFactory;
import com.atlassian.jira.rest.v2.issue.builder.ChangelogBeanBuilder;
import com.atlassian.jira.rest.v2.issue.context.ContextUriInfo;
import com.atlassian.jira.rest.v2.issue.project.ProjectBeanFactory;
import com.atlassian.jira.rest.v2.issue.project.ProjectRoleBeanFactory;
import com.atlassian.jira.rest.v2.issue.version.VersionBeanFactory;
import com.atlassian.jira.rest.v2.issue.version.VersionBeanFactoryImpl;
import com.atlassian.jira.rest.v2.search.FilterBeanBuilder;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.sharing.type.ShareTypeFactory;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.DateFieldFormat;
import com.atlassian.jira.util.EmailFormatter;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jira.workflow.IssueWorkflowManager;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.PluginAccessor;
import com.google.common.base.Preconditions;

import java.lang.reflect.Constructor;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implements Jira's BeanBuilderFactory; instances hold no per-request state beyond the injected
 * components and the version bean factory built once at construction.
 */
public class ZBeanBuilderFactoryImpl implements BeanBuilderFactory {

    private UserManager userManager;
    private ThumbnailManager thumbnailManager;
    /**
     * Created in the constructor from the injected ContextUriInfo and reused by every create, edit
     * and transition meta builder made by this factory.
     */
    private VersionBeanFactory versionBeanFactory;
    private ProjectBeanFactory projectBeanFactory;
    private FieldLayoutManager fieldLayoutManager;
    private JiraAuthenticationContext authContext;
    private FieldManager fieldManager;
    private ResourceUriBuilder uriBuilder;
    private ContextUriInfo contextUriInfo;
    private VelocityRequestContextFactory velocityRequestContextFactory;
    private ProjectManager projectManager;
    private ProjectRoleManager projectRoleManager;
    private IssueTypeSchemeManager issueTypeSchemeManager;
    private PermissionManager permissionManager;
    private FieldScreenRendererFactory fieldScreenRendererFactory;
    private IssueManager issueManager;
    private JiraBaseUrls baseUrls;
    private IssueLinksBeanBuilderFactory issueLinkBeanBuilderFactory;
    private IssueWorkflowManager issueWorkflowManager;
    private WorkflowManager workflowManager;
    private StatusManager statusManager;
    private IssueFactory issueFactory;
    private ChangeHistoryManager changeHistoryManager;
    private ApplicationProperties applicationProperties;
    private SimpleLinkManager simpleLinkManager;
    private I18nHelper i18nHelper;
    private PluginAccessor pluginAccessor;
    private ShareTypeFactory shareTypeFactory;
    private JqlStringSupport jqlStringSupport;
    private GroupManager groupManager;
    private PermissionSchemeManager permissionSchemeManager;
    private FilterSubscriptionService filterSubscriptionService;
    private JiraBaseUrls jiraBaseUrls;
    private ProjectRoleBeanFactory projectRoleBeanFactory;
    private IssueSecurityLevelManager issueSecurityLevelManager;
    private EmailFormatter emailFormatter;

    /**
     * The logger is keyed by the runtime class, so a subclass logs under its own name.
     */
    private Logger logger = Logger.getLogger(this.getClass());

    private VersionService versionService;

    private DateFieldFormat dateFieldFormat;
    private ConstantsManager constantsManager;


    /**
     * Spring calls this constructor and supplies all twenty-two components; they are stored as
     * given, with no null checks.
     */
    @Autowired
    public ZBeanBuilderFactoryImpl(FieldLayoutManager fieldLayoutManager,
                                   JiraAuthenticationContext authContext,
                                   FieldManager fieldManager,
                                   ResourceUriBuilder uriBuilder,
                                   ContextUriInfo contextUriInfo,
                                   VelocityRequestContextFactory velocityRequestContextFactory,
                                   ProjectManager projectManager,
                                   IssueTypeSchemeManager issueTypeSchemeManager,
                                   PermissionManager permissionManager,
                                   FieldScreenRendererFactory fieldScreenRendererFactory,
                                   IssueManager issueManager,
                                   JiraBaseUrls baseUrls,
                                   IssueLinksBeanBuilderFactory issueLinkBeanBuilderFactory,
                                   IssueWorkflowManager issueWorkflowManager,
                                   WorkflowManager workflowManager,
                                   IssueFactory issueFactory,
                                   StatusManager statusManager,
                                   SimpleLinkManager simpleLinkManager,
                                   IssueSecurityLevelManager issueSecurityLevelManager,
                                   VersionService versionService,
                                   DateFieldFormat dateFieldFormat,
                                   ConstantsManager constantsManager) {

        this.fieldLayoutManager = fieldLayoutManager;
        this.authContext = authContext;
        this.fieldManager = fieldManager;
        this.uriBuilder = uriBuilder;
        this.contextUriInfo = contextUriInfo;
        this.velocityRequestContextFactory = velocityRequestContextFactory;
        this.projectManager = projectManager;
        this.issueTypeSchemeManager = issueTypeSchemeManager;
        this.permissionManager = permissionManager;
        this.fieldScreenRendererFactory = fieldScreenRendererFactory;
        this.issueManager = issueManager;
        this.baseUrls = baseUrls;
        this.issueLinkBeanBuilderFactory = issueLinkBeanBuilderFactory;
        this.issueWorkflowManager = issueWorkflowManager;
        this.workflowManager = workflowManager;
        this.statusManager = statusManager;
        this.issueFactory = issueFactory;
        this.simpleLinkManager = simpleLinkManager;
        this.issueSecurityLevelManager = issueSecurityLevelManager;
        this.versionService = versionService;
        this.dateFieldFormat = dateFieldFormat;
        // newVersionBeanFactory reads versionService, dateFieldFormat, authContext and
        // simpleLinkManager from fields, so this call must come after those assignments; moved
        // earlier, it would build the factory with nulls. It is protected, so an override in a
        // subclass runs here before the subclass constructor body.
        this.versionBeanFactory = newVersionBeanFactory(contextUriInfo);
        this.constantsManager = constantsManager;
    }

    public AttachmentBeanBuilder newAttachmentBeanBuilder(Attachment attachment) {
        return null;
    }

    /**
     * The base URI comes from the current request's ContextUriInfo, so links in the built issue
     * beans are rooted at the URI the request arrived on.
     */
    public IssueBeanBuilder2 newIssueBeanBuilder2(IncludedFields include, String expand){
        return new IssueBeanBuilder2(fieldLayoutManager, authContext, fieldManager, uriBuilder, this, include, issueLinkBeanBuilderFactory, issueWorkflowManager, contextUriInfo.getBaseUriBuilder(), expand);
    }

    /**
     * Same builder as the two-argument form, but the caller supplies the base UriBuilder, so links
     * can be rooted somewhere other than the current request.
     */
    public IssueBeanBuilder2 newIssueBeanBuilder2(@Nullable IncludedFields include, @Nullable String expand, @Nonnull UriBuilder baseUriBuilder){
        return new IssueBeanBuilder2(fieldLayoutManager, authContext, fieldManager, uriBuilder, this, include, issueLinkBeanBuilderFactory, issueWorkflowManager, baseUriBuilder, expand);
    }

    @Override
    public IssueBeanBuilder newIssueBeanBuilder(@Nonnull Issue issue, @Nullable IncludedFields include) {
        // The builder gets this factory, so any nested builders it needs are created through the
        // methods here.
        return new IssueBeanBuilder(this, include, issue);
    }

    /**
     * Returns null when no supported constructor shape is found or construction throws; callers
     * must handle a null builder.
     */
    @Override
    public CreateMetaBeanBuilder newCreateMetaBeanBuilder() {
        CreateMetaBeanBuilder createMetaBeanBuilder = null;
	    // Only the first entry of this array is examined. Java returns public constructors in no
	    // fixed order, so the choice is only determined when the class has a single public
	    // constructor.
	    final Constructor<?>[] constructors = CreateMetaBeanBuilder.class.getConstructors();

	    try {
            // An empty constructor array fails the length test and reaches the else branch, which
            // logs and leaves the result null.
            if (constructors != null && constructors.length > 0 && constructors[0].getParameterTypes() != null) {
                // The thirteen-argument shape takes the full set of field, layout and security
                // components and the version bean factory; arguments are passed positionally and
                // must match the constructor's parameter order.
                if(constructors[0].getParameterTypes().length == 13) {
                    return (CreateMetaBeanBuilder) constructors[0].newInstance(authContext, projectManager, fieldLayoutManager,
                        velocityRequestContextFactory, contextUriInfo, issueTypeSchemeManager, permissionManager,
                        versionBeanFactory, baseUrls, issueFactory, fieldScreenRendererFactory, fieldManager, issueSecurityLevelManager);
                } else if(constructors[0].getParameterTypes().length == 6) {
                    // The six-argument shape takes only a few managers and this factory; with it,
                    // field and issue-type metadata are requested back through this factory's
                    // other methods.
                    return (CreateMetaBeanBuilder) constructors[0].newInstance(authContext, projectManager, issueTypeSchemeManager, permissionManager, baseUrls, this);
                } else {
                    logger.error("quataTiaConnect is apparently installed on unsupported Jira Server. Could not instantiate CreateMetaBeanBuilder using reflection, found wrong number of parameters: " + constructors[0].getParameterTypes().length);
                }
            } else {
                logger.error("quataTiaConnect is apparently installed on unsupported Jira Server. Could not find any or non empty constructor for CreateMetaBeanBuilder.");
            }
        } catch (Exception ex) {
            logger.error("quataTiaConnect is apparently installed on unsupported Jira Server.", ex);
        }
	    
	    // Reached only after an error was logged, because both successful branches return
	    // directly; the value here is still null.
	    return createMetaBeanBuilder;

    }

    public CreateMetaIssueTypeBeanBuilder newCreateMetaIssueTypeBeanBuilder(@Nonnull final String projectIdOrKey)
    {
        // Receives the raw project id-or-key string unchanged, plus this factory for building the
        // per-issue-type field metadata.
        return  new CreateMetaIssueTypeBeanBuilder(projectManager,contextUriInfo,issueTypeSchemeManager,baseUrls, projectIdOrKey, this);
    }

    /**
     * Throws IllegalArgumentException when the project cannot be found or the issue type is not in
     * that project; otherwise it builds field metadata for that project and issue type pair.
     */
    public CreateMetaFieldBeanBuilder newCreateMetaFieldBeanBuilder(@Nonnull final String projectIdOrKey, @Nonnull String issueTypeId)
    {
        Project project = getProject(projectIdOrKey);
        // getProject returns null for an unknown id or key; checkArgument turns that into an
        // IllegalArgumentException whose message fills %s with projectIdOrKey.
        Preconditions.checkArgument(project != null, "Project with id/key: %s doesn't exist", projectIdOrKey);

        // The issue type is looked up by id and must be one of the project's issue types.
        IssueType issueType = constantsManager.getIssueType(issueTypeId);
        // Two checks share one message. The id must resolve to an issue type, and the project's
        // issue type scheme must list a type whose id equals it. If the lookup gives null, the &&
        // stops before the scheme stream is read.
        Preconditions.checkArgument(issueType != null
                && issueTypeSchemeManager.getIssueTypesForProject(project).stream().anyMatch(t -> issueTypeId.equals(t.getId())),
                "Issue type with id: %s doesn't exist in project: %s", issueTypeId, projectIdOrKey);

        // May be null if the helper's constructor shape is not recognised; that null is then
        // passed straight into CreateMetaFieldBeanBuilder below.
        DefaultFieldMetaBeanHelper defaultFieldMetaBeanHelper = this.newDefaultFieldMetaBeanHelper(project, issueType);


        // authContext.getUser() is read now, so the builder is bound to the user logged in when
        // this method is called, not when the builder is later used.
        return  new CreateMetaFieldBeanBuilder(fieldLayoutManager,
                project,
                issueType,
                issueFactory,authContext.getUser(),
                versionBeanFactory,
                velocityRequestContextFactory,
                baseUrls,
                permissionManager,
                fieldScreenRendererFactory,
                authContext,
                fieldManager,
                defaultFieldMetaBeanHelper);
    }

    /**
     * Picks one of two constructor shapes by the parameter count of the first public constructor.
     * It returns null, after logging, when neither shape matches or construction throws.
     */
    private DefaultFieldMetaBeanHelper newDefaultFieldMetaBeanHelper(Project project, IssueType issueType) {
        DefaultFieldMetaBeanHelper defaultFieldMetaBeanHelper = null;
	    final Constructor<?>[] constructors = DefaultFieldMetaBeanHelper.class.getConstructors();

	    try {
            if (constructors != null && constructors.length > 0 && constructors[0].getParameterTypes() != null) {
                if(constructors[0].getParameterTypes().length == 4) {
                    // The four-argument shape also needs a DCFeatureLicenseChecker. It is not
                    // injected but fetched from ComponentAccessor on each call, so this class can
                    // still be constructed on hosts whose constructor has only three parameters.
                    defaultFieldMetaBeanHelper = (DefaultFieldMetaBeanHelper)constructors[0].newInstance(project, issueType, issueSecurityLevelManager, ComponentAccessor.getComponent(DCFeatureLicenseChecker.class));
                } else if(constructors[0].getParameterTypes().length == 3) {
                    // The three-argument shape omits the license checker; project, issue type and
                    // security level manager are passed in the same leading order.
                    defaultFieldMetaBeanHelper = (DefaultFieldMetaBeanHelper)constructors[0].newInstance(project, issueType, issueSecurityLevelManager);
                } else {
                    logger.error("quataTiaConnect is apparently installed on unsupported Jira Server. Could not instantiate DefaultFieldMetaBeanHelper using reflection, found wrong number of parameters: " + constructors[0].getParameterTypes().length);
                }
            } else {
                logger.error("quataTiaConnect is apparently installed on unsupported Jira Server. Could not find any or non empty constructor for DefaultFieldMetaBeanHelper  .");
            }
        } catch (Exception ex) {
            logger.error("quataTiaConnect is apparently installed on unsupported Jira Server.", ex);
        }
	    return defaultFieldMetaBeanHelper;
    }

    /**
     * Returns null when nothing matches; newCreateMetaFieldBeanBuilder checks for that.
     */
    private Project getProject(final String projectIdOrKey)
    {
        Function<Long, Project> getProjectObj = projectManager::getProjectObj;
        Function<String, Project> getProjectObjByKey = projectManager::getProjectObjByKey;

        // The parsed value is routed by kind: a numeric id goes to getProjectObj (Function of
        // Long) and a key goes to getProjectObjByKey (Function of String), and fold returns
        // whichever result applies.
        return ProjectKeyOrId.parse(projectIdOrKey).fold(getProjectObj, getProjectObjByKey);

    }
    @Override
    public EditMetaBeanBuilder newEditMetaBeanBuilder() {
        // Built directly rather than by reflection, with a fixed nine-argument list in the
        // constructor's parameter order.
        return new EditMetaBeanBuilder(authContext,
                fieldLayoutManager,
                velocityRequestContextFactory,
                contextUriInfo,
                versionBeanFactory,
                baseUrls,
                fieldScreenRendererFactory,
                issueManager,
                fieldManager);
    }

    /**
     * Returns null when the constructor shape is unsupported or construction throws; callers must
     * handle a null builder.
     */
    @Override
    public TransitionMetaBeanBuilder newTransitionMetaBeanBuilder() {
        TransitionMetaBeanBuilder transitionMetaBeanBuilder = null;
	    final Constructor<?>[] constructors = TransitionMetaBeanBuilder.class.getConstructors();

	    try {
            if (constructors != null && constructors.length > 0 && constructors[0].getParameterTypes() != null) {
                if(constructors[0].getParameterTypes().length == 9) {
                    // The nine-argument shape takes contextUriInfo as its fifth argument, between
                    // the velocity request context factory and the version bean factory.
                    return (TransitionMetaBeanBuilder)constructors[0].newInstance(fieldScreenRendererFactory,
                        authContext,
                        fieldLayoutManager,
                        velocityRequestContextFactory,
                        contextUriInfo,
                        versionBeanFactory,
                        baseUrls,
                        workflowManager,
                        statusManager);
                } else if(constructors[0].getParameterTypes().length == 8) {
                    // The eight-argument shape is the nine-argument list with contextUriInfo
                    // removed; the remaining arguments keep their relative order.
                    return (TransitionMetaBeanBuilder)constructors[0].newInstance(fieldScreenRendererFactory,
                        authContext,
                        fieldLayoutManager,
                        velocityRequestContextFactory,
                        versionBeanFactory,
                        baseUrls,
                        workflowManager,
                        statusManager);
                } else {
                    logger.error("quataTiaConnect is apparently installed on unsupported Jira Server. Could not instantiate CreateIssueResource using reflection, found wrong number of parameters: " + constructors[0].getParameterTypes().length);
                }
            } else {
                logger.error("quataTiaConnect is apparently installed on unsupported Jira Server. Could not find any or non empty constructor for CreateIssueResource.");
            }
        } catch (Exception ex) {
            logger.error("quataTiaConnect is apparently installed on unsupported Jira Server.", ex);
        }
	    
	    // Reached only after an error was logged, because both successful branches return
	    // directly, so this returns null.
	    return transitionMetaBeanBuilder;
    }


    public OpsbarBeanBuilder newOpsbarBeanBuilder(Issue issue) {
        return null;
    }

    public RemoteIssueLinkBeanBuilder newRemoteIssueLinkBeanBuilder(RemoteIssueLink remoteIssueLink) {
        return null;
    }

    public FilterBeanBuilder newFilterBeanBuilder() {
        return null;
    }

    /**
     * Creates a new VersionBeanFactory instance.
     *
     * @param contextUriInfo The context that the factory should use.
     * @return a VersionBeanFactory
     */
    protected VersionBeanFactory newVersionBeanFactory(final ContextUriInfo contextUriInfo) {
        // Called from the constructor, so the fields read here must already be assigned when it
        // runs. The contextUriInfo argument is used rather than the field, so a caller can pass a
        // different context.
        return new VersionBeanFactoryImpl(versionService, contextUriInfo, dateFieldFormat, authContext, simpleLinkManager);
    }

    public ChangelogBeanBuilder newChangelogBeanBuilder(){
        return null;
    }

}
