// Stand-in for Jira's OfBizDelegator: reads rows of Jira's own entities (standin.jira.store.ChangeLogs serves it).
package com.atlassian.jira.ofbiz;

import java.util.List;
import java.util.Map;
import org.ofbiz.core.entity.GenericValue;

public interface OfBizDelegator {
    /** The rows of the entity whose fields equal all the given values. */
    List<GenericValue> findByAnd(String entityName, Map<String, ?> fields);
}
