/*
 * Runs the webapp under src/main/webapp in embedded Jetty on a free port and drives it over HTTP
 * with commons-httpclient. The /entry path is checked for signed secInfo, privilege, session user
 * name and the self-submitting form it answers with; /page drives GezEntry from a servlet, and
 * EntryServlet.executeGezEntry is called directly. Tests change ConfigUtils' static fields by
 * reflection through set, and reloadConfig restores them after each test. Helpers sign values,
 * read the form fields back out of the HTML and decrypt params with the configured secret key, the
 * inverse of DESUtils.encrypt.
 */
package com.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.customer.config.ConfigUtils;
import com.customer.entry.GezEntry;
import com.customer.interfaces.IPrivilege;
import com.customer.security.DESUtils;
import com.customer.security.SecInfoUtils;
import com.customer.servlet.EntryServlet;
import com.customer.utils.Base64Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web application of src/main/webapp in an embedded Jetty, with /page standing in for a customer's page.
 */
public class SecurityWebTest {
	/**
	 * Body /entry returns when secInfo is absent, does not match the values, is too old or cannot
	 * be read.
	 */
	private static final String DENIED = "无权访问此页面！";
	private static Server server;
	/**
	 * Filled in by start, since the port is chosen only when Jetty starts.
	 */
	private static String base;

	/** A customer's page: calls GezEntry as example.jsp does. */
	public static class PageServlet extends HttpServlet {
		/**
		 * With action=check it prints GezEntry.check's JSON; otherwise every parameter except
		 * patternID goes into params and entry() runs. ServletException is wrapped because this
		 * override declares only IOException.
		 */
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
			// Must run before the first getParameter, or the UTF-8 body, including Chinese values,
			// is decoded with the container's default charset.
			request.setCharacterEncoding("utf-8");
			response.setCharacterEncoding("utf-8");
			if ("check".equals(request.getParameter("action"))) {
				JSONObject result = new GezEntry(request, response).check(request.getParameter("username"), request.getParameter("password"));
				response.getWriter().print(result);
				return;
			}
			Map<String, String> params = new HashMap<String, String>();
			Enumeration<String> names = request.getParameterNames();
			while (names.hasMoreElements()) {
				String name = names.nextElement();
				// For a repeated name only its first value is kept.
				params.put(name, request.getParameter(name));
			}
			// patternID goes in as the first argument instead; gezEntryFromPageKeepsValues still
			// finds it in the encrypted JSON.
			params.remove("patternID");
			try {
				new GezEntry(request.getParameter("patternID"), params, request, response).entry();
			} catch (javax.servlet.ServletException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Privilege check that denies every request; entryChecksConfiguredPrivilege writes its binary
	 * name, com.customer.SecurityWebTest$Refuse, into privilegeInterface.
	 */
	public static class Refuse implements IPrivilege {
		public boolean getPrivValue(HttpServletRequest request) {
			return false;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		server = new Server(0);
		// The resource base is a relative path, so the tests must run with the project root as
		// working directory.
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		context.addServlet(PageServlet.class, "/page");
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@After
	public void reloadConfig() {
		// Undoes what set and the temporary config file did, so one test's settings never reach
		// the next.
		ConfigUtils.loadConfigProperties();
	}

	@Test
	public void entryAnswersFormWithEncryptedParams() throws Exception {
		Map<String, String> params = new TreeMap<String, String>();
		params.put("v3", "1");// "v3" shares a HashMap bucket with "userId": the signed text must not hang on insertion order
		params.put("b", "二");
		// The signature covers v3 and b only; patternID is sent unsigned and the request still
		// passes.
		String body = post(new HttpClient(), "/entry", "patternID", "p1", "v3", "1", "b", "二", "secInfo", SecInfoUtils.generate(null, params));
		// The action is the configured url plus /gezEntry.url, and the page submits itself by
		// script.
		assertTrue(body, body.contains("action='http://localhost:8090/gezEntry.url'"));
		assertTrue(body.contains("document.getElementById('url').submit();"));
		Map<String, String> fields = formFields(body);
		// With encryption on, the form carries nothing but the params field.
		assertEquals(1, fields.size());
		JSONObject sent = new JSONObject(decrypt(fields.get("params")));
		assertEquals("p1", sent.getString("patternID"));
		assertEquals("1", sent.getString("v3"));
		assertEquals("二", sent.getString("b"));
		assertTrue(sent.has("callTime"));
		// callTime is added and secInfo removed before encryption.
		assertFalse(sent.has("secInfo"));
	}

	@Test
	public void entryRefusesBadSecInfo() throws Exception {
		HttpClient client = new HttpClient();
		// The first call has no secInfo; the second sends a=2 under a signature made for a=1.
		assertEquals(DENIED, post(client, "/entry", "patternID", "p1", "a", "1"));
		assertEquals(DENIED, post(client, "/entry", "patternID", "p1", "a", "2", "secInfo", signedA()));
		long minute = 60 * 1000L;
		// 119 minutes is accepted and 122 refused, so the allowed age lies between these two.
		assertFalse(DENIED.equals(post(client, "/entry", "patternID", "p1", "a", "1", "secInfo", signedAt(System.currentTimeMillis() - 119 * minute))));
		assertEquals(DENIED, post(client, "/entry", "patternID", "p1", "a", "1", "secInfo", signedAt(System.currentTimeMillis() - 122 * minute)));
		// Has the separator and a hex first part, but the second part is not Base64.
		assertEquals(DENIED, post(client, "/entry", "patternID", "p1", "a", "1", "secInfo", "0A1B-_-not base64!"));
	}

	@Test
	public void entryWithoutEncryptionSendsFieldsInPlain() throws Exception {
		set("encryptEnable", false);
		// With encryption off, each value is its own plain form field and no params field appears.
		Map<String, String> fields = formFields(post(new HttpClient(), "/entry", "patternID", "p1", "a", "1", "secInfo", signedA()));
		assertEquals("p1", fields.get("patternID"));
		assertEquals("1", fields.get("a"));
		assertTrue(fields.containsKey("callTime"));
		assertFalse(fields.containsKey("params"));
	}

	@Test
	public void entryChecksConfiguredPrivilege() throws Exception {
		set("privilegeInterface", Refuse.class.getName());
		// A valid secInfo with a refusing privilege gives its own message, not DENIED.
		assertEquals("此用户不具备操作该资源的权限！", post(new HttpClient(), "/entry", "patternID", "p1", "a", "1", "secInfo", signedA()));
	}

	@Test
	public void userNameIsKeptInSession() throws Exception {
		HttpClient client = new HttpClient();
		// These two patternIDs need no secInfo; the name lives in the HTTP session, which the
		// client's kept cookie reaches again.
		assertEquals("success", new JSONObject(post(client, "/entry", "patternID", "_setGezUserName_", "username", "张三")).getString("status"));
		JSONObject got = new JSONObject(post(client, "/entry", "patternID", "_getGezUserName_"));
		assertEquals("success", got.getString("status"));
		assertEquals("张三", got.getString("username"));
		JSONObject missing = new JSONObject(post(client, "/entry", "patternID", "_setGezUserName_"));
		assertEquals("fail", missing.getString("status"));
		assertEquals("没有接受到username参数", missing.getString("msg"));
		// A new client has no session cookie, so no name is found.
		assertEquals("fail", new JSONObject(post(new HttpClient(), "/entry", "patternID", "_getGezUserName_")).getString("status"));
	}

	@Test
	public void gezEntryFromPageKeepsValues() throws Exception {
		// Name and value pairs, with ~, >, & and = and Chinese text, that must come back unchanged
		// in the encrypted JSON.
		String[] values = {"v1", "a~b~c~d", "v2", "x>y>z>", "v3", "a&b=c", "name", "张三李四"};
		// patternID p2 first, then the eight entries of values: ten strings in all.
		String[] request = new String[values.length + 2];
		request[0] = "patternID";
		request[1] = "p2";
		System.arraycopy(values, 0, request, 2, values.length);
		String body = post(new HttpClient(), "/page", request);
		assertTrue(body, body.contains("/gezEntry.url"));
		JSONObject sent = new JSONObject(decrypt(formFields(body).get("params")));
		assertEquals("p2", sent.getString("patternID"));
		for (int i = 0; i < values.length; i += 2) {
			assertEquals(values[i + 1], sent.getString(values[i]));
		}
	}

	@Test
	public void checkAsksRemoteServer() throws Exception {
		// A JDK server on a free port plays the configured url; its /check.url answers success
		// only when the body contains password=secret, and echoes the decoded username.
		HttpServer remote = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		remote.createContext("/check.url", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The \A delimiter makes the whole body one token.
				String form = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
				// If no username field is present the pattern does not match and the whole form is
				// kept.
				String username = URLDecoder.decode(form.replaceAll(".*username=([^&]*).*", "$1"), "UTF-8");
				String status = form.contains("password=secret") ? "success" : "fail";
				byte[] answer = new JSONObject().put("status", status).put("username", username).toString().getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
				exchange.sendResponseHeaders(200, answer.length);
				OutputStream out = exchange.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		remote.start();
		try {
			set("url", "http://localhost:" + remote.getAddress().getPort());
			HttpClient client = new HttpClient();
			JSONObject answer = new JSONObject(post(client, "/page", "action", "check", "username", "zhangsan", "password", "secret"));
			assertEquals("success", answer.getString("status"));
			assertEquals("zhangsan", answer.getString("username"));
			// A Chinese name survives the round trip, so UTF-8 holds in both directions.
			assertEquals("张三", new JSONObject(post(new HttpClient(), "/page", "action", "check", "username", "张三", "password", "secret")).getString("username"));
			// A successful check stores the name in the session of the same client, as
			// _getGezUserName_ shows.
			assertEquals("zhangsan", new JSONObject(post(client, "/entry", "patternID", "_getGezUserName_")).getString("username"));
			assertEquals("fail", new JSONObject(post(client, "/page", "action", "check", "username", "zhangsan", "password", "wrong")).getString("status"));
		} finally {
			remote.stop(0);
		}
		// A port just released by a closed socket, so the connection is expected to fail and check
		// to give null.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		set("url", "http://localhost:" + closed.getLocalPort());
		assertNull(new GezEntry(null, null).check("zhangsan", "secret"));
	}

	@Test
	public void executeGezEntryGivesEncryptedParams() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("k", "v");
		// The returned JSON holds status, url, params (patternID in plain plus the encrypted
		// params) and href.
		JSONObject result = EntryServlet.executeGezEntry("p3", "u1", params);
		assertEquals("success", result.getString("status"));
		assertTrue(result.getString("url").endsWith("/gezEntry.url"));
		JSONObject fields = result.getJSONObject("params");
		assertEquals("p3", fields.getString("patternID"));
		JSONObject sent = new JSONObject(decrypt(fields.getString("params")));
		assertEquals("p3", sent.getString("patternID"));
		assertEquals("u1", sent.getString("username"));
		assertEquals("v", sent.getString("k"));
		assertTrue(sent.has("callTime"));
		// Unlike the /entry form, the secInfo stays inside the encrypted values.
		assertTrue(sent.getString("secInfo").contains("-_-"));
		assertHrefCarries(result);
		// a config.properties without secretKey: no fixed key may sign or encrypt in its place
		File dir = Files.createTempDirectory("config").toFile();
		Files.write(new File(dir, "config.properties").toPath(), "url=http://localhost:8090\n".getBytes("UTF-8"));
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// A null parent leaves only the bootstrap loader, so the temporary directory is the only
		// source of config.properties.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {dir.toURI().toURL()}, null));
		try {
			ConfigUtils.loadConfigProperties();
		} finally {
			// Restored in finally so reloadConfig and later tests read the normal
			// config.properties.
			Thread.currentThread().setContextClassLoader(loader);
		}
		assertEquals("error", EntryServlet.executeGezEntry("p3", "u1", params).getString("status"));
	}

	@Test
	public void executeGezEntryHrefEncodesPlainValues() throws Exception {
		set("encryptEnable", false);
		Map<String, String> params = new HashMap<String, String>();
		// Holds +, &, =, a space and Chinese, all of which must be percent-encoded in href.
		params.put("k", "a+b&c=d 中文");
		JSONObject result = EntryServlet.executeGezEntry("p3", "u1", params);
		assertEquals("a+b&c=d 中文", result.getJSONObject("params").getString("k"));
		assertHrefCarries(result);
	}

	/**
	 * Splits href at its first ? and checks that the address is url and that each name=value pair
	 * decodes to the field of that name, with as many pairs as fields. A raw + would decode to a
	 * space, so "a+b" must appear as a%2Bb.
	 */
	private static void assertHrefCarries(JSONObject result) throws Exception {
		String[] href = result.getString("href").split("\\?", 2);
		assertEquals(result.getString("url"), href[0]);
		JSONObject fields = result.getJSONObject("params");
		String[] pairs = href[1].split("&");
		assertEquals(fields.length(), pairs.length);
		for (String pair : pairs) {
			String[] nameValue = pair.split("=", 2);
			assertEquals(fields.getString(nameValue[0]), URLDecoder.decode(nameValue[1], "UTF-8"));
		}
	}

	/**
	 * Signs the single pair a=1 with SecInfoUtils.generate, passing null as its first argument.
	 */
	private static String signedA() {
		Map<String, String> params = new TreeMap<String, String>();
		params.put("a", "1");
		return SecInfoUtils.generate(null, params);
	}

	/**
	 * Builds a secInfo by hand so its time can be set: the JSON of a, userId and secTime is
	 * encrypted with the secret key, the hex text is hashed with MD5, and its 16 bytes become 32
	 * hex characters, then "-_-" and the JSON in Base64.
	 */
	private static String signedAt(long secTime) throws Exception {
		Map<String, String> map = new TreeMap<String, String>();
		map.put("a", "1");
		map.put("userId", "");
		map.put("secTime", String.valueOf(secTime));
		String json = new JSONObject(map).toString();
		byte[] digest = MessageDigest.getInstance("MD5").digest(DESUtils.encrypt(json, ConfigUtils.getSecretKey()).getBytes());
		return DESUtils.byte2hex(digest) + "-_-" + Base64Util.Base64Encode(json);
	}

	/**
	 * Writes a private static field of ConfigUtils; a Boolean is unboxed for a boolean field.
	 * reloadConfig puts the configured value back.
	 */
	private static void set(String name, Object value) throws Exception {
		Field field = ConfigUtils.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Takes names and values in alternating order; an odd count fails on the missing value. Every
	 * answer, denials included, must come with status 200.
	 */
	private static String post(HttpClient client, String path, String... nameValues) throws IOException {
		PostMethod post = new PostMethod(base + path);
		post.getParams().setContentCharset("UTF-8");
		for (int i = 0; i < nameValues.length; i += 2) {
			post.addParameter(nameValues[i], nameValues[i + 1]);
		}
		assertEquals(200, client.executeMethod(post));
		return post.getResponseBodyAsString();
	}

	/**
	 * Reads name='…' value='…' pairs from the HTML; a value with a single quote is not matched,
	 * and a repeated name keeps its last value.
	 */
	private static Map<String, String> formFields(String body) {
		Map<String, String> fields = new HashMap<String, String>();
		Matcher m = Pattern.compile("name='([^']*)' value='([^']*)'").matcher(body);
		while (m.find()) {
			fields.put(m.group(1), m.group(2));
		}
		return fields;
	}

	private static String decrypt(String hex) throws Exception {
		// Two hex characters per byte: "0A" gives 10 and "FF" gives 255, cast to -1; with an odd
		// length the last character is dropped.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		Cipher cipher = Cipher.getInstance("DESede");
		DESedeKeySpec spec = new DESedeKeySpec(ConfigUtils.getSecretKey().getBytes("UTF-8"));
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(spec));
		return new String(cipher.doFinal(data), "UTF-8");
	}
}
