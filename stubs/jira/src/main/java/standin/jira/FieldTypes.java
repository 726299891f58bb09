// Stand-in for Jira's custom field machinery: the plug-in's customfield-type modules (fields of those types, their
// views), its customfield-searcher modules (the indexer a searcher names, run when an issue is reindexed, and the
// exact-value search over what it indexed), and the host services the field types take.
package standin.jira;

import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.customfields.vdi.CustomFieldPrefetchedData;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.search.Field;
import com.atlassian.jira.search.issue.index.indexers.impl.BaseCustomFieldIndexer;
import com.atlassian.jira.web.FieldVisibilityManager;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import standin.jira.PluginDescriptor.Module;
import standin.jira.store.JiraData;

public final class FieldTypes {
    private final JiraStandIn jira;
    private final Map<String, Module> typeModules = new ConcurrentHashMap<>();
    private final Map<String, CustomFieldType<?, ?>> types = new ConcurrentHashMap<>();
    /** Issue id, then custom field id: the values the field's indexer gave at the issue's last reindex. */
    private final Map<Long, Map<String, List<String>>> index = new ConcurrentHashMap<>();
    private final VelocityEngine velocity = WebworkServlet.classpathVelocity();
    private long nextId = 10100;

    FieldTypes(JiraStandIn jira) {
        this.jira = jira;
        for (Module type : jira.getDescriptor().modules("customfield-type")) {
            typeModules.put(jira.getDescriptor().getKey() + ":" + type.key(), type);
        }
    }

    /** Serves the host services the plug-in's field types and their actions take. */
    void register(HostServices host) {
        host.put(CustomFieldValuePersister.class, this::getIssueIdsWithValue).put(OptionsManager.class, this::getOptions)
                .put(GenericConfigManager.class, new GenericConfigManager() { })
                .put(ManagedConfigurationItemService.class, new ManagedConfigurationItemService() { });
    }

    /** Adds a custom field of a plug-in type (its full key, plugin key:module key), as a Jira admin does. */
    public synchronized CustomField create(String name, String typeKey) {
        Module module = typeModules.get(typeKey);
        if (module == null) {
            throw new IllegalArgumentException("No custom field type " + typeKey);
        }
        CustomFieldType<?, ?> type = types.computeIfAbsent(typeKey, key -> (CustomFieldType<?, ?>) jira.createBean(load(module.className())));
        CustomField field = new PluginField(nextId++, name, type, typeKey);
        data().customFields.add(field);
        return field;
    }

    /** The field's view on the issue: its type's view template given the value and the type's parameters. */
    public String view(CustomField field, Issue issue) {
        Module module = typeModules.get(((PluginField) field).typeKey());
        VelocityContext context = new VelocityContext(field.getCustomFieldType().getVelocityParameters(issue, field, null));
        context.put("value", field.getValue(issue));
        context.put("customField", field);
        context.put("issue", issue);
        context.put("baseurl", jira.getBaseUrl());
        StringWriter out = new StringWriter();
        velocity.getTemplate(resource(module, "view"), "UTF-8").merge(context, out);
        return out.toString().trim();
    }

    /** The plug-in's custom fields. */
    public List<CustomField> fields() {
        return data().customFields.getCustomFieldObjects().stream().filter(PluginField.class::isInstance).toList();
    }

    /** Reindexes the issue: each field whose type a searcher takes is indexed by the searcher's indexer. */
    public void reindex(Issue issue) throws ReflectiveOperationException {
        Map<String, List<String>> document = new ConcurrentHashMap<>();
        for (CustomField field : fields()) {
            String indexer = indexerOf(((PluginField) field).typeKey());
            if (indexer != null) {
                // Field layouts hide no field in the stand-in.
                FieldVisibilityManager visibility = (fieldId, anIssue) -> true;
                BaseCustomFieldIndexer fieldIndexer = (BaseCustomFieldIndexer) load(indexer)
                        .getConstructor(FieldVisibilityManager.class, CustomField.class, Field.class)
                        .newInstance(visibility, field, new Field(field.getId()));
                List<String> values = new ArrayList<>();
                fieldIndexer.indexFields((name, value) -> values.add(value), issue, new CustomFieldPrefetchedData(null));
                document.put(field.getId(), values);
            }
        }
        index.put(issue.getId(), document);
    }

    /**
     * The indexed values of the searchable plug-in field a JQL clause names (by name, id, or cf[id]) on the issue (none
     * for a null issue), or null when no such field is searchable.
     */
    public List<String> indexed(String clauseName, Issue issue) {
        for (CustomField field : fields()) {
            if ((field.getFieldName().equalsIgnoreCase(clauseName) || field.getId().equalsIgnoreCase(clauseName)
                    || ("cf[" + field.getIdAsLong() + "]").equalsIgnoreCase(clauseName)) && indexerOf(((PluginField) field).typeKey()) != null) {
                return issue == null ? List.of() : index.getOrDefault(issue.getId(), Map.of()).getOrDefault(field.getId(), List.of());
            }
        }
        return null;
    }

    /** CustomFieldValuePersister: the issues whose stored value of the field holds the value. */
    private Set<Long> getIssueIdsWithValue(CustomField field, PersistenceFieldType type, Object value) {
        JiraData data = data();
        return data.projects.getProjectObjects().stream().map(Project::getId).map(data.issues::getIssueIdsForProject)
                .flatMap(ids -> data.issues.getIssueObjects(ids).stream())
                .filter(issue -> issue.getCustomFieldValue(field) != null
                        && Arrays.asList(issue.getCustomFieldValue(field).toString().split(",")).contains(String.valueOf(value)))
                .map(Issue::getId).collect(Collectors.toSet());
    }

    /** OptionsManager: the stand-in keeps no options for the plug-in's fields. */
    private Options getOptions(FieldConfig fieldConfig) {
        return new NoOptions();
    }

    private String indexerOf(String typeKey) {
        for (Module searcher : jira.getDescriptor().modules("customfield-searcher")) {
            for (Module valid : searcher.children("valid-customfield-type")) {
                if (typeKey.equals(valid.attr("package") + ":" + valid.attr("key")) && !searcher.children("indexer").isEmpty()) {
                    return searcher.children("indexer").get(0).className();
                }
            }
        }
        return null;
    }

    static String resource(Module module, String name) {
        return module.children("resource").stream().filter(r -> name.equals(r.attr("name"))).map(r -> r.attr("location"))
                .findFirst().orElseThrow(() -> new IllegalStateException("No " + name + " resource in " + module.key()))
                .replaceFirst("^/", "");
    }

    private JiraData data() {
        return jira.getData();
    }

    private Class<?> load(String name) {
        try {
            return jira.loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A custom field of a plug-in type. */
    private record PluginField(long idAsLong, String name, CustomFieldType<?, ?> type, String typeKey) implements CustomField {
        public String getId() {
            return "customfield_" + idAsLong;
        }

        public Long getIdAsLong() {
            return idAsLong;
        }

        public String getFieldName() {
            return name;
        }

        public String getName() {
            return name;
        }

        public Object getValue(Issue issue) {
            return type.getValueFromIssue(this, issue);
        }

        public CustomFieldType<?, ?> getCustomFieldType() {
            return type;
        }
    }

    private static final class NoOptions extends ArrayList<Option> implements Options {
    }
}
