/*
 * Declares the operations for dispatching Salesforce-entity events on Jira issues, and for reading
 * or setting the dispatch flag, the per-event ids and the issue-property setting.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.quatatia.salesforce.jira.service.wrappers.SfEntity;
import com.quatatia.salesforce.jira.service.wrappers.SfEntityId;

public interface ZEventService {

    void dispatchZEvent(final String event, final SfEntity sfEntity, final MutableIssue issue, final ApplicationUser user);

    /**
     * This variant is for callers that already hold the mandatory field value rather than the
     * whole entity.
     */
    void dispatchZEvent(final String event, final SfEntityId sfEntityId, final String mandatoryField, final MutableIssue issue, final ApplicationUser user);

    Long getEventId(final String event);

    void setDispatchzAgileEvents(final boolean dispatch);

    void setEventId(final String event, final Long eventId);

    boolean arezAgileEventsEnabled();

    boolean isStoreIssuePropertiesEnabled();

    boolean iszAgileEvent(long eventId);
}
