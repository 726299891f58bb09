package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.Collection;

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
}
