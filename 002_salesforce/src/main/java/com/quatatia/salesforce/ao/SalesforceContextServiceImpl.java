/*
 * Deletes every SalesforceContext row through Active Objects. The constructor rejects a null
 * ActiveObjects handle at once, so removeAll never runs without one.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;

@Deprecated
  public class SalesforceContextServiceImpl implements SalesforceContextService {
     private final ActiveObjects ao;
  
     public SalesforceContextServiceImpl(ActiveObjects ao) {
        this.ao = Preconditions.checkNotNull(ao);
     }

     @Override
     public void removeAll() {
        SalesforceContext[] entities = this.ao.find(SalesforceContext.class);
     	if(entities != null){
     		this.ao.delete(entities);
     	}
     }
  }
