// Stand-in for Active Objects' ActiveObjects service; standin.jira.ao.H2ActiveObjects implements it over H2.
package com.atlassian.activeobjects.external;

import net.java.ao.RawEntity;

public interface ActiveObjects {
    void migrate(Class<? extends RawEntity<?>>... entities);
}
