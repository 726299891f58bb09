// Stand-in for more of Jira's services, over the host's data (JiraData): entity properties, JQL search, issue events,
// fields, activity streams and SAL's user manager, the change history (OfBiz) and the plug-in accessor; and their
// registration as host services. Issue events go to the host's event publisher.
package standin.jira.store;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.entity.property.JsonEntityPropertyManager;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.streams.thirdparty.api.ActivityService;
import standin.jira.HostServices;
import standin.jira.Users;

public final class JiraServices {
    public final EntityProperties properties;
    public final Search search;
    public final IssueEvents issueEvents;
    public final Fields fields;
    public final Activities activities;
    private final UserManager salUsers;
    private final ChangeLogs changeLogs;
    private final Plugins plugins;

    public JiraServices(JiraData data, EventPublisher events, Users users) {
        properties = new EntityProperties(data.issues, events);
        search = new Search(data.issues, data.projects, properties);
        issueEvents = new IssueEvents(events);
        fields = new Fields(data.customFields);
        activities = new Activities(data.issues, data.settings::baseUrl);
        // SAL's UserManager is a single lambda here: it only answers whether the named user is an
        // admin, unlike SAL's fuller interface.
        salUsers = name -> users.isAdmin(users.get(name));
        changeLogs = data.issues.changeLogs;
        plugins = new Plugins(activities);
        data.issues.publishTo(events::publish);
    }

    public void register(HostServices host) {
        JiraData.serve(host, properties, IssuePropertyService.class, EntityPropertyService.class, JsonEntityPropertyManager.class);
        JiraData.serve(host, search, SearchService.class);
        JiraData.serve(host, issueEvents, IssueEventManager.class);
        JiraData.serve(host, fields, FieldManager.class);
        JiraData.serve(host, activities, ActivityService.class);
        JiraData.serve(host, salUsers, UserManager.class);
        // The issues' change-log store stands in for Jira's OfBiz database layer, so it holds only
        // issue change history.
        JiraData.serve(host, changeLogs, OfBizDelegator.class);
        JiraData.serve(host, plugins, PluginAccessor.class);
    }
}
