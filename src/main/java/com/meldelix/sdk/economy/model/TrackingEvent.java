package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Events compare equal on identifier, event name and classification, but hash on identifier alone.
 * This stays consistent because equal events always share an identifier.
 */
public abstract class TrackingEvent implements JsonSerializable, JsonSerializingConstants
{

    /**
     * The event name. This is implemented as an interface so that implementations
     * can provide their own enum as an event name.
     */
    public interface EventName 
    {
        @Override
        public String toString();
    }
    
    /**
     * A classification of the type of event.  Purchase tracking (including real-money purchases)
     * is classified as such.
     */
    public static enum Classification
    {
        PURCHASETRACKING
        ;
        
        @Override
        public String toString()
        {   
            // Returned only for a constant with no case below. A new constant needs a case, or it
            // serializes as "null".
            String retVal = "null";
            switch (this)
            {
                case PURCHASETRACKING:
                    retVal = "purchase_tracking";
                    break;
            }
            
            return retVal;
        }
    }

    protected String mEventIdentifier;
    
    protected EventName mEventName;
    
    protected Classification mClassification;
    
    protected JSONObject mXData;
    
    protected static String generateUUID() 
    { 
        return UUID.randomUUID().toString(); 
    }
    
    public String getIdentifier()
    {
        return mEventIdentifier;
    }
    
    public EventName getEventName()
    {
        return mEventName;
    }
    
    public String getEventNameString()
    {
        // Calls toString on the name, so this needs a non-null event name. getClassificationString
        // below has the same rule for the classification.
        return mEventName.toString();
    }
    
    
    public String getClassificationString()
    {
        return mClassification.toString();
    }
    
    public Classification getClassification()
    {
        return mClassification;
    }
    
    public JSONObject getXData()
    {
        return mXData;
    }
    
    /**
     * Returns a boolean indicating whether or not the event should be added to the
     * event queue to be sent to the server.
     * @return true to be queued, false to not be queued
     */
    public abstract boolean addToEventQueue();
    
    /**
     * A null identifier gets a fresh random UUID, so no two auto-named events share an identifier.
     * mXData is not set here and stays null unless a subclass assigns it.
     */
    public TrackingEvent(TrackingEvent.EventName eventName, Classification classification, String identifier)
    {
        // If identifier is null, then do auto-generation
        if (identifier == null)
        {
            mEventIdentifier = TrackingEvent.generateUUID();
        }
        else
        {
            mEventIdentifier = identifier;
        }
        
        mEventName = eventName;
        mClassification = classification;
    }
    
    /**
     * Called when attempting to merge with another event.
     * @param e the event to merge with
     * @return true if merged, false if not
     */
    public abstract boolean mergeEvents(TrackingEvent e);
    
    @Override
    public JSONObject toJsonObject() throws JSONException 
    {
        JSONObject json = new JSONObject();
        
        json.put("event_id", mEventIdentifier);
        json.put("event_type", mEventName);
        json.put("classification", mClassification);
        // JSONObject.put with a null value removes the key, so "x_data" is left out when no extra
        // data was set.
        json.put("x_data", mXData);
        
        return json;
    };
    
    /**
     * This is a separate method from toJsonObject (the case differs), and subclasses must
     * implement both.
     */
    public abstract JSONObject toJSONObject() throws JSONException;

    @Override
    public String toJsonString() throws JSONException 
    {
        return this.toJsonObject().toString();
    }
    
    @Override
    public boolean equals(Object o)
    {
        boolean result;
        
        if (this == o)
        {
            result = true;
        }
        else if (!(o instanceof TrackingEvent))
        {
            result = false;
        }
        else
        {
            TrackingEvent event = (TrackingEvent) o;

            result = EqualsUtils.areEqual(getIdentifier(), event.getIdentifier()) &&
                     EqualsUtils.areEqual(getEventName(), event.getEventName()) &&
                     getClassification() == event.getClassification();
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        return HashCodeUtils.hash(23, getIdentifier());
    }
}
