package com.dralatec.insights.events;

/**
 * This is the event that's posted when Insights has been initialized.
 */
public class InsightsInitialized {
}
