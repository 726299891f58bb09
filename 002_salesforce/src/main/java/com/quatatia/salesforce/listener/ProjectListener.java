/*
 * Reacts to Jira project, version and component changes and forwards the relevant ones to the
 * async Salesforce service. The version and component handlers act only when the name actually
 * changed. They then walk every Salesforce context and notify only those whose mapped fields
 * include the matching Jira field id. Deletions go to every context, and a project key change is
 * sent once with no context involved. Each per-context send has its own try/catch, so one failing
 * context does not stop the rest.
 */
package com.quatatia.salesforce.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.event.ProjectDeletedEvent;
import com.atlassian.jira.event.ProjectUpdatedEvent;
import com.atlassian.jira.event.bc.project.component.ProjectComponentUpdatedEvent;
import com.atlassian.jira.event.project.VersionUpdatedEvent;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.zissuemapping.ZIssueFieldsMapper;
import com.quatatia.salesforce.service.ZSalesforceAsyncService;
import com.quatatia.salesforce.service.ZSfContextService;

import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class ProjectListener implements InitializingBean, DisposableBean {

    private final Logger logger = Logger.getLogger(getClass());

    private final EventPublisher eventPublisher;
    private final ZIssueFieldsMapper zIssueFieldsMapper;
    private final ZSalesforceAsyncService asyncSalesforceService;
    private final ZSfContextService zSfContextService;

    /**
     * Jira field ids looked up in each context's mapped-field set. A context that maps none of
     * them receives no rename notice.
     */
    private static final String FIX_VERSION_FIELD_NAME = "fixVersions";
    private static final String AFFECTS_VERSION_FIELD_NAME = "versions";
    private static final String COMPONENT_FIELD_NAME = "components";

    public ProjectListener(final EventPublisher eventPublisher, final ZIssueFieldsMapper zIssueFieldsMapper,
                           final ZSalesforceAsyncService asyncSalesforceService, final ZSfContextService zSfContextService){

        this.eventPublisher = eventPublisher;
        this.zIssueFieldsMapper = zIssueFieldsMapper;
        this.asyncSalesforceService = asyncSalesforceService;
        this.zSfContextService = zSfContextService;
    }

    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }

    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

    @EventListener
    public void onProjectDeletedEvent(final ProjectDeletedEvent event) throws Exception {
        final Project deletedProject = event.getProject();
        logger.info("Sending Deleted Project notification");
        // Deletion is sent to every context whatever its field mapping. A failure for one context
        // is logged and the others still get the notice.
        List<ZSfContext> contexts = zSfContextService.getAllSfContexts();
        for (ZSfContext zSfContext: contexts) {
            try {
                asyncSalesforceService.notifyDeleteProject(zSfContext, deletedProject);
            } catch (Exception e){
                logger.error("Cannot send notification at deleting project", e);
            }
        }
    }

    @EventListener
    public void onVersionUpdate(final VersionUpdatedEvent event) {
        Version version = event.getVersion();
        Version originalVersion = event.getOriginalVersion();
        // Only a rename matters here. An update that keeps the name sends no notification and does
        // not even load the contexts.
        if (!version.getName().equals(originalVersion.getName())) {
            try {
                List<ZSfContext> contexts = zSfContextService.getAllSfContexts();
                for (ZSfContext zSfContext: contexts) {
                    try {
                        Set<String> mappedFields = zIssueFieldsMapper.getMappedFields(zSfContext);
                        // The two checks are independent, so a context mapping both fixVersions
                        // and versions gets two notices for one rename. For example, renaming 1.0
                        // to 1.1 in a context that maps only fixVersions sends just the
                        // fix-version rename.
                        if (mappedFields.contains(FIX_VERSION_FIELD_NAME)) asyncSalesforceService.notifyFixVersionRename(zSfContext, version);
                        if (mappedFields.contains(AFFECTS_VERSION_FIELD_NAME)) asyncSalesforceService.notifyAffectsVersionRename(zSfContext, version);
                    } catch (Exception e){
                        logger.error("Cannot send notification at updating version", e);
                    }
                }
            } catch (Exception e){
                logger.error("Cannot send notification at updating version", e);
            }
        }
    }

    @EventListener
    public void onProjectComponentUpdate(final ProjectComponentUpdatedEvent event) {
        ProjectComponent projectComponent = event.getProjectComponent();
        ProjectComponent oldProjectComponent = event.getOldProjectComponent();
        // Same rule as for versions: components are compared by name, and only contexts mapping
        // the components field are notified.
        if (!projectComponent.getName().equals(oldProjectComponent.getName())) {
            try {
                List<ZSfContext> contexts = zSfContextService.getAllSfContexts();
                for (ZSfContext zSfContext: contexts) {
                    try {
                        Set<String> mappedFields = zIssueFieldsMapper.getMappedFields(zSfContext);
                        if (mappedFields.contains(COMPONENT_FIELD_NAME)) asyncSalesforceService.notifyComponentRename(zSfContext, projectComponent);
                    } catch (Exception e){
                        logger.error("Cannot send notification at updating component", e);
                    }
                }
            } catch (Exception e){
                logger.error("Cannot send notification at updating component", e);
            }
        }
    }

    @EventListener
    public void onProjectUpdatedEvent(final ProjectUpdatedEvent projectUpdatedEvent) throws Exception {
        final Project project = projectUpdatedEvent.getProject();
        final Project oldProject = projectUpdatedEvent.getOldProject();
        // A key change is the only project update forwarded. Both the new and old project are
        // passed, and with no catch here, a failure propagates out of the handler.
        if (!project.getKey().equals(oldProject.getKey())) {
            asyncSalesforceService.notifyProjectKeyChange(project, oldProject);
        }
    }

}
