// Stand-in for Jira's SearchResults: one page of the issues a search found, and how many it found in all.
package com.atlassian.jira.issue.search;

import java.util.List;

public class SearchResults<T> {
    private final List<T> results;
    private final int total;

    public SearchResults(List<T> results, int total) {
        this.results = results;
        this.total = total;
    }

    public List<T> getResults() {
        return results;
    }

    public int getTotal() {
        return total;
    }
}
