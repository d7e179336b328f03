package com.dralatec.highway;

import android.text.TextUtils;

import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Events waiting to be sent, oldest first. The queue is kept in KeyValueStorage under the cache's
 * name, so it survives restarts; each event gets an id made of the cache's prefix and a random
 * part.
 */
public class EventCache {
    private static final String TAG = "DRALATEC EventCache";

    private final String name;
    private final String prefix;
    /**
     * Oldest first: add appends and getNextEvent reads index 0, so working through the queue in
     * that order keeps it first in, first out.
     */
    private final List<JSONObject> events = new ArrayList<JSONObject>();
    private boolean disabled = false;

    public EventCache(String name, String prefix) {
        this.name = name;
        this.prefix = prefix;
        // Loading in the constructor puts events saved by an earlier run ahead of any added in
        // this one.
        load();
    }

    /**
     * Wraps the given postData as a cache event: {"id": ..., "postData": postData}.
     */
    public JSONObject createEvent(JSONObject postData) throws JSONException {
        JSONObject event = new JSONObject();
        // The prefix is joined to the UUID with no separator, and remove matches on this whole id.
        event.put("id", prefix + UUID.randomUUID().toString());
        event.put("postData", postData);
        return event;
    }

    public synchronized void add(JSONObject event) {
        events.add(event);
        save();
    }

    /**
     * Returns the oldest event without removing it, or null when the cache is empty.
     */
    public synchronized JSONObject getNextEvent() {
        return events.isEmpty() ? null : events.get(0);
    }

    public synchronized void remove(JSONObject event) {
        // Only the first event with an equal id is removed. When nothing matches, nothing is
        // saved.
        String id = event.optString("id");
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).optString("id").equals(id)) {
                events.remove(i);
                save();
                return;
            }
        }
    }

    public synchronized boolean isEmpty() {
        return events.isEmpty();
    }

    public synchronized void clear() {
        events.clear();
        save();
    }

    public synchronized void disable() {
        // add does not check this flag, so callers must read isDisabled themselves. The flag is
        // not stored, so a new cache starts enabled.
        disabled = true;
    }

    public synchronized boolean isDisabled() {
        return disabled;
    }

    /**
     * Caching starts again once the highway is connected.
     */
    public synchronized void onConnected() {
        disabled = false;
    }

    /**
     * After a shutdown nothing is cached until the highway is connected again.
     */
    public synchronized void onShutdown() {
        disable();
    }

    private void save() {
        // Every change rewrites the whole stored array, so each save costs time in proportion to
        // the queue length.
        KeyValueStorage.setValue(name, new JSONArray(events).toString());
    }

    private void load() {
        String stored = KeyValueStorage.getValue(name);
        if (TextUtils.isEmpty(stored)) {
            return;
        }

        try {
            JSONArray storedEvents = new JSONArray(stored);
            for (int i = 0; i < storedEvents.length(); i++) {
                events.add(storedEvents.getJSONObject(i));
            }
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't load cached events of " + name + ": " + e.getLocalizedMessage());
        }
    }
}
