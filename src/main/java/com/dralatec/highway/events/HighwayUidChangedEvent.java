package com.dralatec.highway.events;

/**
 * Posted when a connect gave the highway its uid.
 */
public class HighwayUidChangedEvent {
}
