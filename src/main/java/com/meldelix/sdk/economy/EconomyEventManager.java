package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.TrackingEvent;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.remoteservice.RemoteService;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EconomyEventManager {

	private static final String LOG_TAG = "EconomyEventManager";
	
	private static EconomyEventManager mInstance = null;
	
	private final Object mEventSendingLock = new Object(); 
	private boolean isEventTrackingEnabled = true;
	/** Set while a send is in flight, so a second call does not send the same events again. */
	private volatile boolean mIsSending = false;

	/**
	 * Retrieve a singleton instance of the event manager.
	 * 
	 * @return The EconomyEventManager object.
	 */
	public static synchronized EconomyEventManager getInstance(){
		if (mInstance == null) {
			mInstance = new EconomyEventManager();
		}
		return mInstance;
	}
	
	/**
	 * Private constructor to create an instance of EconomyEventManager.
	 */
	private EconomyEventManager() {
		// This is read once when the singleton is built. An interval of 0 disables sending for the
		// life of the process, and later config changes are not picked up.
		isEventTrackingEnabled = EconomyConfiguration.sharedConfiguration().getGameConfig().eventSenderInterval() == 0 ? false : true;
	}

	/**
	 * Sends the tracking events to the server.
	 */
	public void sendEventQueue() {
		if (isEventTrackingEnabled) {
			// The queue is read under the lock while no send is in flight, and only this snapshot
			// is sent and later removed.
			synchronized(mEventSendingLock) {
				final List<TrackingEvent> events = LocalStorage.getInstance().getEvents();
				if (!mIsSending && events.size() > 0) {
					// The lock covers building and issuing the request. The listener runs after
					// the lock is released and ends the send.
					mIsSending = true;
					EconomyLog.i(LOG_TAG, "Event queue sending began");
					JSONArray jsonParameters = toJSON(events);
					RemoteService.getInstance().recordEvents(jsonParameters, new RemoteRequestListener() {

						@Override
						public void onSuccess(final JSONObject data) {
							// Only the events in the sent snapshot are passed for removal. Events
							// queued during the request stay queued.
							try {
								LocalStorage.getInstance().removeAllEvents(events);
							} finally {
								mIsSending = false;
							}
							EconomyLog.i(LOG_TAG, "Event queue sending ended. Deleting the events");
						}

						@Override
						public void onError(final int errorCode, final String message, JSONObject data) {
							// Nothing is removed on error, so the same events are sent again on
							// the next call.
							mIsSending = false;
							EconomyLog.i(LOG_TAG, "Event queue sending encountered an issue");
						}
					});
				}
			}
		}
	}
	
	/**
	 * Converts a TrackingEvent object to it's JSON representation.
	 */
	private JSONObject toJSON(TrackingEvent event) {
		JSONObject tempObject;
		try {
			tempObject = event.toJSONObject();
		} catch (JSONException e) {
			// An event that fails to serialize is put into the array as null rather than dropped.
			tempObject = null;
			EconomyLog.w(LOG_TAG, "Tracking event could not be parsed to JSON");
		}
		return tempObject;
	}
	
	/**
	 * Converts a list of TrackingEvents objects to it's JSON array representation.
	 */
	private JSONArray toJSON (List<TrackingEvent> eventList) {
		JSONArray jsonArray = new JSONArray();
		for (TrackingEvent event : eventList) {
			jsonArray.put(toJSON(event));
		}
		return jsonArray;
	}
	
	/**
	 * Adds the given tracking event to the event queue.
	 */
	public void addToEventQueue(TrackingEvent event) {
		event.addToEventQueue();
	}
	
}
