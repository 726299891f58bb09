// Stand-in for activity streams' ValidationErrors: why an activity could not be built.
package com.atlassian.streams.thirdparty.api;

import java.util.List;

public record ValidationErrors(List<String> messages) {
    @Override
    public String toString() {
        return String.join("; ", messages);
    }
}
