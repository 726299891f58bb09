/*
 * Accepts only identifiers made of customfield_ followed by exactly five digits, such as
 * customfield_10042.
 */
package com.quatatia.salesforce.validators;

import java.util.regex.Pattern;

public class CustomFieldIdInputValidator extends InputValidator{
    private final String CUSTOM_FIELD_NAME_REGEX = "^customfield_\\d{5}$";
    private final Pattern pattern = Pattern.compile(CUSTOM_FIELD_NAME_REGEX);

    @Override
    public Pattern getPattern() {
        return pattern;
    }
}
