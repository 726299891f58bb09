/*
 * Active Objects entity recording one Chatter event by a unique, non-null event key, plus a flag
 * saying whether that event has been checked.
 */
package com.quatatia.salesforce.ao;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("zchatter_event")
public interface ChatterEventEntity extends Entity {

    @Unique
    @NotNull
    Long getEventKey();

    void setEventKey(Long key);

    @NotNull
    boolean getChecked();

    void setChecked(boolean isChecked);

}
