package com.dralatec.highway;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.net.HighwayHttpClient;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for highway requests: the base payload, background tasks, the modules that are
 * present, and requests to the services URL.
 */
public class HighwayRequests {
    private static final String TAG = "DRALATEC HighwayRequests";

    /**
     * preparePostData may add or overwrite keys of the base payload. All three methods run on the
     * background task's thread.
     */
    public interface ResponseCallback {
        public void preparePostData(JSONObject postData) throws JSONException;
        public void onSuccess(JSONObject response);
        public void onFailure(String errorMessage, HttpResponse response);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void executeTask(AsyncTask task, Object... params) {
        // THREAD_POOL_EXECUTOR runs tasks in parallel instead of one after another on AsyncTask's
        // serial default. executeOnExecutor needs Honeycomb or later.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public static JSONObject buildPostData() throws JSONException {
        return buildUidPostData(DralatecHighway.getInstance().getDralatecUID());
    }

    /**
     * The base payload of every request: the game key, this device and the given uid (left out
     * when null).
     */
    public static JSONObject buildUidPostData(String uid) throws JSONException {
        JSONObject postData = new JSONObject();
        postData.put("gameKey", HighwayConfig.getInstance().getGameKey());
        postData.put("deviceId", getDeviceId());
        postData.put("os", "android");
        postData.put("uid", uid);
        return postData;
    }

    /**
     * Puts the current uid into a cached event's postData.
     */
    public static void refreshEventPostData(JSONObject event) {
        try {
            // The uid is replaced because a cached event may have been built before the current
            // uid was known. An event without a postData object is logged and left unchanged.
            event.getJSONObject("postData").put("uid", DralatecHighway.getInstance().getDralatecUID());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't refresh event postData: " + e.getLocalizedMessage());
        }
    }

    public static boolean hasUid(JSONObject event) {
        JSONObject postData = event.optJSONObject("postData");
        // False when postData is missing, or when its uid is missing or empty.
        return postData != null && !TextUtils.isEmpty(postData.optString("uid"));
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(DralatecApp.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The advertising id service is not part of this program, so the device gives none.
     */
    public static String getIdfa() {
        return null;
    }

    /**
     * The install-referrer service is not part of this program, so the device gives none.
     */
    public static String getReferrer() {
        return null;
    }

    public static boolean isStoreAvailable() {
        return isClassAvailable("com.dralatec.store.DralatecStore");
    }

    public static boolean isEconomyAvailable() {
        return isClassAvailable("com.dralatec.store.DralatecStore");
    }

    public static boolean isSocialAvailable() {
        return isClassAvailable("com.dralatec.profile.DralatecProfile");
    }

    public static boolean isProfileAvailable() {
        return isClassAvailable("com.dralatec.profile.DralatecProfile");
    }

    public static boolean isQueryAvailable() {
        return isClassAvailable("com.dralatec.profile.DralatecProfile");
    }

    public static boolean isDeviceAvailable() {
        return true;
    }

    private static boolean isClassAvailable(String className) {
        try {
            // forName also runs the class's static initializers. Errors other than
            // ClassNotFoundException are not caught here.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void sendRequest(String path, ResponseCallback callback) {
        sendRequest(path, null, callback);
    }

    /**
     * Posts to the services URL on a background task, for the given uid or, when null, the
     * current one. A 200 answer calls onSuccess with its JSON; anything else calls onFailure.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void sendRequest(final String path, final String uid, final ResponseCallback callback) {
        executeTask(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... objects) {
                HttpResponse response = null;
                JSONObject result = null;
                String errorMessage = null;
                try {
                    // An explicit uid wins. With null, the current uid is read when the task runs,
                    // not when sendRequest was called.
                    JSONObject postData = buildUidPostData(uid != null ? uid : DralatecHighway.getInstance().getDralatecUID());
                    // Exceptions thrown by preparePostData are caught below and reported through
                    // onFailure.
                    callback.preparePostData(postData);

                    response = HighwayHttpClient.post(postData, HighwayConfig.getInstance().getFullServicesUrl(path));
                    // The body is read before the status check so that a failure message can
                    // include it.
                    String responseString = EntityUtils.toString(response.getEntity());
                    // Only exactly 200 counts as success, so 201 or 204 go to onFailure. A 200
                    // body that is not a JSON object also ends in onFailure.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        result = new JSONObject(responseString);
                    } else {
                        errorMessage = "Got status " + response.getStatusLine().getStatusCode() + " from " + path + ": " + responseString;
                    }
                } catch (Exception e) {
                    // When post itself throws, response stays null, so onFailure then receives a
                    // null response.
                    errorMessage = "Request to " + path + " failed: " + e;
                }

                if (result != null) {
                    // onSuccess and onFailure run outside the try, so exceptions they throw are
                    // not caught here.
                    callback.onSuccess(result);
                } else {
                    DralatecUtils.LogError(TAG, errorMessage);
                    callback.onFailure(errorMessage, response);
                }
                return null;
            }
        });
    }
}
