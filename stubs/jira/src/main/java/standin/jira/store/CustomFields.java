// Stand-in for Jira's CustomFieldManager: the custom fields the host knows, in memory.
package standin.jira.store;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CustomFields implements CustomFieldManager {
    private final List<CustomField> fields = new CopyOnWriteArrayList<>();

    /** Adds a custom field to the host. */
    public void add(CustomField field) {
        fields.add(field);
    }

    public CustomField getCustomFieldObject(String id) {
        return fields.stream().filter(field -> field.getId().equals(id)).findFirst().orElse(null);
    }

    public List<CustomField> getCustomFieldObjects() {
        return List.copyOf(fields);
    }
}
