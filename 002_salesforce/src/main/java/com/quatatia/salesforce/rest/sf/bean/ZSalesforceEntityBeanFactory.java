/*
 * Turns a SalesforceEntity into REST entity beans at different levels of detail, and can cut an
 * existing bean down for a response. Each method builds and returns a new bean filled through
 * setters.
 */
package com.quatatia.salesforce.rest.sf.bean;

import com.quatatia.salesforce.ao.SalesforceEntity;

import java.net.URI;

public class ZSalesforceEntityBeanFactory
{
    public ZSalesforceEntityBean createEntityWithUri(SalesforceEntity entity, URI entityUri)
    {
        ZSalesforceEntityBean entityBean = new ZSalesforceEntityBean();
        entityBean.setSelf(entityUri);
        // The concept name here is the type's numeric ID as a decimal string, so a type with ID 7
        // gives "7", whereas createBasicEntity uses the type's concept name instead.
        entityBean.setConceptName(Integer.toString(entity.getType().getID()));
        entityBean.setId(entity.getSalesforceId());
        entityBean.setUrl(entity.getUrl());
        entityBean.setJsonContent(entity.getJsonContent());

        return entityBean;
    }

    public ZSalesforceEntityBean createSimpleEntity(SalesforceEntity entity)
    {
        ZSalesforceEntityBean entityBean = new ZSalesforceEntityBean();
        entityBean.setId(entity.getSalesforceId());
        return entityBean;
    }

    public ZSalesforceEntityBean createBasicEntity(SalesforceEntity entity)
    {
        ZSalesforceEntityBean entityBean = new ZSalesforceEntityBean();
        entityBean.setId(entity.getSalesforceId());
        entityBean.setConceptName(entity.getType().getConceptName());
        return entityBean;
    }

    /**
     * Only the id and the created issue are carried over; self, URL, JSON content and concept name
     * stay unset on the returned bean.
     */
    public ZSalesforceEntityBean simplifyEntityBeanForResponse(ZSalesforceEntityBean entity) {
        ZSalesforceEntityBean entityBean = new ZSalesforceEntityBean();
        entityBean.setId(entity.getId());
        entityBean.setCreatedIssue(entity.getCreatedIssue());
        return entityBean;
    }

}
