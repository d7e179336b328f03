/*
 * Runs the friends-state query against the server and reports its progress on the event bus.
 * queryFriendsStates checks the provider, posts a started event at once, then sends the request on
 * a new thread. The request's callbacks post either a finished event with parsed FriendState
 * objects or a failed event. The shared instance disables itself at construction when the query
 * service is unavailable, or later on a 403 answer, and from then on queryFriendsStates returns
 * false.
 */
package com.dralatec.query;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.HighwayRequests;
import com.dralatec.query.events.QueryFriendsStatesFailedEvent;
import com.dralatec.query.events.QueryFriendsStatesFinishedEvent;
import com.dralatec.query.events.QueryFriendsStatesStartedEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DralatecQuery {
    private static final String TAG = "DRALATEC DralatecQuery";

    /**
     * Once true it is never cleared; both shutDown paths set it, and checkEnabled then rejects
     * every later query.
     */
    private boolean disabled = false;

    // ------ Private Members
    private ProviderValidator providerValidator = null;

    // ------------------- Singelton & initialization ------------------- //
    private static DralatecQuery instance = null;

    /**
     * Lazily creates the shared instance under the class lock, so its dependency check runs once
     * for that instance.
     */
    public static DralatecQuery getInstance() {
        synchronized(DralatecQuery.class) {
            if (instance == null) {
                instance = new DralatecQuery();
            }
        }

        return instance;
    }

    public DralatecQuery() {
        DralatecUtils.LogDebug(TAG, "Dralatec Query is initializing...");

        if (!checkDependencies()) {
            shutDown();
        }
    }

    // ------------------- Public Interface ------------------- //
    public synchronized boolean queryFriendsStates(final int providerId, final List<String> friendsIds) {
        // Returns true once the request thread has started, not when the query succeeds; the
        // outcome arrives only as a bus event. Returns false without posting any event when Query
        // is disabled or the provider id is invalid.
        if (!checkEnabled())
            return false;

        if (!providerValidator.isValidProvider(providerId)) {
            DralatecUtils.LogError(TAG, "Unable to start fetch friends' state query, since provider: " + providerId + " is not valid");
            return false;
        }

        // notify everyone QueryFriendsStatesStartedEvent
        notifyStarted(providerId);

        // perform internal query
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The request runs on its own thread, so this synchronized method returns at once
                // and holds the object lock only briefly.
                HighwayRequests.sendRequest("query/friendsState", new HighwayRequests.ResponseCallback() {
                    @Override
                    public void preparePostData(JSONObject postData) throws JSONException {
                        postData.put("providerId", providerId);
                        // The list becomes a JSON array only when the post data is built on the
                        // worker thread, not at call time.
                        postData.put("friendsIds", new JSONArray(friendsIds));
                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                        // The finished event takes providerId from the server response, not from
                        // the request, and optInt gives 0 if the response omits it. A missing
                        // friendsStates array yields an empty list.
                        notifyFinished(result.optInt("providerId"), result.optJSONArray("friendsStates"));
                    }

                    @Override
                    public void onFailure(String errorMessage, HttpResponse response) {
                        // A 403 also disables Query for all later calls, and the failed event is
                        // posted either way.
                        handleForbidden(response);
                        notifyFailed(providerId, errorMessage);
                    }
                });
            }
        }).start();

        return true;
    }

    // ------------------- Internal Operations ------------------- //
    /** Convenience method to check whether Query is enabled.
     *
     * @return true if Query is enabled, false otherwise. */
    private synchronized boolean checkEnabled() {
        if (this.disabled) {
            DralatecUtils.LogError(TAG, "Unable to start operation, since query is disabled");
            return false;
        }

        return true;
    }

    private synchronized void shutDown() {
        DralatecUtils.LogDebug(TAG, "Shutting Query down!");
        this.disabled = true;
    }

    private boolean checkDependencies() {
        DralatecUtils.LogDebug(TAG, "Checking Query dependencies...");

        // Determines if we can use the query service
        if (HighwayRequests.isQueryAvailable()) {
            DralatecUtils.LogDebug(TAG, "All dependencies have been located, Query will be initialized");
            providerValidator = new ProviderValidator();
            return true;
        } else {
            DralatecUtils.LogError(TAG, "Unable to find all dependencies for Query, Query will be disabled!");
            return false;
        }
    }

    /** Checks if response has 403 error code
     * **/
    private boolean handleForbidden(HttpResponse response) {
        // A null response maps to -1, so only a real 403 status shuts Query down.
        int statusCode = (response != null) ? response.getStatusLine().getStatusCode() : -1;
        if (statusCode == 403) {
            DralatecUtils.LogError(TAG, "This application is not allowed use Query, shutting down Query!");
            shutDown();
            return true;
        }

        return false;
    }

    // ------------------- Notifications ------------------- //
    private void notifyStarted(int providerId) {
        DralatecUtils.LogDebug(TAG, "Query friends states started for " + providerId);
        BusProvider.getInstance().post(new QueryFriendsStatesStartedEvent(providerId));
    }

    private void notifyFinished(int providerId, JSONArray jsonFriendsStates) {
        DralatecUtils.LogDebug(TAG, "Query friends states finished for " + providerId);

        List<FriendState> friendsStates = new ArrayList<FriendState>();

        // Entries that aren't JSON objects are logged and skipped, so the event can carry fewer
        // states than the server sent.
        if (jsonFriendsStates != null) {
            for (int i = 0; i < jsonFriendsStates.length(); i++) {
                try {
                    JSONObject jsonFriendState = jsonFriendsStates.getJSONObject(i);
                    friendsStates.add(new FriendState(jsonFriendState));
                } catch (JSONException e) {
                    DralatecUtils.LogError(TAG, "Unable to parse user from the server: " + e.getLocalizedMessage());
                }
            }
        }

        BusProvider.getInstance().post(new QueryFriendsStatesFinishedEvent(providerId, friendsStates));
    }

    private void notifyFailed(int providerId, String errorMessage) {
        DralatecUtils.LogDebug(TAG, "Query friends states failed for " + providerId + ": " + errorMessage);
        BusProvider.getInstance().post(new QueryFriendsStatesFailedEvent(providerId, errorMessage));
    }
}
