// Stand-in for Jira's UserCFType: the custom field type userpicker (User Picker (single user)).
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.user.ApplicationUser;

public class UserCFType extends AbstractCustomFieldType<ApplicationUser, ApplicationUser> {
    public UserCFType() {
        super("userpicker", "User Picker (single user)");
    }
}
