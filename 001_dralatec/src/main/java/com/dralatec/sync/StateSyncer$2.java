package com.dralatec.sync;

import com.dralatec.highway.HighwayRequests;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * The callback of the state sync request.
 */
class StateSyncer$2 implements HighwayRequests.ResponseCallback {
    /**
     * Callback for the state sync request; the instance is passed in from the state syncer.
     */
    final StateSyncer outer;
    StateSyncer$2(StateSyncer this$0) {
        outer = this$0;
    }

    @Override
    public void preparePostData(JSONObject data) {
    }

    @Override
    public void onSuccess(JSONObject data) {
        outer.notifySyncFinished();

        // The finished notification comes first; queued events are processed after that, through
        // the syncer's own helper.
        StateSyncer.access$600(outer, new Runnable() {
            @Override
            public void run() {
                outer.processEvents();
            }
        });
    }

    @Override
    public void onFailure(String errorMessage, HttpResponse response) {
        // The error is reported before the response is inspected and syncing is cleared, so a
        // retry cannot begin before listeners hear of the failure.
        StateSyncer.access$700(outer, StateSyncErrorCode.SERVER_ERROR, errorMessage);
        StateSyncer.access$800(outer, response);
        outer.syncing = false;
    }
}
