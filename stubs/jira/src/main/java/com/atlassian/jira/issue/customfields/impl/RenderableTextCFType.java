// Stand-in for Jira's RenderableTextCFType: the custom field type textfield (Text Field (single line)).
package com.atlassian.jira.issue.customfields.impl;

public class RenderableTextCFType extends AbstractCustomFieldType<String, String> {
    public RenderableTextCFType() {
        super("textfield", "Text Field (single line)");
    }

    protected RenderableTextCFType(String key, String name) {
        super(key, name);
    }
}
