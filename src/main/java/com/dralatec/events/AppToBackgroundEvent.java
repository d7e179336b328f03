package com.dralatec.events;

/**
 * This is the event that's posted when the app went to the background (its last activity stopped).
 */
public class AppToBackgroundEvent {
}
