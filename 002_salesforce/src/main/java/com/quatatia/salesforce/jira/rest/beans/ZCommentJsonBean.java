package com.quatatia.salesforce.jira.rest.beans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A Salesforce comment to add to or update in Jira: its Salesforce id, body and targets, and the
 * errors met for it as a whole.
 */
public class ZCommentJsonBean {

	private String sfCommentId;
	private String commentBody;
	private List<TargetBean> targets;
	private Collection<String> errorMessages;

	public ZCommentJsonBean() {
	}

	public String getSfCommentId() {
		return sfCommentId;
	}

	public void setSfCommentId(String sfCommentId) {
		this.sfCommentId = sfCommentId;
	}

	public String getCommentBody() {
		return commentBody;
	}

	public void setCommentBody(String commentBody) {
		this.commentBody = commentBody;
	}

	public List<TargetBean> getTargets() {
		return targets;
	}

	public void setTargets(List<TargetBean> targets) {
		this.targets = targets;
	}

	public void addTarget(TargetBean target) {
		if (targets == null) {
			targets = new ArrayList<TargetBean>();
		}
		targets.add(target);
	}

	public Collection<String> getErrorMessages() {
		return errorMessages;
	}

	public void setErrorMessages(Collection<String> errorMessages) {
		this.errorMessages = errorMessages;
	}
}
