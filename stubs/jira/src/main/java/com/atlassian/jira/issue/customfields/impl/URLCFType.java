// Stand-in for Jira's URLCFType: the custom field type url (URL Field).
package com.atlassian.jira.issue.customfields.impl;

public class URLCFType extends AbstractCustomFieldType<String, String> {
    public URLCFType() {
        super("url", "URL Field");
    }
}
