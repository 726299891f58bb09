/*
 * Posts Jira issue activity to Salesforce Chatter for issues linked to Salesforce records. Each
 * issue event is first filtered by its stored per-event-type setting. The linked record ids are
 * then fetched, grouped by Salesforce context. Next, the issue's activity stream is read through
 * the "issues" activity provider, which is looked up on first need and kept in a field. Finally,
 * the first stream entry's text goes to the async service once per context. Events arrive only
 * between afterPropertiesSet, which registers with the event publisher, and destroy, which
 * unregisters.
 */
package com.quatatia.salesforce.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.streams.api.StreamsEntry;
import com.atlassian.streams.api.StreamsFeed;
import com.atlassian.streams.spi.ActivityProviderModuleDescriptor;
import com.atlassian.streams.spi.CancellableTask;
import com.atlassian.streams.spi.StreamsActivityProvider;
import com.quatatia.salesforce.ao.ChatterEventEntity;
import com.quatatia.salesforce.ao.ChatterEventService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.chatter.ChatterIssueActivityRequest;
import com.quatatia.salesforce.jira.chatter.ChatterIssueListenerService;
import com.quatatia.salesforce.service.ZSalesforceAsyncService;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class ChatterIssueListener implements InitializingBean, DisposableBean {

  private final Logger logger = Logger.getLogger(this.getClass());

  private final EventPublisher eventPublisher;
  private final PluginAccessor pluginAccessor;
  private final ChatterEventService chatterEventService;
  private final ApplicationProperties applicationProperties;
  private final ZSalesforceAsyncService asyncSalesforceService;
  private final ChatterIssueListenerService chatterIssueListenerService;
  /**
   * Starts null and is set by the first event that passes the filters. If no provider is found it
   * stays null, so the lookup runs again on later events.
   */
  private StreamsActivityProvider jiraStreamsActivityProvider;

  /**
   * Constructor.
   *
   * @param eventPublisher
   * @param asyncService
   * @param pluginAccessor
   * @param chatterEventService
   * @param applicationProperties
   * @param chatterIssueListenerService
   */
  public ChatterIssueListener(EventPublisher eventPublisher
      , ZSalesforceAsyncService asyncService
      , PluginAccessor pluginAccessor
      , ChatterEventService chatterEventService
      , ApplicationProperties applicationProperties
      , ChatterIssueListenerService chatterIssueListenerService) {
    this.eventPublisher = eventPublisher;
    this.pluginAccessor = pluginAccessor;
    this.chatterEventService = chatterEventService;
    this.applicationProperties = applicationProperties;
    this.asyncSalesforceService = asyncService;
    this.chatterIssueListenerService = chatterIssueListenerService;
  }

  /**
   * Called when the plugin has been enabled.
   *
   * @throws Exception
   */
  @Override
  public void afterPropertiesSet() throws Exception {
    // Registration is what routes IssueEvent instances to the @EventListener method below; without
    // it no Chatter posts are made.
    this.eventPublisher.register(this);
  }

  /**
   * Scans every enabled activity provider descriptor for the key "issues". The loop does not stop
   * at a match, so if several match, the last one is kept.
   */
  private void retrieveAndSetJiraStreamsActivityProvider() {
    final List<ActivityProviderModuleDescriptor> list = pluginAccessor
        .getEnabledModuleDescriptorsByClass(ActivityProviderModuleDescriptor.class);
    for (final ActivityProviderModuleDescriptor activity : list) {
      if (activity.getKey().equals("issues")) {
        if (logger.isDebugEnabled()) {
          logger.debug("JiraStreamsActivityProvider found in plugins module descriptors");
        }
        jiraStreamsActivityProvider = activity.getModule();
      }
    }
    // Leaving the field null here lets onIssueEvent retry the lookup on the next qualifying event.
    if (jiraStreamsActivityProvider == null) {
      logger
          .warn("JiraStreamsActivityProvider was not found in module descriptors. "
              + "Can't get access to jira activity streams.");
    }
  }

  /**
   * Called when the plugin is being disabled or removed.
   *
   * @throws Exception
   */
  @Override
  public void destroy() throws Exception {
    // Unregistering stops the disabled or removed plugin from receiving further issue events.
    this.eventPublisher.unregister(this);
  }


  /**
   * Receives any IssueEvent when something happens to an issue in JIRA. Checks that the event type
   * is managed by this plugin and handles it by creating posts in Salesforce.
   *
   * @param issueEvent the IssueEvent passed to us
   */
  @EventListener
  public void onIssueEvent(IssueEvent issueEvent) {

    Long eventTypeId = issueEvent.getEventTypeId();
    // A null entity means this event type has no stored setting, and the event is ignored.
    ChatterEventEntity eventEntity = chatterEventService.getEventByKey(eventTypeId);

    // Events are skipped when the type is unconfigured or unchecked. Comment edited, comment
    // deleted, issue created and issue deleted types are also skipped, whatever their checked
    // flag.
    if (eventEntity == null
        || eventEntity.getEventKey() == EventType.ISSUE_COMMENT_EDITED_ID
        || eventEntity.getEventKey() == EventType.ISSUE_COMMENT_DELETED_ID
        || eventEntity.getEventKey() == EventType.ISSUE_CREATED_ID
        || eventEntity.getEventKey() == EventType.ISSUE_DELETED_ID
        || !eventEntity.getChecked()) {
      return; // not selected to post to Chatter
    }

    //1) get issue
    Issue issue = issueEvent.getIssue();

    //2) Get Salesforce ids (LinkedTo entity ids) by stored context
    Map<ZSfContext, Set<String>> sfEntitiesIdsBySfContext = chatterIssueListenerService
        .getSfEntitiesIdsBySfContext(issue.getKey());
    // An issue with no linked records returns before the provider lookup, so no activity stream is
    // read for it.
    if (sfEntitiesIdsBySfContext.isEmpty()) {
      return; //gracefully return without posting anything in Chatter
    }
    //3) Get and parse activity stream
    if (jiraStreamsActivityProvider == null) {
      // The lazy lookup happens only after an event has passed the filters and has linked records.
      this.retrieveAndSetJiraStreamsActivityProvider();
    }

    //4) Send feed contents with 1 saleforce call per org
    if (jiraStreamsActivityProvider != null) {

      // The request carries the issue key and the Jira base URL from application properties.
      ChatterIssueActivityRequest activityRequest = new ChatterIssueActivityRequest(issue.getKey()
          , applicationProperties.getString(APKeys.JIRA_BASEURL));

      CancellableTask<StreamsFeed> activityTask = jiraStreamsActivityProvider
          .getActivityFeed(activityRequest);
      try {
        // The task runs synchronously on the thread that delivered the event.
        StreamsFeed feed = activityTask.call();

        // Counts entries so that only the first is posted. For example, a feed of three entries
        // posts the first and logs the other two as errors.
        int feedsCount = 0;
        String issueUrl = chatterIssueListenerService.getIssueUrl(issue.getKey());
        for (StreamsEntry entry : feed.getEntries()) {
          if (feedsCount > 0) {
            logger
                .error("Found more than 1 feed items on activity stream for issue event. "
                    + "Skipping post of subsequents feeds to chatter. Feed Entry: " + entry
                    .renderTitleAsHtml());
          } else {
            // The body text is built once and reused for every context.
            String commonFeedText = chatterIssueListenerService.getBodyTextFromActivity(entry);
            // One addPost call per context, each with that context's own set of record ids. Two
            // orgs with three and one linked ids give two calls.
            for (ZSfContext zSfContext : sfEntitiesIdsBySfContext.keySet()) {
              //5) Send feed contents with 1 saleforce call per org
              asyncSalesforceService
                  .addPost(commonFeedText, issue.getKey(), issueUrl, zSfContext
                      , sfEntitiesIdsBySfContext.get(zSfContext));
            }
          }// end post to association to SF objects

          feedsCount++;
        }
      } catch (Exception e) {
        // Failures from reading the feed or queueing posts are printed to standard error and are
        // not passed back to the event publisher.
        e.printStackTrace();
      }
    } else {
      // Reached when the "issues" provider could not be found for this event.
      logger
          .error("Can't access JiraStreamsActivityProvider on issue listener. Skipping Chatter post.");
    }
  }


}
