/*
 * Finished-query event that carries the provider id and the parsed friend states. The constructor
 * copies the given elements into its own list, so later changes to the source collection don't
 * show here.
 */
package com.dralatec.query.events;

import com.dralatec.query.FriendState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This is the event that's posted if queryFriendsStates() operation finished.
 */
public class QueryFriendsStatesFinishedEvent extends BaseQueryFriendsStatesEvent {
    public List<FriendState> FriendsStates = new ArrayList<>();

    public QueryFriendsStatesFinishedEvent(int providerId, Collection<FriendState> friendsStates) {
        super(providerId);
        FriendsStates.addAll(friendsStates);
    }
}
