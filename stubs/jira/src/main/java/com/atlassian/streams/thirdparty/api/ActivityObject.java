// Stand-in for activity streams' ActivityObject: what an activity is about (for the plug-in, an issue key as URL).
package com.atlassian.streams.thirdparty.api;

import com.atlassian.streams.api.common.Either;
import com.atlassian.streams.api.common.Option;
import java.util.List;

public record ActivityObject(Option<String> getUrl) {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Option<String> url = Option.none();

        public Builder urlString(Option<String> url) {
            this.url = url;
            return this;
        }

        public Either<ValidationErrors, ActivityObject> build() {
            return url.isDefined() ? Either.right(new ActivityObject(url))
                    : Either.left(new ValidationErrors(List.of("An activity object needs a URL")));
        }
    }
}
