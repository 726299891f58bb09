/*
 * Describes an activity-stream query limited to a single Jira issue key, with fixed paging and
 * timeout values. The constructor builds the only filter, so every request made from it asks for
 * at most one entry. That filter matches the standard issue-key option with the IS operator
 * against a one-element list. Both provider-filter methods return new empty immutable results, and
 * the URI, language and request-id methods do not depend on the issue.
 */
package com.quatatia.salesforce.jira.chatter;

import com.atlassian.streams.api.ActivityRequest;
import com.atlassian.streams.api.StreamsFilterType;
import com.atlassian.streams.api.StreamsFilterType.Operator;
import com.atlassian.streams.api.common.Pair;
import com.atlassian.streams.api.common.uri.Uri;
import com.atlassian.streams.spi.StandardStreamsFilterOption;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ChatterIssueActivityRequest implements ActivityRequest {
	
	private Multimap<String, Pair<StreamsFilterType.Operator, Iterable<String>>> standardFilters;
	private String jiraBaseUrl;

	/**
	 * The issue key is not checked, and the same multimap backs both getStandardFilters and
	 * getStandardFiltersMap.
	 */
	public ChatterIssueActivityRequest(String issueKey, String jiraBaseUrl) {
		List<String> filterValues = new ArrayList<String>();
		filterValues.add(issueKey);
		Iterable<String> filterValuesItarable = filterValues;
		// A one-element iterable under IS means only an exact match on that key.
		Pair<Operator, Iterable<String>> issueKeyFilter = Pair.pair(StreamsFilterType.Operator.IS, filterValuesItarable);
		// ImmutableMultimap.of throws a NullPointerException if the key or value is null, but
		// issueKeyFilter itself is never null here.
		this.standardFilters = ImmutableMultimap.of(StandardStreamsFilterOption.ISSUE_KEY.getKey(), issueKeyFilter);
		this.jiraBaseUrl = jiraBaseUrl;
	}

	/**
	 * Returns only one entry per request.
	 */
	public int getMaxResults() {
		return 1;
	}

	public int getTimeout() {
		// A fixed value, set the same way for every request.
		return 6000;
	}

	public Uri getUri() {
		return null;
	}

	public Map<String, Collection<Pair<Operator, Iterable<String>>>> getStandardFiltersMap() {
		return standardFilters.asMap();
	}

	public Map<String, Collection<Pair<Operator, Iterable<String>>>> getProviderFiltersMap() {
		return ImmutableMultimap.<String, Pair<StreamsFilterType.Operator, Iterable<String>>>of().asMap();
	}

	public long getRequestId() {
        // A new random id is drawn on each call, so two calls on the same request return different
        // values. The mask clears the sign bit, so the result is never negative; for example, a
        // most-significant-bits value of -1 becomes Long.MAX_VALUE.
        return UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;
	}

	public Multimap<String, Pair<Operator, Iterable<String>>> getStandardFilters() {
		return standardFilters;
	}

	public Multimap<String, Pair<Operator, Iterable<String>>> getProviderFilters() {
		return ImmutableMultimap.<String, Pair<StreamsFilterType.Operator, Iterable<String>>>of();
	}

	public String getRequestLanguages() {
		return null;
	}

	public URI getContextUri() {
		// The URI is built on every call. A malformed base URL causes URI.create to throw
		// IllegalArgumentException, and a null one causes a NullPointerException.
		return URI.create(this.jiraBaseUrl);
	}
}
