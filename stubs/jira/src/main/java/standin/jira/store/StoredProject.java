// Stand-in for a Jira project of the host's in-memory data, with its versions and components.
package standin.jira.store;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a project's versions and components in lists. rename puts a new record at the same index,
 * so anyone holding the old record still sees the old name.
 */
public final class StoredProject implements Project {
    private final Long id;
    String key;
    private final String name;
    private final List<ProjectComponent> components = new CopyOnWriteArrayList<>();
    private final List<Version> versions = new CopyOnWriteArrayList<>();

    StoredProject(Long id, String key, String name) {
        this.id = id;
        this.key = key;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public boolean isArchived() {
        // No project is ever archived in this stub, though Jira can archive projects.
        return false;
    }

    public Collection<ProjectComponent> getProjectComponents() {
        return components;
    }

    public Collection<Version> getVersions() {
        return versions;
    }

    /** A component of this project. */
    public record Component(Long getId, String getName, String getDescription, String getLead) implements ProjectComponent {
    }

    /** A version of this project. */
    public record StoredVersion(Long getId, String getName, String getDescription, Project getProjectObject, Date getReleaseDate,
                                Date getStartDate, boolean isArchived, boolean isReleased) implements Version {
    }

    ProjectComponent addComponent(Long id, String name, String lead) {
        ProjectComponent component = new Component(id, name, null, lead);
        components.add(component);
        return component;
    }

    /** Replaces a version or component of this project with the renamed one; returns it, or null if it is not here. */
    Object rename(Object item, String name) {
        if (item instanceof StoredVersion v && versions.contains(v)) {
            Version renamed = new StoredVersion(v.getId(), name, v.getDescription(), this, v.getReleaseDate(), v.getStartDate(),
                    v.isArchived(), v.isReleased());
            versions.set(versions.indexOf(v), renamed);
            return renamed;
        }
        if (item instanceof Component c && components.contains(c)) {
            ProjectComponent renamed = new Component(c.getId(), name, c.getDescription(), c.getLead());
            components.set(components.indexOf(c), renamed);
            return renamed;
        }
        return null;
    }

    Version addVersion(Long id, String name) {
        Version version = new StoredVersion(id, name, null, this, null, null, false, false);
        versions.add(version);
        return version;
    }
}
