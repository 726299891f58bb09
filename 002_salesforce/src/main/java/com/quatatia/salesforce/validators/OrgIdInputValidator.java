/*
 * Accepts org identifiers starting with 00D followed by exactly fifteen ASCII letters or digits,
 * eighteen characters in total.
 */
package com.quatatia.salesforce.validators;

import java.util.regex.Pattern;

public class OrgIdInputValidator extends InputValidator {
    private final String ORG_ID_REGEX = "^00D[a-zA-Z0-9]{15}$";
    private final Pattern pattern = Pattern.compile(ORG_ID_REGEX);

    @Override
    public Pattern getPattern(){
        return pattern;
    }
}
