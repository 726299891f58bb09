/*
 * Reads notifier state stored in ZAppProperties for a context and formats it for display with the
 * picker date-time formatter. getInfoEvent parses the stored notifier JSON and pulls out the last
 * error's body and timestamp. getFormattedDateLastNotificationTime turns the stored last
 * notification time into a display string.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.rest.util.ZFormatUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class IssueEventsQueueServiceImpl implements IssueEventsQueueService {

    private final ZFormatUtils formatUtils;
    private final ZAppProperties zAppProperties;

    public IssueEventsQueueServiceImpl(DateTimeFormatterFactory dateTimeFormatterFactory, ZAppProperties zAppProperties) {
        this.formatUtils = new ZFormatUtils(dateTimeFormatterFactory);
        this.zAppProperties = zAppProperties;
    }

    @Override
    public Map<String,String> getInfoEvent(ZSfContext zSfContext) throws Exception {
        Map<String, String> mapResults = new HashMap<String, String>();
        String notifierInfo = zAppProperties.getNotifierInfo(zSfContext);
        // Null or blank info gives an empty map; malformed JSON makes the JSONObject constructor
        // throw, and that exception reaches the caller.
        if (StringUtils.isNotBlank(notifierInfo)) {
            JSONObject notifierInfoJson = new JSONObject(notifierInfo);
            // Without lastErrorMessage the map stays empty; otherwise the timestamp is read as
            // epoch milliseconds and both keys are set.
            if (notifierInfoJson.has("lastErrorMessage")) {
                JSONObject errorJson = (JSONObject) notifierInfoJson.get("lastErrorMessage");
                mapResults.put("errorMessage", errorJson.getString("body"));
                mapResults.put("timestamp", formatUtils.pickerDateTimeFormatter.format(new Date(errorJson.getLong("timestamp"))));
            }
        }
        return mapResults;
    }

    @Override
    public String getFormattedDateLastNotificationTime(ZSfContext zSfContext){
        String dateformat = "";
        // A null time leaves the result as the empty string.
        if(zAppProperties.getLastNotificationTime(zSfContext) != null){
            dateformat = formatUtils.pickerDateTimeFormatter.format(new Date(zAppProperties.getLastNotificationTime(zSfContext)));
        }
        return StringUtils.isBlank(dateformat) ? "" : dateformat;
    }
}
