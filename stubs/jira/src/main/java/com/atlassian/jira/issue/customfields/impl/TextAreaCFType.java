// Stand-in for Jira's TextAreaCFType: the custom field type textarea (Text Field (multi-line)).
package com.atlassian.jira.issue.customfields.impl;

public class TextAreaCFType extends RenderableTextCFType {
    public TextAreaCFType() {
        super("textarea", "Text Field (multi-line)");
    }
}
