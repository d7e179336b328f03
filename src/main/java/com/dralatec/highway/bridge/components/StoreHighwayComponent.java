package com.dralatec.highway.bridge.components;

import com.dralatec.highway.bridge.HighwayBridgeUtils;

/**
 * Present only with the store module, which is not part of this program; registers its version
 * with the highway.
 */
public class StoreHighwayComponent extends BaseHighwayComponent {
    @Override
    public void registerVersion() {
        // The class is named by a string, so this compiles without the store module. It registers
        // as "dralatec.st".
        HighwayBridgeUtils.addVersionToHighway("st", "com.dralatec.store.DralatecStore");
    }
}
