/*
 * Builds two fixed issue beans once, in a static initializer when the class loads. The second
 * differs from the first only in issue type, description, summary and custom field text.
 */
package com.quatatia.salesforce.rest.beans;

public class ZIssueBeanExample {

	public static final ZIssueBean EXAMPLE;
	public static final ZIssueBean EXAMPLE_PUT;
	static {
		EXAMPLE = new ZIssueBean();
		EXAMPLE.setIssueTypeId("1");
		EXAMPLE.setDescription("Issue of life");
		EXAMPLE.setSummary("test summary");
		EXAMPLE.setReporterId("admin");
		EXAMPLE.setProjectKey("TPA");
		EXAMPLE.setAssigneeId("admin");
		EXAMPLE.addCustomField("customfield_10000", "A ZCustomField (test only) custom field data for some issue");
		
		// It reuses the first bean's project key, reporter, assignee and custom field id, so only
		// the changed values differ between the two.
		EXAMPLE_PUT = new ZIssueBean();
		EXAMPLE_PUT.setIssueTypeId("2");
		EXAMPLE_PUT.setDescription("Issue of life updated");
		EXAMPLE_PUT.setSummary("test summary updatedd");
		EXAMPLE_PUT.setReporterId("admin");
		EXAMPLE_PUT.setAssigneeId("admin");
		EXAMPLE_PUT.setProjectKey("TPA");
		EXAMPLE_PUT.addCustomField("customfield_10000", "Another ZCustomField (test only) custom field data for some issue");
		
	}



}
