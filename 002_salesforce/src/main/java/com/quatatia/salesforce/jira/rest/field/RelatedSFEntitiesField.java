/*
 * Describes a fixed Jira field whose id and name key are both relatedSFEntities.
 */
package com.quatatia.salesforce.jira.rest.field;

import com.atlassian.jira.issue.fields.Field;

public class RelatedSFEntitiesField implements Field {

    /**
     * Compares string forms with the argument's first and this one's second, so the sign is the
     * reverse of the usual this-first order.
     */
    @Override
    public int compareTo(Object o) {
        return String.valueOf(o).compareTo(String.valueOf(this));
    }

    @Override
    public String getId() {
        return "relatedSFEntities";
    }

    @Override
    public String getNameKey() {
        return "relatedSFEntities";
    }

    @Override
    public String getName() {
        return "Related Salesforce Entities";
    }
}
