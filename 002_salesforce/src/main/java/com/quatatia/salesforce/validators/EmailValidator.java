package com.quatatia.salesforce.validators;

import java.util.regex.Pattern;

public class EmailValidator extends InputValidator {
    /**
     * One address: local part, "@", and a domain with at least one dot.
     */
    private final String EMAIL_REGEX = "^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$";
    private final Pattern pattern = Pattern.compile(EMAIL_REGEX);

    @Override
    public Pattern getPattern(){
        return pattern;
    }
}
