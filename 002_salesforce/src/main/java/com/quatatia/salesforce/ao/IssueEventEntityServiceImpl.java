/*
 * Reads and writes issue event rows through Active Objects, filtering by the context's connection
 * id with a score cutoff, or by a source prefix. New events start with score 0.0. listLowerScores
 * sets any null score it reads to 0 and saves the row. Prefix methods append % and match with
 * LIKE. create runs under an instance lock.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.collect.Lists;
import com.quatatia.salesforce.ao.dtos.ZSfContext;

import java.util.Collection;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.apache.log4j.Logger;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Lists.newArrayList;

public class IssueEventEntityServiceImpl implements IssueEventEntityService {

    /**
     * The by-prefix methods append % themselves, so passing this value matches every source that
     * starts with it.
     */
    public static final String SOURCE_PROJECT_KEY_SYNC_PREFIX = "SRC-PROJECT-KEY-SYNC-";
    private final Logger logger = Logger.getLogger(getClass());

    private final ActiveObjects ao;
    private final Lock locker = new ReentrantLock();

    public IssueEventEntityServiceImpl(ActiveObjects ao) {
        this.ao = checkNotNull(ao);
    }

    @Override
    public Collection<IssueEventEntity> listLowerScores(ZSfContext sfContext, Long timestamp, int limit) {
        // Keeps rows for this connection whose score is at most the given value or is null, lowest
        // score first, capped at limit. For example, 25 matches with limit 10 return the 10
        // lowest. existAtLeastOneEventToSend uses the same filter.
        final IssueEventEntity[] results = ao.find(IssueEventEntity.class,
                Query.select().where("(SCORE <= ? OR SCORE IS NULL) AND SALESFORCE_CONNECTION_ID = ?", timestamp, sfContext.getId()).order("SCORE ASC").limit(limit));
        // Null scores are replaced before returning, so callers see 0.0, and each such row is
        // written back.
        updateValueScoreNull(results);
        return newArrayList(results);
    }

    private void updateValueScoreNull(IssueEventEntity[] events) {
        for (IssueEventEntity event : events) {
            if (event.getScore() == null) {
                event.setScore(0d);
                event.save();
            }
        }
    }

    @Override
    public void updateEvent(IssueEventEntity event) {
        // Save failures are only logged, so the caller cannot tell whether the row was written.
        try {
            event.save();
        } catch (Exception e) {
            logger.error("Error updating event in AO", e);
        }
    }

    @Override
    public boolean existAtLeastOneEventToSend(ZSfContext sfContext, Long timestamp) {
        // Counts instead of loading rows. It is true exactly when listLowerScores with a positive
        // limit would return something.
        final int counter = ao.count(IssueEventEntity.class,
                Query.select().where("(SCORE <= ? OR SCORE IS NULL) AND SALESFORCE_CONNECTION_ID = ?", timestamp, sfContext.getId()));
        return counter > 0;
    }

    @Override
    public void streamAllBySourcePrefix(String source, EntityStreamCallback<IssueEventEntity, Integer> streamCallback) {
        // Only ID and SOURCE are selected for each streamed entity, and rows arrive in descending
        // source order.
        ao.stream(IssueEventEntity.class, Query.select("ID, SOURCE")
                .where("SOURCE LIKE ?", source + '%')
                .order("SOURCE DESC"), streamCallback);
    }

    @Override
    public int countBySource(String source) {
        Query query = Query.select().where("SOURCE LIKE ?", source + '%');
        return ao.count(IssueEventEntity.class, query);
    }

    @Override
    public int count(ZSfContext sfContext) {
        return ao.count(IssueEventEntity.class, Query.select().where("SALESFORCE_CONNECTION_ID = ?", sfContext.getId()));
    }

    @Override
    public IssueEventEntity create(ZSfContext sfContext, String issueId, Long eventTimestamp, String source, String eventType) {
        // The lock is taken before the null checks. Their NullPointerException is thrown inside
        // the try, so the finally still unlocks.
        locker.lock();
        try {

            checkNotNull(issueId);
            checkNotNull(eventTimestamp);
            checkNotNull(eventType);

            return ao.create(IssueEventEntity.class,
                    new DBParam("ISSUE_ID", issueId),
                    new DBParam("EVENT_TIMESTAMP", eventTimestamp),
                    new DBParam("SOURCE", source),
                    new DBParam("EVENT_TYPE", eventType),
                    new DBParam("SALESFORCE_CONNECTION_ID", sfContext.getId()),
                    new DBParam("SCORE", 0.0)
            );

        } finally {
            locker.unlock();
        }
    }

    @Override
    public void deleteBySource(String source) {
        // Loads every match and deletes each one. For example, prefix "SRC" removes both "SRC-1"
        // and "SRC-2".
        Query query = Query.select().where("SOURCE LIKE ?", source + '%');
        Collection<IssueEventEntity> issueEventEntities = Lists.newArrayList(ao.find(IssueEventEntity.class, query));
        for (IssueEventEntity issueEventEntity : issueEventEntities) {
            ao.delete(issueEventEntity);
        }
    }

    @Override
    public void delete(int issueEventId) {
        // An unknown id is logged as a warning rather than thrown.
        IssueEventEntity entity = ao.get(IssueEventEntity.class, issueEventId);
        if (entity != null) {
            ao.delete(entity);
        } else {
            logger.warn("Can't delete. Not found Issue Event Entity: " + issueEventId);
        }
    }

}
