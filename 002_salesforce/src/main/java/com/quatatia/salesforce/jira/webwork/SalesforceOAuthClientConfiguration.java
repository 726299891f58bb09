/*
 * A Jira admin web action for viewing and saving the Salesforce OAuth client id and secret,
 * accepting GET and POST. doDefault loads the stored values and replaces each non-blank one with
 * the marker "use_stored_value" right-padded with "@", so the form shows a placeholder rather than
 * the real credential. doExecute handles a "save" request: it strips the padding, maps an
 * untouched placeholder back to the stored value, makes sure a crypto key exists, and stores both
 * values. Failures are logged and added to the page's error collection instead of being thrown.
 */
package com.quatatia.salesforce.jira.webwork;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.service.CryptoManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class SalesforceOAuthClientConfiguration extends JiraWebActionSupport {

    private final Logger logger = Logger.getLogger(this.getClass());

    private final ZAppProperties zAppProperties;

    private final CryptoManager cryptoManager;

    // Read once in the constructor; generating a keyset later in createCryptoKey does not update
    // this field.
    private final boolean cryptoKeyExists;

    private String action = null;

    private String clientId = "";
    private String clientSecret = "";

    private String message = null;

    // Stored credentials are never sent to the form; a padded placeholder is shown instead
    private static String PAD_FILLER = "@";
    private static String USE_STORED_VALUE = "use_stored_value";

    public SalesforceOAuthClientConfiguration(ZAppProperties zAppProperties, CryptoManager cryptoManager) {
        this.zAppProperties = zAppProperties;
        this.cryptoManager = cryptoManager;
        this.cryptoKeyExists = this.cryptoManager.existsCryptoKey();
    }

    @Override
    public String doDefault() throws Exception {
        try {
            clientId = zAppProperties.getSalesforceClientId();
            clientSecret = zAppProperties.getDecryptedSalesforceClientSecret();
            
            // Example: the 16-character marker padded to 85 gains 69 "@" characters; for the
            // secret, padding to 64 adds 48. A blank stored value becomes an empty field.
            clientId = StringUtils.isBlank(clientId)     ? "" : StringUtils.rightPad(USE_STORED_VALUE, 85, PAD_FILLER);
            clientSecret = StringUtils.isBlank(clientSecret) ? "" :  StringUtils.rightPad(USE_STORED_VALUE, 64, PAD_FILLER);
            

        } catch (Exception exception) {
            logger.error("Failed get OAuth Settings", exception);
            // If the secret lookup failed, clientId may still hold the real stored id, so it is
            // masked here before the page renders.
            clientId = StringUtils.isBlank(clientId) ? "" : StringUtils.rightPad(USE_STORED_VALUE, 85, PAD_FILLER);
            clientSecret = StringUtils.isBlank(clientSecret) ? "" : StringUtils.rightPad(USE_STORED_VALUE, 64, PAD_FILLER);
            getJiraServiceContext().getErrorCollection().addError("ERROR_OAUTH_SETTINGS",
                    "Unable to get OAuth Settings. " + exception.getMessage());
        }
        // Failures are logged and shown on the page, which still renders with SUCCESS.
        return SUCCESS;
    }
    
    @RequiresXsrfCheck
    @Override
    public String doExecute() throws Exception {
        try {
            // Any other action value, including null, skips saving and only masks whatever was
            // submitted.
            if (action != null && action.equals("save")) {                
                // Removing every "@" turns an unedited placeholder back into exactly
                // "use_stored_value"; it also removes "@" from a newly typed value.
                clientId = clientId.replaceAll("@", "");
                clientSecret = clientSecret.replaceAll("@", "");
                
                // An unchanged placeholder means the user kept the existing credential, so the
                // stored value is reloaded and saved again unchanged.
                if (USE_STORED_VALUE.equals(clientId)) {
                    clientId = zAppProperties.getSalesforceClientId();
                }
                if (USE_STORED_VALUE.equals(clientSecret)) {
                    clientSecret = zAppProperties.getDecryptedSalesforceClientSecret();
                }                
                
                // Runs before the values are stored; a key-generation failure is caught inside
                // createCryptoKey and recorded as an error, so the save still goes ahead.
                createCryptoKey();

                zAppProperties.setSalesforceClientId(clientId);
                zAppProperties.setEncryptedtSalesforceClientSecret(clientSecret);

                message = "OAuth Client Settings Saved.";

            }
            // After a save or a plain POST, non-empty values are masked again so the response does
            // not echo the submitted credentials.
            clientId = clientId.isEmpty() ? "" : StringUtils.rightPad(USE_STORED_VALUE, 85, PAD_FILLER);
            clientSecret = StringUtils.isEmpty(clientSecret) ? "" : StringUtils.rightPad(USE_STORED_VALUE, 64, PAD_FILLER);
            

        } catch (Exception exception) {
            logger.error("Failed get OAuth Settings", exception);
            // The values here may be submitted or already reloaded ones, depending on where the
            // failure happened, so they are masked the same way.
            clientId = StringUtils.isEmpty(clientId) ? "" : StringUtils.rightPad(USE_STORED_VALUE, 85, PAD_FILLER);
            clientSecret = StringUtils.isEmpty(clientSecret) ? "" : StringUtils.rightPad(USE_STORED_VALUE, 64, PAD_FILLER);
            getJiraServiceContext().getErrorCollection().addError("ERROR_OAUTH_SETTINGS",
                    "Unable to save OAuth Settings. " + exception.getMessage());
        }
        return SUCCESS;
    }

    public boolean isCryptoKeyExists() {
        return this.cryptoKeyExists;
    }

    private void createCryptoKey() {
        try {

            // Uses the constructor-time flag, so a keyset is generated only when none existed when
            // this action was created.
            if (!isCryptoKeyExists()) {
                this.cryptoManager.generateNewKeyset();
            }

        } catch (Exception exception) {
            logger.error("Unable to generate crypto key", exception);
            getJiraServiceContext().getErrorCollection().addError("ERROR_CRYPTO_KEY",
                    "Unable to generate crypto key. " + exception.getMessage());
        }
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        // Trimming removes surrounding whitespace before doExecute strips the "@" padding and
        // compares against the marker.
        this.clientId = clientId.trim();
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret =  clientSecret.trim();
    }

}
