/*
 * Contract each bridge component follows, covering startup, version, needed data, meta-data
 * sending and shutdown.
 */
package com.dralatec.highway.bridge;

import java.util.List;

public interface HighwayComponent {
    public void registerVersion();

    public void initialize(boolean restrictedbackup);

    public void sendMetaDataThen(Runnable runnable);

    public void processNeededData(List<String> neededData);

    public void shutdown();
}
