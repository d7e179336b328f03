package com.dralatec.highway.events;

/**
 * Posted when the network goes down.
 */
public class HighwayNetworkDisconnectedEvent {
}
