/*
 * Supplies an org alias pattern of three to ten word characters or hyphens; it is anchored at the
 * start but not at the end.
 */
package com.quatatia.salesforce.validators;

import java.util.regex.Pattern;

public class OrgAliasInputValidator extends InputValidator {
    private final String ORG_ALIAS_REGEX = "^[\\w-_]{3,10}";
    private final Pattern pattern = Pattern.compile(ORG_ALIAS_REGEX);

    @Override
    public Pattern getPattern() {
        return pattern;
    }
}
