// Stand-in for Jira REST's ProjectKeyOrId: a project named by id or by key.
package com.atlassian.jira.rest.util;

import java.util.function.Function;

public final class ProjectKeyOrId {
    private final Long id;
    private final String key;

    private ProjectKeyOrId(Long id, String key) {
        this.id = id;
        this.key = key;
    }

    /** A project named by its numeric id, or else by its key. */
    public static ProjectKeyOrId parse(String idOrKey) {
        return idOrKey != null && idOrKey.matches("\\d+") ? new ProjectKeyOrId(Long.valueOf(idOrKey), null) : new ProjectKeyOrId(null, idOrKey);
    }

    public <T> T fold(Function<Long, T> byId, Function<String, T> byKey) {
        return id != null ? byId.apply(id) : byKey.apply(key);
    }
}
