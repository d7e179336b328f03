/*
 * Turns each connectivity broadcast into exactly one bus event, connected or disconnected. The
 * choice is made from the active network at that moment, not from the intent's extras.
 * isNetworkAvailable is static and uses the app context, so other code can call it without a
 * receiver.
 */
package com.dralatec.highway.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.highway.events.HighwayNetworkConnectedEvent;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;

/**
 * Tells the bus when the network comes up or goes down.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (isNetworkAvailable()) {
            BusProvider.getInstance().post(new HighwayNetworkConnectedEvent());
        } else {
            BusProvider.getInstance().post(new HighwayNetworkDisconnectedEvent());
        }
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) DralatecApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        // No active network, or one that is present but not yet connected, counts as unavailable.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
