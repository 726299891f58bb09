/*
 * Answers Jira searches about issues that carry the relatedSalesforceEntities issue property,
 * filtering on its total, ids and orgIdsStr entries and optionally on a project. The public
 * finders and counters build a JQL string, quote caller values with toJqlString, and prepend a
 * project clause when a key is given. The string then goes either to a paging loop over
 * findIssuesByJQL or to countByJQL. Both of those parse and run the query as the logged-in user
 * inside a thread-local searcher context opened before and closed after each call. Both treat a
 * query that fails to parse as having no matches.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.index.ThreadLocalSearcherCache;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.web.bean.PagerFilter;
import com.quatatia.salesforce.rest.beans.ZRelatedIssueBean;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class JiraJQLServiceImpl implements JiraJQLService {

    private final Logger logger = Logger.getLogger(this.getClass());
    final private JiraAuthenticationContext jiraAuthenticationContext;
    final private SearchService searchService;
    
    /**
     * Page size for each search call made by the paging loops.
     */
    private final int MAX_RESULTS = 500;

    
    public JiraJQLServiceImpl(JiraAuthenticationContext jiraAuthenticationContext, SearchService searchService) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.searchService = searchService;
    }

    // Quotes a value as a JQL string literal so it cannot alter the query structure
    private static String toJqlString(String value) {
        // A null value returns null, which string concatenation then writes into the query as the
        // bare word null.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped; in the reverse order, the backslash
        // added for each quote would be doubled too. Example: a"b\c becomes "a\"b\\c".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override
    public Set<Issue> findIssuesByJQL(String jqlQuery, int start, int max) throws SearchException {
        try {
            // The searcher context is started before parsing and closed in finally, so it is
            // released even when search throws SearchException.
            ThreadLocalSearcherCache.startSearcherContext();
            SearchService.ParseResult parseResult = searchService.parseQuery(jiraAuthenticationContext.getLoggedInUser(), jqlQuery);
            if (parseResult.isValid()) {
                // PagerFilter(start, max) asks for at most max issues beginning at offset start.
                // The results go into a HashSet, so the search order is lost.
                SearchResults<Issue> results = searchService.search(jiraAuthenticationContext.getLoggedInUser(), parseResult.getQuery(), new PagerFilter(start, max));
                return new HashSet<Issue>(results.getResults());
            } else {
                // A query that fails to parse is only logged with its parse errors. The method
                // then falls through to an empty set, which the paging loops read as no more
                // pages.
                logger.warn("Cannot find issues by JQL." + parseResult.getErrors().getErrorMessages());
            }

        } finally {
            ThreadLocalSearcherCache.stopAndCloseSearcherContext();
        }

        return new HashSet<>();
    }

    @Override
    public Set<String> findLinkedIssueByProjectOrgId(String projectKey, String orgId) throws SearchException {
        // The org id is matched with the ~ text operator against the orgIdsStr property, and only
        // issues whose total is above zero qualify.
        String jql = "issue.property[relatedSalesforceEntities].total > 0 AND issue.property[relatedSalesforceEntities].orgIdsStr ~ " + toJqlString(orgId) + " ORDER BY issueKey";

        // A null or blank project key keeps the query across all projects; otherwise the project
        // clause is prepended with AND.
        if (StringUtils.isNotBlank(projectKey)) {
            jql = "project = " + toJqlString(projectKey) + " AND " + jql;
        }

        return findIssueKeysByJQL(jql);
    }
    
    @Override
    public Set<ZRelatedIssueBean> findLinkedIssueByEntityIdOrgId(String entityId, String orgId) throws SearchException {
        // There is no total check here: an issue matches when its ids text matches the entity id
        // and its orgIdsStr matches the org.
        String jql = "issue.property[relatedSalesforceEntities].ids ~ " + toJqlString(entityId) + " AND issue.property[relatedSalesforceEntities].orgIdsStr ~ " + toJqlString(orgId);

        return findIssueByJQL(jql);
    }
    
    @Override
    public long countLinkedIssueByOrgId(String orgId) throws SearchException {
        // Passing null as the project key drops the project clause, so the count covers all
        // projects.
        return countLinkedIssueByProjectKeyAndOrgId(null, orgId);
    }
    
    @Override
    public long countLinkedIssueByProjectKeyAndOrgId(String projectKey, String orgId) throws SearchException {
        String jql = "issue.property[relatedSalesforceEntities].total > 0 AND issue.property[relatedSalesforceEntities].orgIdsStr ~ " + toJqlString(orgId) + " ORDER BY issueKey";

        if (StringUtils.isNotBlank(projectKey)) {
            jql = "project = " + toJqlString(projectKey) + " AND " + jql;
        }

        return countByJQL(jql);
    }

    @Override
    public Set<String> findLinkedIssueByProjectKey(String projectKey) throws SearchException {
        String jql = "issue.property[relatedSalesforceEntities].total > 0 ORDER BY issueKey";

        if (StringUtils.isNotBlank(projectKey)) {
            jql = "project = " + toJqlString(projectKey) + " AND " + jql;
        }

        return findIssueKeysByJQL(jql);
    }

    @Override
    public Set<String> findLinkedIssueBySFObjectPrefix(String projectKey, String sfObjectPrefix) throws SearchException {
        // The wildcard is appended before quoting, so a prefix such as 001 yields ids ~ "001*", a
        // trailing-wildcard text match.
        String jql = "issue.property[relatedSalesforceEntities].ids ~ " + toJqlString(sfObjectPrefix + "*");

        if (StringUtils.isNotBlank(projectKey)) {
            jql = "project = " + toJqlString(projectKey) + " AND " + jql;
        }

        return findIssueKeysByJQL(jql);
    }

    @Override
    public Long countLinkedIssues() throws SearchException {
        return countLinkedIssuesByProjectKey(null);
    }

    @Override
    public Long countLinkedIssuesByProjectKey(String projectKey) throws SearchException {
        String jql = "issue.property[relatedSalesforceEntities].total > 0";

        if (StringUtils.isNotBlank(projectKey)) {
            jql = "project = " + toJqlString(projectKey) + " AND " + jql;
        }

        return countByJQL(jql);
    }

    /**
     * Pages through all matches 500 at a time: start advances by each page's size, and the loop
     * stops at the first empty page. Example: 1,234 matches give pages of 500, 500 and 234, then
     * an empty page at offset 1234, four searches in all. Keys go into a TreeSet, so they come
     * back sorted as strings, e.g. ABC-10 before ABC-9.
     */
    private Set<String> findIssueKeysByJQL(String jql) throws SearchException {
        int start = 0;

        Set<String> issueKeys  = new TreeSet<>();

        List<Issue> issues = new LinkedList<>(findIssuesByJQL(jql, start, MAX_RESULTS));
        while (issues != null && !issues.isEmpty()) {
            for (Issue issue : issues) {
                issueKeys.add(issue.getKey());
            }
            start += issues.size();

            issues = new LinkedList<>(findIssuesByJQL(jql, start, MAX_RESULTS));
        }

        return issueKeys;
    }
    
    /**
     * Uses the same paging as findIssueKeysByJQL, but each issue becomes a ZRelatedIssueBean
     * holding its numeric id as text and its key, and the set is unordered.
     */
    private Set<ZRelatedIssueBean> findIssueByJQL(String jql) throws SearchException {
        int start = 0;

        Set<ZRelatedIssueBean> issueKeys  = new HashSet<>();

        List<Issue> issues = new LinkedList<>(findIssuesByJQL(jql, start, MAX_RESULTS));
        while (issues != null && !issues.isEmpty()) {
            for (Issue issue : issues) {
            	ZRelatedIssueBean zIssuesByEntity = new ZRelatedIssueBean(Long.toString(issue.getId()), issue.getKey());
                issueKeys.add(zIssuesByEntity);
            }
            start += issues.size();

            issues = new LinkedList<>(findIssuesByJQL(jql, start, MAX_RESULTS));
        }

        return issueKeys;
    }

    @Override
    public Long countByJQL(String jqlQuery) throws SearchException {
        try {
            ThreadLocalSearcherCache.startSearcherContext();
            SearchService.ParseResult parseResult = searchService.parseQuery(jiraAuthenticationContext.getLoggedInUser(), jqlQuery);
            if (parseResult.isValid()) {
                // A valid query returns the count directly, still inside the searcher context that
                // finally closes.
                return searchService.searchCount(jiraAuthenticationContext.getLoggedInUser(), parseResult.getQuery());
            } else {
                logger.warn("Cannot count by jql." + parseResult.getErrors().getErrorMessages());
            }

        } finally {
            ThreadLocalSearcherCache.stopAndCloseSearcherContext();
        }

        // Reached only when the query fails to parse, so such a query counts as 0, the same as a
        // query with no matches.
        return 0L;
    }
}
