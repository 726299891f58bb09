// Stand-in for Active Objects: the ActiveObjects service over an H2 database (to be filled in by the AO part).
package standin.jira.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import net.java.ao.RawEntity;

public class H2ActiveObjects implements ActiveObjects {
    private final String jdbcUrl;

    public H2ActiveObjects(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    @Override
    public void migrate(Class<? extends RawEntity<?>>... entities) {
        throw new UnsupportedOperationException("H2ActiveObjects.migrate: " + jdbcUrl);
    }
}
