package com.dralatec.events;

/**
 * This is the event that's posted when the app came to the foreground (its first activity started).
 */
public class AppToForegroundEvent {
}
