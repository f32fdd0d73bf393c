package com.meldelix.sdk.economy.core;

import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
This class provides core HTTP communication to the MeldelixApi capabilities and
a library API that can be easily overriden to specialize per platform.
*/
public abstract class BaseApiCall
{
	protected static final String LOG_TAG = "BaseApiCall";
	
	private static final String ORIGINAL_HTTP_API_URL = "https://api.meldelix.com/";

	protected static final String API_VERSION = "1.2";

	// Network timeouts for HTTP transactions used when initializing HttpParams for HttpClient
	protected static final int SOCKET_TIMEOUT = 30000;
	/**
	 * Milliseconds: 10 s to connect, 30 s to wait for data.
	 */
	protected static final int CONNECTION_TIMEOUT = 10000;
	
	protected Session mSession;
	protected boolean mIsCancelled = false;

	/**
	 * Execute the supplied list of action methods as a batch and return the result.
	 * 
	 * @param calls JSON representation of Meldelix API calls to execute.
	 */
	protected TaskResult<JSONObject> executeCalls(List<JSONObject> calls)
	{
		TaskResult<JSONObject> result = null;

		// Cancellation is checked only here. A request already past this point runs to completion.
		if (mIsCancelled == false)
		{
			// Construct the entire request payload for the SDK API call
			JSONObject payload = new JSONObject();
			try
			{
				// Payload layout is {"calls": [...], "token": ...}, and "token" is left out when
				// no session token exists.
				payload.put("calls", new JSONArray(calls));
				
				// When making calls after auth always pass the session information back
				Object token = null;
				if (mSession != null)
				{
					ApiToken apiToken = mSession.getApiToken();
					token = apiToken != null ? apiToken.getToken() : null;
				}
				if (token != null)
				{
					payload.put("token", token);
				}
			}
			catch (JSONException e)
			{
				String message = "JSON exception adding params to Meldelix API request: " + e.toString();
				return handleError(new MeldelixError(MeldelixError.Domain.INTERNAL, 1, message), null);
			}
			
			// Convert the parameters into the encoded entity for the request and execute it
			String apiOverrideUrl = EconomyConfiguration.sharedConfiguration().getOverrideApiUrl();
			if (apiOverrideUrl == null)
			{
				// Used whenever the configuration holds no override.
				apiOverrideUrl = ORIGINAL_HTTP_API_URL;
			}
			HttpPost request = new HttpPost(apiOverrideUrl);
			ArrayList<BasicNameValuePair> requestParams = new ArrayList<BasicNameValuePair>();
			requestParams.add(new BasicNameValuePair("version", API_VERSION));
			// Sent as two form fields, "version" and "payload". The payload is the JSON text of
			// the whole batch.
			requestParams.add(new BasicNameValuePair("payload", payload.toString()));
			EconomyLog.i(LOG_TAG,"PAYLOAD PARAMS" + payload.opt("calls"));
			
			UrlEncodedFormEntity body;
			try
			{
				body = new UrlEncodedFormEntity(requestParams, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				String message = "Encoding exception on request: " + e.toString();
				return handleError(new MeldelixError(MeldelixError.Domain.INTERNAL, 1, message), null);
			}
			request.setEntity(body);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
			// Expect: 100-continue is turned off so the form body goes out with the headers in one
			// request.
			HttpProtocolParams.setUseExpectContinue(params, false);
			HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
			SchemeRegistry reg = new SchemeRegistry(); 
			reg.register( new Scheme("http", PlainSocketFactory.getSocketFactory(), 80)); 
			reg.register( new Scheme("https", SSLSocketFactory.getSocketFactory(), 443)); 
			// A fresh connection manager and client are built for every batch and shut down after it.
			// Nothing is reused between calls.
			ClientConnectionManager mgr = new ThreadSafeClientConnManager( params, reg); 

			HttpClient client = new DefaultHttpClient(mgr, params);
			try
			{
				HttpResponse response = client.execute(request);
				// A non-2xx status becomes an HTTP-domain error whose code is the status code. The
				// body is not read. A null response falls to the else branch, where the failure is
				// caught below as an INTERNAL error.
				if (response != null && (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300))
				{
					result = handleError(new MeldelixError(MeldelixError.Domain.HTTP, response.getStatusLine().getStatusCode(), response.getStatusLine().toString()), null);
				}
				else
				{
					try
					{
						// Get the raw top level response back from the API and resolve to JSONObject
						JSONObject jsonResponse = new JSONObject(EntityUtils.toString(response.getEntity()));

						// Create a TaskResult object with the appropriate composite result from the Meldelix API
						if (jsonResponse.has("error"))
						{
							JSONObject error = jsonResponse.getJSONObject("error");
							String apiErrorType = error.getString("type");
							String apiErrorMessage = error.getString("message");
							result = new TaskResult<JSONObject>(jsonResponse, new MeldelixError(MeldelixError.Domain.API, 1, apiErrorType + ":" + apiErrorMessage));
							
							// If the server signaled a session expiration let the event listeners know
                                                        if ((apiErrorType.equalsIgnoreCase("core.authException") || apiErrorType.equalsIgnoreCase("auth.sessionExpired")) && mSession != null)
                                                        {
								mSession.setIsValid(false);
								Events.INSTANCE.sendNotification(Events.EventType.SESSION_EXPIRED, mSession);
							}
						}
						else
						{
							result = new TaskResult<JSONObject>(jsonResponse, null);
						}
						
						// Refresh the token with the latest auth token provided in the response
						if (mSession != null && mSession.isValid() && mSession.getSnid() == Session.SOCIAL_NETWORK_ID_FACEBOOK && jsonResponse.has("token"))
						{
							String providedToken = jsonResponse.getString("token");
							mSession.getApiToken().setDapiToken(providedToken);
							EconomyLog.i(LOG_TAG, "Replaced social network auth (verbose) token");
						}
						EconomyLog.i(LOG_TAG, result.toString());
					}
					catch (Exception e)
					{
						// Any parse or processing failure discards the body and yields an INTERNAL
						// error.
						result = handleError(new MeldelixError(MeldelixError.Domain.INTERNAL, 1, "Response error: " + e.toString()), null);
					}
				}
			}
			catch (ClientProtocolException e)
			{
				result = handleError(new MeldelixError(MeldelixError.Domain.HTTP, 1, "Client protocol response error: " + e.toString()), null);
			}
			catch (IOException e)
			{
				result = handleError(new MeldelixError(MeldelixError.Domain.HTTP, 1, "IO response error: " + e.toString()), null);
			}
			finally
			{
				mgr.shutdown();
			}
		}
		else
		{
			result = handleError(new MeldelixError(MeldelixError.Domain.PLUGIN, 1, "The request was cancelled before it could be run"), null);
		}

		return result;
	}
	
	/**
	 * Package private helper to create an error result and log the error.
	 * @param error The error that occurred.
	 * @param response The response provided (if any of interest)
	 * @return A TaskResult object encapsulating the error result.
	 */
	private TaskResult<JSONObject> handleError(MeldelixError error, JSONObject response)
	{
		TaskResult<JSONObject> result = new TaskResult<JSONObject>(response, error);
		EconomyLog.e(LOG_TAG, String.valueOf(error));
		return result;
	}

	/**
	 * Helper method for use by subclasses so that each of them can get
	 * their individual response without the multi-call response wrapper. The Meldelix API response is
	 * wrapped with an outer "calls" array regardless of the number of individual calls included in the request.
	 * @param callResponses Entire JSONObject array result from the executed batch request as executed.
	 * @param index Zero based index within the request of the individual call you want the response for.  The
	 * payload order sent to the API will be the order of the responses from the API.
	 * @return JSONObject of the individual call as selected.
	 */
	protected static JSONObject getCallResponse(JSONObject callResponses, int index)
	{
		JSONObject call = null;
		
		if (callResponses != null)
		{
			try
			{
				// A response without "calls", such as an error-only reply, or an index past the
				// array end is logged and gives null.
				JSONArray calls = callResponses.getJSONArray("calls");
				call = calls.get(index) == null ? null : (JSONObject)calls.get(index);
			}
			catch (JSONException e)
			{
				EconomyLog.e(LOG_TAG, "JSON exception fishing individual call response from Meldelix API result: " + e.toString());
			}
		}

		return call;
	}
	
	/** 
	 * Flags the request as cancelled so that it is not run.
	 */
	public void cancel()
	{
		// Only affects requests whose executeCalls has not yet started.
		mIsCancelled = true;
	}
	
	/**
	 * Internal helper method for in subclasses. 
	 */
	protected boolean isCancelled()
	{
		return mIsCancelled;
	}
	
	/**
	 * Special instance variable used by subclasses that need to guarantee that the user associated with the request
	 * did not change between the request and getting the response.
	 */	
	public Session getUserSession()
	{
		// May be null when the call was made without a session.
		return mSession;
	}	
}
