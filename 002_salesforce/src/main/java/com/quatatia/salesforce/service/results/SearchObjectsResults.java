/*
 * Page of search hits: records gathers one entry per matched entity, and thereMore is a flag the
 * caller sets, false by default. addRecordResult creates the list on first use, so a search that
 * adds nothing leaves records null.
 */
package com.quatatia.salesforce.service.results;

import java.util.ArrayList;
import java.util.List;

public class SearchObjectsResults {
    public List<SearchObjectsResult> records;
    public boolean thereMore;

    public void addRecordResult(SearchObjectsResult result) {
        if (records == null) {
            records = new ArrayList<>();
        }
        records.add(result);
    }

    public boolean isThereMore() {
        return thereMore;
    }

    public void setThereMore(boolean thereMore) {
        this.thereMore = thereMore;
    }

    public List<SearchObjectsResult> getRecords() {
        return records;
    }

    public void setRecords(List<SearchObjectsResult> records) {
        this.records = records;
    }

    /**
     * Only entityId is set at construction. The other three fields start null or false and have no
     * setters, only public access.
     */
    public static class SearchObjectsResult {
        public String entityId;
        public String mandatoryFieldValue;
        public String optionalValue;
        public boolean alreadyLinked;

        public SearchObjectsResult(String entityId) {
            this.entityId = entityId;
        }
    }
}
