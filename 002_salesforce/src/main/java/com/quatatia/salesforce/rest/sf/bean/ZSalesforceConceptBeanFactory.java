/*
 * Converts between the REST concept bean and the SalesforceConcept object, copying the concept
 * name and metadata in each direction.
 */
package com.quatatia.salesforce.rest.sf.bean;

import com.google.common.base.Preconditions;
import com.quatatia.salesforce.ao.SalesforceConcept;

import java.net.URI;

public class ZSalesforceConceptBeanFactory
{
    /**
     * A null concept fails at once with a NullPointerException from the precondition check, while
     * the URI is not checked and is stored as given.
     */
    public ZSalesforceConceptBean createConceptWithUri(SalesforceConcept concept, URI conceptUri)
    {
        Preconditions.checkNotNull(concept);

        ZSalesforceConceptBean conceptBean = new ZSalesforceConceptBean();
        conceptBean.setSelf(conceptUri);
        conceptBean.setName(concept.getConceptName());
        conceptBean.setMetadata(concept.getMetadata());

        return conceptBean;
    }

    public void toAOConcept(ZSalesforceConceptBean conceptBean, SalesforceConcept aoConcept) {
        aoConcept.setConceptName(conceptBean.getName());
        aoConcept.setMetadata(conceptBean.getMetadata());
    }
}
