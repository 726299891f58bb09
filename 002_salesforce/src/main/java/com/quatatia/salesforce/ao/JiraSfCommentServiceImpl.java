/*
 * Stores and queries links between Jira and Salesforce comments through Active Objects, using the
 * JIRA_ID and SALESFORCE_ID columns. Lookups by one or both ids query the database directly and
 * take no lock. create and the remove methods take a ReentrantLock held by this instance. The lock
 * keeps each call's find-then-write step from interleaving with another write through the same
 * instance. It does not coordinate separate instances or other processes.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.apache.log4j.Logger;

import static com.google.common.base.Preconditions.checkNotNull;

@Deprecated
public class JiraSfCommentServiceImpl implements JiraSfCommentService {
    private final ActiveObjects ao;
    private Lock locker = new ReentrantLock();
    private Logger logger = Logger.getLogger(getClass());

    public JiraSfCommentServiceImpl(ActiveObjects ao) {
        this.ao = checkNotNull(ao);
    }

    /**
     * Do not use without paging. It could be really expensive.
     */
    @Override
    @Deprecated
    public Collection<JiraSfComment> listAll() {
        // Loads every row into one list in memory, whereas streamAll passes rows to a callback one
        // at a time.
        return Lists.newArrayList(ao.find(JiraSfComment.class));
    }

    @Override
    public void streamAll(EntityStreamCallback<JiraSfComment, Integer> streamCallback){
        ao.stream(JiraSfComment.class, streamCallback);
    }

    @Override
    public int count() {
        return ao.count(JiraSfComment.class);
    }

    /**
     * Returns the new row, or null if the pair already exists; a failed insert throws. The lock makes
     * check and insert one step for callers of this instance.
     */
    @Override
    public JiraSfComment create(Long jiraId, String sfId){
        checkNotNull(jiraId);
        checkNotNull(sfId);
        locker.lock();
        try {
            // If the pair already exists, find returns that row, so a warning is logged and the
            // method falls through to return null instead of inserting a second row.
            if(find(jiraId, sfId)==null) {
                // The column names here match the ones used in the where clauses of find,
                // findByJiraId and getJiraIds.
                JiraSfComment comment = ao.create(JiraSfComment.class,
                        new DBParam("JIRA_ID", jiraId),
                        new DBParam("SALESFORCE_ID", sfId));

                comment.save();
                return comment;
            } else {
                logger.warn("Can't create JiraSFComment entity for: " + jiraId + " - " + sfId + " because it already exists.");
            }
        }catch(Exception e){
            // Any failure inside the lock is wrapped here, including the IllegalStateException
            // that find throws for duplicate pairs; finally still releases the lock.
            throw new IllegalStateException("Can't create JiraSFComment entity for: " + jiraId + " - " + sfId, e);
        } finally {
            locker.unlock();
        }
        return null;
    }

    @Override
    public JiraSfComment find(Long jiraId, String sfObjectId){
        checkNotNull(jiraId);
        checkNotNull(sfObjectId);

        // With no match the method returns null, with one match that row, and with two or more it
        // throws, because create's check keeps each pair to a single row.
        JiraSfComment results[] = ao.find(JiraSfComment.class, Query.select().where("JIRA_ID = ? AND SALESFORCE_ID = ?", jiraId, sfObjectId));
        if(results==null){
            return null;
        }else if(results.length==0){
            return null;
        }else if(results.length==1){
            return results[0];
        }else{
            throw new IllegalStateException("Multiple IssueSalesforce objects for same <JiraSalesforceComment entity> pair");
        }
    }

    @Override
    public Collection<JiraSfComment> findByJiraId(Long jiraId){
        checkNotNull(jiraId);

        JiraSfComment results[] = ao.find(JiraSfComment.class, Query.select().where("JIRA_ID = ?", jiraId));

        if(results==null){
            return Lists.newArrayList();
        }else{
            // Copies the array into a new list, so callers can change the result without touching
            // it.
            return Lists.newArrayList(results);
        }
    }

    @Override
    public Collection<Long> getJiraIds(String sfId){
        // One Salesforce id can be linked to several Jira comments, so every matching row
        // contributes its Jira id.
        JiraSfComment results[] = ao.find(JiraSfComment.class, Query.select().where("SALESFORCE_ID = ?", sfId));
        Collection<Long> jiraIds = Lists.newArrayListWithCapacity(results.length);
        for(JiraSfComment jiraSalesforceComment : results){
            jiraIds.add(jiraSalesforceComment.getJiraId());
        }
        return jiraIds;
    }

    @Override
    public void remove(Long jiraId, String sfObjectId){
        locker.lock();
        try {
            // Does nothing when the pair is absent; if find throws on a duplicate, the exception
            // propagates and finally releases the lock.
            JiraSfComment commentToDelete = find(jiraId, sfObjectId);
            if(commentToDelete != null) {
                ao.delete(commentToDelete);
            }
        } finally {
            locker.unlock();
        }
    }

    @Override
    public void removeByJiraId(Long jiraId){
        locker.lock();
        try {
            // Rows are deleted one at a time; an empty result deletes nothing.
            Collection<JiraSfComment> comments = findByJiraId(jiraId);
            for(JiraSfComment comment : comments){
                ao.delete(comment);
            }
        } finally {
            locker.unlock();
        }
    }

    @Override
    public void removeAll() {
        locker.lock();
        try {
            // Deletes all rows with a positive ID in one SQL statement, without loading them as
            // entities first.
            ao.deleteWithSQL(JiraSfComment.class, "ID > ?", 0);
        } finally {
            locker.unlock();
        }
    }
}
