/*
 * Maps one stored key string to each zcrypto row, identified by the ID that Entity supplies.
 */
package com.quatatia.salesforce.ao;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Active Objects entity holding a crypto key
 */
@Table("zcrypto")
public interface ZCrypto extends Entity {
    
	/* ---------------------------------- Column Getter/Setter ---------------------------------- */
	@NotNull
	@StringLength(StringLength.UNLIMITED)
	public String getKey();	
	/**
	 * The key must be non-null, and its column has no length cap.
	 */
	public void setKey(String key);

}
