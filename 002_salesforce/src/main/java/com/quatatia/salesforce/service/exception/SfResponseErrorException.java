/*
 * Turns a failed Salesforce call into an exception. Its message combines a caller-supplied action
 * text, the HTTP status and, when the body parses as JSON, the errorCode and message fields. Three
 * constructors fill the shared state: one reads the status line and Content-Type from an
 * HttpResponse, one takes a bare status code, and one wraps a Throwable. processJsonArrayError
 * hands the first element to processJsonObjError, which maps known codes to fixed guidance texts.
 * getMessage and getDetailsMessage then choose between the Salesforce error and a status-based
 * fallback.
 */
package com.quatatia.salesforce.service.exception;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.util.json.JSONTokener;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;

public class SfResponseErrorException extends Exception {
    /**
     * Sentinel stored when a parsed object has no errorCode. The message methods treat it the same
     * as an empty code and fall back to status text.
     */
    private static final String NO_ERROR_CODE = "NO_ERROR_CODE";
    private static final String APEX_ERROR = "APEX_ERROR";
    private static final String API_DISABLED = "API_CURRENTLY_DISABLED";
    private static final String APEX_REST_SERVICES_DISABLED = "APEX_REST_SERVICES_DISABLED";
    private static final String LICENSE_EXCEPTION = "System.LicenseException";
    public static final String LICENSE_EXPIRED_MESSAGE =
            "quataTiaConnect Salesforce Package requires a license to proceed. Make sure quataTiaConnect Salesforce Package license has not expired yet.";
    public static final String API_DISABLED_MESSAGE = "quataTiaConnect Integration User requires 'API Enabled' permission";
    public static final String APEX_REST_SERVICES_MESSAGE = "quataTiaConnect Integration User requires 'Apex REST Services' permission";
    private final Logger logger = Logger.getLogger(this.getClass());
    /**
     * Stays -1 unless a status is supplied. The message methods test statusCode > 0, so zero and
     * negative values also count as no status.
     */
    private int statusCode = -1;
    /**
     * Fields start as empty strings rather than null, so the message methods can call isEmpty and
     * concatenate safely. The Throwable constructor leaves every field except actionErrorMessage
     * at these defaults.
     */
    private String status = "";
    private String rawResponse = "";
    private String sfErrorCode = "";
    private String sfErrorMessage = "";
    private String actionErrorMessage = "";
    private String msg = "";

    public SfResponseErrorException(HttpResponse httpResponse, String responseContent, String errorMessage) {
        super("Salesforce request error");
        if (!StringUtils.isEmpty(errorMessage)) {
            // Adds a period only when missing: "Sync failed" and "Sync failed." both become "Sync
            // failed. Request Error: ".
            boolean hasFinalPunctuation = errorMessage.charAt(errorMessage.length() - 1) == '.';
            this.actionErrorMessage = errorMessage + (hasFinalPunctuation ? "" : ".") + " Request Error: ";
        } else {
            this.actionErrorMessage = "Request Error: ";
        }

        if (httpResponse != null && httpResponse.getStatusLine() != null) {
            this.statusCode = httpResponse.getStatusLine().getStatusCode();
            this.status = httpResponse.getStatusLine().toString();
            // This constructor stores the full status line text in msg, whereas the int
            // constructor uses only the number.
            this.msg = "Request Error: " + httpResponse.getStatusLine();
        }

        if (responseContent != null) {
            this.rawResponse = responseContent;
        }

        Header contentTypeHeader = httpResponse != null ? httpResponse.getFirstHeader("Content-Type") : null;
        // Parsing runs only for a Content-Type starting with application/json, checked
        // case-insensitively so a charset suffix still matches, and only for a non-empty body.
        // Otherwise sfErrorCode stays empty and the messages use the status.
        if (contentTypeHeader != null
                && contentTypeHeader.getValue().toLowerCase().startsWith("application/json")
                && !this.rawResponse.isEmpty()) {
            try {
                Object json = new JSONTokener(this.rawResponse).nextValue();
                if (json instanceof JSONObject) {
                    this.processJsonObjError((JSONObject) json);
                } else if (json instanceof JSONArray) {
                    this.processJsonArrayError((JSONArray) json);
                }
            } catch (Exception exception) {
                // Parse errors are logged and swallowed, so construction still succeeds with the
                // status-based message.
                this.logger.warn("Cannot read rawResponse with content=" + this.rawResponse);
            }
        }

    }

    /**
     * Stores the status code as given and attempts to parse any non-empty body, whatever its
     * content type.
     */
    public SfResponseErrorException(int statusCode, String responseContent, String errorMessage) {
        super("Salesforce request error");
        if (errorMessage != null && !errorMessage.isEmpty()) {
            this.actionErrorMessage = errorMessage + ". Request Error: ";
        } else {
            this.actionErrorMessage = "Request Error: ";
        }

        this.statusCode = statusCode;
        this.msg = "Request Error: " + statusCode;
        if (responseContent != null) {
            this.rawResponse = responseContent;
        }

        if (!this.rawResponse.isEmpty()) {
            Object json = null;

            try {
                json = new JSONTokener(this.rawResponse).nextValue();
            } catch (Exception exception) {
                this.logger.warn("Seems like response is not valid JSON", exception);
            }

            // json stays null when parsing threw, which skips error extraction. A non-object,
            // non-array value, such as a bare string, is also ignored.
            if (json != null) {
                if (json instanceof JSONObject) {
                    this.processJsonObjError((JSONObject) json);
                } else if (json instanceof JSONArray) {
                    this.processJsonArrayError((JSONArray) json);
                }
            }
        }

    }

    /**
     * For failures with no response: t must be non-null because its message is read in the super
     * call. Status stays -1, so getMessage gives, for example, "Fetch failed. Request Problem: "
     * followed by t's message.
     */
    public SfResponseErrorException(String errorMessage, Throwable t) {
        super(t.getMessage(), t);
        if (errorMessage == null || errorMessage.isEmpty()) {
            this.actionErrorMessage = "Request Problem: ";
        } else {
            this.actionErrorMessage = errorMessage + ". Request Problem: ";
        }

    }

    /**
     * Diagnostic form that leaves out actionErrorMessage. With no usable code it returns msg plus
     * the raw body when a status is known, otherwise the base message. With a code it returns msg,
     * the code and the mapped message.
     */
    public String getDetailsMessage() {
        if (this.sfErrorCode.isEmpty() || "NO_ERROR_CODE".equals(this.sfErrorCode)) {
            return this.statusCode > 0 ? this.msg + " - Raw Response: " + this.rawResponse : "Salesforce Request failed: " + super.getMessage();
        } else {
            return this.msg + " - Error Code: " + this.sfErrorCode + " with Message: " + this.sfErrorMessage;
        }
    }

    /**
     * Delegating here makes toString and logging show the composed message instead of the base
     * one.
     */
    public String getLocalizedMessage() {
        return this.getMessage();
    }

    /**
     * Example: action "Sync failed", status 400, body {"errorCode":"INVALID_FIELD","message":"No
     * such column"} gives "Sync failed. Request Error: No such column (INVALID_FIELD)". With no
     * parsed code it gives "Sync failed. Request Error: 400".
     */
    public String getMessage() {
        if (this.sfErrorCode.isEmpty() || "NO_ERROR_CODE".equals(this.sfErrorCode)) {
            return this.statusCode > 0 ? this.actionErrorMessage + this.statusCode :
                    this.actionErrorMessage + super.getMessage();
        } else {
            return this.actionErrorMessage + this.sfErrorMessage + " (" + this.sfErrorCode + ")";
        }
    }

    private void processJsonArrayError(JSONArray jsonArray) {
        // Only the first element is used, and extra elements are just logged. optJSONObject yields
        // null for a non-object element, which processJsonObjError then skips.
        if (jsonArray.length() > 1) {
            this.logger.warn("Error response array has more than 1 element. Ignoring other elements. Raw response: " + this.rawResponse);
        }

        if (jsonArray.length() > 0) {
            this.processJsonObjError(jsonArray.optJSONObject(0));
        }

    }

    private void processJsonObjError(JSONObject jsonObj) {
        if (jsonObj != null) {
            // Missing keys fall back to the sentinel code and a generic message, so sfErrorCode is
            // never empty after an object is processed.
            this.sfErrorCode = jsonObj.optString("errorCode", "NO_ERROR_CODE");
            this.sfErrorMessage = jsonObj.optString("message", "Unknown salesforce error");
            // Known codes get their message replaced with fixed guidance. APEX_ERROR is mapped
            // only when the message starts with the license exception name (case-sensitive). The
            // other two codes are compared ignoring case.
            if (this.sfErrorCode.equals(APEX_ERROR) && this.sfErrorMessage.startsWith(LICENSE_EXCEPTION)) {
                this.sfErrorMessage = LICENSE_EXPIRED_MESSAGE;
            } else if (this.sfErrorCode.equalsIgnoreCase(API_DISABLED)) {
                this.sfErrorMessage = API_DISABLED_MESSAGE;
            } else if (this.sfErrorCode.equalsIgnoreCase(APEX_REST_SERVICES_DISABLED)) {
                this.sfErrorMessage = APEX_REST_SERVICES_MESSAGE;
            }
        }

    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getStatus() {
        return this.status;
    }

    public String getSfErrorCode() {
        return this.sfErrorCode;
    }

    public String getRawResponse() {
        return this.rawResponse;
    }

    public String getActionErrorMessage() {
        return this.actionErrorMessage;
    }
}
