package com.dralatec.sync.events;

import java.util.ArrayList;
import java.util.List;

public class StateSyncFinishedEvent {
	/**
	 * The components whose state the sync changed, and those that failed to apply it.
	 */
	public List<String> ChangedComponents = new ArrayList<String>();
	public List<String> FailedComponents = new ArrayList<String>();

	/**
	 * Both lists are copied. Neither may be null, because addAll throws on a null collection.
	 */
	public StateSyncFinishedEvent(List<String> changedComponents, List<String> failedComponents) {
		ChangedComponents.addAll(changedComponents);
		FailedComponents.addAll(failedComponents);
	}
}
