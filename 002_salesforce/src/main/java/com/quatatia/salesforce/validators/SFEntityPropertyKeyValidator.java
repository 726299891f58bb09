/*
 * Checks property keys shaped SF_ENTITY_ followed by two underscore-separated segments of ASCII
 * letters or digits; SF_ENTITY_Account_42 passes, SF_ENTITY_Acc_ount_1 fails.
 */
package com.quatatia.salesforce.validators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class SFEntityPropertyKeyValidator extends InputValidator{
    private final String SF_ENTITY_REGEX = "^SF_ENTITY_[a-zA-Z0-9]+_[a-zA-Z0-9]+$";
    private final Pattern pattern = Pattern.compile(SF_ENTITY_REGEX);

    @Override
    public boolean validate(String text) {
        // Blank keys are rejected before matching, and this check also keeps null away from
        // Pattern.matcher.
        if (StringUtils.isBlank(text)){
            return false;
        }

        Matcher matcher = getPattern().matcher(text);
        return matcher.matches();
    }

    @Override
    public Pattern getPattern() {
        return pattern;
    }
}
