// Stand-in for Jira's PersistenceFieldType: how a custom field value is stored.
package com.atlassian.jira.issue.customfields.persistence;

public enum PersistenceFieldType {
    TYPE_LIMITED_TEXT
}
