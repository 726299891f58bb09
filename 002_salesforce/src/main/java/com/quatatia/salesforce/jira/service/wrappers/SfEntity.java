/*
 * Immutable pairing of a Salesforce entity identifier with its JSON value. Both references are
 * fixed at construction and returned exactly as given.
 */
package com.quatatia.salesforce.jira.service.wrappers;

import com.atlassian.jira.util.json.JSONObject;

public class SfEntity {
    private final SfEntityId sfEntityId;
    private final JSONObject value;

    public SfEntity(SfEntityId sfEntityId, JSONObject value) {
        this.sfEntityId = sfEntityId;
        this.value = value;
    }

    public SfEntityId getSfEntityId() {
        return sfEntityId;
    }

    public JSONObject getValue() {
        return value;
    }
}
