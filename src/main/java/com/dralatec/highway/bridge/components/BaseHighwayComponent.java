/*
 * Shared base for highway components. A flag guards bus registration so that initialize and
 * shutdown are idempotent. A pending flag, which subclasses set from the server's needed list,
 * decides whether subclass meta-data is sent through the bridge before the caller's continuation
 * runs.
 */
package com.dralatec.highway.bridge.components;

import com.dralatec.BusProvider;
import com.dralatec.highway.bridge.GrowHighwayBridge;
import com.dralatec.highway.bridge.HighwayComponent;
import com.dralatec.highway.events.intg.HighwayIntegrationEvent;

import java.util.List;

import org.json.JSONObject;

public abstract class BaseHighwayComponent implements HighwayComponent {
    protected boolean needsMetaSend = false;
    protected boolean registered = false;

    public boolean isMetaPending() {
        return needsMetaSend;
    }

    @Override
    public void processNeededData(List<String> neededData) {
    }

    protected JSONObject getMetaData() {
        return null;
    }

    @Override
    public void initialize(boolean restrictedbackup) {
        if (registered) {
            return;
        }

        registered = true;

        BusProvider.getInstance().register(this);
    }

    @Override
    public void shutdown() {
        if (!registered) {
            return;
        }

        registered = false;

        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void sendMetaDataThen(final Runnable runnable) {
        // The continuation runs right away unless a send is started; in that case it runs only
        // from onSent, after the flag is cleared. On failure neither happens, so the component
        // stays pending for the next send request.
        if (needsMetaSend) {
            JSONObject metaData = getMetaData();
            if (metaData != null) {
                GrowHighwayBridge.getInstance().sendMetaData(metaData, new GrowHighwayBridge.MetaDataCallback() {
                    @Override
                    public void onSent() {
                        needsMetaSend = false;
                        runnable.run();
                    }

                    @Override
                    public void onFailed() {
                    }
                });

                return;
            } else {
                // Having nothing to send also counts as done, so the flag clears without a
                // request.
                needsMetaSend = false;
            }
        }

        runnable.run();
    }

    protected void postIntegrationEvent(HighwayIntegrationEvent event) {
        event.setIntegration("dralatec");
        BusProvider.getInstance().post(event);
    }
}
