// Stand-in for activity streams' Activity: an entry a third party posts to the activity stream, made by its Builder.
package com.atlassian.streams.thirdparty.api;

import com.atlassian.streams.api.Html;
import com.atlassian.streams.api.UserProfile;
import com.atlassian.streams.api.common.Either;
import com.atlassian.streams.api.common.Option;
import java.net.URI;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * The library's Activity is a class with more fields, and its Builder takes a Joda DateTime; this
 * record takes a ZonedDateTime, and its build() checks only the application, date, user, title and
 * target.
 */
public record Activity(Application getApplication, ZonedDateTime getPostedDate, UserProfile getUser, Option<Html> getTitle,
                       Option<Html> getContent, Option<URI> getUrl, Option<ActivityObject> getTarget) {

    public static final class Builder {
        private final Application application;
        private final ZonedDateTime postedDate;
        private final UserProfile user;
        private Html title;
        private Html content;
        private URI url;
        private Either<ValidationErrors, ActivityObject> target = Either.right(null);

        public Builder(Application application, ZonedDateTime postedDate, UserProfile user) {
            this.application = application;
            this.postedDate = postedDate;
            this.user = user;
        }

        public Builder title(Html title) {
            this.title = title;
            return this;
        }

        public Builder content(Html content) {
            this.content = content;
            return this;
        }

        public Builder url(URI url) {
            this.url = url;
            return this;
        }

        public Builder target(Either<ValidationErrors, ActivityObject> target) {
            this.target = target;
            return this;
        }

        /** The activity, or what it lacks: an application, a date, a user, a title, a valid target. */
        public Either<ValidationErrors, Activity> build() {
            List<String> errors = new ArrayList<>();
            if (application == null || postedDate == null || user == null) {
                errors.add("An activity needs an application, a date and a user");
            }
            if (title == null) {
                errors.add("An activity needs a title");
            }
            target.left().forEach(error -> errors.addAll(error.messages()));
            return errors.isEmpty() ? Either.right(new Activity(application, postedDate, user, Option.option(title),
                    Option.option(content), Option.option(url), target.right()))
                    : Either.left(new ValidationErrors(errors));
        }
    }
}
