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

/**
 * Work that is queued to run away from the calling thread, such as comments, posts, attachment
 * pulls, rename notifications and entity-property jobs.
 */
public interface ZSalesforceAsyncService
{
    /**
     * Shared flag that running tasks can check to stop early.
     */
    AtomicBoolean getCancel();

    void cancel();
    void shutdownNow();

    void addComment(Comment comment);
    void updateComment(Comment comment);
    /**
     * The targets string and the hashtag set select which orgs receive the post. The default
     * context is used when none is named.
     */
    void addPost(String key, String targets, String feedBody, ZSfContext defaultContext, Set<String> postHashTags) ;
    void pullAttachment( String sfUrl, String authorization, ApplicationUser user, List<ZPullAttachmentRequestBean> targetList, ZSfContext zSfContext );

    void notifyFixVersionRename(final ZSfContext zSfContext, final Version version);
    void notifyAffectsVersionRename(final ZSfContext zSfContext, final Version version);
    void notifyComponentRename(final ZSfContext zSfContext, final ProjectComponent projectComponent);
    void notifyDeleteProject(ZSfContext zSfContext, Project project);
    void notifyProjectKeyChange(Project oldProject, Project newProject);
    void notifyProjectIssuesSync(Long projectId);

    /**
     * The schedule methods throw ZSalesforceAsyncServiceException when the job cannot be queued,
     * so callers learn of it immediately instead of from a later log.
     */
    void scheduleImportRefreshJob(String orgId, String importId) throws ZSalesforceAsyncServiceException;
    void scheduleProjectIssuesSync(Long projectId);
    void scheduleEntityPropertyBulkUpsert(String entityName, List<ZEntityPropertyUpsertBean> entityPropertyBeans) throws ZSalesforceAsyncServiceException;
    void scheduleEntityPropertyBulkDelete(String entityName, List<ZEntityPropertyDeleteBean> entityPropertyBeans) throws ZSalesforceAsyncServiceException;
    void scheduleAosToEntityPropertiesMigrator(ZSfContext zSfContext) throws ZSalesforceAsyncServiceException;
    void scheduleEntityPropertyRefresh(String entityName, String projectKey, String soKeyField, Map<String, List<IssueRelatedEntityBean>> issueRelatedEntitiesBeans) throws ZSalesforceAsyncServiceException;
    void scheduleEntityPropertiesRemove(ZSfContext zSfContext, boolean syncImmediately);

    void linkToCase(Comment comment);
    void linkToMultiCase(Comment comment);

    void postActivity(ZSfContext zSfContext, ZSfActivityServiceImpl.SfActivity activity);
}
