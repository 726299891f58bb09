package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.Collection;
import java.util.List;

import net.java.ao.EntityStreamCallback;

@Deprecated
@Transactional
public interface IssueSalesforceService {
    void streamAllOrderByIssueKey(EntityStreamCallback<IssueSalesforce, Integer> streamCallback);

    int count();

    /**
     * Removing a pair that does not exist only logs; it does not throw.
     */
    void remove(String issueKey, String sfObjectId);

    Collection<IssueSalesforce> findByIssueKey(String issueKey);

    void removeAll();

    /**
     * Returns null when the pair is already linked.
     */
    IssueSalesforce create(String issueKey, String salesforceId, Boolean issueWasCreated, Boolean objectWasCreated);

    /**
     * Returns null when the pair is not linked. More than one row for it throws
     * IllegalStateException.
     */
    IssueSalesforce find(String issueKey, String salesforceId);

    Collection<IssueSalesforce> getRelatedIssueSalesforce(String salesforceId);

    List<String> getRelatedIssueKeys(String salesforceId);

    boolean isSalesforceIssue(String issueKey);

    void removeBySalesforceId(String salesforceId);

    void streamAll(EntityStreamCallback<IssueSalesforce, Integer> streamCallback);
}
