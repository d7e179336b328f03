/*
 * Records which metadata components a finished sync changed by copying the given names, then
 * answers exact-name membership checks for "store" and "levelup".
 */
package com.dralatec.sync.events;

import java.util.ArrayList;
import java.util.List;

public class MetaDataSyncFinishedEvent {
	public boolean IsStoreMetaDataChanged() {
		return hasComponentChanged("store");
	}

	public boolean IsLevelupMetaDataChanged() {
		return hasComponentChanged("levelup");
	}

	public List<String> MetaDataChangedComponents = new ArrayList<String>();

	public MetaDataSyncFinishedEvent(List<String> changedComponents) {
		// A null list leaves the change list empty, so both checks return false.
		if (changedComponents != null) {
			this.MetaDataChangedComponents.addAll(changedComponents);
		}
	}

	private boolean hasComponentChanged(String component) {
		return (MetaDataChangedComponents.indexOf(component) != -1);
	}
}
