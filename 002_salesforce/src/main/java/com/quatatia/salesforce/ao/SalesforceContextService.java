/*
 * Declares one transactional operation that deletes every stored Salesforce context row.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.tx.Transactional;

@Transactional
@Deprecated
  public abstract interface SalesforceContextService {
     public abstract void removeAll();
  
  }
