/*
 * Active Objects table zsalesforce holding one Salesforce record: its id, url, optional value and
 * required JSON content, plus a required reference to a SalesforceConcept, which that concept's
 * getSalesforceEntities follows in reverse.
 */
package com.quatatia.salesforce.ao.upgrade.v1;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("zsalesforce")
public interface SalesforceEntity extends Entity {

	@NotNull
	String getSalesforceId();
	void setSalesforceId(String id);
	@NotNull
	String getUrl();
	void setUrl(String url);
	@StringLength(StringLength.UNLIMITED)
	String getValue();
	void setValue(String value);
	@NotNull
	SalesforceConcept getType();
	void setType(SalesforceConcept concept);
	@NotNull
	@StringLength(StringLength.UNLIMITED)
	String getJsonContent();
	void setJsonContent(String jsonContent);
}
