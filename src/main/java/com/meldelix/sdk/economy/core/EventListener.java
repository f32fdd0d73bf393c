/*
 * Callback interface that gets each event's type and its untyped payload.
 */
package com.meldelix.sdk.economy.core;

/**
 * Receives the notifications that Events sends.
 */
public interface EventListener {
	void onEventReceived(Events.EventType type, Object data);
}
