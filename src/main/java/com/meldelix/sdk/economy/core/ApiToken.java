package com.meldelix.sdk.economy.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple class that encapsulates the signed value of the auth.requestToken data structure used in the Meldelix API authorization process.
 * auth.getSession accepts either request token value as a JSON object or as a string/ html entity encoded string.  The Economy SDK uses
 * this object to store the retrieved value as int he case of most social networks and iOS the data received from the network is a String,
 * in cases where the token is passed in a different protocol the JSON representation.
 */
public class ApiToken implements Serializable 
{	
    /**
     * Unique serial UID used to manage the underlying marshalling/serialization services. Bump the value if there are any 
     * backwards incompatible changes made to the serialize/deserialize structure.
     */
    private static final long serialVersionUID = -6188924924796691788L;

    /**
     * Written first by writeObject. readObject refuses any other value.
     */
    private static final int SERIALIZE_VERSION_1 = 1;

    /** JSON representation of the token */
	private final JSONObject mJsonToken;

	/** String representation of the token */
	private final String mStringToken;
	
	/** For social networks when a token replacement is passed back during auth */
	private transient String mDapiToken;  // can't be final, serialization

	/**
	 * Create an ApiToken with a JSON object as the backing storage type.
	 * @param token JSON object to store as the encapsulated token.
	 */
	public ApiToken(final JSONObject token)
	{
		if (token == null)
		{
			// Rejected up front so getToken always has a value to return.
			throw new NullPointerException("token == null");	
		}
		
		mJsonToken = token;
		mStringToken = null;
		// Transient and never persisted. readObject resets it to null as well.
		mDapiToken = null;
	}

	/**
	 * Create an ApiToken with a String as the backing storage type.
	 * @param token String to store as the encapsulated token.
	 */
	public ApiToken(final String token)
	{
		if (token == null)
		{
			throw new NullPointerException("token == null");	
		}
		
		mJsonToken = null;
		mStringToken = token;	
		mDapiToken = null;
	}
	
	/**
	 * Stringified version of the token data structure.
	 * @return String data structure of token.
	 */
	public String toString()
	{
		// A JSON token prints as its JSON text. A string token prints unchanged.
		return getToken().toString();
	}
	
	/**
	 * For social networks this is the token returned from the Meldelix API auth call to use for subsequent calls
	 * that must be sent to the provider's API.
	 * @return Token that can be used for calls to the provider's API.
	 */
	protected String getDapiToken()
	{
		return mDapiToken;
	}

	/**
	 * Keeps the token that the API returned for the provider's calls.
	 */
	protected void setDapiToken(String dapiToken)
	{
		mDapiToken = dapiToken;
	}

	
	/**
	 * Package private accessor for access to the raw token data.  This allows for BaseApiCall to have
	 * specific internal knowledge of how to use this item without exposing it to the outside world.
	 * @return The raw value of this token.
	 */
	protected Object getToken()
	{
		// Exactly one field is set by either constructor, so this returns a JSONObject or a
		// String, never null. executeCalls puts it as-is into the payload's "token" field.
		return mJsonToken != null ? mJsonToken : mStringToken;
	}

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Serialization methods                                                                          //
    ////////////////////////////////////////////////////////////////////////////////////////////////////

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
            os.writeInt(SERIALIZE_VERSION_1);
            // Order is string token, then JSON text. readObject depends on it.
            os.writeObject(mStringToken);
            // JSONObject is not Serializable, so it is stored as text, or as null when this is a
            // string token.
            os.writeObject(mJsonToken == null ? null : mJsonToken.toString());
        } 
        catch (RuntimeException r) 
        {
            throw new IOException("Unable to write ApiToken " + r.toString());
        }
    }
 
    /**
     * Populates the ApiToken fields by reading from the ObjectInputStream.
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
                // The final fields are assigned by reflection
                String stringToken = (String) is.readObject();
                // Final fields cannot be assigned in readObject, so they are set by name through
                // reflection. Renaming either field makes every read fail with
                // NoSuchFieldException, rethrown as IOException.
                ReflectionUtils.setObjectField(this, "mStringToken", stringToken);
                String jsonTokenString = (String) is.readObject();
                JSONObject jsonToken = null;
                if (jsonTokenString != null)
                {
                    jsonToken = new JSONObject(jsonTokenString);
                }
                ReflectionUtils.setObjectField(this, "mJsonToken", jsonToken);
                
                // Initialize transient fields
                mDapiToken = null;
                
                // Checked after both fields are set. A stream holding neither token is rejected,
                // which keeps the constructors' rule that at least one is present. The
                // IllegalStateException is caught below and rethrown as IOException.
                if (mStringToken == null && mJsonToken == null)
                {
                    throw new IllegalStateException("Inavlid ApiToken, mStringToken and mJsonToken cannot both be null");
                }
            }
            catch (IllegalAccessException e)
            {
                throw new IOException("Unable to read ApiToken " + e);
            }
            catch (NoSuchFieldException e)
            {
                throw new IOException("Unable to read ApiToken " + e);
            }
            catch (ClassNotFoundException e) 
            {
                throw new IOException("Unable to read ApiToken " + e);
            }
            catch (JSONException e) 
            {
                throw new IOException("Unable to read ApiToken " + e);
            }
        } 
        catch (RuntimeException r) 
        {
            throw new IOException("Unable to read ApiToken " + r.toString());
        }
    }
}
