package com.dralatec.query.events;

/**
 * This is the event that's posted when a request for queryFriendsStates() started.
 */
public class QueryFriendsStatesStartedEvent extends BaseQueryFriendsStatesEvent {
    /**
     * Carries only the provider id; posted before the request is sent.
     */
    public QueryFriendsStatesStartedEvent(int providerId) {
        super(providerId);
    }
}
