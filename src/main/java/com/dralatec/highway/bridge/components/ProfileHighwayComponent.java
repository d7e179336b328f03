package com.dralatec.highway.bridge.components;

import com.dralatec.highway.bridge.HighwayBridgeUtils;
import com.dralatec.profile.DralatecProfile;

/**
 * Present with the profile module; registers its version with the highway.
 */
public class ProfileHighwayComponent extends BaseHighwayComponent {
    @Override
    public void registerVersion() {
        // Registers as "dralatec.pr". DralatecProfile is referenced directly, so loading this
        // class needs the profile module.
        HighwayBridgeUtils.addVersionToHighway("pr", DralatecProfile.class.getName());
    }
}
