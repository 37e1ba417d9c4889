/*
 * Stand-in for the device management server (DMS) and its download server, which command the
 * managed devices and are not part of this app. It only lets MobiStart's enrollment and client
 * download run on this machine: GET /enroll?pn=...&imsi=... answers 200 when both are given (and
 * prints the enrollment), 400 otherwise; GET /download/mobi.apk serves the placeholder client file.
 * Run alone with: java stubs/dms/DmsStub.java
 */
package dms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DmsStub {

	/** The port of dms.enroll.url in res/raw/config and of the urls in res/raw/mapping. */
	public static final int PORT = 18765;
	public static final Path CLIENT = Paths.get("stubs", "dms", "mobi.apk");

	private final HttpServer server;
	private final List<String> enrollments = new ArrayList<String>();

	public DmsStub(Path client) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/enroll", exchange -> enroll(exchange));
		server.createContext("/download/mobi.apk", exchange -> answer(exchange, 200, Files.readAllBytes(client)));
		server.start();
	}

	private void enroll(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String pn = query.getOrDefault("pn", "");
		String imsi = query.getOrDefault("imsi", "");
		if (pn.isEmpty() || imsi.isEmpty()) {
			System.out.println("DMS: refused enrollment without phone number or IMSI: " + raw);
			answer(exchange, 400, "phone number and IMSI required".getBytes(StandardCharsets.UTF_8));
			return;
		}
		synchronized (enrollments) {
			enrollments.add("pn=" + pn + " imsi=" + imsi);
		}
		System.out.println("DMS: enrolled device pn=" + pn + " imsi=" + imsi);
		answer(exchange, 200, "enrolled".getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The enrollments taken so far, as "pn=... imsi=...". */
	public List<String> enrollments() {
		synchronized (enrollments) {
			return new ArrayList<String>(enrollments);
		}
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new DmsStub(CLIENT);
		System.out.println("DMS stand-in listening on http://localhost:" + PORT);
	}
}
