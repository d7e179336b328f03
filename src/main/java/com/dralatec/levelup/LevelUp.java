package com.dralatec.levelup;

/**
 * The LevelUp module's entry point. Its presence tells the bridge to add LevelUpHighwayComponent;
 * the module keeps its levels, missions, scores and worlds in KeyValueStorage.
 */
public class LevelUp {
}
