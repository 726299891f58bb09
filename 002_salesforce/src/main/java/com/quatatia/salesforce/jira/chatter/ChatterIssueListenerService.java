/*
 * Declares three lookups: body text from a stream activity, an issue URL, and entity ids grouped
 * by context.
 */
package com.quatatia.salesforce.jira.chatter;

import com.atlassian.streams.api.StreamsEntry;
import com.quatatia.salesforce.ao.dtos.ZSfContext;

import java.util.Map;
import java.util.Set;

public interface ChatterIssueListenerService {
	
	String getBodyTextFromActivity(StreamsEntry streamsEntry);

	String getIssueUrl(String issueKey);

	Map<ZSfContext, Set<String>> getSfEntitiesIdsBySfContext(String issueKey);

}
