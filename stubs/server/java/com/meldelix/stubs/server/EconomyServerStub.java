/*
 * Stand-in for the economy server (the Meldelix API's VirtualGoods, InAppPurchase and Track
 * methods), for tests and local runs. It is not the real server: it keeps players in memory,
 * serves the data file beside it and signs with the secret it is given.
 */
package com.meldelix.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the Meldelix API batch (a form post of "version" and "payload") on a loopback port.
 * Player state is kept by zid, or by the user id of the session token when no zid is sent.
 * Tests start it in-process with {@link #start(int, String)}, point the SDK at {@link #url()},
 * and read or set state through the public methods.
 */
public class EconomyServerStub
{
	public static final String DEFAULT_DATA_FILE = "stubs/server/economy-data.json";

	private static final List<String> METHODS = Arrays.asList("VirtualGoods.getStartupData", "VirtualGoods.merge",
			"VirtualGoods.getCatalog", "VirtualGoods.getCurrenciesAndGoods", "VirtualGoods.getUserState",
			"VirtualGoods.createTransaction", "VirtualGoods.revertTransaction", "VirtualGoods.prepareIncentive",
			"VirtualGoods.setCustomAttributes", "VirtualGoods.getCustomAttributes", "VirtualGoods.setPlayerCounters",
			"VirtualGoods.recordEvents", "InAppPurchase.handle", "InAppPurchase.finish", "InAppPurchase.recordFailure",
			"InAppPurchase.screen", "InAppPurchase.getTransactionHistory", "track.logCount", "Track.logCount");

	private final HttpServer mHttpServer;
	private final ExecutorService mExecutor;
	private final String mSecret;
	private final JSONObject mData;
	private final List<String> mCurrencyCodes = new ArrayList<String>();
	private final Map<String, Player> mPlayers = new HashMap<String, Player>();
	private final Map<String, String> mZidByUserId = new HashMap<String, String>();
	private final Map<String, List<JSONObject>> mReceivedCalls = new HashMap<String, List<JSONObject>>();
	private final Map<String, Integer> mCouponUses = new HashMap<String, Integer>();
	private final Map<String, JSONObject> mMethodAnswers = new HashMap<String, JSONObject>();
	private JSONObject mBatchError;
	private int mNextZid = 1000;
	private long mClockOffset;

	/** Per-player state. */
	private static class Player
	{
		String zid;
		long[] balance;
		long[] realBalance;
		TreeMap<String, Integer> inventory = new TreeMap<String, Integer>();
		TreeMap<String, Long> expiries = new TreeMap<String, Long>();
		JSONObject cohorts = new JSONObject();
		int track = 1;
		Map<String, JSONObject> messages = new LinkedHashMap<String, JSONObject>();
		Set<String> usedCoupons = new HashSet<String>();
		Set<String> preparedIncentives = new HashSet<String>();
		JSONObject customAttributes = new JSONObject();
		JSONObject counters = new JSONObject();
		List<JSONObject> events = new ArrayList<JSONObject>();
		List<JSONObject> transactions = new ArrayList<JSONObject>();
		List<JSONObject> purchases = new ArrayList<JSONObject>();
	}

	/** A refused call: becomes an "error" entry. */
	private static class Refusal extends Exception
	{
		final int code;
		final JSONObject data;

		Refusal(int code, String message, JSONObject data)
		{
			super(message);
			this.code = code;
			this.data = data;
		}
	}

	private EconomyServerStub(int port, String secret, String dataFile) throws IOException, JSONException
	{
		mSecret = secret;
		mData = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		JSONArray codes = mData.getJSONObject("virtual_currency_config").getJSONArray("codes");
		for (int i = 0; i < codes.length(); i++)
		{
			mCurrencyCodes.add(codes.getString(i));
		}
		mHttpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mHttpServer.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				handleExchange(exchange);
			}
		});
		mExecutor = Executors.newFixedThreadPool(4);
		mHttpServer.setExecutor(mExecutor);
		mHttpServer.start();
	}

	/**
	 * Starts the server on the loopback address with the default data file.
	 * @param port the port, or 0 for any free one
	 * @param secret the HMAC secret, the one the game passes to EconomyManager.initialize
	 */
	public static EconomyServerStub start(int port, String secret) throws IOException, JSONException
	{
		return start(port, secret, DEFAULT_DATA_FILE);
	}

	public static EconomyServerStub start(int port, String secret, String dataFile) throws IOException, JSONException
	{
		return new EconomyServerStub(port, secret, dataFile);
	}

	/** "http://127.0.0.1:port/", for EconomyManager.setOverrideApiUrl. */
	public String url()
	{
		return "http://" + mHttpServer.getAddress().getAddress().getHostAddress() + ":" + mHttpServer.getAddress().getPort() + "/";
	}

	public void stop()
	{
		mHttpServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** Usage: EconomyServerStub --port 8080 --secret SECRET [--data stubs/server/economy-data.json] */
	public static void main(String[] args) throws Exception
	{
		int port = 8080;
		String secret = null;
		String dataFile = DEFAULT_DATA_FILE;
		for (int i = 0; i + 1 < args.length; i += 2)
		{
			if (args[i].equals("--port"))
			{
				port = Integer.parseInt(args[i + 1]);
			}
			else if (args[i].equals("--secret"))
			{
				secret = args[i + 1];
			}
			else if (args[i].equals("--data"))
			{
				dataFile = args[i + 1];
			}
		}
		if (secret == null)
		{
			System.err.println("Usage: EconomyServerStub --port PORT --secret SECRET [--data FILE]");
			System.exit(2);
		}
		EconomyServerStub server = start(port, secret, dataFile);
		System.out.println("Stand-in economy server listening at " + server.url());
	}

	// =========================================================================
	// Test API
	// =========================================================================

	public synchronized long getBalance(String zid, String currencyCode)
	{
		return player(zid).balance[mCurrencyCodes.indexOf(currencyCode)];
	}

	public synchronized void setBalance(String zid, String currencyCode, long amount)
	{
		player(zid).balance[mCurrencyCodes.indexOf(currencyCode)] = amount;
	}

	/** 0 when the player has none. */
	public synchronized int getGoodQuantity(String zid, String goodCode)
	{
		Integer quantity = player(zid).inventory.get(goodCode);
		return quantity == null ? 0 : quantity;
	}

	public synchronized void setGoodQuantity(String zid, String goodCode, int quantity)
	{
		player(zid).inventory.put(goodCode, quantity);
	}

	/** The expiry of a timed good, or null. */
	public synchronized Date getGoodExpiry(String zid, String goodCode)
	{
		Long expiry = player(zid).expiries.get(goodCode);
		return expiry == null ? null : new Date(expiry);
	}

	public synchronized int getTrack(String zid)
	{
		return player(zid).track;
	}

	/** {blobKey: {name: value}} as stored. */
	public synchronized JSONObject getCustomAttributes(String zid) throws JSONException
	{
		return new JSONObject(player(zid).customAttributes.toString());
	}

	/** {"yyyy-MM-dd": {counterName: summed value}} as received. */
	public synchronized JSONObject getCounters(String zid) throws JSONException
	{
		return new JSONObject(player(zid).counters.toString());
	}

	public synchronized List<JSONObject> getEvents(String zid)
	{
		return new ArrayList<JSONObject>(player(zid).events);
	}

	/** The virtual transactions applied to the player (coupons, incentives and sent ones). */
	public synchronized List<JSONObject> getTransactions(String zid)
	{
		return new ArrayList<JSONObject>(player(zid).transactions);
	}

	/** The in-app purchases handled for the player, as getTransactionHistory returns them. */
	public synchronized List<JSONObject> getPurchases(String zid)
	{
		return new ArrayList<JSONObject>(player(zid).purchases);
	}

	/** The pending player messages by code, as sent (with their signatures). */
	public synchronized JSONObject getPlayerMessages(String zid) throws JSONException
	{
		JSONObject messages = new JSONObject();
		for (Map.Entry<String, JSONObject> entry : player(zid).messages.entrySet())
		{
			messages.put(entry.getKey(), signedMessage(entry.getKey(), entry.getValue()));
		}
		return messages;
	}

	/**
	 * Queues a player message (date, type, title, message, currency_adjustments,
	 * good_adjustments...). It is signed when sent, unless it already carries
	 * "transaction_verification_signature".
	 */
	public synchronized void addPlayerMessage(String zid, String code, JSONObject message) throws JSONException
	{
		player(zid).messages.put(code, new JSONObject(message.toString()));
	}

	/** The signature the server puts on a player message. */
	private synchronized String signPlayerMessage(String code, JSONObject message) throws JSONException
	{
		return sign(transactionText(code, message.optJSONArray("currency_adjustments"), message.optJSONArray("good_adjustments")));
	}

	/** HMAC-SHA256 of the text with the secret, in lower-case hex. */
	public String sign(String text)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(mSecret.getBytes("UTF-8"), mac.getAlgorithm()));
			byte[] digest = mac.doFinal(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
			{
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Changes one game config value; the config is signed again when sent. */
	public synchronized void setGameConfigValue(String key, Object value) throws JSONException
	{
		mData.getJSONObject("game_config").put(key, value);
	}

	/** Moves the "serverTime" that startup answers by this many milliseconds from this machine's clock. */
	public synchronized void setClockOffset(long millis)
	{
		mClockOffset = millis;
	}

	/** The args of every call received for the method, in order. */
	public synchronized List<JSONObject> getReceivedCalls(String method)
	{
		List<JSONObject> calls = mReceivedCalls.get(method);
		return calls == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(calls);
	}

	public synchronized void clearReceivedCalls()
	{
		mReceivedCalls.clear();
	}

	/**
	 * Answers every batch with a top-level error of this type (such as "auth.sessionExpired")
	 * until called with null.
	 */
	public synchronized void setBatchError(String type, String message) throws JSONException
	{
		mBatchError = type == null ? null : new JSONObject().put("type", type).put("message", message);
	}

	/** Answers every call of the method with this error entry until clearMethodAnswers. */
	public synchronized void setMethodError(String method, int code, String message, JSONObject data) throws JSONException
	{
		mMethodAnswers.put(method, error(code, message, data));
	}

	/** Answers every call of the method with this result until clearMethodAnswers. */
	public synchronized void setMethodResult(String method, JSONObject result) throws JSONException
	{
		mMethodAnswers.put(method, new JSONObject().put("result", result));
	}

	public synchronized void clearMethodAnswers()
	{
		mMethodAnswers.clear();
	}

	// =========================================================================
	// Transport
	// =========================================================================

	private void handleExchange(HttpExchange exchange) throws IOException
	{
		int status = 200;
		JSONObject response;
		try
		{
			// The SDK posts a url-encoded form in the charset its Content-Type names (ISO-8859-1 if none).
			String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			String charset = type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8) : "ISO-8859-1";
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
			String payload = null;
			for (String field : body.split("&"))
			{
				int equals = field.indexOf('=');
				if (equals > 0 && field.substring(0, equals).equals("payload"))
				{
					payload = URLDecoder.decode(field.substring(equals + 1), charset);
				}
			}
			response = answer(new JSONObject(payload));
		}
		catch (Exception e)
		{
			status = 400;
			response = new JSONObject();
			try
			{
				response.put("error", new JSONObject().put("type", "core.badRequest").put("message", String.valueOf(e)));
			}
			catch (JSONException ignored)
			{
			}
		}
		byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > 0)
		{
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	private synchronized JSONObject answer(JSONObject payload) throws JSONException
	{
		if (mBatchError != null)
		{
			return new JSONObject().put("error", mBatchError);
		}
		JSONArray calls = payload.getJSONArray("calls");
		JSONArray answers = new JSONArray();
		for (int i = 0; i < calls.length(); i++)
		{
			JSONObject call = calls.getJSONObject(i);
			String method = call.getString("method");
			JSONObject args = call.optJSONObject("args");
			if (args == null)
			{
				args = new JSONObject();
			}
			if (!mReceivedCalls.containsKey(method))
			{
				mReceivedCalls.put(method, new ArrayList<JSONObject>());
			}
			mReceivedCalls.get(method).add(args);
			answers.put(answerCall(method, args, payload.opt("token")));
		}
		return new JSONObject().put("calls", answers);
	}

	private JSONObject answerCall(String method, JSONObject args, Object token) throws JSONException
	{
		if (mMethodAnswers.containsKey(method))
		{
			return mMethodAnswers.get(method);
		}
		if (!METHODS.contains(method))
		{
			return error(404, "Unknown method " + method, null);
		}
		try
		{
			Player player = findPlayer(args, token);
			JSONObject result;
			if (method.equals("VirtualGoods.getStartupData"))
			{
				result = startupData(player, args);
			}
			else if (method.equals("VirtualGoods.merge"))
			{
				result = merge(player, args);
			}
			else if (method.equals("VirtualGoods.getCatalog"))
			{
				result = catalog();
			}
			else if (method.equals("VirtualGoods.getCurrenciesAndGoods"))
			{
				result = currenciesAndGoods();
			}
			else if (method.equals("VirtualGoods.getUserState"))
			{
				result = playerResult(player);
			}
			else if (method.equals("VirtualGoods.createTransaction"))
			{
				result = createTransaction(player, args);
			}
			else if (method.equals("VirtualGoods.revertTransaction"))
			{
				result = revert(player, args.getJSONObject("revertTransaction"));
			}
			else if (method.equals("VirtualGoods.prepareIncentive"))
			{
				result = prepareIncentive(player, args.getJSONObject("incentive"));
			}
			else if (method.equals("VirtualGoods.setCustomAttributes"))
			{
				result = setCustomAttributes(player, args.getJSONObject("customAttributes"));
			}
			else if (method.equals("VirtualGoods.getCustomAttributes"))
			{
				result = getCustomAttributes(player, args.optString("blobKey", null));
			}
			else if (method.equals("VirtualGoods.setPlayerCounters"))
			{
				result = setCounters(player, args.getJSONObject("playerCounters"));
			}
			else if (method.equals("VirtualGoods.recordEvents"))
			{
				JSONArray events = args.getJSONArray("events");
				for (int i = 0; i < events.length(); i++)
				{
					player.events.add(events.getJSONObject(i));
				}
				result = new JSONObject().put("ok", true);
			}
			else if (method.equals("InAppPurchase.handle"))
			{
				result = handlePurchase(player, purchaseOf(args));
			}
			else if (method.equals("InAppPurchase.finish"))
			{
				result = finishPurchase(player, purchaseOf(args));
			}
			else if (method.equals("InAppPurchase.recordFailure"))
			{
				JSONObject failure = new JSONObject(purchaseOf(args).toString()).put("status", "failed");
				player.purchases.add(failure);
				result = new JSONObject().put("ok", true);
			}
			else if (method.equals("InAppPurchase.screen"))
			{
				result = new JSONObject().put("reject", false);
			}
			else if (method.equals("InAppPurchase.getTransactionHistory"))
			{
				result = purchaseHistory(player);
			}
			else
			{
				// track.logCount: kept in the received calls.
				result = new JSONObject().put("ok", true);
			}
			return new JSONObject().put("result", result);
		}
		catch (Refusal refusal)
		{
			return error(refusal.code, refusal.getMessage(), refusal.data);
		}
		catch (JSONException e)
		{
			return error(400, "Bad arguments: " + e.getMessage(), null);
		}
	}

	private static JSONObject error(int code, String message, JSONObject data) throws JSONException
	{
		JSONObject error = new JSONObject().put("code", code).put("message", message);
		if (data != null)
		{
			error.put("data", data);
		}
		return new JSONObject().put("error", error);
	}

	/**
	 * By the zid in the args, else by the user id in the session token ("snid:user" in a JSON
	 * token, the token itself for a string token). A new user gets a new zid.
	 */
	private Player findPlayer(JSONObject args, Object token) throws Refusal, JSONException
	{
		String zid = args.optString("zid", null);
		if (zid == null)
		{
			String userId = null;
			if (token instanceof JSONObject)
			{
				userId = ((JSONObject) token).optString("userId", null);
			}
			else if (token instanceof String)
			{
				userId = (String) token;
			}
			if (userId == null)
			{
				throw new Refusal(401, "No zid and no session token", null);
			}
			zid = mZidByUserId.get(userId);
			if (zid == null)
			{
				zid = String.valueOf(mNextZid++);
				mZidByUserId.put(userId, zid);
			}
		}
		return player(zid);
	}

	/** The player with this zid, made from the data file's "new_player" when unknown. */
	private Player player(String zid)
	{
		Player player = mPlayers.get(zid);
		if (player == null)
		{
			try
			{
				JSONObject template = mData.getJSONObject("new_player");
				player = new Player();
				player.zid = zid;
				player.balance = ordinalArray(template.optJSONArray("balance"));
				player.realBalance = ordinalArray(template.optJSONArray("real_balance"));
				JSONObject inventory = template.optJSONObject("inventory");
				for (Iterator<String> it = inventory == null ? Collections.<String>emptyIterator() : inventory.keys(); it.hasNext();)
				{
					String good = it.next();
					player.inventory.put(good, inventory.getInt(good));
				}
				player.cohorts = new JSONObject(template.optJSONObject("active_cohorts").toString());
				JSONObject messages = template.optJSONObject("player_messages");
				for (Iterator<String> it = messages == null ? Collections.<String>emptyIterator() : messages.keys(); it.hasNext();)
				{
					String code = it.next();
					player.messages.put(code, new JSONObject(messages.getJSONObject(code).toString()));
				}
			}
			catch (JSONException e)
			{
				throw new IllegalStateException("Bad new_player in the data file", e);
			}
			mPlayers.put(zid, player);
		}
		return player;
	}

	private long[] ordinalArray(JSONArray json)
	{
		long[] values = new long[mCurrencyCodes.size()];
		for (int i = 0; json != null && i < json.length() && i < values.length; i++)
		{
			values[i] = json.optLong(i);
		}
		return values;
	}

	// =========================================================================
	// Methods
	// =========================================================================

	private JSONObject startupData(Player player, JSONObject args) throws JSONException
	{
		JSONArray acknowledged = args.optJSONArray("acknowledgedPlayerMessages");
		for (int i = 0; acknowledged != null && i < acknowledged.length(); i++)
		{
			player.messages.remove(acknowledged.optString(i));
		}
		JSONObject result = catalog();
		JSONObject currenciesAndGoods = currenciesAndGoods();
		result.put("goods", currenciesAndGoods.get("goods"));
		result.put("last_goods_timestamp", currenciesAndGoods.get("last_goods_timestamp"));
		result.put("virtual_currency_config", mData.getJSONObject("virtual_currency_config"));
		JSONObject gameConfig = mData.getJSONObject("game_config");
		result.put("game_config", gameConfig);
		result.put("game_config_signature", sign(gameConfigText(gameConfig)));
		result.put("player", playerJson(player));
		result.put("serverTime", isoDate(System.currentTimeMillis() + mClockOffset));
		return result;
	}

	/** Moves the other account's balances, inventory and messages into this player. */
	private JSONObject merge(Player player, JSONObject args) throws JSONException
	{
		String otherZid = args.optString("otherZid", null);
		if (otherZid == null && args.has("otherPlayerId"))
		{
			otherZid = mZidByUserId.get(args.optString("otherSnid") + ":" + args.getString("otherPlayerId"));
		}
		Player other = otherZid == null ? null : mPlayers.get(otherZid);
		if (other != null && other != player)
		{
			for (int i = 0; i < mCurrencyCodes.size(); i++)
			{
				player.balance[i] += other.balance[i];
				player.realBalance[i] += other.realBalance[i];
			}
			for (Map.Entry<String, Integer> entry : other.inventory.entrySet())
			{
				Integer quantity = player.inventory.get(entry.getKey());
				player.inventory.put(entry.getKey(), (quantity == null ? 0 : quantity) + entry.getValue());
			}
			player.expiries.putAll(other.expiries);
			player.messages.putAll(other.messages);
			mPlayers.remove(otherZid);
		}
		return startupData(player, args);
	}

	private JSONObject catalog() throws JSONException
	{
		JSONObject result = new JSONObject(mData.getJSONObject("catalog").toString());
		result.put("catalog_version", mData.getString("catalog_version"));
		return result;
	}

	private JSONObject currenciesAndGoods() throws JSONException
	{
		JSONObject result = new JSONObject(mData.getJSONObject("virtual_currency_config").toString());
		result.put("goods", mData.getJSONArray("goods"));
		result.put("last_goods_timestamp", mData.getString("last_goods_timestamp"));
		result.put("catalog_version", mData.getString("catalog_version"));
		return result;
	}

	private JSONObject playerResult(Player player) throws JSONException
	{
		return new JSONObject().put("player", playerJson(player)).put("catalog_version", mData.getString("catalog_version"));
	}

	/** The player's data, signed over the text LocalStorage checks. */
	private JSONObject playerJson(Player player) throws JSONException
	{
		dropExpiredGoods(player);
		JSONArray balance = new JSONArray();
		JSONArray realBalance = new JSONArray();
		StringBuilder balanceText = new StringBuilder();
		for (int i = 0; i < player.balance.length; i++)
		{
			balance.put(player.balance[i]);
			realBalance.put(player.realBalance[i]);
			balanceText.append(i == 0 ? "" : ",").append(player.balance[i]);
		}
		JSONObject inventory = new JSONObject();
		StringBuilder inventoryText = new StringBuilder();
		for (Map.Entry<String, Integer> entry : player.inventory.entrySet())
		{
			inventory.put(entry.getKey(), entry.getValue().intValue());
			inventoryText.append(inventoryText.length() == 0 ? "" : ",").append(entry.getKey()).append(",").append(entry.getValue());
		}
		JSONObject expiries = new JSONObject();
		StringBuilder expiriesText = new StringBuilder();
		for (Map.Entry<String, Long> entry : player.expiries.entrySet())
		{
			String date = isoDate(entry.getValue());
			expiries.put(entry.getKey(), date);
			expiriesText.append(expiriesText.length() == 0 ? "" : ",").append(entry.getKey()).append(",").append(date);
		}
		JSONObject messages = new JSONObject();
		for (Map.Entry<String, JSONObject> entry : player.messages.entrySet())
		{
			messages.put(entry.getKey(), signedMessage(entry.getKey(), entry.getValue()));
		}
		JSONObject json = new JSONObject();
		json.put("zid", player.zid);
		json.put("balance", balance);
		json.put("real_balance", realBalance);
		json.put("inventory", inventory);
		json.put("inventory_expiries", expiries);
		json.put("active_cohorts", player.cohorts);
		json.put("track", player.track);
		json.put("balance_signature", sign(balanceText.toString()));
		json.put("inventory_signature", sign(inventoryText.toString()));
		json.put("inventory_expiries_signature", sign(expiriesText.toString()));
		json.put("player_messages", messages);
		return json;
	}

	private JSONObject signedMessage(String code, JSONObject message) throws JSONException
	{
		JSONObject signed = new JSONObject(message.toString());
		if (!signed.has("transaction_verification_signature"))
		{
			signed.put("transaction_verification_signature", signPlayerMessage(code, message));
		}
		return signed;
	}

	private void dropExpiredGoods(Player player)
	{
		long now = System.currentTimeMillis();
		for (Iterator<Map.Entry<String, Long>> it = player.expiries.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<String, Long> entry = it.next();
			if (entry.getValue() <= now)
			{
				player.inventory.remove(entry.getKey());
				it.remove();
			}
		}
	}

	/** A coupon ("coupon_code"), an incentive ("incentive") or a batch of transactions ("transactions"). */
	private JSONObject createTransaction(Player player, JSONObject args) throws JSONException, Refusal
	{
		if (args.has("coupon_code"))
		{
			return applyCoupon(player, args);
		}
		if (args.has("incentive"))
		{
			return applyIncentive(player, args.getJSONObject("incentive"));
		}
		JSONArray transactions = args.getJSONArray("transactions");
		JSONArray answers = new JSONArray();
		for (int i = 0; i < transactions.length(); i++)
		{
			JSONObject transaction = transactions.getJSONObject(i);
			String identifier = transaction.getString("transaction_identifier");
			JSONObject answer = new JSONObject().put("transaction_identifier", identifier);
			try
			{
				receiveTransaction(player, transaction);
				answer.put("ok", true);
			}
			catch (Refusal refusal)
			{
				answer.put("ok", false).put("error_reason", refusal.getMessage());
			}
			answers.put(answer);
		}
		return new JSONObject().put("player", playerJson(player)).put("transactions", answers);
	}

	/**
	 * Checks the digest and applies the transaction. A transfer moves its amounts from the sender
	 * to the receiver; a gift charges the sender, grants the receiver its item and tells the
	 * receiver. A transaction id seen before is accepted again without being applied twice.
	 */
	private void receiveTransaction(Player player, JSONObject transaction) throws JSONException, Refusal
	{
		String identifier = transaction.getString("transaction_identifier");
		for (JSONObject applied : player.transactions)
		{
			if (applied.getString("transaction_identifier").equals(identifier))
			{
				return;
			}
		}
		JSONArray currencies = transaction.optJSONArray("virtual_currency_adjustments");
		JSONArray goods = transaction.optJSONArray("good_adjustments");
		JSONArray goodExpiries = transaction.optJSONArray("good_adjustment_expiries");
		String digest = sign(transactionText(identifier, currencies, goods));
		if (!digest.equalsIgnoreCase(transaction.optString("economy_digest")))
		{
			throw new Refusal(422, "INVALID_ECONOMY_DIGEST", null);
		}
		String receiverZid = transaction.optString("receiver_zid", null);
		boolean transfer = transaction.optBoolean("transfer", false);
		if (receiverZid != null && transfer)
		{
			applyAdjustments(player, currencies, goods, null, -1, false);
			applyAdjustments(player(receiverZid), currencies, goods, goodExpiries, 1, false);
		}
		else
		{
			if (transaction.optString("reason").equals("__sync") || transaction.optString("reason").equals("__migration"))
			{
				// A set transaction: its amounts replace the balances and inventory.
				player.balance = new long[mCurrencyCodes.size()];
				player.inventory.clear();
				player.expiries.clear();
			}
			applyAdjustments(player, currencies, goods, goodExpiries, 1, false);
		}
		// What the receiver gets: a transfer's amounts, or a gift's item times its quantity.
		JSONArray sentCurrencies = transfer ? currencies : null;
		JSONArray sentGoods = transfer ? goods : null;
		JSONObject giftItem = transfer ? null : itemByCode(transaction.optString("item_code"));
		if (receiverZid != null && giftItem != null)
		{
			JSONArray[] gift = itemAdjustments(giftItem, transaction.optInt("quantity", 1));
			sentCurrencies = gift[0];
			sentGoods = gift[1];
			applyAdjustments(player(receiverZid), sentCurrencies, sentGoods, giftItem.optJSONArray("good_adjustment_expiries"), 1, false);
		}
		if (receiverZid != null)
		{
			JSONObject message = new JSONObject();
			message.put("date", isoDate(System.currentTimeMillis()));
			message.put("type", transfer ? "player_transfer" : "player_gift");
			message.put("title", transaction.optString("reason"));
			message.put("message", transaction.optString("reason"));
			message.put("sending_player_snid", 0);
			message.put("sending_player_zid", player.zid);
			message.put("currency_adjustments", sentCurrencies != null ? sentCurrencies : new JSONArray());
			message.put("good_adjustments", sentGoods != null ? sentGoods : new JSONArray());
			player(receiverZid).messages.put(identifier, message);
		}
		player.transactions.add(transaction);
	}

	private JSONObject applyCoupon(Player player, JSONObject args) throws JSONException, Refusal
	{
		String code = args.getString("coupon_code");
		JSONObject coupon = mData.getJSONObject("coupons").optJSONObject(code);
		if (coupon == null)
		{
			throw new Refusal(422, "Invalid coupon code", new JSONObject().put("error_reason", "INVALID_COUPON_CODE"));
		}
		if (player.usedCoupons.contains(code))
		{
			throw new Refusal(422, "Coupon code already used", new JSONObject().put("error_reason", "COUPON_CODE_USED_BY_PLAYER"));
		}
		int uses = mCouponUses.containsKey(code) ? mCouponUses.get(code) : 0;
		if (uses >= coupon.optInt("max_uses", Integer.MAX_VALUE))
		{
			throw new Refusal(422, "Coupon code used up", new JSONObject().put("error_reason", "COUPON_CODE_USED_UP"));
		}
		JSONObject transaction = new JSONObject();
		transaction.put("transaction_identifier", args.getString("transaction_identifier"));
		transaction.put("occurred_at", args.optString("occurred_at", isoDate(System.currentTimeMillis())));
		transaction.put("reason", coupon.optString("reason", "coupon"));
		transaction.put("virtual_currency_adjustments", coupon.optJSONArray("virtual_currency_adjustments"));
		transaction.put("good_adjustments", coupon.optJSONArray("good_adjustments"));
		transaction.put("good_adjustment_expiries", coupon.optJSONArray("good_adjustment_expiries"));
		applyAdjustments(player, coupon.optJSONArray("virtual_currency_adjustments"), coupon.optJSONArray("good_adjustments"),
				coupon.optJSONArray("good_adjustment_expiries"), 1, false);
		player.usedCoupons.add(code);
		mCouponUses.put(code, uses + 1);
		player.transactions.add(transaction);
		return playerResult(player).put("virtual_transaction", transaction);
	}

	private JSONObject prepareIncentive(Player player, JSONObject incentive) throws JSONException
	{
		boolean known = itemBySku(incentive.optString("processor_sku")) != null;
		if (known)
		{
			player.preparedIncentives.add(incentive.getString("processor_sku"));
		}
		return new JSONObject().put("prepared", known);
	}

	/** Grants a prepared incentive item once. */
	private JSONObject applyIncentive(Player player, JSONObject incentive) throws JSONException, Refusal
	{
		String sku = incentive.optString("processor_sku");
		JSONObject item = itemBySku(sku);
		if (item == null)
		{
			throw new Refusal(422, "Unknown incentive " + sku, null);
		}
		if (!player.preparedIncentives.remove(sku))
		{
			throw new Refusal(428, "Incentive not prepared", null);
		}
		applyAdjustments(player, item.optJSONArray("virtual_currency_adjustments"), item.optJSONArray("good_adjustments"),
				item.optJSONArray("good_adjustment_expiries"), 1, false);
		JSONObject transaction = new JSONObject();
		transaction.put("transaction_identifier", "incentive-" + player.transactions.size());
		transaction.put("reason", "incentive");
		transaction.put("virtual_currency_adjustments", item.optJSONArray("virtual_currency_adjustments"));
		transaction.put("good_adjustments", item.optJSONArray("good_adjustments"));
		player.transactions.add(transaction);
		return playerResult(player);
	}

	/**
	 * Undoes the player's transactions on the given track after the given checkpoint, and starts a
	 * new track. Another track is refused with INVALID_TRACK_CHECKPOINT.
	 */
	private JSONObject revert(Player player, JSONObject params) throws JSONException, Refusal
	{
		int track = params.getInt("track");
		int checkpoint = params.getInt("checkpoint");
		if (track != player.track || checkpoint < 0)
		{
			throw new Refusal(422, "Invalid track or checkpoint", new JSONObject().put("code", "INVALID_TRACK_CHECKPOINT"));
		}
		for (Iterator<JSONObject> it = player.transactions.iterator(); it.hasNext();)
		{
			JSONObject transaction = it.next();
			if (transaction.optInt("track", -1) == track && transaction.optInt("checkpoint", -1) > checkpoint)
			{
				applyAdjustments(player, transaction.optJSONArray("virtual_currency_adjustments"),
						transaction.optJSONArray("good_adjustments"), null, -1, true);
				it.remove();
			}
		}
		player.track++;
		return playerResult(player);
	}

	private JSONObject setCustomAttributes(Player player, JSONObject attributes) throws JSONException
	{
		for (Iterator<String> it = attributes.keys(); it.hasNext();)
		{
			String blobKey = it.next();
			JSONObject blob = player.customAttributes.optJSONObject(blobKey);
			if (blob == null)
			{
				blob = new JSONObject();
				player.customAttributes.put(blobKey, blob);
			}
			JSONObject values = attributes.getJSONObject(blobKey);
			for (Iterator<String> names = values.keys(); names.hasNext();)
			{
				String name = names.next();
				blob.put(name, values.get(name));
			}
		}
		return getCustomAttributes(player, null);
	}

	private JSONObject getCustomAttributes(Player player, String blobKey) throws JSONException
	{
		JSONObject attributes = new JSONObject(player.customAttributes.toString());
		if (blobKey != null)
		{
			JSONObject blob = attributes.optJSONObject(blobKey);
			attributes = new JSONObject().put(blobKey, blob == null ? new JSONObject() : blob);
		}
		return new JSONObject().put("custom_attributes", attributes).put("catalog_version", mData.getString("catalog_version"));
	}

	/** Adds the received counters to the player's sums per day and name. */
	private JSONObject setCounters(Player player, JSONObject counters) throws JSONException
	{
		for (Iterator<String> it = counters.keys(); it.hasNext();)
		{
			String day = it.next();
			JSONObject sums = player.counters.optJSONObject(day);
			if (sums == null)
			{
				sums = new JSONObject();
				player.counters.put(day, sums);
			}
			JSONObject values = counters.getJSONObject(day);
			for (Iterator<String> names = values.keys(); names.hasNext();)
			{
				String name = names.next();
				sums.put(name, sums.optInt(name) + values.getInt(name));
			}
		}
		return new JSONObject().put("ok", true);
	}

	/** Takes the purchase body from "purchase", or the args themselves. */
	private static JSONObject purchaseOf(JSONObject args)
	{
		JSONObject purchase = args.optJSONObject("purchase");
		return purchase == null ? args : purchase;
	}

	/**
	 * Grants the item bought with real money (currency to both balances) and answers with the
	 * purchase's economy digest. A purchase without receipt data or of an unknown item is refused;
	 * one already handled is answered again without a second grant.
	 */
	private JSONObject handlePurchase(Player player, JSONObject purchase) throws JSONException, Refusal
	{
		String identifier = purchase.getString("transaction_identifier");
		JSONObject item = itemBySku(purchase.optString("processor_sku"));
		if (item == null)
		{
			item = itemByCode(purchase.optString("item_code"));
		}
		if (item == null)
		{
			throw new Refusal(422, "Unknown item", new JSONObject().put("error_reason", "INVALID_ITEM"));
		}
		// A store sends its receipt as data (Google Play) or as a signed token alone (Amazon).
		if (purchase.optString("receipt_data").length() == 0 && purchase.optString("receipt_signature").length() == 0)
		{
			throw new Refusal(422, "Missing receipt", new JSONObject().put("error_reason", "INVALID_RECEIPT"));
		}
		JSONArray[] adjustments = itemAdjustments(item, purchase.optInt("quantity", 1));
		JSONArray currencies = adjustments[0];
		JSONArray goods = adjustments[1];
		boolean handled = false;
		for (JSONObject row : player.purchases)
		{
			handled |= identifier.equals(row.optString("transaction_identifier")) && !row.has("status");
		}
		if (!handled)
		{
			applyAdjustments(player, currencies, goods, item.optJSONArray("good_adjustment_expiries"), 1, false);
			for (int i = 0; i < currencies.length(); i++)
			{
				player.realBalance[i] += Math.max(0, currencies.getLong(i));
			}
			JSONObject row = new JSONObject();
			row.put("transaction_identifier", identifier);
			row.put("item_code", item.getString("item_code"));
			row.put("occurred_at", isoDate(System.currentTimeMillis()));
			row.put("total_price_amount", purchase.optString("total_price_amount", "0"));
			row.put("total_price_currency_code", purchase.optString("total_price_currency_code", "USD"));
			row.put("localized_total_price_amount", purchase.optString("localized_total_price_amount", purchase.optString("total_price_amount", "0")));
			row.put("localized_total_price_currency_code", purchase.optString("localized_total_price_currency_code", purchase.optString("total_price_currency_code", "USD")));
			if (purchase.has("tracking_id"))
			{
				row.put("tracking_id", purchase.getString("tracking_id"));
			}
			player.purchases.add(row);
		}
		JSONObject result = new JSONObject();
		result.put("transaction_identifier", identifier);
		result.put("economy_digest", sign(transactionText(identifier, currencies, goods)));
		result.put("player", playerJson(player));
		return result;
	}

	/** The item's currency and good adjustments, times the quantity (at least 1). */
	private static JSONArray[] itemAdjustments(JSONObject item, int quantity) throws JSONException
	{
		quantity = Math.max(1, quantity);
		JSONArray currencies = new JSONArray();
		JSONArray itemCurrencies = item.optJSONArray("virtual_currency_adjustments");
		for (int i = 0; itemCurrencies != null && i < itemCurrencies.length(); i++)
		{
			currencies.put(itemCurrencies.getLong(i) * quantity);
		}
		JSONArray goods = new JSONArray();
		JSONArray itemGoods = item.optJSONArray("good_adjustments");
		for (int i = 0; itemGoods != null && i < itemGoods.length(); i++)
		{
			JSONObject good = itemGoods.getJSONObject(i);
			String code = good.keys().next();
			goods.put(new JSONObject().put(code, good.getLong(code) * quantity));
		}
		return new JSONArray[] { currencies, goods };
	}

	private JSONObject finishPurchase(Player player, JSONObject purchase) throws JSONException
	{
		String identifier = purchase.getString("transaction_identifier");
		for (JSONObject row : player.purchases)
		{
			if (identifier.equals(row.optString("transaction_identifier")) && !row.has("status"))
			{
				row.put("finished", true);
			}
		}
		return new JSONObject().put("ok", true);
	}

	private JSONObject purchaseHistory(Player player) throws JSONException
	{
		JSONArray rows = new JSONArray();
		for (JSONObject row : player.purchases)
		{
			if (!row.has("status"))
			{
				rows.put(row);
			}
		}
		return new JSONObject().put("player", new JSONObject().put("transactions", rows));
	}

	// =========================================================================
	// Helpers
	// =========================================================================

	/**
	 * Applies signed amounts times the sign: currencies by ordinal, goods by code, good expiries
	 * in seconds from now. A balance or good going below zero is refused, unless the game config
	 * allows it or force is set, and then nothing is changed.
	 */
	private void applyAdjustments(Player player, JSONArray currencies, JSONArray goods, JSONArray goodExpiries, int sign, boolean force)
			throws JSONException, Refusal
	{
		JSONObject gameConfig = mData.getJSONObject("game_config");
		long[] balance = player.balance.clone();
		for (int i = 0; currencies != null && i < currencies.length() && i < balance.length; i++)
		{
			balance[i] += sign * currencies.getLong(i);
			if (balance[i] < 0 && !force && !gameConfig.optBoolean("allow_negative_balances"))
			{
				throw new Refusal(422, "INSUFFICIENT_CURRENCY", null);
			}
		}
		TreeMap<String, Integer> inventory = new TreeMap<String, Integer>(player.inventory);
		for (int i = 0; goods != null && i < goods.length(); i++)
		{
			JSONObject good = goods.getJSONObject(i);
			for (Iterator<String> it = good.keys(); it.hasNext();)
			{
				String code = it.next();
				JSONObject detail = good.optJSONObject(code);
				long quantity = detail == null ? good.getLong(code) : detail.getLong("qty");
				Integer held = inventory.get(code);
				int now = (held == null ? 0 : held) + (int) (sign * quantity);
				if (now < 0 && !force && !gameConfig.optBoolean("allow_negative_goods"))
				{
					throw new Refusal(422, "INSUFFICIENT_GOODS", null);
				}
				inventory.put(code, now);
			}
		}
		player.balance = balance;
		for (Map.Entry<String, Integer> entry : inventory.entrySet())
		{
			if (entry.getValue() == 0)
			{
				player.inventory.remove(entry.getKey());
				player.expiries.remove(entry.getKey());
			}
			else
			{
				player.inventory.put(entry.getKey(), entry.getValue());
			}
		}
		for (int i = 0; goodExpiries != null && i < goodExpiries.length(); i++)
		{
			JSONObject expiry = goodExpiries.getJSONObject(i);
			for (Iterator<String> it = expiry.keys(); it.hasNext();)
			{
				String code = it.next();
				if (player.inventory.containsKey(code))
				{
					// Whole seconds, so the date text keeps the value.
					player.expiries.put(code, (System.currentTimeMillis() / 1000 + expiry.getLong(code)) * 1000);
				}
			}
		}
	}

	/**
	 * The signed text of a transaction or player message: the identifier, then "|c:code=amount"
	 * and "|g:code=amount" for each non-zero adjustment, sorted.
	 */
	private String transactionText(String identifier, JSONArray currencies, JSONArray goods) throws JSONException
	{
		List<String> tokens = new ArrayList<String>();
		for (int i = 0; currencies != null && i < currencies.length() && i < mCurrencyCodes.size(); i++)
		{
			if (currencies.getLong(i) != 0)
			{
				tokens.add("c:" + mCurrencyCodes.get(i) + "=" + currencies.getLong(i));
			}
		}
		for (int i = 0; goods != null && i < goods.length(); i++)
		{
			JSONObject good = goods.getJSONObject(i);
			for (Iterator<String> it = good.keys(); it.hasNext();)
			{
				String code = it.next();
				JSONObject detail = good.optJSONObject(code);
				long quantity = detail == null ? good.getLong(code) : detail.getLong("qty");
				if (quantity != 0)
				{
					tokens.add("g:" + code + "=" + quantity);
				}
			}
		}
		Collections.sort(tokens);
		StringBuilder text = new StringBuilder(identifier);
		for (String token : tokens)
		{
			text.append("|").append(token);
		}
		return text.toString();
	}

	/** Sorted keys, each followed by its value, joined by commas, as LocalStorage checks it. */
	private static String gameConfigText(JSONObject gameConfig) throws JSONException
	{
		List<String> keys = new ArrayList<String>();
		for (Iterator<String> it = gameConfig.keys(); it.hasNext();)
		{
			keys.add(it.next());
		}
		Collections.sort(keys);
		StringBuilder text = new StringBuilder();
		for (String key : keys)
		{
			text.append(text.length() == 0 ? "" : ",").append(key).append(",").append(gameConfig.get(key));
		}
		return text.toString();
	}

	private JSONObject itemBySku(String sku) throws JSONException
	{
		return findItem("processor_sku", sku);
	}

	private JSONObject itemByCode(String code) throws JSONException
	{
		return findItem("item_code", code);
	}

	private JSONObject findItem(String key, String value) throws JSONException
	{
		JSONArray items = mData.getJSONObject("catalog").getJSONArray("original_items");
		for (int i = 0; value != null && value.length() > 0 && i < items.length(); i++)
		{
			if (value.equals(items.getJSONObject(i).optString(key)))
			{
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	/** UTC ISO 8601 to the second, such as "2026-12-15T23:42:01Z". */
	private static String isoDate(long millis)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}
}
