package com.dralatec.highway.events;

/**
 * Posted after ProcessServerNeededMetaEvent: the integrations send the meta-data the server asked for.
 */
public class SendServerNeededMetaDataEvent {
}
