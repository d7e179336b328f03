package com.dralatec.sync.components;

/**
 * Added only when the store module is present. The store module is not part of this program, so
 * the component keeps the neutral defaults.
 */
public class EconomySyncComponent extends SyncComponent {
    @Override
    public String getName() {
        // The same lowercase name that MetaDataSyncFinishedEvent looks up in
        // IsStoreMetaDataChanged.
        return "store";
    }
}
