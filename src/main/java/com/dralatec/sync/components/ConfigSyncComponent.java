package com.dralatec.sync.components;

import com.dralatec.data.KeyValueStorage;
import com.dralatec.sync.DralatecSync;

import org.json.JSONObject;

/**
 * Keeps the game's config, the "config" part of the server's meta-data. It holds no state.
 */
public class ConfigSyncComponent extends SyncComponent {
    private static final String CONFIG_KEY = DralatecSync.SYNC_DB_KEY_PREFIX + "config";

    @Override
    public String getName() {
        return "config";
    }

    @Override
    public boolean needsUpdate(JSONObject serverData) {
        JSONObject config = serverData.optJSONObject("config");
        return config != null && !config.toString().equals(KeyValueStorage.getValue(CONFIG_KEY));
    }

    /**
     * Stores the server's config; reports FINISHED_UPDATED only when it changed.
     */
    @Override
    public SyncResult applyMetaData(JSONObject serverData) {
        // Returns early when there is no "config" object or it matches the stored copy, so an
        // unchanged config is never rewritten and reports FINISHED_NOT_UPDATED.
        if (!needsUpdate(serverData)) {
            return SyncResult.FINISHED_NOT_UPDATED;
        }

        // needsUpdate just passed, so the "config" object is present here.
        KeyValueStorage.setValue(CONFIG_KEY, serverData.optJSONObject("config").toString());
        return SyncResult.FINISHED_UPDATED;
    }
}
