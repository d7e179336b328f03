package com.dralatec;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Holds the one event bus of the SDK. Events are posted from background threads, so the bus
 * accepts them on any thread.
 */
public class BusProvider {
    private static Bus instance = null;

    public static Bus getInstance() {
        // Check and creation share the class lock, so concurrent first calls all get the same bus.
        synchronized (BusProvider.class) {
            if (instance == null) {
                instance = new Bus(ThreadEnforcer.ANY);
            }
        }

        return instance;
    }
}
