/*
 * Transactional operations to create, look up, save and delete Chatter event entities, so callers
 * can track which event keys have already been checked.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.Collection;

@Transactional
public interface ChatterEventService {

    Collection<ChatterEventEntity> findByState(boolean check);

    
    ChatterEventEntity create(Long eventKey, boolean check);

    void update(ChatterEventEntity chatterEvent);

    ChatterEventEntity getEventByKey(Long eventKey);

    Collection<ChatterEventEntity> all();

    void removeAll();

}
