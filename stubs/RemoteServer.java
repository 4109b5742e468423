/*
 * Stand-in for the remote application at the `url` of config.properties: that server is another
 * product and can't be had here. JDK only; start it from the project root with
 * `java stubs/RemoteServer.java`. It listens on localhost at the port of that url.
 *   /check.url    checks the posted username and password against stubs/users.properties
 *   /gezEntry.url answers, as JSON, the fields it received, with `params` decrypted
 *                 (Triple DES under config.properties' secretKey, hex, as DESUtils writes it)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class RemoteServer {
	private static Properties config = load("src/main/resources/config.properties");
	private static Properties users = load("stubs/users.properties");

	public static void main(String[] args) throws IOException {
		int port = URI.create(config.getProperty("url")).getPort();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/check.url", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> fields = fields(exchange);
				String username = fields.get("username");
				String password = users.getProperty(String.valueOf(username));
				if (password != null && password.equals(fields.get("password"))) {
					answer(exchange, "{\"status\":\"success\",\"username\":" + quote(username) + "}");
				} else {
					answer(exchange, "{\"status\":\"fail\",\"msg\":" + quote("用户名或密码错误") + "}");
				}
			}
		});
		server.createContext("/gezEntry.url", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				StringBuilder json = new StringBuilder("{");
				for (Map.Entry<String, String> field : fields(exchange).entrySet()) {
					json.append(json.length() > 1 ? "," : "").append(quote(field.getKey())).append(':');
					json.append("params".equals(field.getKey()) ? decrypt(field.getValue()) : quote(field.getValue()));
				}
				answer(exchange, json.append('}').toString());
			}
		});
		server.start();
		System.out.println("Remote server stand-in listening on " + config.getProperty("url"));
	}

	private static Properties load(String file) {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			throw new RuntimeException("cannot read " + file + " (start from the project root)", e);
		}
		return properties;
	}

	// The fields of the query (GET) or of the form body (POST).
	private static Map<String, String> fields(HttpExchange exchange) throws IOException {
		String text = exchange.getRequestURI().getRawQuery();
		if ("POST".equals(exchange.getRequestMethod())) {
			text = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		}
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue[0].length() > 0) {
				fields.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
			}
		}
		return fields;
	}

	private static String decrypt(String hex) {
		try {
			byte[] data = new byte[hex.length() / 2];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			DESedeKeySpec spec = new DESedeKeySpec(config.getProperty("secretKey").getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("DESede");
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(spec));
			return new String(cipher.doFinal(data), "UTF-8");
		} catch (Exception e) {
			return quote("cannot decrypt params: " + e);
		}
	}

	private static String quote(String value) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : value.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < ' ') {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append('"').toString();
	}

	private static void answer(HttpExchange exchange, String json) throws IOException {
		byte[] body = json.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
