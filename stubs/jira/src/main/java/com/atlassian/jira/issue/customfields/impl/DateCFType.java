// Stand-in for Jira's DateCFType: the custom field type datepicker (Date Picker).
package com.atlassian.jira.issue.customfields.impl;

import java.sql.Timestamp;

public class DateCFType extends AbstractCustomFieldType<Timestamp, Timestamp> {
    public DateCFType() {
        super("datepicker", "Date Picker");
    }
}
