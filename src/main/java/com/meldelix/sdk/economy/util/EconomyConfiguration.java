/*
 * Holds, in one process-wide instance, the game identity and HMAC secret, the player's and a
 * second identity's credentials, server and test settings, fetch dates and the sync checkpoints.
 * Every accessor is synchronized on the instance, so each single read or write is consistent, but
 * a sequence such as getCurrentCheckpoint followed by setCurrentCheckpoint is not atomic.
 * onDestroy sets every field to its default and is also how the constructor starts, so a cleared
 * instance and a new one look the same. initialize then fills only the game fields, leaving the
 * rest to their setters.
 */
package com.meldelix.sdk.economy.util;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.core.Session;
import com.meldelix.sdk.economy.localstorage.GameConfigData;

import org.json.JSONObject;

/**
 * The shared settings of the SDK: the game, the player's credentials, the server to talk to and
 * the checkpoints. EconomyManager sets them; the remote service, local storage and tracking read
 * them.
 */
public class EconomyConfiguration {

	public enum NetworkMode {
		HTTP
	}

	/**
	 * Created eagerly when the class loads, so sharedConfiguration never returns null and needs no
	 * lock.
	 */
	private static final EconomyConfiguration sSharedConfiguration = new EconomyConfiguration();

	private String mGameVersion;
	private int mGameId;
	private int mGameSkuId;
	private EconomyManager.InstallationSource mInstallationSource;
	private String mClientReceiptKey;
	private String mGooglePlayBase64EncodedPublicKey;
	private GameConfigData mGameConfig;

	private String mOverrideApiUrl;
	private NetworkMode mNetworkMode;
	private EconomyManager.TestEnvironment mTestEnvironment;
	private boolean mDeveloperMode;
	private String mClientTime;
	private boolean mUseCurrentClientTime;
	private Economy.Snid mTrackSnid;
	private int mTrackClientId;

	private Economy.Snid mSnid;
	private String mSnuid;
	private String mZid;
	private String mPlayerId;
	/**
	 * Built only by setSnuidAndToken and cleared only by onDestroy.
	 */
	private Session mSession;

	private Economy.Snid mOtherSnid;
	private String mOtherZid;
	private String mOtherPlayerId;
	private String mOtherToken;

	/**
	 * Both start at -1, meaning single-device mode; the setters accept any value, so checkpoint
	 * mode begins only when a caller stores a non-negative one.
	 */
	private int mLastSyncedCheckpoint;
	private int mCurrentCheckpoint;
	/**
	 * Fetch dates are kept as the text given, with no parsing or checking.
	 */
	private String mLastCatalogFetchDate;
	private String mLastGoodsFetchDate;
	private String mPushNotificationContactToken;

	/**
	 * Private, so sharedConfiguration's instance is the only one; calling onDestroy here keeps the
	 * defaults in one place.
	 */
	private EconomyConfiguration() {
		onDestroy();
	}

	public static EconomyConfiguration sharedConfiguration() {
		return sSharedConfiguration;
	}

	/**
	 * Sets only the game identity, install source and HMAC secret; credentials, checkpoints and
	 * the public key keep whatever they held, including values set before this call.
	 */
	public synchronized void initialize(String gameVersion, int gameId, int gameSkuId, EconomyManager.InstallationSource installationSource, String hmacSecret) {
		mGameVersion = gameVersion;
		mGameId = gameId;
		mGameSkuId = gameSkuId;
		mInstallationSource = installationSource;
		mClientReceiptKey = hmacSecret;
	}

	/**
	 * Clears every setting, back to the state before initialize.
	 */
	public synchronized void onDestroy() {
		mGameVersion = null;
		mGameId = 0;
		mGameSkuId = 0;
		mInstallationSource = null;
		mClientReceiptKey = null;
		mGooglePlayBase64EncodedPublicKey = null;
		// An empty config object rather than null, so getGameConfig returns a value even before
		// setGameConfig runs.
		mGameConfig = new GameConfigData(new JSONObject(), null);
		mOverrideApiUrl = null;
		mNetworkMode = null;
		mTestEnvironment = EconomyManager.TestEnvironment.NONE;
		mDeveloperMode = false;
		mClientTime = null;
		mUseCurrentClientTime = false;
		mTrackSnid = null;
		mTrackClientId = 0;
		mSnid = null;
		mSnuid = null;
		mZid = null;
		mPlayerId = null;
		mSession = null;
		mOtherSnid = null;
		mOtherZid = null;
		mOtherPlayerId = null;
		mOtherToken = null;
		mLastSyncedCheckpoint = -1;
		mCurrentCheckpoint = -1;
		mLastCatalogFetchDate = null;
		mLastGoodsFetchDate = null;
		mPushNotificationContactToken = null;
	}

	public synchronized String getGameVersion() {
		return mGameVersion;
	}

	public synchronized int getGameId() {
		return mGameId;
	}

	public synchronized int getGameSkuId() {
		return mGameSkuId;
	}

	public synchronized EconomyManager.InstallationSource getInstallationSource() {
		return mInstallationSource;
	}

	/**
	 * The HMAC secret given to initialize, which signs and checks the player data.
	 */
	public synchronized String getClientReceiptKey() {
		return mClientReceiptKey;
	}

	public synchronized String getGooglePlayBase64EncodedPublicKey() {
		return mGooglePlayBase64EncodedPublicKey;
	}

	/**
	 * verifyPurchase in GooglePlayStoreFront reads this on every check; while it is null every
	 * purchase fails verification.
	 */
	public synchronized void setGooglePlayBase64EncodedPublicKey(String key) {
		mGooglePlayBase64EncodedPublicKey = key;
	}

	public synchronized GameConfigData getGameConfig() {
		return mGameConfig;
	}

	public synchronized void setGameConfig(GameConfigData gameConfig) {
		mGameConfig = gameConfig;
	}

	public synchronized String getOverrideApiUrl() {
		return mOverrideApiUrl;
	}

	public synchronized void setOverrideApiUrl(String overrideApiUrl) {
		mOverrideApiUrl = overrideApiUrl;
	}

	public synchronized void setNetworkMode(NetworkMode networkMode) {
		mNetworkMode = networkMode;
	}

	public synchronized EconomyManager.TestEnvironment getTestEnvironment() {
		return mTestEnvironment;
	}

	public synchronized void setUseTestEnvironment(EconomyManager.TestEnvironment testEnvironment) {
		mTestEnvironment = testEnvironment;
	}

	public synchronized boolean isDeveloperMode() {
		return mDeveloperMode;
	}

	public synchronized void setUseDeveloperMode(boolean developerMode) {
		mDeveloperMode = developerMode;
	}

	public synchronized String getClientTime() {
		return mClientTime;
	}

	public synchronized void setClientTime(String clientTime) {
		mClientTime = clientTime;
	}

	public synchronized boolean isUseCurrentClientTime() {
		return mUseCurrentClientTime;
	}

	public synchronized void setUseCurrentClientTime(boolean useCurrentClientTime) {
		mUseCurrentClientTime = useCurrentClientTime;
	}

	public synchronized Economy.Snid getTrackSnid() {
		return mTrackSnid;
	}

	public synchronized void setTrackSnid(Economy.Snid trackSnid) {
		mTrackSnid = trackSnid;
	}

	public synchronized int getTrackClientId() {
		return mTrackClientId;
	}

	public synchronized void setTrackClientId(int trackClientId) {
		mTrackClientId = trackClientId;
	}

	/**
	 * Stores the player's credentials and builds the session that API calls carry.
	 */
	public synchronized void setSnuidAndToken(Economy.Snid snid, String snuid, String token, String zid, String playerId) {
		mSnid = snid;
		mSnuid = snuid;
		mZid = zid;
		mPlayerId = playerId;
		// The snid's text must parse as an integer, or this throws NumberFormatException after the
		// other fields are already set; a null snid gives 0. Each call makes a new Session, so a
		// Session fetched earlier is not changed by this call.
		mSession = new Session(snid == null ? 0 : Integer.parseInt(snid.toString()), zid, snuid, token, 0);
	}

	public synchronized Economy.Snid getSnid() {
		return mSnid;
	}

	public synchronized String getSnuid() {
		return mSnuid;
	}

	public synchronized String getZid() {
		return mZid;
	}

	/**
	 * Changes only mZid; the Session built by setSnuidAndToken keeps the zid it was given.
	 */
	public synchronized void setZid(String zid) {
		mZid = zid;
	}

	public synchronized String getPlayerId() {
		return mPlayerId;
	}

	public synchronized Session getSession() {
		return mSession;
	}

	/**
	 * Sets the second identity's four fields together; none of them touches mSession.
	 */
	public synchronized void setOtherSnidZidPlayerIdAndToken(Economy.Snid otherSnid, String otherZid, String otherPlayerId, String otherToken) {
		mOtherSnid = otherSnid;
		mOtherZid = otherZid;
		mOtherPlayerId = otherPlayerId;
		mOtherToken = otherToken;
	}

	public synchronized Economy.Snid getOtherSnid() {
		return mOtherSnid;
	}

	public synchronized String getOtherZid() {
		return mOtherZid;
	}

	public synchronized String getOtherPlayerId() {
		return mOtherPlayerId;
	}

	public synchronized String getOtherToken() {
		return mOtherToken;
	}

	public synchronized int getLastSyncedCheckpoint() {
		return mLastSyncedCheckpoint;
	}

	public synchronized void setLastSyncedCheckpoint(int checkpoint) {
		mLastSyncedCheckpoint = checkpoint;
	}

	public synchronized int getCurrentCheckpoint() {
		return mCurrentCheckpoint;
	}

	public synchronized void setCurrentCheckpoint(int checkpoint) {
		mCurrentCheckpoint = checkpoint;
	}

	/**
	 * Moves checkpoint mode on by one. In single-device mode the checkpoint stays -1.
	 *
	 * @return the new current checkpoint.
	 */
	public synchronized int incrementCurrentCheckpoint() {
		// Example: 4 becomes 5 and is returned; -1, or any negative value, is returned unchanged.
		if (mCurrentCheckpoint >= 0) {
			mCurrentCheckpoint++;
		}
		return mCurrentCheckpoint;
	}

	public synchronized String getLastCatalogFetchDate() {
		return mLastCatalogFetchDate;
	}

	public synchronized void setLastCatalogFetchDate(String date) {
		mLastCatalogFetchDate = date;
	}

	public synchronized String getLastGoodsFetchDate() {
		return mLastGoodsFetchDate;
	}

	public synchronized void setLastGoodsFetchDate(String date) {
		mLastGoodsFetchDate = date;
	}

	public synchronized String getPushNotificationContactToken() {
		return mPushNotificationContactToken;
	}

	public synchronized void setPushNotificationContactToken(String token) {
		mPushNotificationContactToken = token;
	}
}
