/*
 * Answers the attachments-enabled query by delegating straight to the injected Jira
 * AttachmentManager, keeping no state of its own.
 */
package com.quatatia.salesforce.service;

import com.atlassian.jira.issue.AttachmentManager;

public class Jira9InjectorFactoryCompatImpl implements Jira9InjectorFactoryCompat {

	private final AttachmentManager attachmentManager;

	public Jira9InjectorFactoryCompatImpl(final AttachmentManager attachmentManager) {
		this.attachmentManager = attachmentManager;
	}

	@Override
	public boolean isAttachmentsEnabled() {
		return attachmentManager.attachmentsEnabled();
	}
}
