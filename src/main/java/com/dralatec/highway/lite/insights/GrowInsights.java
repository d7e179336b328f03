/*
 * A singleton that asks the server for the user's insights and stores the answer's JSON under one
 * key, so getUserInsights can read it back at any time, even from a fresh instance. initialize
 * must come first: it sets the listener, registers on the bus for uid changes, announces itself on
 * the bus and then to the listener, and starts the first refresh. Each refresh tells the listener
 * that it started and then that it either finished or failed.
 */
package com.dralatec.highway.lite.insights;

import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.HighwayRequests;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.insights.events.InsightsInitialized;
import com.squareup.otto.Subscribe;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the user's insights from the server, once initialized and again whenever the highway's
 * uid changes. The last insights are kept in KeyValueStorage, so they survive restarts.
 */
public class GrowInsights {
    private static final String TAG = "DRALATEC GrowInsights";
    private static final String INSIGHTS_KEY = "dralatec.insights.user";

    private InsightsEventListener listener = null;

    private static GrowInsights instance = null;

    public static GrowInsights getInstance() {
        synchronized (GrowInsights.class) {
            if (instance == null) {
                instance = new GrowInsights();
            }
        }

        return instance;
    }

    public void initialize(InsightsEventListener listener) {
        this.listener = listener;
        BusProvider.getInstance().register(this);

        BusProvider.getInstance().post(new InsightsInitialized());
        listener.onGrowInsightsInitialized();

        // The bus registration above comes before this refresh, so any later uid change triggers
        // another refresh through onHighwayUidChanged.
        refreshInsights();
    }

    /**
     * Returns the last insights the server sent, empty before the first refresh.
     */
    public UserInsights getUserInsights() {
        // A missing or empty value gives empty insights, and a value that won't parse is logged
        // and also read as empty, so this never returns null.
        String stored = KeyValueStorage.getValue(INSIGHTS_KEY);
        try {
            return new UserInsights(TextUtils.isEmpty(stored) ? new JSONObject() : new JSONObject(stored));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't read stored insights: " + e.getLocalizedMessage());
            return new UserInsights(new JSONObject());
        }
    }

    @Subscribe
    public void onHighwayUidChanged(HighwayUidChangedEvent event) {
        refreshInsights();
    }

    private void refreshInsights() {
        listener.onInsightsRefreshStarted();

        HighwayRequests.sendRequest("insights", new HighwayRequests.ResponseCallback() {
            @Override
            public void preparePostData(JSONObject postData) {
                // the uid in the base payload is all the server needs
            }

            @Override
            public void onSuccess(JSONObject response) {
                JSONObject insights = response.optJSONObject("insights");
                // An answer without an "insights" object stores "{}", which replaces whatever was
                // kept before.
                KeyValueStorage.setValue(INSIGHTS_KEY, (insights != null ? insights : new JSONObject()).toString());
                listener.onInsightsRefreshFinished();
            }

            @Override
            public void onFailure(String errorMessage, HttpResponse response) {
                // On failure nothing is written, so the previously stored insights stay readable.
                DralatecUtils.LogError(TAG, "Insights refresh failed: " + errorMessage);
                listener.onInsightsRefreshFailed();
            }
        });
    }
}
