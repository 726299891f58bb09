/*
 * Mutable holder for two independent flags: whether related Salesforce entities are present and
 * whether any entity is present. Both start false and change only through their setters.
 */
package com.quatatia.salesforce.jira.service.wrappers;

public class SfEntityAndIndexPropertyCheckerBean {

    private boolean isRelatedSFEntitiesPresent = false;
    private boolean isSomeSfEntityPresent = false;

    public void setRelatedSFEntitiesPresent(final boolean relatedSFEntitiesPresent) {
        isRelatedSFEntitiesPresent = relatedSFEntitiesPresent;
    }

    public void setSomeSfEntityPresent(final boolean someSfEntityPresent) {
        isSomeSfEntityPresent = someSfEntityPresent;
    }

    public boolean isRelatedSFEntitiesPresent() {
        return isRelatedSFEntitiesPresent;
    }

    public boolean isSomeSfEntityPresent() {
        return isSomeSfEntityPresent;
    }
}
