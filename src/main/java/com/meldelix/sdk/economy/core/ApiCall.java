package com.meldelix.sdk.economy.core;

import android.text.TextUtils;

import com.meldelix.sdk.economy.util.EconomyLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A task that represents a single Meldelix API method call.
 */
public class ApiCall extends BaseApiCall implements Serializable
{	
	/**
	 * Unique serial UID used to manage the underlying marshalling/serialization services. Bump the value if there are any 
	 * backwards incompatible changes made to the serialize/deserialize structure.
	 */
	private static final long serialVersionUID = 5945669263199051270L;

	/**
	 * Serialization version being used to support upgradeability.
	 */
	private static final int SERIALIZE_VERSION_1 = 1;

	/**
	 * Never null or empty after construction, because the constructor rejects both. readObject
	 * restores whatever value was written.
	 */
	private String mMethod;
	/**
	 * May be null. Android's JSONObject.put removes the key for a null value, so the call is then
	 * sent without an "args" entry.
	 */
	private JSONObject mParameters;
	
	public ApiCall(String method, JSONObject parameters, Session session)
	{
		// Validate the parameters
		if (TextUtils.isEmpty(method))
		{
			// An empty string is rejected too, not only null.
			throw new IllegalArgumentException("method used to make Meldelix API call cannot be null");
		}
		
		// Assign the call parameters
		mMethod = method;
		mParameters = parameters;
		// May be null. executeCalls then sends the batch with no "token" field.
		mSession = session;
	}
	
	public String getMethod()
	{
		return mMethod;
	}

	public JSONObject getParameters()
	{
		return mParameters;
	}

	/**
	 * Common method that subclasses can used to acquire the subclass method and arguments for method execution using the common framework functionality.
	 * @return JSON representation of the executable method call configuration for execution via the Meldelix API.
	 */
	protected JSONObject constructCall()
	{
		JSONObject call = new JSONObject();		
		try 
		{
			call.put("method", mMethod);
			call.put("args", mParameters);
		}
		catch (JSONException e)
		{
			EconomyLog.e(LOG_TAG, "JSON execption constructing Meldelix API method call: " + e.toString());
			call = null;
		}
		
		return call;
	}
	
	/**
	 * Execute the call on the current thread and return the result immediately.
	 * @param listener ResponseListener that receives the result of this method call
	 */	
	protected synchronized TaskResult<JSONObject> executeWithResult(ResponseListener<JSONObject> listener)
	{		
		// Add the single call to a JSON array and execute
		JSONObject call = constructCall();
		// The API only takes batches. A single call is sent as a one-element list, so its response
		// sits at index 0.
		List<JSONObject> calls = new ArrayList<JSONObject>();
		calls.add(call);
		TaskResult<JSONObject> fullResponse = executeCalls(calls);
		
		// Parse the response for the relevant singular response and build a new result without the 'calls' wrapper
		JSONObject callResponse = getCallResponse(fullResponse.getResult(), 0);
		// The batch error is kept. callResponse is null when the batch has no result or no "calls"
		// array.
		TaskResult<JSONObject> result = new TaskResult<JSONObject>(callResponse, fullResponse.getError());
		// The listener runs on the caller's thread before this method returns, and must not be
		// null.
		listener.onComplete(result);
		
		return result;
	}
	
	/**
	 * Execute the call on the current thread and return the result immediately.
	 */
	protected synchronized TaskResult<JSONObject> execute()
	{		
		// Add the single call to a JSON array and execute
		JSONObject call = constructCall();
		List<JSONObject> calls = new ArrayList<JSONObject>();
		calls.add(call);
		TaskResult<JSONObject> fullResponse = executeCalls(calls);
		
		// Parse the response for the relevant singular response and build a new result without the 'calls' wrapper
		JSONObject callResponse = getCallResponse(fullResponse.getResult(), 0);
		return new TaskResult<JSONObject>(callResponse, fullResponse.getError());
	}

	/**
	 * Common method that subclasses can implement to support common async Meldelix API-based execution behavior.
	 * @param listener ResponseListener that receives the result of this method call
	 */
	protected synchronized void execute(final ResponseListener<JSONObject> listener)
	{
		// The request and the listener both run on a pool thread, not the caller's. The pool
		// thread's execute() takes this instance's lock, so calls on one instance still run one at
		// a time.
		TaskPool.INSTANCE.execute(new Runnable()
		{			
			public void run() 
			{
				TaskResult<JSONObject> result = execute();
				listener.onComplete(result);
			}
		});
	}

	/**
	 * Deserialize an ApiCall object from byte array     
	 * @return the ApiCall instance if successfully deserialized
	 */
	protected static ApiCall deserialize(byte[] buffer)
	{
		ApiCall object = null;
		try {
			// Returns null when reading fails with an I/O or class error, including runtime
			// failures that readObject turns into IOException.
			object = (ApiCall) SerializationUtils.deserialize(buffer);
		} 
		catch (IOException e) {
			EconomyLog.e(LOG_TAG, "IOException deserializing RequestTask: " + e.toString());
		}
		catch (ClassNotFoundException e) {
			EconomyLog.e(LOG_TAG, "ClassNotFoundException deserializing RequestTask: " + e.toString());
		}
		return object;
	}

	/**
	 * Serialize the ApiCall to byte array which is used when persisting the ApiCall for off-line use
	 * @return serialized byte array of the current object
	 */
	protected byte[] serialize()
	{
		byte[] buffer = null;
		try {
			// Returns null on failure, for example when the session cannot be serialized.
			buffer = SerializationUtils.serialize(this);
		} 
		catch (IOException e) {
			EconomyLog.e(LOG_TAG, "IOException serializing ApiCall: " + e.toString());
		}

		return buffer;
	}
	
    /**
     * Writes the serialized object via the specified ObjectOutputStream.
     * 
     * @param os The ObjectOutputStream used to write the object.
     * @throws IOException
     */
    private void writeObject(ObjectOutputStream os) throws IOException 
    {
        try 
        {
            // The version goes first so readObject can reject another layout before reading any
            // field. Fields are then written as method, parameter text, session, and readObject
            // must read them in that same order.
            os.writeInt(SERIALIZE_VERSION_1);
 
            // serialize class fields.
            os.writeObject(mMethod);
            if (mParameters != null)
            {
                // Android's JSONObject is not Serializable, so the parameters travel as JSON text
                // and are parsed again on read.
                os.writeObject(mParameters.toString());    
            }
            else
            {
                // Null is written explicitly so the reader always finds three objects after the
                // version.
                os.writeObject(null);
            }
            
            // Session
            os.writeObject(mSession);
        } 
        catch (RuntimeException r) 
        {
            // Runtime failures become IOException so serialize() catches them and returns null.
            throw new IOException("Unable to write ApiCall " + r.toString());
        }
    }
 
    /**
     * Populates the ApiCall fields by reading from the ObjectInputStream.
     * 
     * @param is The ObjectInputStream used to read the object's data.
     * @throws IOException
     */
    private void readObject(ObjectInputStream is) throws IOException 
    {
        try 
        {
            int serializeVersion = is.readInt();
 
            if (serializeVersion != SERIALIZE_VERSION_1) 
            {
                throw new IOException("Unexpected object version " + serializeVersion);
            }
 
            try
            {
                mMethod = (String) is.readObject();

                String paramString = (String) is.readObject();
                // A null parameter string round-trips as null parameters.
                if (paramString != null)
                {
                    mParameters = new JSONObject(paramString);
                }
                // mSession belongs to BaseApiCall, which is not Serializable, so it is written and
                // restored by hand here. mIsCancelled is not written and comes back false, because
                // the base class constructor runs on read.
                mSession = (Session) is.readObject();
            } 
            catch (ClassNotFoundException e) 
            {
                throw new IOException("Unable to deserialize ApiCall " + e);
            } 
            catch (JSONException e) 
            {
                throw new IOException("Unable to parse JSON ApiCall " + e);
            }
        } 
        catch (RuntimeException r) 
        {
            throw new IOException("Unable to read ApiCall " + r.toString());
        }        
    }
}
