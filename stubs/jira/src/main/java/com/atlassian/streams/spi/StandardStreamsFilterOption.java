// Stand-in for activity streams' StandardStreamsFilterOption: the filters every stream provider understands.
package com.atlassian.streams.spi;

public enum StandardStreamsFilterOption {
    ISSUE_KEY("issue-key");

    private final String key;

    StandardStreamsFilterOption(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
