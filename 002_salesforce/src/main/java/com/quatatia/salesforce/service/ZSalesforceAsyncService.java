/*
 * Declares operations that carry Jira changes to Salesforce or schedule work for it. These cover
 * comment and post delivery, attachment pulls, notices about renamed versions and components,
 * deleted projects and project key changes, and scheduled jobs for imports, entity properties and
 * issue syncs. They share one cancellation flag, and shutdownNow is declared beside cancel.
 */
package com.quatatia.salesforce.service;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.ZSfActivityServiceImpl;
import com.quatatia.salesforce.rest.beans.ZPullAttachmentRequestBean;
import com.quatatia.salesforce.rest.sf.bean.ZEntityPropertyDeleteBean;
import com.quatatia.salesforce.rest.sf.bean.ZEntityPropertyUpsertBean;
import com.quatatia.salesforce.service.beans.IssueRelatedEntityBean;
import com.quatatia.salesforce.service.exception.ZSalesforceAsyncServiceException;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public interface ZSalesforceAsyncService
{
    /**
     * Returns an AtomicBoolean, so callers share one mutable flag that can be read and set safely
     * from different threads.
     */
    AtomicBoolean getCancel();

    void cancel();
    void shutdownNow();

    void addComment(Comment comment);
    void updateComment(Comment comment);
    /**
     * The post is added to each Salesforce entity in sfEntityIds, in the org named by the given
     * context.
     */
    void addPost(String post, String issueKey, String issueUrl, ZSfContext context, Set<String> sfEntityIds) ;
    /**
     * Takes the same ZPullAttachmentRequestBean list and ZSfContext that
     * ZAttachmentService.downloadAttachment uses, plus a user email and case id.
     */
    void pullAttachment( String userEmail, String caseId, ApplicationUser user, List<ZPullAttachmentRequestBean> targetList, ZSfContext zSfContext );

    void notifyFixVersionRename(final ZSfContext zSfContext, final Version version);
    void notifyAffectsVersionRename(final ZSfContext zSfContext, final Version version);
    void notifyComponentRename(final ZSfContext zSfContext, final ProjectComponent projectComponent);
    void notifyDeleteProject(ZSfContext zSfContext, Project project);
    void notifyProjectKeyChange(Project project, Project oldProject);
    void notifyProjectIssuesSync(Long projectId);

    /**
     * Of the schedule methods, only scheduleProjectIssuesSync and scheduleEntityPropertiesRemove
     * declare no checked exception; the others report failure through
     * ZSalesforceAsyncServiceException.
     */
    void scheduleImportRefreshJob(String orgId, String sfObject) throws ZSalesforceAsyncServiceException;
    void scheduleProjectIssuesSync(Long projectId);
    void scheduleEntityPropertyBulkUpsert(String orgId, List<ZEntityPropertyUpsertBean> entityPropertyBeans) throws ZSalesforceAsyncServiceException;
    void scheduleEntityPropertyBulkDelete(String orgId, List<ZEntityPropertyDeleteBean> entityPropertyBeans) throws ZSalesforceAsyncServiceException;
    void scheduleAosToEntityPropertiesMigrator(ZSfContext zSfContext) throws ZSalesforceAsyncServiceException;
    void scheduleEntityPropertyRefresh(String orgId, String issue, String createdFromEntityId, Map<String, List<IssueRelatedEntityBean>> issueRelatedEntitiesBeans) throws ZSalesforceAsyncServiceException;
    void scheduleEntityPropertiesRemove(ZSfContext zSfContext, boolean removeAll);

    /**
     * Unlike ZCommentService.linkToCase, this takes only the comment and no user.
     */
    void linkToCase(Comment comment);
    void linkToMultiCase(Comment comment);

    void postActivity(ZSfContext zSfContext, ZSfActivityServiceImpl.SfActivity activity);
}
