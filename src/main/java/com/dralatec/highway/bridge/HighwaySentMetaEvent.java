package com.dralatec.highway.bridge;

/**
 * Posted once every highway component has no meta-data left to send.
 */
public class HighwaySentMetaEvent {
}
