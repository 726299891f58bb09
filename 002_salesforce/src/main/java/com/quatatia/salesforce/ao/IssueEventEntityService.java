/*
 * Declares transactional operations on issue event rows. Rows can be selected and counted by
 * connection context and score cutoff. They can be streamed, counted and deleted by source prefix.
 * Single events can be created, saved and deleted.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.tx.Transactional;
import com.quatatia.salesforce.ao.dtos.ZSfContext;

import java.util.Collection;

import net.java.ao.EntityStreamCallback;

@Transactional
public interface IssueEventEntityService {

        Collection<IssueEventEntity> listLowerScores(ZSfContext sfContext, Long timestamp, int limit);

        void updateEvent(IssueEventEntity issueEventEntity);

        boolean existAtLeastOneEventToSend(ZSfContext sfContext, Long timestamp);

        void streamAllBySourcePrefix(String source, EntityStreamCallback<IssueEventEntity, Integer> streamCallback);

        int countBySource(String source);

        int count(ZSfContext sfContext);

        IssueEventEntity create(ZSfContext sfContext, String issueId, Long eventTimestamp, String source, String eventType);

        void deleteBySource(String source);

        void delete(int issueEventId);

}
