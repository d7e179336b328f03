package com.dralatec.query.events;

/**
 * This is the basic structure for all query events.
 */
public abstract class BaseQueryFriendsStatesEvent {
    /**
     * Identifies the provider the query was made for.
     */
    public int ProviderId;

    protected BaseQueryFriendsStatesEvent(int ProviderId) {
        this.ProviderId = ProviderId;
    }
}
