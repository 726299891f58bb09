/*
 * Creates, updates and closes Jira issues for Salesforce-driven requests through Jira's
 * IssueService, and offers small lookups for priority ids, JSON string values and issues by key.
 * Creation and update both validate first and then execute: a failed validation or a failed result
 * becomes a RESTException carrying Jira's error collection, and any other Throwable becomes a
 * RESTException with status 500. A status change is made by running a workflow transition rather
 * than by writing the status alone: updateIssueStatus rebuilds the status-to-transition map, then
 * changeTransition tries matching actions from the issue's current workflow step until one
 * succeeds.
 */
package com.quatatia.salesforce.service;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.rest.IssueFinder;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.quatatia.salesforce.ZObject;
import com.quatatia.salesforce.ao.SalesforceEntity;
import com.quatatia.salesforce.rest.beans.ZIssueBean;
import com.quatatia.salesforce.rest.beans.ZIssueBeanFactory;

import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The injected Jira services are kept in final fields; the only state that changes after
 * construction is workflowTransitions.
 */
public class ZIssueService extends ZObject {

    private final ZIssueBeanFactory issueFactory;
    private final IssueService issueService;
    private final IssueFinder issueFinder;
    private final ConstantsManager constantsManager;
    private final WorkflowManager workflowManager;

    public ZIssueService(ZIssueBeanFactory issueFactory, IssueService issueService, ConstantsManager constantsManager,WorkflowManager workflowManager, IssueFinder issueFinder) {
        this.issueFactory = issueFactory;
        this.issueService = issueService;
        this.constantsManager = constantsManager;
        this.workflowManager = workflowManager;
        this.issueFinder = issueFinder;
    }

    /**
     * Creates a new Issue via issueservice
     * @param user - ApplicationUser
     * @param issue - ZIssueBean
     * @param parentIssueKey - Parent issue key (may be null)
     * @return Created Issue
     */
    private Issue createIssue(ApplicationUser user, ZIssueBean issue, String parentIssueKey,  SalesforceEntity salesforceEntity) {
        try {
            // An email that matches a Jira user replaces any reporter id already on the bean with
            // that user's name; an email that matches no one leaves the bean's reporter id
            // untouched.
            if (issue.getReporterEmail() != null ) {
                // Try to get the UserKey of this email
                String email = issue.getReporterEmail();
                ApplicationUser userByEmail = UserUtils.getUserByEmail(email);
                if (userByEmail != null) {
                    issue.setReporterId(userByEmail.getName()); // the key of user will be the username
                    if(getLogger().isDebugEnabled()) {
                        getLogger().debug("Found reporter " + userByEmail.getName() + " related to " + email);
                    }
                }
            }
            // Reporter precedence is the user found by email, then a reporter id already on the
            // bean, then the acting user. Example: a bean with no email and an empty reporter id
            // gets the acting user's username.
            if(issue.getReporterId() == null || issue.getReporterId().isEmpty()) {
                issue.setReporterId(user.getUsername()); //When we can not find user related passed email, we use te Jira default application user
            }

            // Conversion happens only after the reporter is settled, so the resolved reporter id
            // is what goes into the input parameters.
            IssueInputParameters parameters = issueFactory.toIssueInputParameters(issue);
            IssueService.CreateValidationResult validation = issueService.validateCreate(user, parameters);
            // On failed validation the field values and reasons are logged at debug level and the
            // messages and field errors at error level, and issueService.create is never reached.
            if (!validation.isValid()) {
                Map<String, Object> fvh = validation.getFieldValuesHolder();
                for (Map.Entry<String, Object> entry : fvh.entrySet()) {
                    getLogger().debug("fvh entry:" + entry.getKey() + "," + entry.getValue());
                }
                for (ErrorCollection.Reason r : validation.getErrorCollection().getReasons()) {
                    getLogger().debug("Reason:" + r);
                }
                getLogger().error("Create issue not valid: " + validation.getErrorCollection().getErrorMessages());
                getLogger().error("Field Errors: " + validation.getErrorCollection().getErrors());
                throw new RESTException(com.atlassian.jira.rest.api.util.ErrorCollection.of(validation.getErrorCollection()));
            }

                // Creation can still fail after validation passed; that result is turned into a
                // RESTException from its own error collection.
                IssueService.IssueResult createResult = issueService.create(user, validation);
                if (!createResult.isValid()) {
                    getLogger().error("Create issue failed: " + createResult.getErrorCollection().getErrorMessages());
                    throw new RESTException(com.atlassian.jira.rest.api.util.ErrorCollection.of(createResult.getErrorCollection()));
                }
                Issue createdIssue = createResult.getIssue();
                if(getLogger().isDebugEnabled()) { getLogger().debug("New Issue Created: " + createdIssue.getKey()); }
                return createdIssue;

        } catch (RESTException re) {
            // Rethrown unchanged so the Jira error collection built above reaches the caller
            // instead of being rewrapped as a 500 by the next catch.
            throw re;
        } catch (Throwable e) {
            getLogger().error(e.getLocalizedMessage(), e);
            e.printStackTrace();
            // Any other Throwable, including one from the email lookup or bean conversion, is
            // logged and wrapped with status 500.
            throw new RESTException(Response.Status.INTERNAL_SERVER_ERROR, e);
        }
    }

    /**
     * Create Issues based on Salesforce Information
     *
     * @param user - ApplicationUser
     * @param salesForceConceptName - SalesForce Concept (e.g., Case, Tasks, Events)
     * @param sfIndividualId - Id of SalesForce Concept (e.g., Case #145647)
     * @param issue - Issue to be Created
     * @return Created Issue
     */
    public ZIssueBean createSalesforceIssue(ApplicationUser user, String salesForceConceptName, String sfIndividualId, SalesforceEntity salesforceEntity, ZIssueBean issue) {

        if(getLogger().isDebugEnabled()) {
            getLogger().debug("USER DIRECTORY KEY:" + user.getDirectoryId());
            getLogger().debug("CALL createIssue with -> user: " + user.getName() + ", salesForceConceptName: " + salesForceConceptName + ", projectKey: " + issue.getProjectKey() + ",  individualId: " + sfIndividualId + ", issueSummary: " + issue.getSummary());
        }

        // Passes null as the parent key and turns the created Jira issue back into a ZIssueBean
        // through the same factory that built the input parameters.
        return issueFactory.createIssue(createIssue(user, issue, null, salesforceEntity));
    }

    /**
     * Update Issue based on a Salesforce individual
     *
     * @param user - ApplicationUser
     * @param issue - Issue to be updated
     * @return Updated Issue
     */
    public Issue updateIssue(ApplicationUser user, Issue issue, SalesforceEntity salesforceEntity) {
        if(getLogger().isDebugEnabled()) {
            getLogger().debug("USER DIRECTORY KEY:" + user.getDirectoryId());
            getLogger().debug("CALL updateIssue with -> user: " + user.getName() + ", salesforceEntity: " + salesforceEntity + ", projectKey: " + issue.getProjectObject().getKey() +", issueKey: " + issue.getKey());
        }
        try {
            // The parameters carry only the issue's current project id and issue type id, so the
            // validated update is built from these two values; nothing from salesforceEntity is
            // copied into it, as that entity appears only in the debug log.
            IssueInputParameters parameters = issueService.newIssueInputParameters();
            parameters.setProjectId(issue.getProjectId());
            parameters.setIssueTypeId(issue.getIssueTypeId());

            IssueService.UpdateValidationResult validation = issueService.validateUpdate(user, issue.getId(), parameters);
            if (!validation.isValid()) {
                Map<String, Object> fvh = validation.getFieldValuesHolder();
                for (Map.Entry<String, Object> entry : fvh.entrySet()) {
                    getLogger().debug("fvh entry:" + entry.getKey() + "," + entry.getValue());
                }
                for (ErrorCollection.Reason r : validation.getErrorCollection().getReasons()) {
                    getLogger().debug("Reason:" + r);
                }
                getLogger().debug("EMC: " + validation.getErrorCollection().getErrorMessages());
                getLogger().debug("Field Errors: " + validation.getErrorCollection().getErrors());
                // Validation failures here are logged at debug level only before being thrown,
                // whereas createIssue logs messages and field errors at error level.
                throw new RESTException(com.atlassian.jira.rest.api.util.ErrorCollection.of(validation.getErrorCollection()));
            }
                IssueService.IssueResult updateResult = issueService.update(user, validation);
                if (!updateResult.isValid()) {
                    getLogger().error("Update issue failed: " + updateResult.getErrorCollection().getErrorMessages());
                    throw new RESTException(com.atlassian.jira.rest.api.util.ErrorCollection.of(updateResult.getErrorCollection()));
                }
                return updateResult.getIssue();
        } catch (RESTException re) {
            // Same split as in createIssue: a RESTException passes through as is, and every other
            // Throwable below becomes a 500.
            throw re;
        } catch (Throwable e) {
            getLogger().error(e.getLocalizedMessage(), e);
            e.printStackTrace();
            throw new RESTException(Response.Status.INTERNAL_SERVER_ERROR, e);
        }
    }

    public static String PRIORITY_KEY = "Priority";
    public static String STATUS_KEY = "Status";
    public static String DESCRIPTION_KEY = "Description";
    public static String CASE_ORIGIN_KEY = "Origin";
    public static String STATUS_CLOSED = "Closed";
    public static String TRANSITION_CLOSE_ISSUE = "Close Issue";
    /**
     * Maps a target status name to the transition names that may reach it; it lives on the
     * instance and is refilled on each updateIssueStatus call.
     */
    private Map<String, Set<String>> workflowTransitions = new HashMap<String, Set<String>>();

    /**
     * Update Issue status
     * @param user - ApplicationUser
     * @param issue - MutableIssue
     * @param statusName - Status to be updated
     */
    public void updateIssueStatus(ApplicationUser user, MutableIssue issue, String statusName)  {
        // Runs on every call; because put replaces the same key, the map always holds exactly one
        // entry, Closed mapped to the set containing Close Issue.
        initTransitions();
        for (Status status : constantsManager.getStatuses()) {
            if (status.getName().equals(statusName)) {
                // Name matching is exact and case-sensitive. Example: "Closed" finds its
                // transitions and calls changeTransition; "Open" or "closed" has no entry, so
                // nothing changes.
                if(workflowTransitions.containsKey(status.getName()) && changeTransition(user, status.getName(), workflowTransitions.get(status.getName()), issue)) {
                    // Reached only after a transition succeeded; it also updates the status id on
                    // the caller's MutableIssue in memory so that object shows the new status.
                    issue.setStatusId(status.getId());
                }
                // Stops at the first status whose name matches, whether or not the transition
                // worked, so later statuses with the same name are never tried.
                break;
            }
        }
    }


    private void initTransitions() {
        String[] transitionIds = new String[] {TRANSITION_CLOSE_ISSUE};

        Set<String> transitionIdsList = new HashSet<String>(Arrays.asList(transitionIds));
        workflowTransitions.put(STATUS_CLOSED, transitionIdsList);
    }

    /**
     * Sets transition for an Issue
     *
     * @param user                - Application User triggering change
     * @param destinationStatus   - Status to be set
     * @param transitionNames     - Transitions available
     * @param issue               - Issue to change transition
     * @return
     */
    private boolean changeTransition(ApplicationUser user, String destinationStatus, Set<String> transitionNames, Issue issue) {
        IssueInputParameters issueInputParameters = issueService.newIssueInputParameters();

        JiraWorkflow workflow = workflowManager.getWorkflow(issue);
        // Candidates are only the actions leaving the step linked to the issue's present status,
        // so an issue already past that step finds no matching action.
        StepDescriptor stepDescriptor = workflow.getLinkedStep(issue.getStatusObject());

        @SuppressWarnings("unchecked")
        List<ActionDescriptor> actions = stepDescriptor.getActions();

        boolean canCreateTransition = false;
        for (ActionDescriptor action : actions) {
            // it has to be one of the Transition Names
            if (!transitionNames.contains(action.getName())) { continue; }

            // The parameters are otherwise empty, so this keeps the issue's existing field values
            // through the transition instead of treating unset fields as cleared.
            issueInputParameters.setRetainExistingValuesWhenParameterNotProvided(true);
            int actionId = action.getId();
            IssueService.TransitionValidationResult validationResult = issueService.validateTransition(user, issue.getId(), actionId, issueInputParameters);
            if (!validationResult.isValid()) {
                getLogger().error("Could not perform transition to " + actionId + " (" + destinationStatus + "): " + validationResult.getErrorCollection().getErrorMessages());
                // A failed validation does not end the loop; the next action whose name is in
                // transitionNames is tried.
                continue;
            }

            try {
                IssueService.IssueResult issueResult = issueService.transition(user, validationResult);
                if(getLogger().isDebugEnabled()) {
                    getLogger().debug("Issue " + issue.getKey() + " changed status to: " + actionId + ". With result is valid: " + issueResult.isValid());
                }
                // Success means transition returned without throwing and issueResult is valid.
                if (!issueResult.isValid()) {
                    getLogger().error("Transition " + actionId + " (" + destinationStatus + ") failed: " + issueResult.getErrorCollection().getErrorMessages());
                    // An invalid transition result is treated like a failed validation: logged,
                    // then the next candidate action is tried.
                    continue;
                }
                canCreateTransition = true;
            } catch (Throwable e) {
                getLogger().warn(e.getLocalizedMessage());
                // An exception from the transition is logged as a warning and the loop moves on,
                // so one failing action does not stop later candidates.
                continue;
            }
            // Reached only after a successful transition, since every failure path above
            // continues; at most one transition is applied.
            break;
        }

        // False when no action matched a transition name or every matching action failed.
        if (!canCreateTransition) {
            getLogger().warn("Could not change status of issue " + issue.getKey() + " to " + destinationStatus);
        }

        return canCreateTransition;
    }

    /**
     * Get Issue priority ID by its name
     *
     * @param priorityName - Priority name
     * @param defaultValue - Def value
     * @return
     */
    public String getPriorityId(String priorityName, String defaultValue) {
        // Returns the id of the first priority whose name equals priorityName exactly; an unknown
        // or null name falls through to defaultValue.
        for (Priority priority : constantsManager.getPriorities()) {
            if (priority.getName().equals(priorityName)) {
                return priority.getId();
            }
        }
        return defaultValue;
    }

    /**
     * Get String Value from JSON
     * @param key - JSON Key
     * @param defaultValue - JSON Default Value
     * @param jsonEntity - JSONObject entity
     * @return
     */
    public String getStringValue(String key, String defaultValue, JSONObject jsonEntity) {
        String value = defaultValue;
        // When getString throws JSONException, for instance because the key is absent, the error
        // is logged and defaultValue is returned in place of a value.
        try {
            value = jsonEntity.getString(key);
        } catch (JSONException e) {
            getLogger().error("JSON Exception with key: " + key + " " + e.getMessage());
        }
        return value;
    }

    /**
     * Retrieve Issue object by its Key
     * @param issueIdOrKey Issue Key to be searched
     * @return  MutableIssue object
     */
    public MutableIssue getIssueObject(String issueIdOrKey) {
        // The error collection is local and dropped, so lookup problems are not reported to the
        // caller; a null from the finder passes through the cast as null, and callers need to
        // check for it.
        ErrorCollection errors = new SimpleErrorCollection();
        return (MutableIssue) issueFinder.findIssue(issueIdOrKey, errors);
    }
}
