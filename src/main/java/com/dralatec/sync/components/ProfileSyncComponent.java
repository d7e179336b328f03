package com.dralatec.sync.components;

/**
 * The profile module's part in sync. Profile holds no state or meta-data here, so it keeps the
 * neutral defaults.
 */
public class ProfileSyncComponent extends SyncComponent {
    @Override
    public String getName() {
        // All lowercase, like the other component names shown here.
        return "profile";
    }
}
