/*
 * Active Objects table zchatter_event holding one required event key and a checked flag per row.
 */
package com.quatatia.salesforce.ao.upgrade.v1;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("zchatter_event")
public interface ChatterEventEntity extends Entity {

	@NotNull
	Long getEventKey();
	void setEventKey(Long eventKey);
	@NotNull
	boolean getChecked();
	void setChecked(boolean checked);
}
