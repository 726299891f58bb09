package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.tx.Transactional;

@Deprecated
@Transactional
public interface SalesforceEntityService {

    int count();
    SalesforceEntity find(String salesforceId);
    void removeAll();
}
