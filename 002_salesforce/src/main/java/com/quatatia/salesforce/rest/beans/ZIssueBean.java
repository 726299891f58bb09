/*
 * Represents an issue for JAXB as an "issue" element whose serialized members are only the
 * annotated id, self, key and three maps. Most named properties are not fields. Each setter puts
 * its value into builtinFieldsHolder under a private key constant, and each getter reads it back
 * with a cast, so a value's type depends on which setter stored it. customFieldsHolder takes
 * custom field values by key, zFieldsHolder takes any extra values, and the AsLongs getters turn
 * stored string ids into Long through toLongCollection.
 */
package com.quatatia.salesforce.rest.beans;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

@XmlRootElement(name = "issue")
@XmlAccessorType(XmlAccessType.NONE)
public class ZIssueBean {

    private static final String AGE = "age";

    /**
     * The map key differs from the constant name here, as it also does for STATUS_ID and
     * REPORTER_ID. The serialized map uses these string values, such as "assigneeName", not the
     * constant names.
     */
    private static final String ASSIGNEE_ID = "assigneeName";

    private static final String ASSIGNEE_DISPLAY_NAME = "assigneeDisplayName";

    private static final String SUMMARY = "summary";

    private static final String REPORTER_ID = "reporterName";

    private static final String REPORTER_EMAIL = "reporterEmail";

    private static final String DESCRIPTION = "description";

    private static final String PROJECT_KEY = "projectKey";

    private static final String COMPONENT_ID_LIST = "componentIds";

    private static final String ISSUE_TYPE_ID = "issueTypeId";

    private static final String COMMENT = "comment";

    private static final String STATUS_ID = "statusName";

    private static final String DUE_DATE = "dueDate";

    private static final String UPDATED_DATE = "updatedDate";

    private static final String PRIORITY_ID = "priorityId";

    private static final String PRIORITY_NAME = "priorityName";

    private static final String RESOLUTION_ID = "resolutionId";

    private static final String RESOLUTION_NAME = "resolutionName";

    private static final String AFFECTED_VERSION_IDS = "affectedVersionIds";

    private static final String FIX_VERSION_IDS = "fixVersionIds";

    @XmlElement(defaultValue = "none")
    private String id;

    @XmlElement(defaultValue = "none")
    private URI self;

    @XmlElement(defaultValue = "none")
    private String key;

    /**
     * Keyed by the private constants above. The setters decide value types: Date for due and
     * updated dates, Collection<String> for version and component ids, String for the rest.
     */
    @SuppressWarnings("unused")
    @XmlElement
    private Map<String, Object> builtinFieldsHolder = Maps.newHashMap();

    @SuppressWarnings("unused")
    @XmlElement
    private Map<String, Object> customFieldsHolder = Maps.newHashMap();

    @SuppressWarnings("unused")
    @XmlElement
    private Map<String, Object> zFieldsHolder = Maps.newHashMap();

    /**
     * Starts id and key as empty strings and self as a fixed URI. The catch only prints the stack
     * trace, and the literal here parses, so it does not run.
     */
    public ZIssueBean() { // Required by JAXB
        this.id = "";
        this.key = "";
        try {
            this.self = new URI("http://www.acmesoft.example");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chains to the no-argument constructor so self gets its default, then replaces the empty id
     * and key with the given values.
     */
    public ZIssueBean(ZIssueBeanFactory factory, String id, String key) {
        this();

        this.id = id;
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public URI getSelf() {
        return self;
    }

    public void setSelf(URI self) {
        this.self = self;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns the map itself, so entries a caller puts are read back by the typed getters. A value
     * of another type under a known key makes that getter throw ClassCastException.
     */
    public final Map<String, Object> getBuiltinFieldsHolder() {
        return builtinFieldsHolder;
    }

    public final Map<String, Object> getCustomFieldsHolder() {
        return customFieldsHolder;
    }

    /**
     * Replaces the whole map, so later addCustomField calls write into the new one. A null map
     * would make addCustomField throw NullPointerException.
     */
    public void setCustomFieldsHolder(Map<String, Object> customFieldsHolder) {
        this.customFieldsHolder = customFieldsHolder;
    }

    public void setSummary(String summary) {
        builtinFieldsHolder.put(SUMMARY, summary);
    }

    public void setAssigneeId(String assigneeId) {
        builtinFieldsHolder.put(ASSIGNEE_ID, assigneeId);
    }

    public void setAssigneeDisplayName(String assigneeDisplayName) {
        builtinFieldsHolder.put(ASSIGNEE_DISPLAY_NAME, assigneeDisplayName);
    }

    public void setIssueTypeId(String issueTypeId) {
        builtinFieldsHolder.put(ISSUE_TYPE_ID, issueTypeId);
    }

    /**
     * Like every getter backed by the map, this returns null when the matching setter was never
     * called.
     */
    public String getIssueTypeId() {
        return (String) builtinFieldsHolder.get(ISSUE_TYPE_ID);
    }

    public void setProjectKey(String projectKey) {
        builtinFieldsHolder.put(PROJECT_KEY, projectKey);
    }

    public String getProjectKey() {
        return (String) builtinFieldsHolder.get(PROJECT_KEY);
    }

    public void setDueDate(Date dueDate) {
        builtinFieldsHolder.put(DUE_DATE, dueDate);
    }

    public void setUpdateDate(Date updated) {
        builtinFieldsHolder.put(UPDATED_DATE, updated);
    }

    public void setDescription(String description) {
        builtinFieldsHolder.put(DESCRIPTION, description);
    }

    public void setComment(String comment) {
        builtinFieldsHolder.put(COMMENT, comment);
    }

    public String getComment() {
        return (String) builtinFieldsHolder.get(COMMENT);
    }

    public void setPriorityId(String priorityId) {
        builtinFieldsHolder.put(PRIORITY_ID, priorityId);
    }

    public void setPriorityName(String priorityName) {
        builtinFieldsHolder.put(PRIORITY_NAME, priorityName);
    }

    public void setResolutionId(String resolutionId) {
        builtinFieldsHolder.put(RESOLUTION_ID, resolutionId);
    }

    public String getResolutionId() {
        return (String) builtinFieldsHolder.get(RESOLUTION_ID);
    }

    public void setResolutionName(String resolutionName) {
        builtinFieldsHolder.put(RESOLUTION_NAME, resolutionName);
    }

    public String getResolutionName() {
        return (String) builtinFieldsHolder.get(RESOLUTION_NAME);
    }

    /**
     * Stores the given collection reference as is, so later changes the caller makes to it show up
     * in getAffectedVersionIds.
     */
    public void setAffectedVersionIds(Collection<String> versions) {
        builtinFieldsHolder.put(AFFECTED_VERSION_IDS, versions);
    }

    public void setFixVersionIds(Collection<String> versions) {
        builtinFieldsHolder.put(FIX_VERSION_IDS, versions);
    }

    /**
     * Reads the list stored so far, or makes a new ArrayList on the first call, then appends. The
     * put only matters the first time, because later calls change the stored list in place. Adding
     * "10" then "20" leaves ["10","20"], and adding a duplicate id appends it again.
     */
    public void addComponentId(String componentId) {
        Collection<String> componentIds = (Collection<String>) builtinFieldsHolder.get(COMPONENT_ID_LIST);
        componentIds = componentIds == null ? new ArrayList<>() : componentIds;
        componentIds.add(componentId);
        builtinFieldsHolder.put(COMPONENT_ID_LIST, componentIds);
    }

    public void setStatusId(String statusId) {
        builtinFieldsHolder.put(STATUS_ID, statusId);
    }

    public String getStatusId() {
        return (String) builtinFieldsHolder.get(STATUS_ID);
    }

    /**
     * @return a container object for any additional values you want to give or have
     */
    public Map<String, Object> getzFieldsHolder() {
        return zFieldsHolder;
    }

    /**
     * @param zFieldsHolder a container object for any additional values
     */
    public void setzFieldsHolder(Map<String, Object> zFieldsHolder) {
        this.zFieldsHolder = zFieldsHolder;
    }

    public void setReporterId(String reporterId) {
        builtinFieldsHolder.put(REPORTER_ID, reporterId);
    }

    public String getReporterId() {
        return (String) builtinFieldsHolder.get(REPORTER_ID);
    }

    public void setReporterEmail(String reporterEmail) {
        builtinFieldsHolder.put(REPORTER_EMAIL, reporterEmail);
    }

    public String getReporterEmail() {
        return (String) builtinFieldsHolder.get(REPORTER_EMAIL);
    }

    public void addCustomField(String cfKey, Object values) {
        customFieldsHolder.put(cfKey, values);
    }

    public String getSummary() {
        return (String) builtinFieldsHolder.get(SUMMARY);
    }

    public String getDescription() {
        return (String) builtinFieldsHolder.get(DESCRIPTION);
    }

    public String getAssigneeId() {
        return (String) builtinFieldsHolder.get(ASSIGNEE_ID);
    }

    /**
     * Reads the value stored by setAssigneeDisplayName.
     */
    public String getAssigneeFullName() {
        return (String) builtinFieldsHolder.get(ASSIGNEE_DISPLAY_NAME);
    }

    public Date getDueDate() {
        return (Date) builtinFieldsHolder.get(DUE_DATE);
    }

    public Collection<String> getFixVersionIds() {
        return (Collection<String>) builtinFieldsHolder.get(FIX_VERSION_IDS);
    }

    /**
     * Converts each stored version id, so ["10","20"] gives [10, 20]. It gives null when no
     * versions were set.
     */
    public Collection<Long> getFixVersionIdsAsLongs() {
        return toLongCollection(getFixVersionIds());
    }

    public Collection<String> getAffectedVersionIds() {
        return (Collection<String>) builtinFieldsHolder.get(AFFECTED_VERSION_IDS);
    }

    public Collection<Long> getAffectedVersionIdsAsLongs() {
        return toLongCollection(getAffectedVersionIds());
    }

    public String getPriorityId() {
        return (String) builtinFieldsHolder.get(PRIORITY_ID);
    }

    public String getPriorityName() {
        return (String) builtinFieldsHolder.get(PRIORITY_NAME);
    }

    public Collection<String> getComponentsIds() {
        return (Collection<String>) builtinFieldsHolder.get(COMPONENT_ID_LIST);
    }

    /**
     * The age key is written only by setAge, so this is null until that is called.
     */
    public String getAge() {
        return (String) builtinFieldsHolder.get(AGE);
    }
    
    public void setAge(String age) {
        builtinFieldsHolder.put(AGE, age);
    }

    public Collection<Long> getComponentIdsAsLongs() {
        return toLongCollection(getComponentsIds());
    }

    /**
     * Null input gives null, so "never set" stays distinct from an empty list, which gives an
     * empty list. Long.valueOf throws NumberFormatException for text such as "abc" and for a null
     * element.
     */
    private Collection<Long> toLongCollection(Collection<String> strLongs) {
        if (strLongs == null) {
            return null;
        }

        // Sized to the input because each string yields exactly one Long.
        Collection<Long> longs = Lists.newArrayListWithCapacity(strLongs.size());
        for (String str : strLongs) {
            longs.add(Long.valueOf(str));
        }

        return longs;
    }

}
