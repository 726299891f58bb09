package com.quatatia.salesforce.jira.rest.results;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps each org id to the link/unlink dialog data of that org.
 */
public class SfObjectLinkUnlinkMapResult {
    public Map<String, SfObjectLinkUnlinkWrapper> data;

    /**
     * Creates the map on first use. A second call with the same orgId replaces the earlier data.
     */
    public void addData(String orgId, SfObjectLinkUnlinkWrapper data) {
        if (this.data == null) {
            this.data = new HashMap<>();
        }
        this.data.put(orgId, data);
    }
}
