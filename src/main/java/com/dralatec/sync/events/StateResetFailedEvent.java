/*
 * Carries why a state reset failed, as a StateSyncErrorCode plus a message. ErrorCode can be
 * reassigned; ErrorMessage is final.
 */
package com.dralatec.sync.events;

import com.dralatec.sync.StateSyncErrorCode;

public class StateResetFailedEvent {
	public StateSyncErrorCode ErrorCode;
	public final String ErrorMessage;

	public StateResetFailedEvent(StateSyncErrorCode errorCode, String errorMessage) {
		ErrorCode = errorCode;
		ErrorMessage = errorMessage;
	}
}
