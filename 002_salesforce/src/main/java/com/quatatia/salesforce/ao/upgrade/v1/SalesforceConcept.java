/*
 * Active Objects table zsf_concept holding a concept name, required unlimited-length metadata and
 * an optional properties order; getSalesforceEntities lists the SalesforceEntity rows whose
 * getType refers to this concept, through the reverse mapping.
 */
package com.quatatia.salesforce.ao.upgrade.v1;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("zsf_concept")
public interface SalesforceConcept extends Entity {

	@NotNull
	String getConceptName();
	void setConceptName(String conceptName);
	@NotNull
	@StringLength(StringLength.UNLIMITED)
	String getMetadata();
	void setMetadata(String metadata);
	@StringLength(StringLength.UNLIMITED)
	String getPropertiesOrder();
	void setPropertiesOrder(String order);

	@OneToMany(reverse = "getType")
	public SalesforceEntity[] getSalesforceEntities();
}
