/*
 * Manages issue-to-Salesforce link rows through Active Objects. Rows can be looked up by issue
 * key, by Salesforce id or by the exact pair, and can be counted, streamed and bulk deleted.
 * create and remove call the pair lookup find while holding the instance lock, so their check and
 * write cannot interleave with another locked call on this instance. The bulk SQL deletes take the
 * same lock.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.collect.Lists;
import com.quatatia.salesforce.rest.beans.ZIssueBeanFactory;
import com.quatatia.salesforce.rest.util.JiraUtils;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.apache.log4j.Logger;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Lists.newArrayList;

@Deprecated
public class IssueSalesforceServiceImpl implements IssueSalesforceService {
    private final ActiveObjects ao;
    private final ZIssueBeanFactory issueBeanFactory;
    private final JiraUtils jiraUtils;
    /**
     * Held by create, remove, removeAll and removeBySalesforceId; the read methods do not take it.
     */
    private Lock locker = new ReentrantLock();
    private Logger logger = Logger.getLogger(this.getClass());

    private final int SELECT_IN_STATEMENT_LIMIT = 1000;

    public IssueSalesforceServiceImpl(ActiveObjects ao,
                                      ZIssueBeanFactory issueBeanFactory,
                                      JiraUtils jiraUtils) {
        this.ao = checkNotNull(ao);
        this.issueBeanFactory = issueBeanFactory;
        this.jiraUtils = jiraUtils;
    }

    @Override
    public void streamAllOrderByIssueKey(EntityStreamCallback<IssueSalesforce, Integer> streamCallback) {
        // Only these four columns are selected, so OBJECT_WAS_CREATED and SELECTED are not loaded.
        // Rows arrive in descending issue key order.
        ao.stream(IssueSalesforce.class, Query.select("ID, ISSUE_KEY, SALESFORCE_ID, ISSUE_WAS_CREATED")
                .order("ISSUE_KEY DESC"), streamCallback);
    }

    @Override
    public int count() {
        return ao.count(IssueSalesforce.class);
    }

    @Override
    public IssueSalesforce find(String issueKey, String sfObjectId) {
        // A null key or id throws NullPointerException before any query runs.
        checkNotNull(issueKey);
        checkNotNull(sfObjectId);

        final IssueSalesforce[] results = ao.find(IssueSalesforce.class, Query.select()
                .where("ISSUE_KEY = ? AND SALESFORCE_ID = ?", issueKey, sfObjectId));
        // A null result array is treated like an empty one.
        if (results == null) {
            return null;
        }
        if (results.length == 0) {
            return null;
        }
        if (results.length == 1) {
            return results[0];
        }
        throw new IllegalStateException("Multiple IssueSalesforce objects for same <JIRA issue, Salesforce entity> pair");
    }

    @Override
    public Collection<IssueSalesforce> findByIssueKey(String issueKey) {

        // A null key returns a new empty list without querying. Both branches build a new list, so
        // callers never get null.
        if (issueKey == null) {
            return Lists.newArrayList();
        }

        IssueSalesforce[] results = ao.find(IssueSalesforce.class, Query.select()
                .where("ISSUE_KEY = ?", issueKey));
        if (results == null) {
            return Lists.newArrayList();
        }

        return newArrayList(results);
    }

    @Override
    public void remove(String issueKey, String sfObjectId) {
        locker.lock();
        try {
            // Going through find means a null argument or a duplicated pair throws before anything
            // is deleted, and the finally still unlocks.
            final IssueSalesforce issueToDelete = find(issueKey, sfObjectId);

            // Removing a missing link is not an error; it is logged at info level and skipped.
            if (issueToDelete == null) {
                logger.info("The issueSalesforce can't be removed because issue-entity doesn't exist - issue: " + issueKey + " -entity: " + sfObjectId);
                return;
            }

            // The guard avoids building the message when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("Removing issueSalesforce issue: " + issueToDelete.getIssueKey() + " - entity: " + issueToDelete.getSalesforceId());
            }

            ao.delete(issueToDelete);
        } finally {
            locker.unlock();
        }
    }

    @Override
    public void removeAll() {
        locker.lock();
        try {
            // Deletes every row with a positive ID in one SQL statement, without loading entities.
            ao.deleteWithSQL(IssueSalesforce.class, "ID > ?", 0);
        } finally {
            locker.unlock();
        }
    }

    @Override
    public IssueSalesforce create(String issueKey, String salesforceId, Boolean issueWasCreated, Boolean objectWasCreated) {
        // Lookup and insert share the lock, so the same pair is not linked twice through this
        // instance.
        locker.lock();
        try {
            // find throws on a null key or id before any insert. SELECTED is never set by this
            // method.
            if (find(issueKey, salesforceId) != null) {
                logger.warn("Can't create issueSalesforce for issue: " + issueKey + " - entity: " + salesforceId + " because it already exists.");
                return null;
            }
            return ao.create(IssueSalesforce.class,
                    new DBParam("ISSUE_KEY", issueKey),
                    new DBParam("SALESFORCE_ID", salesforceId),
                    new DBParam("ISSUE_WAS_CREATED", issueWasCreated),
                    new DBParam("OBJECT_WAS_CREATED", objectWasCreated));
        } finally {
            locker.unlock();
        }
    }

    @Override
    public Collection<IssueSalesforce> getRelatedIssueSalesforce(String salesforceId) {
        // Returns a new list, empty when no row has this Salesforce id.
        return newArrayList(ao.find(IssueSalesforce.class, Query.select().where("SALESFORCE_ID = ?", salesforceId)));
    }

    @Override
    public List<String> getRelatedIssueKeys(String salesforceId) {
        List<String> issueKeys = newArrayList();
        // Produces one key per matching row, in query order.
        for (IssueSalesforce issueSalesforce : getRelatedIssueSalesforce(salesforceId)) {
            issueKeys.add(issueSalesforce.getIssueKey());
        }
        return issueKeys;
    }

    @Override
    public boolean isSalesforceIssue(String issueKey) {
        // Counts instead of loading rows. It is true when the issue has any link at all.
        return ao.count(IssueSalesforce.class, Query.select().where("ISSUE_KEY = ?", issueKey)) > 0;
    }

    @Override
    public void removeBySalesforceId(String salesforceId) {
        locker.lock();
        try {
            // A single SQL delete, so no entities are loaded.
            ao.deleteWithSQL(IssueSalesforce.class, "SALESFORCE_ID = ?", salesforceId);
        } finally {
            locker.unlock();
        }
    }

    @Override
    public void streamAll(EntityStreamCallback<IssueSalesforce, Integer> streamCallback) {
        // Unlike streamAllOrderByIssueKey, this gives no column list and no order.
        ao.stream(IssueSalesforce.class, streamCallback);
    }
}
