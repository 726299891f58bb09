package com.quatatia.salesforce.jira.service;

import com.quatatia.salesforce.ao.dtos.ZSfContext;

import java.util.Map;

public interface IssueEventsQueueService {

    /**
     * Returns the last notifier error message and its formatted timestamp, or an empty map when
     * there is no error.
     */
    Map<String,String> getInfoEvent(ZSfContext zSfContext) throws Exception;

    /**
     * Get last notification time
     * @param zSfContext ZSfContext
     * @return string with the date picker formatted datetime, or empty if there is none
     */
    String getFormattedDateLastNotificationTime(ZSfContext zSfContext);
}
