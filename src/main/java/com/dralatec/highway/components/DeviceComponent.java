package com.dralatec.highway.components;

import android.os.Build;

import com.dralatec.highway.HighwayComponent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the server the device model and OS version on connect.
 */
public class DeviceComponent extends HighwayComponent {
    @Override
    public void addConnectExtraInfo(JSONObject extraInfo) throws JSONException {
        // Both values come from android.os.Build and are read again on every connect.
        extraInfo.put("deviceModel", Build.MODEL);
        extraInfo.put("osVersion", Build.VERSION.RELEASE);
    }
}
