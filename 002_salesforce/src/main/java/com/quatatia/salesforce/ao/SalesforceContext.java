/*
 * Active Objects entity stored in table zsf_context, holding one JSON context per Salesforce
 * concept name.
 */
package com.quatatia.salesforce.ao;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

/**
 * JSON context stored for a salesForce concept
 *
 */
@Table("zsf_context")
public interface SalesforceContext extends Entity{
	
	/**
	 * UNLIMITED lifts the default string length cap for the JSON.
	 */
	@NotNull
	@StringLength(value = StringLength.UNLIMITED)
	String getJSONContext();
	void setJSONContext(String JSONContext); 

	@Unique
	@NotNull
	String getSalesforceConceptName();
	void setSalesforceConceptName(String SalesforceConceptName);
}
