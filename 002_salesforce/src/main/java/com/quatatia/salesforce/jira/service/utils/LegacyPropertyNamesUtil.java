/*
 * Picks out the property keys that start with SF_ENTITY_ but are rejected by the entity property
 * key validator, and keeps them in input order in a new list.
 */
package com.quatatia.salesforce.jira.service.utils;

import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.SFEntityPropertyKeyValidator;

import java.util.LinkedList;
import java.util.List;

public class LegacyPropertyNamesUtil {

    private static final InputValidator propertyKeyValidator = new SFEntityPropertyKeyValidator();

    public static List<String> findLegacySFEntityPropertyNames(List<String> propertyKeys) {
        List<String> list = new LinkedList<>();
        for (String propertyKey : propertyKeys) {
            // Keys that pass the validator are the form SfEntityId.newInstance accepts, so only
            // prefixed keys that fail it count as legacy.
            if (propertyKey.startsWith("SF_ENTITY_") && !propertyKeyValidator.validate(propertyKey)) {
                list.add(propertyKey);
            }
        }

        return list;
    }

}
