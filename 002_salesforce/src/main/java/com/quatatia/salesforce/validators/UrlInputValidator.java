package com.quatatia.salesforce.validators;

import java.util.regex.Pattern;

public class UrlInputValidator extends InputValidator {
    /**
     * A base URL: scheme, host and an optional port, with no path, query or user info.
     */
    private final String URL_REGEX = "^https?://[a-zA-Z0-9]([a-zA-Z0-9.-]*[a-zA-Z0-9])?(:[0-9]{1,5})?/?$";
    private final Pattern pattern = Pattern.compile(URL_REGEX);

    @Override
    public Pattern getPattern(){
        return pattern;
    }
}
