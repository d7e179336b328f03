package com.dralatec.highway.events;

/**
 * Posted when the network comes up.
 */
public class HighwayNetworkConnectedEvent {
}
