package com.meldelix.sdk.economy.util;

import com.meldelix.sdk.economy.core.ApiCall;
import com.meldelix.sdk.economy.core.ResponseListener;
import com.meldelix.sdk.economy.core.Session;
import com.meldelix.sdk.economy.core.TaskResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
public class EconomyTrack {
	
	private EconomyTrack() {
		
	}	
    private static final String LOG_TAG = "EconomyTrack";
    
    /**
     * Sent as the method name of every call this class makes. It is a separate constant from
     * ServerMethods.LOG_COUNT ("Track.logCount") and differs from it in case.
     */
    protected static final String LOG_COUNT = "track.logCount";
    
    private static final String COUNTER = "counter";
    private static final String ZID = "zid";
    
    /**
     * Fire-and-forget: nothing is returned and the outcome is only logged. Nothing is sent when
     * logCountFunc returns null.
     */
    protected static void logCount(String counterName, final JSONObject extraArgs)
    {
    	executeAndLog(logCountFunc(counterName, extraArgs), LOG_COUNT, null);
    }
    
    /**
     * Returns null after logging an error when counterName is null or there is no session.
     */
    protected static TrackApiCall logCountFunc(String counterName, JSONObject extraArgs) 
    {    
    	TrackApiCall call = null;
    	
    	if (counterName == null)
    	{
    		EconomyLog.e(LOG_TAG, "Counter: missing argument");
    	} else {
	      Session userSession = EconomyConfiguration.sharedConfiguration().getSession();
	      if (userSession == null) {
	        EconomyLog.e(LOG_TAG, "User must have a valid session");
	      } else {
	        JSONObject args = (extraArgs != null) ? extraArgs : new JSONObject();
	        // A non-null extraArgs is changed in place, so the caller's object keeps the added zid and
	        // counter. When extraArgs is null, a new object carries them. If put throws, the trace is
	        // printed and the call is still built.
	        try {
	          // Add the player id and the counter name to the args.
	          args.put(ZID, EconomyConfiguration.sharedConfiguration().getZid());
	          args.put(COUNTER, counterName);
	        } catch (JSONException e) {
	          e.printStackTrace();
	        }
	        EconomyLog.d(LOG_TAG, "count() al = " + args.toString());
	        call = new TrackApiCall(LOG_COUNT, args, userSession);
	      }
    	}
	     
	    return call;
    }    
    
    private static void executeAndLog(TrackApiCall call,
								    		final String method, 
								    		final String pref) {
		// Null means the argument or session check in logCountFunc already failed and was logged.
		if (call == null) {
			return;
		}
		call.execute(new ResponseListener<JSONObject>() {

			@Override
			public void onComplete(TaskResult<JSONObject> result) {
				if (result == null) {
					EconomyLog.i(LOG_TAG, "Unable to complete " + method + ": " + result + ", null response");
					return;
				}
				
				JSONObject payload = result.getResult();
				// A null payload counts as a failure even when the result object exists.
				if (payload != null) {
					EconomyLog.i(LOG_TAG, method + " successful");
				}
				else {
					EconomyLog.i(LOG_TAG, "Unable to complete " + method + ": " + result.getResult() + ", " + result.getError().toString());
				}
			}
		});
	}
    
    private static class TrackApiCall extends ApiCall {
    	TrackApiCall(String apiMethod, 
    				JSONObject apiArgs,
    				Session session) {
    		super(apiMethod, apiArgs, session);
    	}
    	
    	/**
    	 * Synchronized on this instance only. logCountFunc builds a new instance per call, so
    	 * separate calls never wait on each other here.
    	 */
    	@Override
    	public synchronized void execute(ResponseListener<JSONObject> listener) {
    		super.execute(listener);
    	}
    }
}
