// Stand-in for Jira's FieldManager: the system fields by id, and the host's custom fields.
package standin.jira.store;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.AffectedVersionsSystemField;
import com.atlassian.jira.issue.fields.AssigneeSystemField;
import com.atlassian.jira.issue.fields.ComponentsSystemField;
import com.atlassian.jira.issue.fields.CreatedSystemField;
import com.atlassian.jira.issue.fields.CreatorSystemField;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.DescriptionSystemField;
import com.atlassian.jira.issue.fields.DueDateSystemField;
import com.atlassian.jira.issue.fields.EnvironmentSystemField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.FixVersionsSystemField;
import com.atlassian.jira.issue.fields.IssueTypeSystemField;
import com.atlassian.jira.issue.fields.KeySystemField;
import com.atlassian.jira.issue.fields.LabelsSystemField;
import com.atlassian.jira.issue.fields.OriginalEstimateSystemField;
import com.atlassian.jira.issue.fields.PrioritySystemField;
import com.atlassian.jira.issue.fields.ProjectSystemField;
import com.atlassian.jira.issue.fields.ReporterSystemField;
import com.atlassian.jira.issue.fields.ResolutionDateSystemField;
import com.atlassian.jira.issue.fields.ResolutionSystemField;
import com.atlassian.jira.issue.fields.StatusSystemField;
import com.atlassian.jira.issue.fields.SummarySystemField;
import com.atlassian.jira.issue.fields.TimeEstimateSystemField;
import com.atlassian.jira.issue.fields.TimeSpentSystemField;
import com.atlassian.jira.issue.fields.UpdatedSystemField;
import com.atlassian.jira.issue.fields.VotesSystemField;
import com.atlassian.jira.issue.fields.WatchesSystemField;
import com.atlassian.jira.issue.fields.WorkRatioSystemField;
import java.util.List;

public final class Fields implements FieldManager {
    private final List<Field> systemFields = List.of(new AffectedVersionsSystemField(), new AssigneeSystemField(),
            new ComponentsSystemField(), new CreatedSystemField(), new CreatorSystemField(), new DescriptionSystemField(),
            new DueDateSystemField(), new EnvironmentSystemField(), new FixVersionsSystemField(), new IssueTypeSystemField(),
            new KeySystemField(), new LabelsSystemField(), new OriginalEstimateSystemField(), new PrioritySystemField(),
            new ProjectSystemField(), new ReporterSystemField(), new ResolutionDateSystemField(), new ResolutionSystemField(),
            new StatusSystemField(), new SummarySystemField(), new TimeEstimateSystemField(), new TimeSpentSystemField(),
            new UpdatedSystemField(), new VotesSystemField(), new WatchesSystemField(), new WorkRatioSystemField());
    private final CustomFieldManager customFields;

    public Fields(CustomFieldManager customFields) {
        this.customFields = customFields;
    }

    /**
     * Ids of system fields not in the list, such as comment or attachment, give null here, while
     * Jira has those fields.
     */
    public Field getField(String id) {
        Field custom = customFields.getCustomFieldObject(id);
        return custom != null ? custom : systemFields.stream().filter(field -> field.getId().equals(id)).findFirst().orElse(null);
    }

    public boolean isCustomField(Field field) {
        return field instanceof CustomField;
    }

    public boolean isCustomField(String id) {
        return customFields.getCustomFieldObject(id) != null;
    }

    public CustomField getCustomField(String id) {
        return customFields.getCustomFieldObject(id);
    }
}
