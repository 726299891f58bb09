/*
 * Exposes one query: whether Jira attachments are enabled.
 */
package com.quatatia.salesforce.service;

public interface Jira9InjectorFactoryCompat {

	boolean isAttachmentsEnabled();

}
