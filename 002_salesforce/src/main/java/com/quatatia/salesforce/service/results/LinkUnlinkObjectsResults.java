/*
 * Collects one outcome per entity from a link or unlink operation. Records are appended through
 * addRecordResult, which creates the list on the first call, so records stays null when nothing
 * was added.
 */
package com.quatatia.salesforce.service.results;

import java.util.ArrayList;
import java.util.List;

public class LinkUnlinkObjectsResults {
    public List<LinkUnlinkObjectsResult> records;

    public void addRecordResult(LinkUnlinkObjectsResult linkObjectsResult){
        if(records == null){
            records = new ArrayList<>();
        }
        this.records.add(linkObjectsResult);
    }

    public List<LinkUnlinkObjectsResult> getRecords() {
        return records;
    }

    public void setRecords(List<LinkUnlinkObjectsResult> records) {
        this.records = records;
    }

    public static class LinkUnlinkObjectsResult {

        public String entityId;
        public boolean success;
        public String errorMessage;

        /**
         * Success outcome: success is true and errorMessage is null.
         */
        public LinkUnlinkObjectsResult(String entityId){
            this.entityId = entityId;
            this.success = true;
            this.errorMessage = null;
        }

        /**
         * Failure outcome: the constructor chosen decides the flag, so passing an id and a message
         * always yields success false, even if the message is null.
         */
        public LinkUnlinkObjectsResult(String entityId, String errorMessage){
            this.entityId = entityId;
            this.success = false;
            this.errorMessage = errorMessage;
        }

    }

}
