package com.dralatec.highway.components;

import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.HighwayComponent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the server whether a connect is a social connect (one that follows a login).
 */
public class SocialComponent extends HighwayComponent {
    @Override
    public void addConnectExtraInfo(JSONObject extraInfo) throws JSONException {
        // Read on each connect, so the value reflects the highway's state at that moment.
        extraInfo.put("socialConnect", DralatecHighway.getInstance().isSocialConnect());
    }
}
