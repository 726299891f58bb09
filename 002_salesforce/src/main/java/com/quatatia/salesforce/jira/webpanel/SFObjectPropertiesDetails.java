/*
 * A Jira web action, limited to GET, that loads one Salesforce record's field details for an issue
 * panel. doExecute first validates the request parameters, the link between issue and record, and
 * the user's browse permission. It then resolves the org context and concept metadata, builds and
 * runs a SOQL query through the details service, and copies the result into fields that the view
 * reads through getters. Failures are stored in message rather than thrown. After that, tab
 * display flags are read from TabUtils and the error flag is derived from message on every path.
 */
package com.quatatia.salesforce.jira.webpanel;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.SalesforcePropertiesDetailsService;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.jira.service.results.SfDetailsResult;
import com.quatatia.salesforce.jira.service.wrappers.SfEntity;
import com.quatatia.salesforce.metadata.SFConceptMetadata;
import com.quatatia.salesforce.metadata.SalesforceMetadataManager;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.rest.util.TabUtils;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.service.exception.SfResponseErrorException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

@SupportedMethods({ RequestMethod.GET })
public class SFObjectPropertiesDetails extends JiraWebActionSupport {
	private final Logger logger = Logger.getLogger(getClass());
	private final SalesforcePropertiesDetailsService sfPropertiesDetailsService;
	private final ZAppProperties zAppProperties;
	private final JiraAuthenticationContext jiraAuthenticationContext;
	private final IssueManager issueManager;
	private final PermissionManager permissionManager;
	private final TabUtils tabUtils;
    private final ZSfContextService contextService;
    private final SalesforceMetadataManager salesforceMetadataManager;
    private final ZIssueEntityPropertyService entityPropertyService;
    
	// Action Input
	private String message;
	// Salesforce record id; checkContext rejects a null or empty value before any lookup.
	private String id;
	private String orgId;
	private String conceptName;
	private String issueKey;
	
	private String url;
    // The defaults of 20 and 0 are set in the constructor; doExecute neither reads nor changes
    // them.
    private int limit;
    private int offset;	
	// Computed once in the constructor from the app properties, and "Both" when the property is
	// unset.
	private String commentStatus;

	// Details
	private List<String> comments = new ArrayList<>();
	// LinkedHashMap keeps insertion order, but doExecute replaces it with whatever map
	// buildDetails returns.
	private Map<String,String> plainDetails = new LinkedHashMap<>();
	private Map<String,Map<String,String>> referenceDetails = new LinkedHashMap<>();
	
	// View flags
    private String concept;
    // The metadata label with HTML entities unescaped; the same text is also passed to
    // buildDetails.
    private String conceptLabel;
    private String mandatoryFieldValue;
    private boolean salesforceAttachmentsTabDisplayed;
    private boolean salesforceCommentsTabDisplayed;
    private boolean salesforceEmailsTabDisplayed;
    private boolean salesforceFeedsTabDisplayed;
    private boolean allowDownloadEmailAttachmentsInFeedsTabEnabled;
    private boolean allowDownloadOtherAttachmentsInFeedsTabEnabled;
    private boolean allowDownloadEmailAttachmentsInEmailsTabEnabled;
    private boolean displayTabsAllowedForCurrentUser;
    // True when message holds non-empty text at the end of doExecute.
    private boolean propertyPanelErrorPresent;
    
    
	public SFObjectPropertiesDetails(SalesforcePropertiesDetailsService sfPropertiesDetailsService, TabUtils tabUtils, ZAppProperties zAppProperties, PermissionManager permissionManager, JiraAuthenticationContext jiraAuthenticationContext, SalesforceMetadataManager salesforceMetadataManager, ZSfContextService contextService, ZIssueEntityPropertyService entityPropertyService, IssueManager issueManager) {
        this.propertyPanelErrorPresent = false;
		this.sfPropertiesDetailsService = sfPropertiesDetailsService;
		this.tabUtils = tabUtils;
		this.zAppProperties = zAppProperties;
		this.entityPropertyService = entityPropertyService;
		this.permissionManager = permissionManager;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.issueManager = issueManager;
        this.salesforceMetadataManager = salesforceMetadataManager;
        this.contextService = contextService;

        this.limit = 20;
		this.offset = 0;
		// This relies on zAppProperties already being assigned above; running this call before
		// that assignment would throw a NullPointerException.
		commentStatus = displaySalesforceCommentsByStatus();
	}

	@Override
	protected String doExecute() throws Exception {
		try {
			// On failure checkContext has already set message, so loading is skipped but the flags
			// below are still filled.
			if (checkContext()) {
				final String localConcept = conceptName;
				concept = localConcept;
				final String entityId = id;
				final String localOrgId = orgId;

				// The org id from the request selects the Salesforce context, and that context
				// scopes every later service call.
				ZSfContext context = contextService.getSfContextByOrgId(localOrgId);
				SFConceptMetadata metadata = salesforceMetadataManager.getConceptMetadata(context, localConcept);

				// unescapeHtml4 turns entities such as "&amp;" into "&" before the label is stored
				// and used.
				final String aConceptLabel = StringEscapeUtils.unescapeHtml4(metadata.getLabel());
				conceptLabel = aConceptLabel;

				// These are three dependent steps: build the query from the id and metadata, fetch
				// the JSON, then turn it into display maps.
				final String soql = sfPropertiesDetailsService.buildSOQL(entityId, localConcept, metadata);
				final JSONObject jsonSharedObjects = sfPropertiesDetailsService.retrieveObjectsDetails(context,
						localConcept, soql);
				final SfDetailsResult sfDetailsResult = sfPropertiesDetailsService.buildDetails(context,
						jsonSharedObjects, entityId, aConceptLabel, metadata, issueKey);
				this.url = sfDetailsResult.getUrl();
				this.plainDetails = sfDetailsResult.getPlainDetails();
				this.referenceDetails = sfDetailsResult.getReferenceDetails();
				this.mandatoryFieldValue = sfDetailsResult.getMandatoryFieldValue();
				// The result's error message may be null, which hasAnyError treats as no error.
				this.message = sfDetailsResult.getErrorMessage();
			}
		} catch (SfResponseErrorException sfResponseErrorException) {
			// A Salesforce error message is shown to the user as it is.
			this.message = sfResponseErrorException.getMessage();
			logger.error(this.message, sfResponseErrorException);
		} catch (Exception exception) {
			// Only this generic text reaches the view; the full exception is written to the log.
			final String unknownError = "Unknown Error. Something went wrong trying to build Details.";
			logger.error(unknownError, exception);
			this.message = unknownError;
		}

		// These flags are set outside the try, so the view gets them even when validation or
		// loading failed.
		salesforceAttachmentsTabDisplayed = tabUtils.displaySalesforceAttachmentsTab();
		salesforceCommentsTabDisplayed = tabUtils.displaySalesforceCommentsTab();
		salesforceEmailsTabDisplayed = tabUtils.displaySalesforceEmailsTab();
		salesforceFeedsTabDisplayed = tabUtils.displaySalesforceFeedsTab();
		allowDownloadEmailAttachmentsInFeedsTabEnabled = tabUtils.allowDownloadEmailAttachmentsInFeedsTab();
		allowDownloadEmailAttachmentsInEmailsTabEnabled = tabUtils.allowDownloadEmailAttachmentsInEmailsTab();
		allowDownloadOtherAttachmentsInFeedsTabEnabled = tabUtils.allowDownloadFeedsAttachments();
        this.displayTabsAllowedForCurrentUser = tabUtils.allowDisplayTabsToCurrentUser();
        // This must run after every step that may set message, so it comes last.
        this.propertyPanelErrorPresent = hasAnyError();
		return "success";
	}
	
	// Case-sensitive match against "Case". concept is assigned in doExecute from conceptName, or
	// through setConcept.
	public boolean isCaseObject() {
		return concept.equals("Case");
	}

	// A configured value is returned unchanged, including an empty string; only null falls back to
	// "Both".
	public String displaySalesforceCommentsByStatus() {
		String status = this.zAppProperties.getDisplaySfCommentsByStatus();

		if (status == null) {
			return "Both";
		}

		return status;
	}

    // Both null and empty count as no error.
    private boolean hasAnyError() {
        return message != null && !message.isEmpty();
    }

	// The checks run in order and stop at the first failure, which sets message, logs it and
	// returns false. So with both id and issueKey missing, only the 'Id' message appears. The
	// stored link between issue and record is checked before BROWSE permission on the issue.
	// conceptName is not checked here.
	private boolean checkContext() {
		if (id == null || id.isEmpty()) {
			this.message = "It seems that 'Id' parameter is missing";
			this.logger.error(this.message);
			return false;
		} else if (issueKey == null || issueKey.isEmpty()) {
			this.message = "It seems that 'IssueKey' parameter is missing";
			this.logger.error(this.message);
			return false;
		} else if (orgId == null || orgId.isEmpty()) {
			this.message = "It seems that 'orgId' parameter is missing";
			this.logger.error(this.message);
			return false;
		} else {

			// A null entity means no stored link exists between this issue, org and record id.
			SfEntity sfEntity = this.entityPropertyService.getSfEntity(issueKey, orgId, id);
			if (sfEntity == null) {
				this.message = "It seems that '" + issueKey + "' is not linked to '" + id + "'";
				this.logger.error(this.message);
				return false;
			} else {
				ApplicationUser user = jiraAuthenticationContext.getUser();
				MutableIssue issue = this.issueManager.getIssueByCurrentKey(issueKey);
				if (!permissionManager.hasPermission(Permissions.Permission.BROWSE.getId(), issue, user)) {
					// A null user is reported as "Anonymous" in the message.
					this.message = "It seems that '" + (user != null ? user.getDisplayName() : "Anonymous") + "' has not permission to view Issue '" + issueKey + "'";
					this.logger.error(this.message);
					return false;
				}

			}

			return true;
		}
	}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getConceptName() {
		return conceptName;
	}

	public void setConceptName(String conceptName) {
		this.conceptName = conceptName;
	}

	public String getIssueKey() {
		return issueKey;
	}

	public void setIssueKey(String issueKey) {
		this.issueKey = issueKey;
	}

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

	public String getConcept() {
		return concept;
	}

	public String getConceptLabel() {
		return conceptLabel;
	}
	
	public void setConcept(String concept) {
		this.concept = concept;
	}
	
	public String getMandatoryFieldValue() {
		return mandatoryFieldValue;
	}

	public void setMandatoryFieldValue(String mandatoryFieldValue) {
		this.mandatoryFieldValue = mandatoryFieldValue;
	}

	public Map<String,String> getPlainDetails() {
		return plainDetails;
	}
	
	public void setPlainDetails(Map<String,String> plainDetails) {
		this.plainDetails = plainDetails;
	}
	
	public Map<String,Map<String,String>> getReferenceDetails() {
		return referenceDetails;
	}
	
	public void setReferenceDetails(Map<String,Map<String,String>> referenceDetails) {
		this.referenceDetails = referenceDetails;
	}

	public List<String> getComments() {
		return comments;
	}

	public void setComments(List<String> comments) {
		this.comments = comments;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCommentStatus() {
		return commentStatus;
	}

	public void setCommentStatus(String commentStatus) {
		this.commentStatus = commentStatus;
	}

	public TabUtils getTabUtils() {
		return tabUtils;
	}

    public boolean isSalesforceAttachmentsTabDisplayed() {
        return salesforceAttachmentsTabDisplayed;
    }

    public boolean isSalesforceCommentsTabDisplayed() {
        return salesforceCommentsTabDisplayed;
    }

    public boolean isSalesforceEmailsTabDisplayed() {
        return salesforceEmailsTabDisplayed;
    }

    public boolean isSalesforceFeedsTabDisplayed() {
        return salesforceFeedsTabDisplayed;
    }

    public boolean isAllowDownloadEmailAttachmentsInFeedsTabEnabled() {
        return allowDownloadEmailAttachmentsInFeedsTabEnabled;
    }

    public boolean isAllowDownloadOtherAttachmentsInFeedsTabEnabled() {
        return allowDownloadOtherAttachmentsInFeedsTabEnabled;
    }

    public boolean isAllowDownloadEmailAttachmentsInEmailsTabEnabled() {
        return allowDownloadEmailAttachmentsInEmailsTabEnabled;
    }

    public boolean isDisplayTabsAllowedForCurrentUser() {
        return displayTabsAllowedForCurrentUser;
    }

    public boolean isPropertyPanelErrorPresent() {
        return propertyPanelErrorPresent;
    }
}
