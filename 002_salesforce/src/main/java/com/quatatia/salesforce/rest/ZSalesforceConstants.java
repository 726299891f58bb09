/*
 * Holds shared constants for the Salesforce integration: a request header name, property keys,
 * default org and concept values, version thresholds, date format and regular expressions. Every
 * member is static, so callers read them without an instance.
 */
package com.quatatia.salesforce.rest;

import com.quatatia.salesforce.rest.util.VersionUtils;

public class ZSalesforceConstants {

    public static final String Z_ORG_ID_HEADER = "Z-Org-Id";

    public static final String SALESFORCE_ID = "salesforce.id";

    public final static String CONTENT_TYPE = "contentType";

    public static final String GENERIC_CONTENT_TYPE = "application/octet-stream";

    public static final String MISSING_XSRF_TOKEN_RELATIVE_URL = "/secure/ZMissingSecurityToken.jspa";

    public static final String DEFAULT_ORG_ID = "default";

    public static final String DEFAULT_ORG_ALIAS = "DEFAULT";

    public static final String DEFAULT_CONCEPT = "Case";

    public static final int DISCARD_EVENTS_MAX_AGE_DAYS = 5;

    public static final VersionUtils.Version SCRATCH_ORG_VERSION = new VersionUtils.Version(1, -1, -1);

    public static final VersionUtils.Version MULTI_SF_REQUIRED_1_16_0_VERSION = new VersionUtils.Version(1, 16, 0);

    /**
     * Allows 3 to 10 characters from the given class, so a two-character alias such as "AB" is too
     * short to match.
     */
    public static final String ORG_ALIAS_REGEX = "[\\w-_]{3,10}";

    /**
     * Matches # and 15 to 18 word characters, while the next one needs # and at least four digits,
     * so "#00012345" fits the case number form but "#123" does not.
     */
    public static final String ID_HASHTAG = "#\\w{15,18}";
    public static final String CASE_NUMBER_HASHTAG = "#\\d{4,}";

    /**
     * Here hh is the 12-hour hour, so the a marker is what tells morning from afternoon.
     */
    public static final String DEFAULT_JOB_DATE_TIME_FORMAT = "yyyy/MM/dd hh:mm a";

    public enum AppSourceType {
        JIRA, SALESFORCE
    }

    public static final String APP_SOURCE_KEY = "application.source";
}
