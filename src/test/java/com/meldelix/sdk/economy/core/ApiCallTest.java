/*
 * Checks ApiCall against a real HTTP server on the loopback interface that records the posted form
 * fields in mForm and answers with mStatus and mResponse. Each test sets the answer fields first,
 * then runs execute() and inspects both the decoded request and the TaskResult. The shared
 * EconomyConfiguration is pointed at this server before each test and reset afterwards, and Events
 * listeners are cleared, so no test leaks state into the next. The last test covers
 * serialize/deserialize and its version check.
 */
package com.meldelix.sdk.economy.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiCallTest {

	/**
	 * Started fresh in startServer and stopped in stopServer, so each test gets its own port.
	 */
	private HttpServer mServer;
	/**
	 * Filled by the server handler with every url-decoded form field of the last request; a later
	 * request overwrites keys of the same name.
	 */
	private final Map<String, String> mForm = new HashMap<String, String>();
	/**
	 * HTTP status the handler answers with; only the 503 test changes it from 200.
	 */
	private int mStatus = 200;
	/**
	 * Must be set before execute() runs, because the handler calls getBytes on it for every
	 * request.
	 */
	private String mResponse;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress() below;
		// backlog 0 takes the system default.
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", exchange -> {
			// ISO-8859-1 maps each byte to one char, so the percent-encoded body survives
			// unchanged before URLDecoder turns it into UTF-8 text.
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			for (String field : body.split("&")) {
				// The limit of 2 keeps any '=' inside a value, such as in the JSON payload, as
				// part of that value.
				String[] pair = field.split("=", 2);
				mForm.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
			}
			byte[] answer = mResponse.getBytes(StandardCharsets.UTF_8);
			// The declared length is the exact byte count of the UTF-8 answer, so the client reads
			// the whole body.
			exchange.sendResponseHeaders(mStatus, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		mServer.start();
		EconomyConfiguration.sharedConfiguration().setOverrideApiUrl("http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort() + "/");
	}

	@After
	public void stopServer() {
		mServer.stop(0);
		// The configuration is a shared instance, so its override URL would otherwise stay pointed
		// at a stopped server for later tests.
		EconomyConfiguration.sharedConfiguration().onDestroy();
		Events.INSTANCE.removeAllListeners();
	}

	@Test
	public void sendsTheBatchAndYieldsItsOwnEntry() throws Exception {
		// The server wraps per-call answers in a "calls" array; execute() must hand back entry 0
		// itself, which is why "result" is read off the returned object.
		mResponse = "{\"calls\":[{\"result\":{\"n\":7}}]}";
		Session session = new Session(Session.SOCIAL_NETWORK_ID_ANONYMOUS, "z1", "u1", "tok", 0);
		TaskResult<JSONObject> result = new ApiCall("A.b", new JSONObject("{\"x\":1}"), session).execute();

		// The protocol version travels as its own form field next to the JSON payload.
		assertEquals("1.2", mForm.get("version"));
		JSONObject payload = new JSONObject(mForm.get("payload"));
		assertEquals("tok", payload.getString("token"));
		JSONObject call = payload.getJSONArray("calls").getJSONObject(0);
		assertEquals("A.b", call.getString("method"));
		assertEquals(1, call.getJSONObject("args").getInt("x"));
		assertNull(result.getError());
		assertEquals(7, result.getResult().getJSONObject("result").getInt("n"));
	}

	@Test
	public void apiErrorsAndExpiredSessions() throws Exception {
		final List<Object> expired = new ArrayList<Object>();
		// Records the data of every SESSION_EXPIRED event, so the test can see both how often it
		// fired and with which object.
		Events.INSTANCE.addListener((type, data) -> {
			if (type == Events.EventType.SESSION_EXPIRED) {
				expired.add(data);
			}
		});
		Session session = new Session(Session.SOCIAL_NETWORK_ID_ANONYMOUS, "z1", "u1", "tok", 0);

		// An ordinary API error fills the error with the API domain but leaves the session alone
		// and fires no event.
		mResponse = "{\"error\":{\"type\":\"core.badArgs\",\"message\":\"no\"}}";
		TaskResult<JSONObject> result = new ApiCall("A.b", null, session).execute();
		assertEquals(MeldelixError.Domain.API, result.getError().getDomain());
		assertEquals(0, expired.size());

		// Only this error type makes execute() invalidate the session and publish it, which the
		// next asserts check.
		mResponse = "{\"error\":{\"type\":\"auth.sessionExpired\",\"message\":\"old\"}}";
		result = new ApiCall("A.b", null, session).execute();
		assertEquals(MeldelixError.Domain.API, result.getError().getDomain());
		assertFalse(session.isValid());
		assertEquals(1, expired.size());
		// The event carries the very Session passed to ApiCall, not a copy.
		assertSame(session, expired.get(0));
	}

	@Test
	public void non2xxStatusIsAnHttpError() throws Exception {
		mStatus = 503;
		mResponse = "down";
		// A null session is accepted; the call still goes out and fails only on the status.
		TaskResult<JSONObject> result = new ApiCall("A.b", null, null).execute();
		assertEquals(MeldelixError.Domain.HTTP, result.getError().getDomain());
		// The HTTP status itself becomes the error code, and no result is returned alongside the
		// error.
		assertEquals(503, result.getError().getCode());
		assertNull(result.getResult());
	}

	@Test
	public void serializationKeepsContentAndRefusesOtherVersions() throws Exception {
		Session session = new Session(Session.SOCIAL_NETWORK_ID_FACEBOOK, "z1", "u1", "tok", 99);
		ApiCall call = new ApiCall("A.b", new JSONObject("{\"x\":1}"), session);

		ApiCall copy = ApiCall.deserialize(call.serialize());
		assertEquals("A.b", copy.getMethod());
		assertEquals(1, copy.getParameters().getInt("x"));
		// Session equality alone is not enough, so the token's text is compared separately on the
		// next line.
		assertEquals(session, copy.getUserSession());
		assertEquals(session.getApiToken().toString(), copy.getUserSession().getApiToken().toString());

		// ApiToken also serializes on its own, outside an ApiCall.
		ApiToken token = (ApiToken) SerializationUtils.deserialize(SerializationUtils.serialize(new ApiToken("plain")));
		assertEquals("plain", token.toString());

		// The version is the first int of ApiCall's own block data (TC_BLOCKDATA, length 4); 2 is refused.
		byte[] bytes = call.serialize();
		int at = indexOf(bytes, new byte[] {0x77, 4, 0, 0, 0, 1});
		// Offset 5 is the last byte of the big-endian version int that follows the marker and
		// length, so this turns version 1 into 2.
		bytes[at + 5] = 2;
		assertNull(ApiCall.deserialize(bytes));
		// A fresh serialization still loads, so the null above comes from the altered version
		// alone.
		assertNotNull(ApiCall.deserialize(call.serialize()));
	}

	/**
	 * Brute-force search that returns the start of the first match of part in data, or -1 when
	 * none fits.
	 */
	private static int indexOf(byte[] data, byte[] part) {
		for (int i = 0; i + part.length <= data.length; i++) {
			byte[] window = new byte[part.length];
			System.arraycopy(data, i, window, 0, part.length);
			if (java.util.Arrays.equals(window, part)) {
				return i;
			}
		}
		return -1;
	}
}
