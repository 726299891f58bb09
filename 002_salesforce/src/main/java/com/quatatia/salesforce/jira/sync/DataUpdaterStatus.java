package com.quatatia.salesforce.jira.sync;

import com.atlassian.jira.util.json.JSONObject;

import java.util.Map;

/**
 * Where DataUpdater reports a run: whether it went through, its message, the records updated by object, and the
 * fields Salesforce did not give. ZDataSynchronization keeps the same state for its own runs.
 */
public interface DataUpdaterStatus {

	void setCorrect(boolean correct);

	void setMessage(String message);

	/** A mutable map, filled as records of each object are updated. */
	Map<String, Integer> getEntitiesUpdated();

	void setEntitiesUpdated(Map<String, Integer> entitiesUpdated);

	JSONObject getJsonNonAccessibleFields();
}
