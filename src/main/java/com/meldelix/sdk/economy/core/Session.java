/*
 * Holds a user's identity (snid, zid, user id) along with an auth token and its expiry, and
 * derives from them an ApiToken that is rebuilt whenever the token changes. The identity fields
 * are final, and the token pair changes only through updateAuthToken. Custom writeObject and
 * readObject persist a versioned record of the fields, and readObject uses ReflectionUtils to
 * restore the final ones. The verified and valid flags exist only at runtime and are reset on
 * every read.
 */
package com.meldelix.sdk.economy.core;

import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Session implements Serializable {
	private static final long serialVersionUID = -3820942243416295540L;

	private static final String LOG_TAG = "UserSession";

	// Base set of SNID values.
	public static final int SOCIAL_NETWORK_ID_TWITTER = 17;
	public static final int SOCIAL_NETWORK_ID_ANONYMOUS = 24;
	public static final int SOCIAL_NETWORK_ID_WFN = 104;
	public static final int SOCIAL_NETWORK_ID_KAKAO = 105;
	public static final int SOCIAL_NETWORK_ID_OMGPOP = 31;
	public static final int SOCIAL_NETWORK_ID_FACEBOOK = 1;
	public static final int SOCIAL_NETWORK_ID_CN360 = 106;
	public static final int SOCIAL_NETWORK_ID_GWF = 22;
	protected static final int SOCIAL_NETWORK_ID_MELDELIX = 18;

	/**
	 * Transient, so never written. Field initializers don't run for deserialized objects, which is
	 * why readObject sets both flags explicitly.
	 */
	private transient boolean mIsVerified = false;
	private transient boolean mIsValid = true;
	private final String mZid;
	private final String mUserId;
	private String mAuthToken;
	private long mExpires; // Timestamp
	private final int mSnid;
	private ApiToken mApiToken;

	/**
	 * Written first by writeObject. Any change to the set or order of fields needs a new version
	 * constant and a matching case in readObject.
	 */
	private static final int SERIALIZE_VERSION_1 = 1;

	public Session(int snid, String zid, String userId, String authToken,
			long expires) {
		mSnid = snid;
		mZid = zid;
		mUserId = userId;
		mAuthToken = authToken;
		mExpires = expires;

		// A null authToken leaves mApiToken null, so getApiToken can return null for such
		// sessions.
		mApiToken = generateApiToken(snid, zid, userId, authToken, expires);
	}

	public void setIsVerified(boolean isVerified) {
		this.mIsVerified = isVerified;
	}

	public boolean isVerified() {
		return this.mIsVerified;
	}

	public void setIsValid(boolean isValid) {
		this.mIsValid = isValid;
	}

	public boolean isValid() {
		return this.mIsValid;
	}

	public int getSnid() {
		return this.mSnid;
	}

	public String getZid() {
		return this.mZid;
	}

	public String getUserId() {
		return this.mUserId;
	}

	public String getAuthToken() {
		return this.mAuthToken;
	}

	public long getExpires() {
		return this.mExpires;
	}

	public boolean isAnonymous() {
		return (mSnid == SOCIAL_NETWORK_ID_ANONYMOUS);
	}

	public boolean isWithFriendsNetwork() {
		return (mSnid == SOCIAL_NETWORK_ID_WFN);
	}

	public ApiToken getApiToken() {
		return this.mApiToken;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = true;

		if (obj != this) {
			if (obj == null) {
				result = false;
			} else if (!(obj instanceof Session)) {
				result = false;
			} else {
				Session other = (Session) obj;

				// The nullable strings are compared null-safely. The verified and valid flags and
				// mApiToken play no part in equality.
				if (((this.mZid == null) ? (other.mZid != null) : !this.mZid.equals(other.mZid))
						|| ((this.mUserId == null) ? (other.mUserId != null) : !this.mUserId.equals(other.mUserId))
						|| ((this.mAuthToken == null) ? (other.mAuthToken != null) : !this.mAuthToken.equals(other.mAuthToken))
						|| (this.mSnid != other.mSnid)
						|| (this.mExpires != other.mExpires)) {
					result = false;
				}
			}
		}

		return result;
	}	
	
	protected void updateAuthToken(String authToken, long expires) {
		// Null is rejected here even though the constructor accepts it, so after any update
		// mApiToken is never null.
		if (authToken == null) {
			throw new NullPointerException("token == null");
		}
		
		this.mAuthToken = authToken;
		this.mExpires = expires;

		mApiToken = generateApiToken(this.mSnid, this.mZid, this.mUserId, this.mAuthToken, this.mExpires);
	}

	protected static ApiToken generateApiToken(int snid, String zid, String userId, String authToken, long expires)
	{
		ApiToken result = null;

		if (authToken != null) {
			// SOCIAL_NETWORK_ID_ANONYMOUS and SOCIAL_NETWORK_ID_WFN sessions wrap the raw token
			// string, and every other snid gets a JSON token.
			switch (snid) {
				case Session.SOCIAL_NETWORK_ID_ANONYMOUS:
				case Session.SOCIAL_NETWORK_ID_WFN:
					result = new ApiToken(authToken);
					break;
				default:
					JSONObject json = new JSONObject();
					try {
						JSONObject session = new JSONObject();
						session.put("user_id", userId);
						session.put("access_token", authToken);
						json.put("appId", EconomyConfiguration.sharedConfiguration().getGameId());
						json.put("snId", snid);
						// The user id is prefixed with the snid and a colon; for example, snid 5
						// with userId "abc" gives "5:abc".
						json.put("userId", snid + ":" + userId);
						json.put("session", session);

						result = new ApiToken(json);
					} catch (JSONException exception) {
						// The fallback wraps json as it stands at the moment of failure, which may
						// already hold some keys.
						EconomyLog.w(LOG_TAG, "Could not assemble a Meldelix API session token, an empty session token has been returned");
						result = new ApiToken(json);
					}
					break;
			}
		}

		return result;
	}

	/** Java custom serialization. */
	private void writeObject(ObjectOutputStream outputStream) throws IOException {
		try {
			// Fields are written in a fixed order, and readObject must read them back in exactly
			// the same order.
			outputStream.writeInt(SERIALIZE_VERSION_1);
			outputStream.writeObject(this.mZid);
			outputStream.writeObject(this.mUserId);
			outputStream.writeObject(this.mAuthToken);
			outputStream.writeLong(this.mExpires);
			outputStream.writeInt(this.mSnid);
			outputStream.writeObject(this.mApiToken);
		} catch (RuntimeException runtimeException) {
			// Runtime failures are rewrapped so that writeObject only ever throws IOException to
			// the serialization machinery.
			throw new IOException("Unable to write ApiToken " + runtimeException.toString());
		}
	}

	/**
	 * "final" fields require reflection to be set.
	 */
	private void readObject(ObjectInputStream inputStream) throws IOException {
		try {
			// Reading the version first lets the switch reject unknown formats with IOException
			// before any field is touched.
			int version = inputStream.readInt();

			switch (version) {
				case SERIALIZE_VERSION_1:
					try {
						String zid = (String) inputStream.readObject();
						ReflectionUtils.setObjectField(this, "mZid", zid);
						String userId = (String) inputStream.readObject();
						ReflectionUtils.setObjectField(this, "mUserId", userId);
						this.mAuthToken = (String) inputStream.readObject();
						this.mExpires = inputStream.readLong();
						int snid = inputStream.readInt();
						ReflectionUtils.setIntField(this, "mSnid", snid);
						this.mApiToken = (ApiToken) inputStream.readObject();

						// Restores the flags to their initializer values, so a deserialized
						// session is again valid but unverified.
						this.mIsValid = true;
						this.mIsVerified = false;
					} catch (IllegalAccessException illegalAccessException) {
						throw new IOException("Unable to read ApiToken " + illegalAccessException);
					} catch (NoSuchFieldException noSuchFieldException) {
						throw new IOException("Unable to read ApiToken " + noSuchFieldException);
					} catch (ClassNotFoundException classNotFoundException) {
						throw new IOException("Unable to read ApiToken " + classNotFoundException);
					}
					break;
				default:
					throw new IOException("Unexpected object version " + version);
			}
		} catch (RuntimeException runtimeException) {
			throw new IOException("Unable to read ApiToken " + runtimeException.toString());
		}
	}
}
