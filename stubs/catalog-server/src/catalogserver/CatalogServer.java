/*
 * Stand-in for the catalogue service, which can't be had here: a small HTTP server on loopback
 * that answers getCatalogs, getImage and update under /api/v1/ from a data file of catalogues
 * (catalogs.json beside this folder). It reads the file on every request, so editing it changes
 * the answers. Images are plain solid-colour PNGs computed from the image's name and size.
 *
 * Run on its own: java stubs/catalog-server/src/catalogserver/CatalogServer.java [port] [data file]
 */
package catalogserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class CatalogServer {

	private final HttpServer server;
	private final Path dataFile;

	public CatalogServer(int port, Path dataFile) throws IOException {
		this.dataFile = dataFile;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/v1/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** The base URL the app takes as fovea.baseUrl. */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/catalog-server/catalogs.json");
		CatalogServer server = new CatalogServer(port, data);
		System.out.println("Catalogue service stand-in at " + server.baseUrl());
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String call = path.substring(path.lastIndexOf('/') + 1);
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			List<Object> catalogs = list(object(Json.parse(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8))).get("catalogs"));
			if (call.equals("getCatalogs")) {
				getCatalogs(exchange, catalogs, query);
			} else if (call.equals("getImage")) {
				getImage(exchange, catalogs, query);
			} else if (call.equals("update")) {
				update(exchange, catalogs, query);
			} else {
				error(exchange, 404, "Okänt anrop: " + call);
			}
		} catch (RuntimeException e) {
			error(exchange, 500, String.valueOf(e.getMessage()));
		}
	}

	private void getCatalogs(HttpExchange exchange, List<Object> catalogs, Map<String, String> query) throws IOException {
		List<Object> found = new ArrayList<Object>();
		for (Object item : catalogs) {
			Map<String, Object> catalog = object(item);
			// A catalogue's purchase code is its id.
			boolean byCode = query.containsKey("buycode") && query.get("buycode").equals(catalog.get("catalogId"));
			boolean byTransaction = query.containsKey("transaction") && query.get("transaction").equals(catalog.get("transactionId"));
			Map<String, Object> login = object(catalog.get("login"));
			boolean byLogin = login != null && query.containsKey("user")
					&& query.get("user").equals(login.get("user")) && query.get("pass").equals(login.get("pass"));
			if (byCode || byTransaction || byLogin) {
				Map<String, Object> data = new LinkedHashMap<String, Object>();
				data.put("catalogId", catalog.get("catalogId"));
				data.put("title", catalog.get("title"));
				data.put("transactionId", catalog.get("transactionId"));
				data.put("schools", catalog.get("schools"));
				found.add(data);
			}
		}
		if (found.isEmpty()) {
			error(exchange, 404, "Koden finns inte. Kontrollera koden och försök igen.");
			return;
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("status", "ok");
		answer.put("catalogData", found);
		send(exchange, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
	}

	private void getImage(HttpExchange exchange, List<Object> catalogs, Map<String, String> query) throws IOException {
		Map<String, Object> catalog = find(catalogs, query.get("catalogId"));
		String name = query.get("name");
		String size = query.get("size");
		if (catalog == null || name == null || size == null || !(name.equals("cover.jpg") || images(catalog).containsKey(name))) {
			error(exchange, 404, "Bilden finns inte: " + name);
			return;
		}
		boolean thumbnail = size.startsWith("thumbnail-");
		double scale = densityScale(thumbnail ? size.substring("thumbnail-".length()) : size);
		int width = (int) Math.round((thumbnail ? 80 : 320) * scale);
		int height = (int) Math.round((thumbnail ? 60 : 240) * scale);
		send(exchange, 200, "image/png", solidPng(width, height, name.hashCode() | 0xFF000000));
	}

	private void update(HttpExchange exchange, List<Object> catalogs, Map<String, String> query) throws IOException {
		Map<String, Object> catalog = find(catalogs, query.get("catalogId"));
		if (catalog == null || query.get("lastUpdated") == null) {
			error(exchange, 404, "Katalogen finns inte");
			return;
		}
		long lastUpdated = Long.parseLong(query.get("lastUpdated"));
		List<Object> updatedImages = new ArrayList<Object>();
		for (Map.Entry<String, Long> image : images(catalog).entrySet()) {
			if (image.getValue() > lastUpdated) {
				updatedImages.add(image.getKey());
			}
		}
		Map<String, Object> updated = new LinkedHashMap<String, Object>();
		updated.put("catalogUpdated", number(catalog.get("changed")) > lastUpdated);
		updated.put("updatedImages", updatedImages);
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("status", "ok");
		answer.put("updated", updated);
		send(exchange, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, Object> find(List<Object> catalogs, String catalogId) {
		for (Object item : catalogs) {
			if (object(item).get("catalogId").equals(catalogId)) {
				return object(item);
			}
		}
		return null;
	}

	/** Every grade and associated image of the catalogue, by name, with its change time. */
	private static Map<String, Long> images(Map<String, Object> catalog) {
		Map<String, Long> images = new LinkedHashMap<String, Long>();
		for (Object school : list(catalog.get("schools"))) {
			List<Object> entries = new ArrayList<Object>(list(object(school).get("grades")));
			entries.addAll(list(object(school).get("associated_images")));
			for (Object entry : entries) {
				Object changed = object(entry).get("changed");
				images.put((String) object(entry).get("image"), changed == null ? 0L : number(changed));
			}
		}
		return images;
	}

	private static double densityScale(String density) {
		switch (density) {
			case "ldpi": return 0.75;
			case "hdpi": return 1.5;
			case "xhdpi": return 2;
			case "xxhdpi": return 3;
			case "xxxhdpi": return 4;
			default: return 1;
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	private static void error(HttpExchange exchange, int code, String reason) throws IOException {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("status", "error");
		answer.put("reason", reason);
		send(exchange, code, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** A PNG of one colour, ARGB as an int. */
	static byte[] solidPng(int width, int height, int argb) throws IOException {
		byte[] row = new byte[1 + width * 3];
		for (int x = 0; x < width; x++) {
			row[1 + x * 3] = (byte) (argb >> 16);
			row[2 + x * 3] = (byte) (argb >> 8);
			row[3 + x * 3] = (byte) argb;
		}
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < height; y++) {
			raw.write(row);
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (!deflater.finished()) {
			compressed.write(buffer, 0, deflater.deflate(buffer));
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream headerOut = new DataOutputStream(header);
		headerOut.writeInt(width);
		headerOut.writeInt(height);
		headerOut.write(new byte[] {8, 2, 0, 0, 0});
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", compressed.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		out.writeInt(data.length);
		out.write(typeBytes);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> object(Object value) {
		return (Map<String, Object>) value;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object value) {
		return value == null ? new ArrayList<Object>() : (List<Object>) value;
	}

	private static long number(Object value) {
		return value == null ? 0L : ((Number) value).longValue();
	}

	/** Just enough JSON for the data file and the answers: objects, arrays, strings, numbers, booleans, null. */
	static final class Json {
		private final String text;
		private int at;

		private Json(String text) {
			this.text = text;
		}

		static Object parse(String text) {
			Json json = new Json(text);
			Object value = json.value();
			json.space();
			if (json.at != text.length()) {
				throw new IllegalArgumentException("JSON: trailing text at " + json.at);
			}
			return value;
		}

		private void space() {
			while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
				at++;
			}
		}

		private void expect(char c) {
			space();
			if (at >= text.length() || text.charAt(at) != c) {
				throw new IllegalArgumentException("JSON: expected " + c + " at " + at);
			}
			at++;
		}

		private Object value() {
			space();
			char c = text.charAt(at);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				at++;
				space();
				if (text.charAt(at) == '}') {
					at++;
					return map;
				}
				do {
					space();
					String key = string();
					expect(':');
					map.put(key, value());
					space();
				} while (text.charAt(at++) == ',');
				if (text.charAt(at - 1) != '}') {
					throw new IllegalArgumentException("JSON: expected } at " + (at - 1));
				}
				return map;
			}
			if (c == '[') {
				List<Object> items = new ArrayList<Object>();
				at++;
				space();
				if (text.charAt(at) == ']') {
					at++;
					return items;
				}
				do {
					items.add(value());
					space();
				} while (text.charAt(at++) == ',');
				if (text.charAt(at - 1) != ']') {
					throw new IllegalArgumentException("JSON: expected ] at " + (at - 1));
				}
				return items;
			}
			if (c == '"') {
				return string();
			}
			for (String word : new String[] {"true", "false", "null"}) {
				if (text.startsWith(word, at)) {
					at += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			}
			int start = at;
			while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
				at++;
			}
			String number = text.substring(start, at);
			if (number.isEmpty()) {
				throw new IllegalArgumentException("JSON: unexpected " + c + " at " + start);
			}
			return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
		}

		private String string() {
			expect('"');
			StringBuilder out = new StringBuilder();
			while (text.charAt(at) != '"') {
				char c = text.charAt(at++);
				if (c == '\\') {
					char e = text.charAt(at++);
					switch (e) {
						case 'n': out.append('\n'); break;
						case 't': out.append('\t'); break;
						case 'r': out.append('\r'); break;
						case 'b': out.append('\b'); break;
						case 'f': out.append('\f'); break;
						case 'u': out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
						default: out.append(e);
					}
				} else {
					out.append(c);
				}
			}
			at++;
			return out.toString();
		}

		static String write(Object value) {
			StringBuilder out = new StringBuilder();
			write(value, out);
			return out.toString();
		}

		private static void write(Object value, StringBuilder out) {
			if (value instanceof Map) {
				out.append('{');
				boolean first = true;
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
					if (!first) {
						out.append(',');
					}
					first = false;
					write(String.valueOf(entry.getKey()), out);
					out.append(':');
					write(entry.getValue(), out);
				}
				out.append('}');
			} else if (value instanceof List) {
				out.append('[');
				for (int i = 0; i < ((List<?>) value).size(); i++) {
					if (i > 0) {
						out.append(',');
					}
					write(((List<?>) value).get(i), out);
				}
				out.append(']');
			} else if (value instanceof String) {
				out.append('"');
				for (char c : ((String) value).toCharArray()) {
					if (c == '"' || c == '\\') {
						out.append('\\').append(c);
					} else if (c < 0x20) {
						out.append(String.format("\\u%04x", (int) c));
					} else {
						out.append(c);
					}
				}
				out.append('"');
			} else {
				out.append(value);
			}
		}
	}
}
