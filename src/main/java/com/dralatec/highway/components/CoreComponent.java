package com.dralatec.highway.components;

import com.dralatec.BusProvider;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.GrowIntegrationVersions;
import com.dralatec.highway.HighwayComponent;
import com.dralatec.highway.events.GrowHighwayShutdownEvent;
import com.dralatec.highway.events.ProcessServerNeededMetaEvent;
import com.dralatec.highway.events.SendServerNeededMetaDataEvent;
import com.dralatec.highway.events.intg.HighwayIntegrationEvent;
import com.squareup.otto.Subscribe;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Always present: joins the integrations (GrowHighwayBridge and its components) to the highway.
 * Their events go out as highway events, and the server's requests for meta-data and the
 * shutdown reach them through the bus.
 */
public class CoreComponent extends HighwayComponent {
    @Override
    public void onStart() {
        // Registering lets onHighwayIntegrationEvent receive every integration event posted on the
        // bus.
        BusProvider.getInstance().register(this);
    }

    @Subscribe
    public void onHighwayIntegrationEvent(HighwayIntegrationEvent event) {
        DralatecHighway.getInstance().sendEvent(event.getName(), event.getExtraInfo());
    }

    @Override
    public void onNeededData(List<String> neededData) {
        // Posted first, so components learn which data the server needs before the send request
        // that follows.
        BusProvider.getInstance().post(new ProcessServerNeededMetaEvent(new JSONArray(neededData)));
        BusProvider.getInstance().post(new SendServerNeededMetaDataEvent());
    }

    @Override
    public void onShutdown() {
        // Unregistered before the shutdown post, so integration events posted in reaction to the
        // shutdown are not forwarded to the highway.
        BusProvider.getInstance().unregister(this);
        BusProvider.getInstance().post(new GrowHighwayShutdownEvent());
    }

    @Override
    public void addConnectExtraInfo(JSONObject extraInfo) throws JSONException {
        extraInfo.put("integrationVersions", GrowIntegrationVersions.toJSONObject());
    }
}
