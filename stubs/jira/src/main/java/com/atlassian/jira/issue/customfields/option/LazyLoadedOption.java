// Stand-in for Jira's LazyLoadedOption: one option of a select custom field; it reads as its value.
package com.atlassian.jira.issue.customfields.option;

public class LazyLoadedOption {
    private final Long optionId;
    private final String value;

    public LazyLoadedOption(Long optionId, String value) {
        this.optionId = optionId;
        this.value = value;
    }

    public Long getOptionId() {
        return optionId;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
