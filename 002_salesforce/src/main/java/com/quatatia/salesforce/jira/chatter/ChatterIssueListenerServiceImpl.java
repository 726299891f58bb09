/*
 * Produces the text and links used to post issue activity to Chatter. It turns an activity stream
 * entry's title and content HTML into trimmed plain text, and builds the browse URL for an issue
 * key. It also groups the Salesforce entity ids stored on an issue under their resolved Salesforce
 * context. The three methods do not call each other and keep no mutable state beyond the injected
 * services and the logger.
 */
package com.quatatia.salesforce.jira.chatter;

import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.streams.api.Html;
import com.atlassian.streams.api.StreamsEntry;
import com.atlassian.streams.api.common.Option;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.jira.service.wrappers.SfEntityId;
import com.quatatia.salesforce.service.ZSfContextService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.HTMLElementName;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Source;

import org.apache.log4j.Logger;

public class ChatterIssueListenerServiceImpl implements ChatterIssueListenerService {

    private final Logger logger = Logger.getLogger(this.getClass());

    private final JiraBaseUrls jiraBaseUrls;

    private final ZSfContextService zSfContextService;
    private final ZIssueEntityPropertyService zIssueEntityPropertyService;

    public ChatterIssueListenerServiceImpl(
            JiraBaseUrls jiraBaseUrls,
            ZSfContextService zSfContextService,
            ZIssueEntityPropertyService zIssueEntityPropertyService) {
        this.jiraBaseUrls = jiraBaseUrls;
        this.zSfContextService = zSfContextService;
        this.zIssueEntityPropertyService = zIssueEntityPropertyService;
    }

    /**
     * Joins the title HTML, a "<br />" and the content HTML. Inside each anchor that wraps an
     * image, it replaces the content with the last path segment of the href. It then renders the
     * edited HTML as plain text with "\n" line breaks, so the result is empty when there is
     * neither title nor content.
     */
    @Override
    public String getBodyTextFromActivity(StreamsEntry entry) {
        String body = "";
        Option<Html> content = entry.renderContentAsHtml();

        if (entry.renderTitleAsHtml() != null) {
            body += entry.renderTitleAsHtml().toString();
        }

        // The "<br />" separator is added even when the title was absent, and the final trim
        // removes any leading break this leaves.
        if (content != null && content.isDefined()) {
            body += "<br />" + content.get();
        }

        // Find attachment image URL's and display only the filename.
        Source source = new Source(body);
        OutputDocument outputDocument = new OutputDocument(source);
        // Edits are recorded in outputDocument rather than in source, so the element positions
        // found in source stay valid while the loop replaces content.
        List<Element> anchors = source.getAllElements(HTMLElementName.A);
        
        if (anchors != null && anchors.size() > 0) {
            for (Element anchor : anchors) {
                Element image = anchor.getFirstElement(HTMLElementName.IMG);
                
                if (image != null) {
                    String href = anchor.getAttributeValue("href");
                    
                    // Anchors whose href has no "/" keep their image markup. For example, an href
                    // ending in "attachment/10000/screen.png" leaves just "screen.png" as the
                    // anchor text.
                    if (href != null && href.contains("/")) {
                        String filename = href.substring(href.lastIndexOf("/") + 1);
                        outputDocument.replace(anchor.getContent(), filename);
                    }
                }
            }
        }
        
        body = outputDocument.toString();
        
        // The renderer works on a parsed Source, so the edited text has to be parsed again before
        // it can be rendered.
        Source newSource = new Source(body);
        // Hyperlink URLs are left out, so a replaced anchor renders only as its filename.
        body = newSource.getRenderer().setNewLine("\n").setIncludeHyperlinkURLs(false).toString();

        if (logger.isDebugEnabled()) {
            logger.debug("Issue Activity Text for Chatter: " + body.trim());
        }

        return body.trim();
    }

    /**
     * A slash is added only when missing, so base URLs "…/jira" and "…/jira/" both yield
     * "…/jira/browse/ABC-1" for key ABC-1.
     */
    @Override
    public String getIssueUrl(String issueKey) {
        String issueURL = this.jiraBaseUrls.baseUrl();
        if(!issueURL.endsWith("/")) {
            issueURL += "/";
        }
        issueURL += "browse/" + issueKey;

        return issueURL;
    }

    @Override
    public Map<ZSfContext, Set<String>> getSfEntitiesIdsBySfContext(String issueKey) {
        Set<SfEntityId> sfEntitiesIds = zIssueEntityPropertyService.getSfEntityIds(issueKey);
        // Groups entity ids by org id, and duplicate ids for one org collapse into the same set.
        Map<String, Set<String>> entitiesIdsByOrgId = new HashMap<>();
        for(SfEntityId sfEntityId : sfEntitiesIds) {
            Set<String> entitiesIds = entitiesIdsByOrgId.get(sfEntityId.getOrgId());
            if(entitiesIds == null) {
                entitiesIds = new HashSet<>();
            }
            entitiesIds.add(sfEntityId.getId());
            entitiesIdsByOrgId.put(sfEntityId.getOrgId(), entitiesIds);
        }

        Set<String> orgIds = entitiesIdsByOrgId.keySet();
        Map<ZSfContext, Set<String>> SfEntitiesBySfContext = new HashMap<>();
        for(String orgId : orgIds) {
            ZSfContext zSfContext;
            // If a context lookup fails, only that org is skipped with a warning, and the
            // remaining orgs are still grouped.
            try {
                zSfContext = zSfContextService.getSfContextByOrgId(orgId);
            } catch(Exception e) {
                // not fail if Salesforce context cannot be retrieved by org id
                logger.warn("Cannot retrieve context for Salesforce with orgId=" + orgId, e);
                continue;
            }
            // Ids are fetched again by the context's own org id, so the org is added only when
            // that id equals a grouping key and its set is non-empty.
            Set<String> entitiesIds = entitiesIdsByOrgId.get(zSfContext.getOrgId());
            if(entitiesIds != null && !entitiesIds.isEmpty()) {
                SfEntitiesBySfContext.put(zSfContext, entitiesIds);
            }
        }
        // Empty when the issue holds no entity ids or every context lookup failed.
        return SfEntitiesBySfContext;
    }

}
