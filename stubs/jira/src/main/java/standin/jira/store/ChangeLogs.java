// Stand-in for Jira's OfBizDelegator over the change history: a ChangeGroup row per issue change, with a ChangeItem
// row per field it changed (its group the ChangeGroup's id), in memory.
package standin.jira.store;

import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.user.ApplicationUser;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import org.ofbiz.core.entity.GenericValue;

public final class ChangeLogs implements OfBizDelegator {
    private final List<GenericValue> rows = new CopyOnWriteArrayList<>();
    private final AtomicLong ids = new AtomicLong(10000);

    /** Records a change of an issue by a user: returns its ChangeGroup row. */
    GenericValue add(Long issueId, ApplicationUser user, List<ChangeItemBean> items) {
        long group = ids.incrementAndGet();
        GenericValue changeGroup = new GenericValue("ChangeGroup", Map.of("id", group, "issue", issueId,
                "author", user == null ? "" : user.getKey(), "created", System.currentTimeMillis()));
        rows.add(changeGroup);
        for (ChangeItemBean item : items) {
            Map<String, Object> fields = new HashMap<>(Map.of("id", ids.incrementAndGet(), "group", group, "field", item.field()));
            fields.put("oldstring", item.from());
            fields.put("newstring", item.to());
            fields.values().removeIf(Objects::isNull);
            rows.add(new GenericValue("ChangeItem", fields));
        }
        return changeGroup;
    }

    public List<GenericValue> findByAnd(String entityName, Map<String, ?> fields) {
        return rows.stream().filter(row -> row.getEntityName().equals(entityName)
                && fields.entrySet().stream().allMatch(field -> Objects.equals(row.get(field.getKey()), field.getValue()))).toList();
    }
}
