/*
 * Receives GrowInsights' callbacks: initialized once, then started followed by finished or failed
 * for each refresh.
 */
package com.dralatec.highway.lite.insights;

/**
 * Hears what GrowInsights does.
 */
public interface InsightsEventListener {
    public void onInsightsRefreshStarted();
    public void onInsightsRefreshFinished();
    public void onInsightsRefreshFailed();
    public void onGrowInsightsInitialized();
}
