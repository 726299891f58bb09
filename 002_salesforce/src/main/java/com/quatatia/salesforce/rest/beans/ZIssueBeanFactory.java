/*
 * Converts between Jira issues and ZIssueBean objects in both directions. createIssue reads an
 * Issue field by field, skipping parts that are null, and fills the bean, its zFieldsHolder labels
 * and an age counted in whole days. createIssueWithUri adds a self link on top of that. copy moves
 * a set of fields into a new bean. toIssueInputParameters turns a bean back into
 * IssueInputParameters for IssueService, resolving the project by key and each custom field by its
 * key through the injected managers.
 */
package com.quatatia.salesforce.rest.beans;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.quatatia.salesforce.ZObject;

import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

/**
 * Factory class that builds IssueBeans from Issues.
 */
public class ZIssueBeanFactory extends ZObject
{

    /**
     * These three services are used only by toIssueInputParameters, to create the input parameters
     * and to look up the project and the custom fields.
     */
    private final CustomFieldManager customFieldManager;
    private final IssueService issueService;
    private final ProjectManager projectManager;

    /**
     * A day is fixed at 24 hours, so ages count elapsed calendar time; secondsPerDay comes to 60 *
     * 60 * 24 = 86400.
     */
    private final long hoursPerDay;
    private final long secondsPerDay;

    public ZIssueBeanFactory(CustomFieldManager customFieldManager, IssueService issueService,
                             ProjectManager projectManager, JiraAuthenticationContext authenticationContext,
                             TimeTrackingConfiguration timeTrackingConfiguration,
                             EventPublisher eventPublisher, I18nHelper.BeanFactory i18nFactory)
    {
        this.customFieldManager = customFieldManager;
        this.issueService = issueService;
        this.projectManager = projectManager;

        this.hoursPerDay = 24L;
        this.secondsPerDay = 60 * 60 * hoursPerDay;
    }

    /**
     * A null issue fails Preconditions with a NullPointerException. Each optional part (assignee,
     * type, status, project, due date, reporter, priority, resolution, versions, components) is
     * copied only when present, so a missing part leaves that bean field unset.
     */
    public ZIssueBean createIssue(Issue issue)
    {
        Preconditions.checkNotNull(issue, "Input issue shouldn't be null");

        ZIssueBean bean;

        // The numeric issue id is stored as a decimal string alongside the key.
        bean = new ZIssueBean(this, Long.toString(issue.getId()), issue.getKey());
        bean.setSummary(issue.getSummary());

        if (issue.getAssignee() != null)
        {
            bean.setAssigneeId(issue.getAssignee().getName());
            bean.setAssigneeDisplayName(issue.getAssignee().getDisplayName());
        }
        if (issue.getIssueTypeObject() != null)
        {
            // The issue type's name is what goes into the issue type id, and the status setter
            // below also receives the status name.
            bean.setIssueTypeId(issue.getIssueTypeObject().getName());
        }
        if (issue.getStatusObject() != null)
        {
            bean.setStatusId(issue.getStatusObject().getName());
        }
        if (issue.getProjectObject() != null)
        {
            bean.setProjectKey(issue.getProjectObject().getKey());
        }
        if (issue.getDueDate() != null)
        {
            // Builds a plain Date from the due date's millisecond value.
            final Date date = new Date(issue.getDueDate().getTime());
            bean.setDueDate(date);
        }
        bean.setUpdateDate(issue.getUpdated());
        bean.setDescription(issue.getDescription());
        if (issue.getReporter() != null)
        {
            bean.setReporterId(issue.getReporter().getName());
        }
        if (issue.getPriorityObject() != null)
        {
            bean.setPriorityName(issue.getPriorityObject().getName());
        }
        if (issue.getPriorityObject() != null)
        {
            bean.setPriorityId(issue.getPriorityObject().getId());
        }
        // With no resolution, the id stays unset and the name becomes "Unresolved", which also
        // feeds both resolution labels set at the end.
        if (issue.getResolutionObject() != null) {
            bean.setResolutionId(issue.getResolutionObject().getId());
            bean.setResolutionName(issue.getResolutionObject().getName());
        } else {
            bean.setResolutionName("Unresolved");
        }

        // An unresolved issue is aged up to the current time, and a resolved one up to its
        // resolution date.
        Date endDate = issue.getResolutionDate() == null ? new Date() : issue.getResolutionDate();
        long ageSeconds = (endDate.getTime() - issue.getCreated().getTime()) / 1000;
        // Integer division floors the span to whole days: 302400 seconds / 86400 gives "3d", while
        // any span under 86400 seconds gives "< 1d".
        String age = ageSeconds < secondsPerDay ? "< 1d" : ageSeconds / secondsPerDay + "d";
        bean.setAge(age);

        // Version ids become decimal strings. An issue with no versions gets an empty Vector
        // rather than an unset field.
        if (issue.getAffectedVersions() != null)
        {
            Vector<String> affectedVersionIds = new Vector<String>();
            for (Version version : issue.getAffectedVersions())
            {
                affectedVersionIds.add(Long.toString(version.getId()));
            }
            bean.setAffectedVersionIds(affectedVersionIds);
        }
        if (issue.getFixVersions() != null)
        {
            Vector<String> fixVersionIds = new Vector<String>();
            for (Version version : issue.getFixVersions())
            {
                fixVersionIds.add(Long.toString(version.getId()));
            }
            bean.setFixVersionIds(fixVersionIds);
        }

        // Put the relevant Components' IDs into the issue bean
        if (issue.getComponentObjects() != null)
        {
            for (ProjectComponent component : issue.getComponentObjects())
            {
                bean.addComponentId(Long.toString(component.getId()));
            }
        }

        // The labels are read back from the bean's getters, so this block must run after every
        // setter above; "resolutionLabel" and "resolutionName" both get the resolution name.
        bean.getzFieldsHolder().put("projectLabel", bean.getProjectKey());
        bean.getzFieldsHolder().put("issueTypeLabel", bean.getIssueTypeId());
        bean.getzFieldsHolder().put("statusLabel", bean.getStatusId());
        bean.getzFieldsHolder().put("resolutionLabel", bean.getResolutionName());
        bean.getzFieldsHolder().put("resolutionName", bean.getResolutionName());

        return bean;
    }


    /**
     * Creates a bean for an issue which includes the given uri as a permanent linkback
     */
    public ZIssueBean createIssueWithUri(Issue issue, URI issueUri)
    {
        ZIssueBean issueBean = createIssue(issue);

        // The self link is set after the full conversion, so it is the only thing this adds to
        // createIssue's result.
        issueBean.setSelf(issueUri);

        return issueBean;
    }


    /**
     * Static, and it uses none of the factory's services. The custom field map and the fix version
     * ids go into new collections, and the due date into a new Date, so changing those on the copy
     * does not touch the source; the other values are assigned as they are.
     */
    public static ZIssueBean copy(ZIssueBean issue)
    {
        ZIssueBean newIssue = new ZIssueBean();

        newIssue.setAffectedVersionIds(issue.getAffectedVersionIds());
        newIssue.setAssigneeId(issue.getAssigneeId());
        if (issue.getCustomFieldsHolder() != null)
            newIssue.setCustomFieldsHolder(Maps.newHashMap(issue.getCustomFieldsHolder()));
        newIssue.setDescription(issue.getDescription());
        if (issue.getDueDate() != null)
        {
            Date date = new Date(issue.getDueDate().getTime());
            newIssue.setDueDate(date);
        }
        if (issue.getFixVersionIds() != null)
            newIssue.setFixVersionIds(Lists.newArrayList(issue.getFixVersionIds()));
        newIssue.setIssueTypeId(issue.getIssueTypeId());
        newIssue.setPriorityId(issue.getPriorityId());
        newIssue.setProjectKey(issue.getProjectKey());
        newIssue.setReporterId(issue.getReporterId());
        newIssue.setResolutionId(issue.getResolutionId());
        newIssue.setStatusId(issue.getStatusId());
        return newIssue;
    }

    /**
     * Builds the parameters IssueService takes for create or update calls, filling each field from
     * the bean in turn; custom fields come last and can abort the whole conversion.
     */
    public IssueInputParameters toIssueInputParameters(ZIssueBean issue) {
        IssueInputParameters issueInputParameters = issueService.newIssueInputParameters();
        // An unknown project key leaves the project id unset instead of failing here.
        Project project = projectManager.getProjectObjByKey(issue.getProjectKey());
        if (project != null) {
            issueInputParameters.setProjectId(project.getId());
        }

        issueInputParameters.setDescription(issue.getDescription());
        issueInputParameters.setIssueTypeId(issue.getIssueTypeId());
        issueInputParameters.setSummary(issue.getSummary());
        issueInputParameters.setAssigneeId(issue.getAssigneeId());
        issueInputParameters.setReporterId(issue.getReporterId());
        issueInputParameters.setComment(issue.getComment());

        // Version and component ids are read in their Long form and passed as arrays; a null list
        // leaves that parameter unset.
        if (issue.getFixVersionIdsAsLongs() != null) {
            issueInputParameters.setFixVersionIds(issue.getFixVersionIdsAsLongs().toArray(new Long[0]));
        }
        if (issue.getAffectedVersionIdsAsLongs() != null) {
            issueInputParameters.setAffectedVersionIds(issue.getAffectedVersionIdsAsLongs().toArray(new Long[0]));
        }

        if (issue.getDueDate() != null) {
            // The due date is passed as text in the date-picker style for the logged-in user,
            // formatted in the system time zone, because the input parameters take dates as
            // strings.
            issueInputParameters.setDueDate(ComponentAccessor.getComponent(DateTimeFormatterFactory.class).formatter()
                    .forLoggedInUser().withSystemZone().withStyle(DateTimeStyle.DATE_PICKER)
                    .format(issue.getDueDate()));
        }

        issueInputParameters.setPriorityId(issue.getPriorityId());
        if (issue.getComponentIdsAsLongs() != null) {
            issueInputParameters.setComponentIds(issue.getComponentIdsAsLongs().toArray(new Long[0]));
        }
        // The built-in field holder is copied into a new map before it is handed over, so writes
        // to the parameters' holder do not reach the bean's map.
        if (issue.getBuiltinFieldsHolder() != null) {
            Map<String, Object> allFieldsValuesHolder = Maps.newHashMap(issue.getBuiltinFieldsHolder());
            issueInputParameters.setFieldValuesHolder(allFieldsValuesHolder);
        }
        issueInputParameters.setResolutionId(issue.getResolutionId());
        issueInputParameters.setStatusId(issue.getStatusId());

        if (issue.getCustomFieldsHolder() != null) {
            for (Map.Entry<String, Object> currentEntry : issue.getCustomFieldsHolder().entrySet()) {
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("Adding custom field to issueInputParameters: " + currentEntry.getKey() + ":" + currentEntry.getValue());
                }

                // Keys are resolved with getCustomFieldObject. The first key that is not found
                // ends the conversion with a 400 error, even though earlier entries have already
                // been added.
                CustomField customField = customFieldManager.getCustomFieldObject(currentEntry.getKey());
                if (customField == null) {
                    getLogger().warn("CustomField with key'" + currentEntry.getKey() + "' doesn't exist");
                    throw new RESTException(Response.Status.BAD_REQUEST, "CustomField with key'" + currentEntry.getKey() + "' doesn't exist");
                }

                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("CustomField informantion by JIRA");
                    getLogger().debug("CF ID: " + customField.getId());
                    getLogger().debug("CF fieldName: " + customField.getFieldName());
                    getLogger().debug("add value:" + currentEntry.getValue());
                }

                // Each value is passed in its String.valueOf form, so a null value becomes the
                // text "null" and structured values use their toString.
                issueInputParameters.addCustomFieldValue(customField.getId(), String.valueOf(currentEntry.getValue()));
            }
        }
        return issueInputParameters;
    }
}
