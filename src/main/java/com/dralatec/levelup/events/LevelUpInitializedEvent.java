package com.dralatec.levelup.events;

/**
 * This is the event that's posted when LevelUp was initialized.
 */
public class LevelUpInitializedEvent {
}
