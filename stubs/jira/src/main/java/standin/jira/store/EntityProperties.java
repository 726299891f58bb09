// Stand-in for Jira's entity properties (IssuePropertyService, EntityPropertyService, JsonEntityPropertyManager):
// JSON values under keys on the host's issues, in memory; setting or deleting one through IssuePropertyService publishes
// IssuePropertySetEvent or IssuePropertyDeletedEvent, as Jira does.
package standin.jira.store;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyOptions;
import com.atlassian.jira.entity.property.EntityPropertyQuery;
import com.atlassian.jira.entity.property.JsonEntityPropertyManager;
import com.atlassian.jira.event.issue.property.IssuePropertyDeletedEvent;
import com.atlassian.jira.event.issue.property.IssuePropertySetEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.Visitor;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONTokener;

public final class EntityProperties implements IssuePropertyService, JsonEntityPropertyManager {
    public static final String ISSUE = "IssueProperty";

    public record Property(String getEntityName, Long getEntityId, String getKey, String getValue, Timestamp getCreated,
                           Timestamp getUpdated) implements EntityProperty {
    }

    /** By entity name, id and key. */
    private final Map<String, Property> properties = new ConcurrentSkipListMap<>();
    private final IssueManager issues;
    private final EventPublisher events;

    public EntityProperties(IssueManager issues, EventPublisher events) {
        this.issues = issues;
        this.events = events;
    }

    /** The value of an issue's property, or null. */
    public String value(Long issueId, String key) {
        Property property = properties.get(id(ISSUE, issueId, key));
        return property == null ? null : property.getValue();
    }

    /**
     * Neither this nor the other property methods check the user's permission on the issue,
     * whereas Jira checks the user's issue permissions before reading, setting or deleting a
     * property.
     */
    public SetPropertyValidationResult validateSetProperty(ApplicationUser user, String issueIdOrKey, PropertyInput input,
                                                           EntityPropertyOptions options) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        Issue issue = issue(issueIdOrKey, errors);
        checkKey(input.propertyKey(), errors);
        try {
            JSONTokener tokener = new JSONTokener(input.propertyValue());
            tokener.nextValue();
            if (tokener.nextClean() != 0) {
                throw new JSONException("text after the value");
            }
        } catch (JSONException | NullPointerException e) {
            errors.addErrorMessage("The property value must be valid JSON.");
        }
        return new SetPropertyValidationResult(errors, issue == null ? null : issue.getId(), input);
    }

    public PropertyResult setProperty(ApplicationUser user, SetPropertyValidationResult validation) {
        PropertyInput input = validation.getPropertyInput();
        put(user, ISSUE, validation.getEntityId(), input.propertyKey(), input.propertyValue(), (by, property) -> new IssuePropertySetEvent(property, by), true);
        return new PropertyResult(new SimpleErrorCollection(), properties.get(id(ISSUE, validation.getEntityId(), input.propertyKey())));
    }

    public DeletePropertyValidationResult validateDeleteProperty(ApplicationUser user, String issueIdOrKey, String key,
                                                                 EntityPropertyOptions options) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        Issue issue = issue(issueIdOrKey, errors);
        checkKey(key, errors);
        if (issue != null && value(issue.getId(), key) == null) {
            errors.addErrorMessage("The property with key '" + key + "' does not exist.");
        }
        return new DeletePropertyValidationResult(errors, issue == null ? null : issue.getId(), key);
    }

    public void deleteProperty(ApplicationUser user, DeletePropertyValidationResult validation) {
        Property removed = properties.remove(id(ISSUE, validation.getEntityId(), validation.getKey()));
        if (removed != null) {
            events.publish(new IssuePropertyDeletedEvent(removed, user));
        }
    }

    public PropertyResult getProperty(ApplicationUser user, String issueIdOrKey, String key) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        Issue issue = issue(issueIdOrKey, errors);
        checkKey(key, errors);
        return new PropertyResult(errors, errors.hasAnyErrors() ? null : properties.get(id(ISSUE, issue.getId(), key)));
    }

    public PropertyKeys<Issue> getPropertiesKeys(ApplicationUser user, String issueIdOrKey, EntityPropertyOptions options) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        Issue issue = issue(issueIdOrKey, errors);
        List<String> keys = issue == null ? List.of() : query().entityName(ISSUE).entityId(issue.getId()).findKeys();
        return new PropertyKeys<>(errors, keys, issue);
    }

    public List<EntityProperty> getProperties(ApplicationUser user, Long issueId) {
        return query().entityName(ISSUE).entityId(issueId).find();
    }

    public void put(ApplicationUser user, String entityName, Long entityId, String key, String json,
                    BiFunction<ApplicationUser, EntityProperty, ?> eventFunction, boolean dispatchEvent) {
        Property old = properties.get(id(entityName, entityId, key));
        Timestamp now = new Timestamp(System.currentTimeMillis());
        Property property = new Property(entityName, entityId, key, json, old == null ? now : old.getCreated(), now);
        properties.put(id(entityName, entityId, key), property);
        if (dispatchEvent && eventFunction != null) {
            events.publish(eventFunction.apply(user, property));
        }
    }

    public EntityPropertyQuery query() {
        return new Query(property -> true);
    }

    private Issue issue(String issueIdOrKey, SimpleErrorCollection errors) {
        Issue issue = issueIdOrKey == null ? null : issueIdOrKey.matches("\\d+")
                ? issues.getIssueObject(Long.valueOf(issueIdOrKey)) : issues.getIssueObject(issueIdOrKey);
        if (issue == null) {
            errors.addErrorMessage("Issue Does Not Exist");
        }
        return issue;
    }

    private static void checkKey(String key, SimpleErrorCollection errors) {
        if (key == null || key.isBlank() || key.length() > 255) {
            errors.addErrorMessage("The property key must be between 1 and 255 characters long.");
        }
    }

    private static String id(String entityName, Long entityId, String key) {
        return entityName + "/" + entityId + "/" + key;
    }

    private final class Query implements EntityPropertyQuery {
        private final Predicate<Property> filter;

        Query(Predicate<Property> filter) {
            this.filter = filter;
        }

        public EntityPropertyQuery entityName(String entityName) {
            return new Query(filter.and(property -> property.getEntityName().equals(entityName)));
        }

        public EntityPropertyQuery entityId(Long entityId) {
            return new Query(filter.and(property -> property.getEntityId().equals(entityId)));
        }

        public EntityPropertyQuery key(String key) {
            return new Query(filter.and(property -> property.getKey().equals(key)));
        }

        public EntityPropertyQuery keyPrefix(String keyPrefix) {
            StringBuilder regex = new StringBuilder();
            for (char c : keyPrefix.toCharArray()) {
                regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
            }
            Pattern like = Pattern.compile(regex + ".*", Pattern.DOTALL);
            return new Query(filter.and(property -> like.matcher(property.getKey()).matches()));
        }

        public List<EntityProperty> find() {
            return new ArrayList<>(properties.values().stream().filter(filter).toList());
        }

        public void find(Visitor<EntityProperty> visitor) {
            find().forEach(visitor::visit);
        }

        public List<String> findKeys() {
            return find().stream().map(EntityProperty::getKey).toList();
        }

        public long count() {
            return find().size();
        }

        public void delete() {
            find().forEach(property -> properties.remove(id(property.getEntityName(), property.getEntityId(), property.getKey())));
        }
    }
}
