package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.Collection;

import net.java.ao.EntityStreamCallback;

/**
 * Retrieve, insert and remove JiraSfComment entities
 */
@Transactional
public interface JiraSfCommentService {
    /**
     * Do not use without paging. It could be really expensive.
     */
    @Deprecated
    Collection<JiraSfComment> listAll();
    void streamAll(EntityStreamCallback<JiraSfComment, Integer> streamCallback);
    int count();
    JiraSfComment create(Long jiraId, String sfId);
    JiraSfComment find(Long jiraId, String sfObjectId);
    Collection<JiraSfComment> findByJiraId(Long jiraId);
    Collection<Long> getJiraIds(String sfId);
    void remove(Long jiraId, String sfObjectId);
    void removeByJiraId(Long jiraId);
    void removeAll();
}
