/*
 * Supplies the field-name pattern: a leading letter then word characters, with no trailing
 * underscore and a double underscore allowed only as a final __c, so Invoice__c passes and
 * My__Field fails.
 */
package com.quatatia.salesforce.validators;

import java.util.regex.Pattern;

public class ObjectFieldNameInputValidator extends InputValidator {
    private final String OBJECT_FIELD_NAME_REGEX = "^(?!.*__(?!c$))(?!.*_$)[A-Za-z]\\w*$";
    private final Pattern pattern = Pattern.compile(OBJECT_FIELD_NAME_REGEX);

    @Override
    public Pattern getPattern() {
        return pattern;
    }
}
