// Stand-in for activity streams' Application: the application an activity comes from.
package com.atlassian.streams.thirdparty.api;

import java.net.URI;

public record Application(String getDisplayName, URI getId) {
    public static Application application(String displayName, URI id) {
        return new Application(displayName, id);
    }
}
