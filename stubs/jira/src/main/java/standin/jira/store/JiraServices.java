// Stand-in for more of Jira's services, over the host's data (JiraData): entity properties, JQL search, issue events,
// fields, the mail queue, activity streams, base URLs and SAL's user manager; and their registration as host services.
package standin.jira.store;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.entity.property.JsonEntityPropertyManager;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.streams.thirdparty.api.ActivityService;
import java.nio.file.Path;
import standin.jira.HostServices;
import standin.jira.Users;

public final class JiraServices {
    public final EntityProperties properties;
    public final Search search;
    public final IssueEvents issueEvents;
    public final Fields fields;
    public final Mails mails;
    public final Activities activities;
    private final JiraBaseUrls baseUrls;
    private final UserManager salUsers;

    public JiraServices(JiraData data, EventPublisher events, Users users, Path home) {
        properties = new EntityProperties(data.issues);
        search = new Search(data.issues, data.projects, properties);
        issueEvents = new IssueEvents(events);
        fields = new Fields(data.customFields);
        mails = new Mails(home);
        baseUrls = () -> data.settings.getString(APKeys.JIRA_BASEURL);
        activities = new Activities(data.issues, baseUrls::baseUrl);
        salUsers = name -> users.isAdmin(users.get(name));
    }

    public void register(HostServices host) {
        host.put(IssuePropertyService.class, properties).put(EntityPropertyService.class, properties)
                .put(JsonEntityPropertyManager.class, properties).put(SearchService.class, search)
                .put(IssueEventManager.class, issueEvents).put(FieldManager.class, fields).put(MailQueue.class, mails)
                .put(ActivityService.class, activities).put(JiraBaseUrls.class, baseUrls).put(UserManager.class, salUsers);
    }
}
