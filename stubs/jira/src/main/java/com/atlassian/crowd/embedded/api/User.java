// Stand-in for Crowd's User: a user of the user directory, by name.
package com.atlassian.crowd.embedded.api;

public interface User {
    String getName();
}
