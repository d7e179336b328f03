/*
 * Carries why a state sync failed, as a StateSyncErrorCode plus a message. ErrorCode can be
 * reassigned; ErrorMessage is final.
 */
package com.dralatec.sync.events;

import com.dralatec.sync.StateSyncErrorCode;

public class StateSyncFailedEvent {
	public StateSyncErrorCode ErrorCode;
	public final String ErrorMessage;

	public StateSyncFailedEvent(StateSyncErrorCode errorCode, String errorMessage) {
		ErrorCode = errorCode;
		ErrorMessage = errorMessage;
	}
}
