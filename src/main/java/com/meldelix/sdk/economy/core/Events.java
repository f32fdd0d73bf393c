package com.meldelix.sdk.economy.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton Events notifier/ notifier used to send internal and external SDK notifications.
 */
public enum Events
{
	/**
	 * Singleton Events instance
	 */
	INSTANCE;

	private static final String LOG_TAG = "Events";
	
	/**
	 * Enumerated internal event type representation.
	 */
	protected enum EventType
	{
		SESSION_CHANGED,
		SESSION_EXPIRED,
		NETWORK_AVAILABLE,
		EXTERNAL_STORAGE_AVAILABLE;
	}

	/**
	 * The list of listeners that have been registered to listen for events.
	 */
	private List<EventListener> mListeners;
	
    /**
     * Flag that determines if the events system has been configured.
     */
	private boolean mIsInitialized;

	/**
	 * Constructor for singleton semantics (non-Javadoc)
	 */
	private Events()
	{
		mListeners = new ArrayList<EventListener>();
		mIsInitialized = false;
		// Created once per singleton and reused for every registration.
		mBroadcastReceiver = new EventBroadcastReceiver();
	}

	/**
	 * Send an event to all listeners (may be from any thread).
	 * 
	 * @param type The type of event.
	 * @param data Any data associated with the event being sent.
	 */
	public synchronized void sendNotification(EventType type, Object data)
	{
		// Listeners run synchronously on the sender's thread while the Events lock is held. A
		// listener must not add or remove listeners from inside the callback, or the iteration
		// fails.
		for (EventListener listener : mListeners)
		{
			listener.onEventReceived(type, data);
		}

		// Java listeners are notified first, so they still receive events when the native library
		// is not loaded. Only UnsatisfiedLinkError is caught here.
		try
		{
			int eventType = 0;
			int eventDetail = 0;

			switch (type)
			{
				case SESSION_CHANGED:
					eventType = JNI_EVENT_SESSION_CHANGED;
					// For SESSION_CHANGED the data must be a Session or null. Any other type
					// throws ClassCastException to the sender.
					Session userSession = (Session)data;
					if (userSession != null)
					{
						eventDetail = userSession.isAnonymous() ? JNI_EVENT_SESSION_CHANGED_TYPE_LOGIN_ANONYMOUS : JNI_EVENT_SESSION_CHANGED_TYPE_LOGIN_SOCIAL;
					}
					else
					{
						// A null session is reported to the native layer as the invalid detail.
						eventDetail = JNI_EVENT_SESSION_CHANGED_TYPE_INVALID;
						
					}
					break;
				case SESSION_EXPIRED:
					eventType = JNI_EVENT_SESSION_EXPIRY;
					eventDetail = JNI_EVENT_SESSION_EXPIRY_TYPE_EXPIRED;
					break;
				// Network and storage events have no native code, so native listeners are not told.
				default:
					return;
			}
			
			sendJNINotification(eventType, eventDetail);
		}
		catch (UnsatisfiedLinkError ex)
		{
			EconomyLog.i(LOG_TAG, "UnsatisfiedLinkError, native Meldelix API event listeners will not receive EventType notifications: " + ex.toString());
		}
	}
	
	/**
	 * Add a listener for Meldelix API events.
	 * 
	 * @param listener
	 *            The listener to add to the list of interested objects.
	 */
	public synchronized void addListener(EventListener listener)
	{
		if (listener == null)
		{
			EconomyLog.w(LOG_TAG, "Cannot add a null Meldelix event listener");
		}
		else if (!mListeners.contains(listener))
		{
			mListeners.add(listener);
		}
	}

	/**
	 * Remove a listener for Meldelix API events.
	 * 
	 * @param listener
	 *            The listener to remove to the list of interested objects.
	 */
	public synchronized void removeListener(EventListener listener)
	{
		if (listener == null)
		{
			EconomyLog.w(LOG_TAG, "Attempt to remove a null Meldelix event listener is invalid, and will be ignored");
		}
		else
		{
			// Removing a listener that is not registered does nothing.
			mListeners.remove(listener);
		}
	}

	/**
	 * Removes all Meldelix API event listeners currently registered.
	 */
	public synchronized void removeAllListeners()
	{
		mListeners.clear();
	}
	
	/**
	 * Public getter flag to determine if external storage is available and accessible.
	 * @return True if external storage is available and it is safe to read/write data to external storage (is not locked/damaged, etc.)
	 */
	public boolean isExternalStorageAvailable()
	{
		return PathSpec.StorageType.EXTERNAL.isAvailable();
	}

	/**
	 * Public getter flag to determine if external storage is accessible and writable.
	 * @return True if external storage is available and is writable.
	 */
	public boolean isExternalStorageWritable()
	{
		return PathSpec.StorageType.EXTERNAL.isWritable();
	}
	
	/**
	 * Public method that can be used to determine at that point in time if the network is available.
	 * @param context Android context (necessary to access the android.net.ConnectivityManager) instance used to look up network state
	 * @return Return true if ConnectivityManager reports a connected active network.
	 */
	public boolean isNetworkAvailable(Context context)
	{
		boolean available = false;
		if (context == null)
		{
			EconomyLog.w(LOG_TAG, "Network availability check will return false, supplied context is null");
		}
		else
		{
			// Detect via Android connectivity details
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Reading the active network requires the ACCESS_NETWORK_STATE permission.
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected())
			{
				available = true;
			}
		}

		return available;
	}
	
    /**
     * Broadcast listener that receives Android network and storage availability notifications and emits
     * Meldelix events for that change.
     */
    private class EventBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION))
            {
	            if (context != null)
	            {
	            	ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
					if (networkInfo != null && networkInfo.isConnected())
					{
		            	Events.INSTANCE.sendNotification(Events.EventType.NETWORK_AVAILABLE, Boolean.TRUE);
					}
					else
					{
		            	Events.INSTANCE.sendNotification(Events.EventType.NETWORK_AVAILABLE, Boolean.FALSE);
					}
	            }
            }
            else if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED) 
            		|| action.equalsIgnoreCase(Intent.ACTION_MEDIA_BAD_REMOVAL)
            		|| action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT)
            		|| action.equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED)
                    || action.equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED))
            {
				// Only a mount reports storage as available. Eject, bad removal, unmount and
				// removal all report false.
				if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED))
				{
	            	Events.INSTANCE.sendNotification(Events.EventType.EXTERNAL_STORAGE_AVAILABLE, Boolean.TRUE);					
				}
				else
				{
	            	Events.INSTANCE.sendNotification(Events.EventType.EXTERNAL_STORAGE_AVAILABLE, Boolean.FALSE);
				}
            }
        }
    }

    /**
     * Configuration method to setup application based BroadcastReceiver and associated receiver and filter.
     * @param context Android context (necessary to access the android.net.ConnectivityManager) instance used to look up network state
     */
    protected synchronized void registerReceiver(Context context)
    {
    	// Registers only once. Repeat calls, and calls with a null context, do nothing.
    	if (!mIsInitialized && context != null)
    	{
    		// The application context is used so the registration outlives any single activity.
    		Context appContext = context.getApplicationContext();

			// Listen for network connect broadcasts
			IntentFilter filterNetwork = new IntentFilter();
			filterNetwork.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

			// Listen for storage connect intents
			IntentFilter filterMedia = new IntentFilter();
			filterMedia.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filterMedia.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
			filterMedia.addAction(Intent.ACTION_MEDIA_EJECT);
			filterMedia.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filterMedia.addAction(Intent.ACTION_MEDIA_REMOVED);
			// Media broadcasts carry a file: URI, and a filter without a data scheme does not
			// match intents that carry data. Connectivity broadcasts carry none, which is why they
			// use a separate filter.
			filterMedia.addDataScheme("file"); //to handle binding with storage removed intents

			// Register the broadcast receiver for connectivity and storage events
            appContext.registerReceiver(mBroadcastReceiver, filterNetwork);	
            // The same receiver is registered under both filters. A single unregisterReceiver call
            // removes both registrations.
            appContext.registerReceiver(mBroadcastReceiver, filterMedia);

            // Flag we've been configured
    		mIsInitialized = true;
    	}
    }

    /**
     * Unregister the broadcast receiver.
     */
    protected synchronized void unregisterReceiver(Context context)
    {
    	// Ignored when not registered, so an extra call does not make unregisterReceiver throw.
    	if (mIsInitialized && context != null)
    	{
    		Context appContext = context.getApplicationContext();
    		appContext.unregisterReceiver(mBroadcastReceiver);
			
    		mIsInitialized = false;
    	}
    }

    /**
	 * Native event sending method that should be executed as necessary so that SDK based core APIs can emit native event notifications.
	 * @param eventType
	 * @param eventDetail
	 */
	private native void sendJNINotification(int eventType, int eventDetail);

	// Event codes passed to the native layer
	private static final int JNI_EVENT_SESSION_CHANGED 							= 0;
	/**
	 * Values are only meaningful together with the event code they follow. Changing one changes
	 * what the native side receives.
	 */
	private static final int JNI_EVENT_SESSION_CHANGED_TYPE_INVALID             = 0;
	private static final int	JNI_EVENT_SESSION_CHANGED_TYPE_LOGIN_ANONYMOUS  = 1;
	private static final int	JNI_EVENT_SESSION_CHANGED_TYPE_LOGIN_SOCIAL     = 2;

	private static final int JNI_EVENT_SESSION_EXPIRY 							= 1;
	private static final int	JNI_EVENT_SESSION_EXPIRY_TYPE_EXPIRED			= 0;
	
	/**
	 * Internal broadcast listener that listens for network available and external storage available/ unavailable events
	 * and emits notifications for any external listeners.
	 */
	private BroadcastReceiver mBroadcastReceiver;
}
