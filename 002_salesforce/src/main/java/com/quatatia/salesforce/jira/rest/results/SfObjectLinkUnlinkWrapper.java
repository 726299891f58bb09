package com.quatatia.salesforce.jira.rest.results;

import java.util.Map;

/**
 * We need a wrapper that carry the relevant information of searchFields, relation fields and some concepts for the case that we need to
 * perform the same action for multiple objects.
 */
public class SfObjectLinkUnlinkWrapper {

    /**
     * Plain public maps with no defaults, so each stays null until assigned.
     */
    public Map<String, String> searchFields;
    public Map<String, String> relationshipFields;
    public Map<String, String> concepts;
}
