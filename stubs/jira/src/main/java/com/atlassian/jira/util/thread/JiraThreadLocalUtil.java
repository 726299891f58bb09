// Stand-in for Jira's JiraThreadLocalUtil: sets up and clears Jira's thread-local state around work on a pool thread.
package com.atlassian.jira.util.thread;

import org.apache.log4j.Logger;

public interface JiraThreadLocalUtil {
    void preCall();

    void postCall(Logger log);
}
