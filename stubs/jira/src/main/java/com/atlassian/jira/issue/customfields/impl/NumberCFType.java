// Stand-in for Jira's NumberCFType: the custom field type float (Number Field).
package com.atlassian.jira.issue.customfields.impl;

public class NumberCFType extends AbstractCustomFieldType<Double, Double> {
    public NumberCFType() {
        super("float", "Number Field");
    }
}
