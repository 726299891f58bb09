/*
 * Supplies the object-name pattern, identical to the field-name one: a letter first, word
 * characters after, and __ only in a closing __c.
 */
package com.quatatia.salesforce.validators;

import java.util.regex.Pattern;

public class ObjectNameInputValidator extends InputValidator {
    private final String OBJECT_NAME_REGEX = "^(?!.*__(?!c$))(?!.*_$)[A-Za-z]\\w*$";
    private final Pattern pattern = Pattern.compile(OBJECT_NAME_REGEX);

    @Override
    public Pattern getPattern() {
        return pattern;
    }
}
