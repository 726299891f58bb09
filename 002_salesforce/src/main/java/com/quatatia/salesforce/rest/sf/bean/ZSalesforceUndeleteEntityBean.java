package com.quatatia.salesforce.rest.sf.bean;

/**
 * Body element of the withdrawn undelete endpoint; nothing of it is read.
 */
public class ZSalesforceUndeleteEntityBean {
}
