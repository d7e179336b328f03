/*
 * Carries a failed sync as plain data: an error code, which stays reassignable, and a fixed
 * message.
 */
package com.dralatec.sync.events;

import com.dralatec.sync.MetaDataSyncErrorCode;

public class MetaDataSyncFailedEvent {
	public MetaDataSyncErrorCode ErrorCode;
	public final String ErrorMessage;

	public MetaDataSyncFailedEvent(MetaDataSyncErrorCode errorCode, String errorMessage) {
		ErrorCode = errorCode;
		ErrorMessage = errorMessage;
	}
}
