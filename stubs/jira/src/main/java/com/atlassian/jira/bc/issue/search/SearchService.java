// Stand-in for Jira's SearchService: parses JQL and runs it over the host's issues (standin.jira.store.Search).
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

public interface SearchService {
    ParseResult parseQuery(ApplicationUser user, String jql);

    SearchResults<Issue> search(ApplicationUser user, Query query, PagerFilter pager) throws SearchException;

    long searchCount(ApplicationUser user, Query query) throws SearchException;

    /**
     * Jira's ParseResult keeps its errors in a MessageSet; this stub keeps them in an
     * ErrorCollection, and isValid also needs a non-null query.
     */
    class ParseResult {
        private final Query query;
        private final ErrorCollection errors;

        public ParseResult(Query query, ErrorCollection errors) {
            this.query = query;
            this.errors = errors;
        }

        public Query getQuery() {
            return query;
        }

        public ErrorCollection getErrors() {
            return errors;
        }

        public boolean isValid() {
            return query != null && !errors.hasAnyErrors();
        }
    }
}
