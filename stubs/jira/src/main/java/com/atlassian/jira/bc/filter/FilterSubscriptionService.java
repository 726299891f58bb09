// Stand-in for Jira's FilterSubscriptionService: the subscriptions of saved filters.
package com.atlassian.jira.bc.filter;

public interface FilterSubscriptionService {
}
