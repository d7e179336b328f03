package com.dralatec.highway.events;

/**
 * Posted when the highway client shut down; the integrations stop listening.
 */
public class GrowHighwayShutdownEvent {
}
