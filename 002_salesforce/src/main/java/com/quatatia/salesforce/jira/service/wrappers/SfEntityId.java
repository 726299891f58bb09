/*
 * Parses and builds Salesforce entity property keys of the form SF_ENTITY_<id>_<orgId> and exposes
 * the id and org id parts. The single-string factory returns null unless the key is non-blank and
 * passes the property key validator. The two-argument factory builds the key directly without
 * checks. Ordering compares the full key strings.
 */
package com.quatatia.salesforce.jira.service.wrappers;

import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.SFEntityPropertyKeyValidator;

import org.apache.commons.lang3.StringUtils;

public class SfEntityId implements Comparable<SfEntityId> {
    private final String entityPropertyKey;
    private final String id;
    private final String orgId;


    private static final InputValidator sfEntityPropertyKeyValidator = new SFEntityPropertyKeyValidator();

    private SfEntityId(String entityPropertyKey) {
        this.entityPropertyKey = entityPropertyKey.trim();
        // Example: " SF_ENTITY_abc_org1 " trims to SF_ENTITY_abc_org1. Removing the prefix gives
        // abc_org1, and splitting gives id abc and orgId org1. Any segment after a second
        // underscore is dropped.
        String[] idArray = this.entityPropertyKey.replace("SF_ENTITY_", "").split("_");
        this.id = idArray[0];
        this.orgId = idArray[1];
    }

    private SfEntityId(String id, String orgId) {
        this.id = id;
        this.orgId = orgId;
        this.entityPropertyKey = "SF_ENTITY_" + id + "_" + orgId;
    }

    public static SfEntityId newInstance(String sfEntityPropertyName) {
        if (!StringUtils.isBlank(sfEntityPropertyName) && sfEntityPropertyKeyValidator.validate(sfEntityPropertyName)) {
            return new SfEntityId(sfEntityPropertyName);
        }
        return null;
    }

    public static SfEntityId newInstance(String sfEntityId, String orgId) {
        return new SfEntityId(sfEntityId, orgId);
    }

    public String getEntityPropertyKey() {
        return entityPropertyKey;
    }

    public String getId() {
        return id;
    }

    public String getOrgId() {
        return orgId;
    }

    @Override
    public int compareTo(SfEntityId object) {
        // Natural order is the case-sensitive lexical order of the full keys.
        return this.entityPropertyKey.compareTo(object.entityPropertyKey);
    }
}
