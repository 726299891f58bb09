// Stand-in for activity streams on Jira: the ActivityService keeps what third parties post, and entries() plays the
// `issues` stream provider, building the newest entries of the issues an ActivityRequest's issue-key filter names.
package standin.jira.store;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.streams.api.ActivityRequest;
import com.atlassian.streams.api.Html;
import com.atlassian.streams.api.StreamsEntry;
import com.atlassian.streams.api.StreamsFilterType;
import com.atlassian.streams.api.common.Option;
import com.atlassian.streams.api.common.Pair;
import com.atlassian.streams.spi.StandardStreamsFilterOption;
import com.atlassian.streams.thirdparty.api.Activity;
import com.atlassian.streams.thirdparty.api.ActivityService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.StreamSupport;
import org.apache.commons.lang3.StringEscapeUtils;

public final class Activities implements ActivityService {
    private final List<Activity> posted = new CopyOnWriteArrayList<>();
    private final IssueManager issues;
    private final Supplier<String> baseUrl;

    public Activities(IssueManager issues, Supplier<String> baseUrl) {
        this.issues = issues;
        this.baseUrl = baseUrl;
    }

    public Activity postActivity(Activity activity) {
        posted.add(activity);
        return activity;
    }

    /** The activities posted so far, oldest first. */
    public List<Activity> posted() {
        return List.copyOf(posted);
    }

    /** The `issues` provider's entries for the request: per issue the request names, its latest comment or its creation. */
    public List<StreamsEntry> entries(ActivityRequest request) {
        Collection<Pair<StreamsFilterType.Operator, Iterable<String>>> filters =
                request.getStandardFiltersMap().getOrDefault(StandardStreamsFilterOption.ISSUE_KEY.getKey(), List.of());
        List<StreamsEntry> entries = new ArrayList<>();
        // Only IS filters on issue keys are read; NOT filters, the other standard filters such as
        // project or user, and date bounds are ignored here, unlike Jira's issues provider, which
        // applies them, and each issue gives just one entry.
        filters.stream().filter(filter -> filter.first() == StreamsFilterType.Operator.IS)
                .flatMap(filter -> StreamSupport.stream(filter.second().spliterator(), false))
                .map(issues::getIssueObject).filter(issue -> issue != null)
                .limit(request.getMaxResults()).forEach(issue -> entries.add(entry(issue)));
        return entries;
    }

    private StreamsEntry entry(Issue issue) {
        String link = "<a href=\"" + baseUrl.get() + "/browse/" + issue.getKey() + "\">" + issue.getKey() + ": "
                + escape(issue.getSummary()) + "</a>";
        List<StoredComment> comments = issue instanceof StoredIssue stored ? stored.getComments() : List.of();
        if (!comments.isEmpty()) {
            StoredComment comment = comments.get(comments.size() - 1);
            return new StreamsEntry(Html.html(name(comment.getAuthorApplicationUser()) + " commented on " + link),
                    Option.some(Html.html(escape(comment.getBody()))));
        }
        return new StreamsEntry(Html.html(name(issue.getReporter()) + " created " + link), issue.getDescription() == null
                ? Option.none() : Option.some(Html.html(escape(issue.getDescription()))));
    }

    private static String name(ApplicationUser user) {
        return user == null ? "Anonymous" : escape(user.getDisplayName());
    }

    private static String escape(String text) {
        return StringEscapeUtils.escapeHtml4(text);
    }
}
