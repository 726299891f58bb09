/*
 * Reads one field of a Jira issue, found by issue key and field name, and turns it into a plain
 * value for the caller: a string, a number, a list of strings, or null. getValue resolves the
 * field through FieldManager. Custom fields are dispatched on their CustomFieldType and system
 * fields on the concrete Field class. Dates go through getStringDate, user fields go through
 * getStringUser or equivalent inline code, and multi-valued fields go through fromSetToList or
 * fromCollectionToList. Any exception is logged and returned as null, so callers see null both for
 * empty fields and for failures.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.customfields.impl.URLCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.option.LazyLoadedOption;
import com.atlassian.jira.issue.fields.AffectedVersionsSystemField;
import com.atlassian.jira.issue.fields.AssigneeSystemField;
import com.atlassian.jira.issue.fields.ComponentsSystemField;
import com.atlassian.jira.issue.fields.CreatedSystemField;
import com.atlassian.jira.issue.fields.CreatorSystemField;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.DescriptionSystemField;
import com.atlassian.jira.issue.fields.DueDateSystemField;
import com.atlassian.jira.issue.fields.EnvironmentSystemField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.FixVersionsSystemField;
import com.atlassian.jira.issue.fields.IssueTypeSystemField;
import com.atlassian.jira.issue.fields.KeySystemField;
import com.atlassian.jira.issue.fields.LabelsSystemField;
import com.atlassian.jira.issue.fields.OriginalEstimateSystemField;
import com.atlassian.jira.issue.fields.PrioritySystemField;
import com.atlassian.jira.issue.fields.ProjectSystemField;
import com.atlassian.jira.issue.fields.ReporterSystemField;
import com.atlassian.jira.issue.fields.ResolutionDateSystemField;
import com.atlassian.jira.issue.fields.ResolutionSystemField;
import com.atlassian.jira.issue.fields.StatusSystemField;
import com.atlassian.jira.issue.fields.SummarySystemField;
import com.atlassian.jira.issue.fields.TimeEstimateSystemField;
import com.atlassian.jira.issue.fields.TimeSpentSystemField;
import com.atlassian.jira.issue.fields.UpdatedSystemField;
import com.atlassian.jira.issue.fields.VotesSystemField;
import com.atlassian.jira.issue.fields.WatchesSystemField;
import com.atlassian.jira.issue.fields.WorkRatioSystemField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.DelegatingApplicationUser;
import com.quatatia.salesforce.rest.util.HtmlUtils;
import com.quatatia.salesforce.rest.util.JiraUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-call state; each call works only on its arguments and the three collaborators
 * passed to the constructor.
 */
public class ZJiraFieldsServiceImpl implements ZJiraFieldsService {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final IssueManager issueManager;
    private final FieldManager fieldManager;
    /**
     * Used only to render wiki markup to HTML in the context of the issue before HtmlUtils reduces
     * it to plain text.
     */
    private final JiraUtils jiraUtils;

    public ZJiraFieldsServiceImpl(IssueManager issueManager, FieldManager fieldManager, JiraUtils jiraUtils) {
        this.issueManager = issueManager;
        this.fieldManager = fieldManager;
        this.jiraUtils = jiraUtils;
    }

    @Override
    public Object getValue(String issueKey, String jiraFieldName, boolean extractEmailFromJiraUserField) {
        try {
            MutableIssue mutableIssue = issueManager.getIssueObject(issueKey);
            // The same name is resolved twice: here as a generic Field for the custom/system test
            // and the system-field instanceof checks, and again below as a CustomField.
            Field field = fieldManager.getField(jiraFieldName);

            // Processing the custom fields first.
            if (fieldManager.isCustomField(field)) {
                CustomField customField = fieldManager.getCustomField(jiraFieldName);
                CustomFieldType<?, ?> cfType = customField.getCustomFieldType();
                // The custom branch has no null check on the issue, so an unknown key makes this
                // call throw; the catch block then returns null, the same result the system branch
                // gives explicitly.
                Object value = mutableIssue.getCustomFieldValue(customField);

                // Returning early on null lets every branch below cast the value without its own
                // null check.
                if (value == null) {
                    return null;
                }

                //	(value) instanceof String 					= process url field type
                //	(value) instanceof Map 						= cascading select
                //	(value) instanceof DelegatingApplicationUser= user picker
                //	(value) instanceof Double 					= number
                //	(value) instanceof Timestamp				= date/time

                if (cfType instanceof TextAreaCFType || cfType instanceof URLCFType) {
                    return (String) value;

                } else if (cfType instanceof RenderableTextCFType) {
                    // Rich text is rendered from wiki markup to HTML and then stripped to plain
                    // text, so the caller gets readable text rather than markup.
                    return HtmlUtils.htmlToText(jiraUtils.wikiToHtml((String) value, mutableIssue));

                } else if (cfType instanceof DateCFType) {
                    return getStringDate((Timestamp) value);

                } else if (cfType instanceof LabelsCFType) {
                    @SuppressWarnings({"rawtypes", "unchecked"})
                    Set<Label> set = Collections.unmodifiableSet((Set) value);
                    return fromSetToList(set);

                } else if (cfType instanceof MultiSelectCFType) {
                    @SuppressWarnings("rawtypes")
                    List list = (List) value;
                    // The stored list holds the selected options; fromCollectionToList maps each
                    // LazyLoadedOption to its value and returns null for an empty list.
                    return fromCollectionToList(list);

                } else if (cfType instanceof SelectCFType) {
                    LazyLoadedOption option = (LazyLoadedOption) value;

                    return option.getValue();

                } else if (cfType instanceof CascadingSelectCFType) {
                    // The cascading value is read as a map in which the null key holds the parent
                    // option and the key "1" holds the child option.
                    final Map option = (HashMap) value;

                    //Handles configurations for parent only and for parent and child.
                    if (option.size() == 1) {
                        return ((LazyLoadedOption) option.get(null)).getValue();
                    }
                    else if (option.size() == 2) {
                        return option.get(null) + " - " + option.get("1");
                    }
                    return null;

                } else if (cfType instanceof NumberCFType) {
                    return (Double) value;

                } else if (cfType instanceof UserCFType) {
                    // A user picker gets the same email/display-name choice as getStringUser, done
                    // inline because the value is already known to be non-null.
                    DelegatingApplicationUser user = (DelegatingApplicationUser) value;
                    if (extractEmailFromJiraUserField) {
                        return user.getEmailAddress();
                    } else {
                        return user.getDisplayName();
                    }

                } else {
                    // Unrecognised custom field types are logged with their name and key and give
                    // null rather than failing.
                    logger.warn(cfType.getName()
                            + " with type=" + cfType.getKey()
                            + " is not supported by quataTiaConnect.");
                    return null;
                }
            }
            // Getting here means that the field is a system one and not a custom one
            else {
                // For system fields, an unknown issue key yields null before any getter is called
                // on the issue.
                if (mutableIssue == null) {
                    return null;
                } else if (field instanceof SummarySystemField) {
                    return mutableIssue.getSummary();
                } else if (field instanceof KeySystemField) {
                    // The key is returned exactly as passed in, not read back from the issue.
                    return issueKey;
                } else if (field instanceof IssueTypeSystemField) {
                    IssueType issueType = mutableIssue.getIssueTypeObject();
                    if (issueType != null) {
                        return issueType.getName();
                    } else {
                        return null;
                    }
                } else if (field instanceof VotesSystemField) {
                    // Numeric system values such as votes, watches, time spent and estimates are
                    // returned unconverted.
                    return mutableIssue.getVotes();
                } else if (field instanceof FixVersionsSystemField) {
                    @SuppressWarnings("rawtypes")
                    Collection<Version> versions = mutableIssue.getFixVersions();
                    return fromCollectionToList(versions);
                } else if (field instanceof ResolutionSystemField) {
                    Resolution resolution = mutableIssue.getResolutionObject();
                    if (resolution != null) {
                        return resolution.getName();
                    } else {
                        return null;
                    }
                } else if (field instanceof ResolutionDateSystemField) {
                    // An unresolved issue has no resolution date; getStringDate turns that null
                    // into a null result.
                    return getStringDate(mutableIssue.getResolutionDate());
                } else if (field instanceof TimeSpentSystemField) {
                    return mutableIssue.getTimeSpent();
                } else if (field instanceof CreatorSystemField) {
                    return getStringUser(mutableIssue.getCreator(), extractEmailFromJiraUserField);
                } else if (field instanceof ReporterSystemField) {
                    return getStringUser(mutableIssue.getReporter(), extractEmailFromJiraUserField);
                } else if (field instanceof UpdatedSystemField) {
                    return getStringDate(mutableIssue.getUpdated());
                } else if (field instanceof CreatedSystemField) {
                    return getStringDate(mutableIssue.getCreated());
                } else if (field instanceof DescriptionSystemField) {
                    // Description and environment are converted the same way as rich-text custom
                    // fields: wiki to HTML, then HTML to text.
                    return HtmlUtils.htmlToText(jiraUtils.wikiToHtml(mutableIssue.getDescription(), mutableIssue));
                } else if (field instanceof PrioritySystemField) {
                    Priority priority = mutableIssue.getPriorityObject();
                    if (priority != null) {
                        return priority.getName();
                    } else {
                        return null;
                    }
                } else if (field instanceof DueDateSystemField) {
                    return getStringDate(mutableIssue.getDueDate());
                } else if (field instanceof WatchesSystemField) {
                    return mutableIssue.getWatches();
                } else if (field instanceof StatusSystemField) {
                    Status status = mutableIssue.getStatusObject();
                    if (status != null) {
                        return status.getName();
                    } else {
                        return null;
                    }
                } else if (field instanceof LabelsSystemField) {
                    Set<Label> labels = mutableIssue.getLabels();
                    return fromSetToList(labels);
                } else if (field instanceof WorkRatioSystemField) {
                    // Work ratio always yields an empty string, never a number or null.
                    return "";
                } else if (field instanceof AssigneeSystemField) {
                    return getStringUser(mutableIssue.getAssignee(), extractEmailFromJiraUserField);

                } else if (field instanceof AffectedVersionsSystemField) {
                    @SuppressWarnings("rawtypes")
                    Collection<Version> versions = mutableIssue.getAffectedVersions();
                    return fromCollectionToList(versions);
                } else if (field instanceof ProjectSystemField) {
                    Project project = mutableIssue.getProjectObject();

                    if (project != null) {
                        // The project key is returned, not the project name.
                        return project.getKey();
                    } else {
                        return null;
                    }
                } else if (field instanceof EnvironmentSystemField) {
                    return HtmlUtils.htmlToText(jiraUtils.wikiToHtml(mutableIssue.getEnvironment(), mutableIssue));
                } else if (field instanceof TimeEstimateSystemField) {
                    return mutableIssue.getEstimate();
                } else if (field instanceof ComponentsSystemField) {
                    @SuppressWarnings("rawtypes")
                    Collection<ProjectComponent> projectComponents = mutableIssue.getComponentObjects();
                    // Components are reduced to their names by fromCollectionToList.
                    return fromCollectionToList(projectComponents);
                } else if (field instanceof OriginalEstimateSystemField) {
                    return mutableIssue.getOriginalEstimate();
                } else {
                    return null;
                }
            }

        } catch (Exception ex) {
            // Both the field name and the issue key go into the log message so that the failing
            // lookup can be identified. The exception is swallowed and null returned.
            String message = "Failed trying to get Issue Field with Name=" + jiraFieldName + " from Issue with Key=" + issueKey;
            logger.warn(message + ". " + ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Keeps only the date part. Timestamp.toString produces "yyyy-mm-dd hh:mm:ss.f…", and its
     * first ten characters are "yyyy-mm-dd", so the time of day is dropped. A null timestamp gives
     * null.
     */
    private String getStringDate(Timestamp timestamp) {
        if (timestamp != null) {
            return timestamp.toString().substring(0, 10);
        } else {
            return null;
        }
    }

    /**
     * Shared by the creator, reporter and assignee fields. A missing user gives null regardless of
     * the flag.
     */
    private String getStringUser(ApplicationUser user, boolean extractEmailFromJiraUserField) {
        if (user != null) {
            if (extractEmailFromJiraUserField) {
                return user.getEmailAddress();
            } else {
                return user.getDisplayName();
            }
        } else {
            return null;
        }
    }

    @SuppressWarnings("rawtypes")
    private List<String> fromSetToList(Set set) {
        List<String> list = null;

        if (set != null && !set.isEmpty()) {
            list = new ArrayList<>();

            for (Object object : set) {
                if (object instanceof String) {
                    list.add((String) object);
                } else if (object instanceof Label) {
                    Label label = (Label) object;
                    list.add(label.getLabel());
                }
            }
        }

        return list;
    }

    @SuppressWarnings("rawtypes")
    private List<String> fromCollectionToList(Collection collection) {
        List<String> list = null;

        if (collection != null && !collection.isEmpty()) {
            list = new ArrayList<>();

            for (Object object : collection) {
                if (object instanceof Version) {
                    Version version = (Version) object;
                    list.add(version.getName());
                } else if (object instanceof ProjectComponent) {
                    ProjectComponent projectComponent = (ProjectComponent) object;
                    list.add(projectComponent.getName());
                } else if (object instanceof LazyLoadedOption) {
                    LazyLoadedOption lazyLoadedOption = (LazyLoadedOption) object;
                    list.add(lazyLoadedOption.getValue());
                }
            }
        }

        return list;
    }
}
