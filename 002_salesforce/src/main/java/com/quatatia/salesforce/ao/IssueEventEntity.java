/*
 * Maps issue event rows in table zissueevent. Each row ties an issue id, an event timestamp and a
 * non-null event type to an optional connection id, a source string and a score. The connection
 * id, issue id, source and score are indexed.
 */
package com.quatatia.salesforce.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("zissueevent")
public interface IssueEventEntity extends Entity {

    @Indexed
    Integer getSalesforceConnectionId();

    void setSalesforceConnectionId(Integer salesforceConnectionId);

    @NotNull
    @Indexed
    String getIssueId();

    void setIssueId(String id);

    @NotNull
    Long getEventTimestamp();

    void setEventTimestamp(Long eventTimestamp);

    @Indexed
    String getSource();

    void setSource(String source);

    @NotNull
    String getEventType();

    void setEventType(String eventType);

    @Indexed
    Double getScore();

    void setScore(Double score);

}
