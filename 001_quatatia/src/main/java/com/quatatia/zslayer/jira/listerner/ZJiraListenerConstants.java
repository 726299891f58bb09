/*
 * Gathers the string keys under which the model classes store their Hashtable entries, plus two
 * int event codes and two status words. Every field of an interface is implicitly public, static
 * and final, so each name is a compile-time constant. Several names share one string and so
 * address the same map entry.
 */
package com.quatatia.zslayer.jira.listerner;

public interface ZJiraListenerConstants {

    public static final String ISSUE_TYPE = "type";
    public static final String ISSUE_ASSIGNEE = "assignee";

    public static final String ISSUE_REPORTER = "reporter";
    public static final String ISSUE_PRIORITY = "priority";
    /**
     * ISSUE_DESCRIPTION equals DESCRIPTION, ISSUE_STATUS equals STATUS and ISSUE_TYPE equals TYPE,
     * so either name of a pair reaches the same entry.
     */
    public static final String ISSUE_DESCRIPTION = "description";
    public static final String ISSUE_SUMMARY = "summary";
    public static final String ISSUE_COMMENT = "comment";
    public static final String ISSUE_RESOLUTION = "resolution";
    public static final String ISSUE_PROJECT = "project";
    public static final String ISSUE_CREATE_DATE = "created";
    public static final String ISSUE_UPDATE_DATE = "updated";
    public static final String ISSUE_DUE_DATE = "dueDate";
    public static final String ISSUE_ENVIRONMENT = "environment";

    public static final String ISSUE_COMPONENTS_LIST = "components";
    public static final String ISSUE_FIX_VERSION_LIST = "fixVersions";
    public static final String ISSUE_AFFECTS_VERSIONS_LIST = "affectsVersions";

    public static final String ISSUE_STATUS = "status";
    public static final String ISSUE_ATTACHMENTS_LIST = "attachments";

    public static final String ASSOCIATION_TYPE = "association_type";
    /**
     * These three keys differ from URL, which ZIssue.setURL uses, so an entry stored under one is
     * not visible through the others.
     */
    public static final String ISSUE_URL = "issue_url";
    public static final String VERSION_URL = "version_url";
    public static final String COMPONENT_URL = "component_url";
    public static final String URL = "url";
    public static final String ID = "id";
    public static final String NAME = "name";
    /**
     * ZBaseEntity.getName and setName use ENTITY_NAME, not NAME, so a map holding only a "name"
     * entry gives null from getName.
     */
    public static final String ENTITY_NAME = "entityName";
    public static final String DESCRIPTION = "description";
    public static final String EVENT_TYPE = "event_type";
    public static final int CREATE_EVENT = 1;
    public static final int REMOVE_EVENT = 2;
    /**
     * KEY backs ZProject's key and ZMessage's status, and the same literal holds ZAttachment's
     * file bytes.
     */
    public static final String KEY = "key";
    public static final String SUCCESS = "Success";
    public static final String ERROR = "Error";
    /**
     * ZCustomField and ZFieldValue read VALUES, and ZFieldValue.addValue writes the same literal
     * directly.
     */
    public static final String VALUES = "values";
    public static final String ISSUE_CUSTOM_FIELDS_LIST = "customfields";
    public static final String RELEASE_DATE = "releaseDate";

    public static final String LEAD = "lead";
    public static final String JIRA_URl = "jira_url";
    public static final String AUTHOR = "author";
    public static final String PROJECT_CATEGORY = "projectCategory";
    public static final String APPLICATION_ID = "applicationID";

    public static final String PROJECT = "project";
    /**
     * PROJECT_RELEASE and RELEASE_DATE are both "releaseDate".
     */
    public static final String PROJECT_RELEASE = "releaseDate";

    /**
     * These fields are static like the ones above, so ZIssue reaches SUMMARY or STATUS through the
     * interface name.
     */
    public final String EMAIL = "email";
    public final String SUMMARY = "summary";
    public final String DUE_DATE = "dueDate";
    public final String STATUS = "status";
    public final String PRIORITY = "priority";
    public final String RESOLUTION = "resolution";
    public final String ASSIGNEE = "assignee";
    public final String REPORTER = "reporter";
    public final String TYPE = "type";
    /**
     * These are not the list keys ZIssue uses, which are ISSUE_AFFECTS_VERSIONS_LIST and
     * ISSUE_FIX_VERSION_LIST.
     */
    public final String AFFECTS_VERSION = "affectVersion";
    public final String FIX_VERSION = "fixVersion";
    public final String ENVIRONMENT = "environment";
    public final String COMPONENT = "component";
    public final String RESOLUTION_DATE = "resolutionDate";
    public final String ISSUE = "issue";
    public final String USER = "user";
    public final String GROUP = "group";
    public final String USER_NAME = "userName";
    public final String UPDATE_AUTHOR = "updateAuthor";
    public final String BODY = "body";
    public final String LABEL = "label";
    public final String VERSION = "version";

    public final String VERSION_ARCHIVED = "archived";
    public final String VERSION_RELEASED = "released";
    public final String VERSION_NEXT = "next";
    public final String COMMENT = "comment";

    public final String PARENT_ISSUE = "parentIssue";
    public final String PARENT_VERSION = "parentVersion";

}
