/*
 * Active Objects entity mapping an application property, with a name, type, optional value and
 * category, to a row of the zc_app_property table, with an integer ID inherited from Entity.
 */
package com.quatatia.salesforce.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("zc_app_property")
public interface ZCApplicationProperty extends Entity {
	
    /**
     * The name is the lookup key. It is required, at most 100 characters, and unique across rows.
     */
    @NotNull
    @StringLength(100)
    @Unique
    public String getName();
    public void setName(String name);
	
	@NotNull
	@StringLength(20)
    @Indexed
	public String getType();
    public void setType(String type);
    
    @StringLength(StringLength.UNLIMITED)
    public String getValue();
    public void setValue(String value);
    
    @NotNull
	@StringLength(50)
    @Indexed
	public String getCategory();
    public void setCategory(String category);
	
}
