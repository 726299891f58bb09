/*
 * Maps JIRA issue constants onto beans: fillData copies the id, name and description from any
 * IssueConstant into any ZConstantBean. createPriority and createIssueType each make a new bean of
 * the matching subtype and fill it through that shared method.
 */
package com.quatatia.salesforce.rest.beans.constants;

import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.google.common.base.Preconditions;

public class ZConstantBeanFactory {

	public void fillData(IssueConstant source, ZConstantBean target){
		// A null source or target throws NullPointerException with these messages before anything
		// is copied, so createPriority(null) fails here instead of returning an empty bean.
		Preconditions.checkNotNull(source, "Source IssueConstant instance shouldn't be null");
		Preconditions.checkNotNull(target, "Target ZConstantBean instance shouldn't be null");

		target.setId(source.getId());
		target.setName(source.getName());
		target.setDescription(source.getDescription());
	}

	public ZPriorityBean createPriority(Priority source){
		ZPriorityBean priorityBean = new ZPriorityBean();
		fillData(source, priorityBean);

		return priorityBean;
	}

	public ZIssueTypeBean createIssueType(IssueType source){
		ZIssueTypeBean typeBean = new ZIssueTypeBean();
		fillData(source, typeBean);

		return typeBean;
	}


}
