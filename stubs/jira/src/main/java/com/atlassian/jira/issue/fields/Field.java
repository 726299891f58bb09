// Stand-in for Jira's Field: a field of an issue, system or custom, by id and name.
package com.atlassian.jira.issue.fields;

public interface Field extends Comparable<Object> {
    String getId();

    String getName();

    /** The key of the field's name in the language bundles; the name itself unless the field says otherwise. */
    default String getNameKey() {
        return getName();
    }

    /** Fields sort by name. */
    default int compareTo(Object other) {
        return String.valueOf(getName()).compareTo(String.valueOf(((Field) other).getName()));
    }
}
