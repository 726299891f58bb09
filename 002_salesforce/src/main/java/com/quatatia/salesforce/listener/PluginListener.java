/*
 * Starts and stops the plugin's background notification machinery in step with the plugin's own
 * lifecycle. Once Spring has built the bean, afterPropertiesSet subscribes it to the event
 * publisher. From then on each PluginEnabledEvent is checked against the plugin key, and only a
 * match runs initZComponents, which hands the injected services to the static NotifierService and
 * starts it. destroy undoes this: it stops listening, halts the async service and the notifier,
 * and releases whatever the shared process service holds. NotifierService is configured through
 * static setters, so its collaborators are held at class level rather than in this bean.
 */
package com.quatatia.salesforce.listener;

import com.atlassian.beehive.compat.ClusterLockService;
import com.atlassian.beehive.compat.ClusterLockServiceFactory;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginFrameworkShutdownEvent;
import com.atlassian.plugin.event.events.PluginModuleDisabledEvent;
import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;
import com.quatatia.salesforce.ao.IssueEventEntityService;
import com.quatatia.salesforce.jira.service.SalesforceJiraMailService;
import com.quatatia.salesforce.jira.service.ZSalesforceDataMigrationService;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.service.NotifierService;
import com.quatatia.salesforce.service.SalesforceResourceService;
import com.quatatia.salesforce.service.ZSalesforceAsyncService;
import com.quatatia.salesforce.service.ZSharedProcessService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class PluginListener implements InitializingBean, DisposableBean {

  /**
   * Compared with the key of each enabled plugin. Only an exact, case-sensitive match triggers
   * startup, so enable events for other plugins are ignored.
   */
  private final String PLUGIN_KEY = "com.quatatia.salesforce.ZSalesforceJIRA";
  private final Logger logger = Logger.getLogger(getClass());

  private final EventPublisher eventPublisher;

  private final ZSalesforceAsyncService asyncService;
  private final ZSharedProcessService sharedProcessService;
  private final IssueEventEntityService issueEventEntityService;
  private final SalesforceResourceService salesforceResourceService;
  private final ClusterLockServiceFactory clusterLockServiceFactory;
  private final SalesforceJiraMailService salesforceJiraMailService;
  private final ZSalesforceDataMigrationService salesforceDataMigrationService;
  private final ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory;
  private final ZAppProperties zAppProperties;

  /**
   * Only stores the collaborators and starts nothing. Subscription waits for afterPropertiesSet,
   * and startup waits for the matching enable event.
   */
  public PluginListener(final EventPublisher eventPublisher, final ZSalesforceAsyncService asyncService,
                        final ZSharedProcessService sharedProcessService, final IssueEventEntityService issueEventEntityService,
                        final ClusterLockServiceFactory clusterLockServiceFactory, final SalesforceResourceService salesforceResourceService,
                        final SalesforceJiraMailService salesforceJiraMailService, final ZSalesforceDataMigrationService salesforceDataMigrationService,
                        final ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory, final ZAppProperties zAppProperties) {
    logger.info("Creating " + getClass().getName());
    this.eventPublisher = eventPublisher;
    this.asyncService = asyncService;
    this.sharedProcessService = sharedProcessService;
    this.issueEventEntityService = issueEventEntityService;
    this.salesforceResourceService = salesforceResourceService;
    this.clusterLockServiceFactory = clusterLockServiceFactory;
    this.salesforceDataMigrationService = salesforceDataMigrationService;
    this.salesforceJiraMailService = salesforceJiraMailService;
    this.threadLocalDelegateExecutorFactory = threadLocalDelegateExecutorFactory;
    this.zAppProperties = zAppProperties;
  }

  @EventListener
  public void onPluginStarted(final PluginEnabledEvent pluginEnabledEvent) {
    final String startUpPluginKey = pluginEnabledEvent.getPlugin().getKey();
    // Because the comparison is called on the constant, a null key from the event gives false
    // instead of an exception.
    if (PLUGIN_KEY.equals(startUpPluginKey)) {
      initZComponents();
    }
  }

  public void afterPropertiesSet() throws Exception {
    eventPublisher.register(this);
  }

  @Override
  public void destroy() throws Exception {
    // Unregistering first means no further enable event can reach onPluginStarted and restart the
    // notifier while it is being shut down.
    eventPublisher.unregister(this);
    logger.info("Disabling Salesforce Async Service");
    asyncService.shutdownNow();
    logger.info("Disabling Salesforce Notifier Service");
    NotifierService.shutdown();
    sharedProcessService.releaseAll();
  }

  @EventListener
  public void onPluginModuleDisabledEvent(final PluginModuleDisabledEvent pluginModuleDisabledEvent) {
  }

  @EventListener
  public void onPluginSystemShutdown(final PluginFrameworkShutdownEvent pluginFrameworkShutdownEvent){
  }
  private void initZComponents() {
    logger.info("quataTiaConnect On Plugin Started...");
    // Resets the async service's cancel flag to false each time the plugin starts, so whatever
    // value it held before does not carry into this run.
    asyncService.getCancel().set(false);
    logger.info("Salesforce Async Service Enabled");
    // The cluster lock service is fetched fresh at each start and passed to the notifier along
    // with the other collaborators.
    ClusterLockService clusterLockService = clusterLockServiceFactory.getClusterLockService();
    NotifierService.setSalesforceService(salesforceResourceService);
    NotifierService.setIssueEventEntityService(issueEventEntityService);
    NotifierService.setClusterLockService(clusterLockService);
    NotifierService.setSalesforceJiraMailService(salesforceJiraMailService);
    NotifierService.setThreadLocalDelegateExecutorFactory(threadLocalDelegateExecutorFactory);
    NotifierService.setZAppProperties(zAppProperties);

    // Every setter runs before start, so the notifier's services, lock, executor factory and
    // properties are all in place when it begins.
    NotifierService.start();
    logger.info("Notifier Service Started");
  }
}
