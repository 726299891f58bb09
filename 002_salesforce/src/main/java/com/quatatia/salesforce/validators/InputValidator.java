package com.quatatia.salesforce.validators;

import com.atlassian.jira.util.json.JSONArray;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Subclasses supply the pattern. getPattern() is called again on every string validation.
 */
public abstract class InputValidator {
	
	/**
	 * getClass() makes entries log under the concrete subclass name.
	 */
	private final Logger logger = Logger.getLogger(this.getClass());
	
	/**
	 * Get the regex pattern to use when validating
	 * 
	 * @return regex pattern to validate against
	 */
	protected abstract Pattern getPattern();

	/**
	 * Validate a list of inputs
	 * 
	 * String inputs are checked against a regex pattern of allowed input characters
	 * 	Null or blank strings (according to {@link org.apache.commons.lang3.StringUtils#isBlank(CharSequence)}
	 *  Non-string values
	 *  Arrays with an index count of zero
	 * will all be rejected
	 * 
	 * @param jArray input values to check
	 * @return true if valid, false if invalid
	 */
	public final boolean validate(JSONArray jArray) {
		// Null and empty arrays are rejected, so true always means at least one value was checked.
		if (jArray ==  null || jArray.length() <= 0) {
			return false;
		}
		// Loop through the array and perform validation on strings
		for (int i = 0; i < jArray.length(); i++) {
		    // The first invalid or non-string element ends the loop with false. Later elements are
		    // not checked.
		    try {
				Object arrayValue = jArray.get(i);
		        if (arrayValue instanceof String) {  
		            //check for valid input
		        	if (!this.validate((String)arrayValue)) {
		        		// value was indicated as invalid - reject the array
		        		return false;
		        	}
		        } else {
		            //invalid object type in the array - stop processing
		        	return false;
		        }
		    } catch (Exception e) {
		    	logger.error("Input validation failed. " + e.getMessage());
		    	// A failing get() counts as invalid input instead of propagating.
		    	return false;
		    }
		}
		return true;
	}

	/**
	 * Validate a string against the input filter
	 * 
	 * Empty strings (blank or null using {@link org.apache.commons.lang3.StringUtils#isBlank(CharSequence)} will all be rejected.
	 * 
	 * @param input value to validate
	 * @return true if valid, false if invalid
	 */
    public boolean validate(String input) {
    	// Blank input is always rejected
    	if (StringUtils.isBlank(input)) {
    		return false;
    	}
        // Matches regex and returns resulting boolean
        Matcher matcher = this.getPattern().matcher(input);
        // matches() needs the whole input to match, so an unanchored pattern still behaves as
        // anchored.
        boolean matchFound = matcher.matches();
        // Log a message if validation failed
        if (!matchFound) {
            logger.debug("Input with value " + input + " is being rejected.");
        }
        return matchFound;
    }
}
