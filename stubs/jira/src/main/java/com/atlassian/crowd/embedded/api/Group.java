// Stand-in for Crowd's Group: a group of the user directory, by name.
package com.atlassian.crowd.embedded.api;

public interface Group {
    String getName();
}
