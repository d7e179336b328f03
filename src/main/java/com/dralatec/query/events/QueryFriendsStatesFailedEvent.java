package com.dralatec.query.events;

/**
 * This is the event that's posted if queryFriendsStates() operation failed.
 */
public class QueryFriendsStatesFailedEvent extends BaseQueryFriendsStatesEvent {
    /**
     * Message from the request failure, as passed by the query callback.
     */
    public String ErrorMessage;

    public QueryFriendsStatesFailedEvent(int ProviderId, String ErrorMessage) {
        super(ProviderId);
        this.ErrorMessage = ErrorMessage;
    }
}
