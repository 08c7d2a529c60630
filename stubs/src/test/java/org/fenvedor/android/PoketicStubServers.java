/*
 * One HTTPS server on the account URL's port routes each request by path. Update files are served
 * from the updates folder by their last path segment. /register and /token keep accounts and
 * tokens only in in-memory maps for this process. /recomp/join-ticket needs a bearer access token
 * that /token issued. /logout drops a refresh token and the access token tied to it. /diagnostics
 * stores each report in REPORTS under a generated id. Any exception while handling a request, such
 * as bad JSON or a missing field, is answered with 422. Only the first call to start acts, and it
 * replaces the process-wide default SSL context and socket factory with ones that trust the new
 * certificate. runUntil idles the main looper every 10 ms and fails with an AssertionError after
 * 20 seconds.
 */
package org.fenvedor.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-ins for the servers this front end talks to, none of which is part of this project: the
 * account (sign-in) service, the update server, the diagnostics endpoint and the two game gateways
 * (which only echo bytes). All run on loopback over TLS with a localhost certificate made at start,
 * on the ports that the manifest's settings name, and answer from what they are sent.
 */
final class PoketicStubServers {
	/** Reports that the diagnostics endpoint took, newest last. */
	static final List<JSONObject> REPORTS = Collections.synchronizedList(new ArrayList<>());
	/** The update server's folder; a test may point it elsewhere. */
	static volatile Path updates = Paths.get("stubs/updates");

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final AtomicLong IDS = new AtomicLong();
	private static final Map<String, String[]> ACCOUNTS = new ConcurrentHashMap<>();
	private static final Map<String, String> ACCESS = new ConcurrentHashMap<>();
	private static final Map<String, String> REFRESH = new ConcurrentHashMap<>();
	private static HandshakeCertificates server;

	private PoketicStubServers() {
	}

	/**
	 * Starts every stand-in once and trusts their certificate as the device would.
	 */
	static synchronized void start() throws Exception {
		if (server != null) return;
		HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
		server = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
		HandshakeCertificates client = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
		SSLContext.setDefault(client.sslContext());
		HttpsURLConnection.setDefaultSSLSocketFactory(client.sslSocketFactory());

		Bundle meta = RuntimeEnvironment.getApplication().getPackageManager()
			.getApplicationInfo("org.fenvedor.android", PackageManager.GET_META_DATA).metaData;
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
			URI.create(meta.getString("poketic.account_api_url")).getPort()), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(server.sslContext()));
		https.setExecutor(Executors.newCachedThreadPool());
		https.createContext("/", PoketicStubServers::handle);
		https.start();
		echoGateway(server, URI.create(meta.getString("poketic.gen1_gameplay_gateway")).getPort());
		echoGateway(server, URI.create(meta.getString("poketic.gen2_gameplay_gateway")).getPort());
	}

	/**
	 * A game gateway stand-in: a TLS server that echoes back what each connection sends.
	 */
	static ServerSocket echoGateway(HandshakeCertificates identity, int port) throws IOException {
		ServerSocket listener = identity.sslContext().getServerSocketFactory()
			.createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (!listener.isClosed()) {
				try {
					Socket socket = listener.accept();
					daemon(() -> {
						try (Socket echo = socket) {
							echo.getInputStream().transferTo(echo.getOutputStream());
						} catch (IOException ended) {
							// The client went away.
						}
					});
				} catch (IOException closed) {
					return;
				}
			}
		});
		return listener;
	}

	/**
	 * Runs the main looper until the condition holds, as the device's main thread would.
	 */
	static void runUntil(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20_000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	private static void daemon(Runnable work) {
		Thread thread = new Thread(work, "Poketic-Stub");
		thread.setDaemon(true);
		thread.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (path.startsWith("/updates/") && "GET".equals(exchange.getRequestMethod())) {
				Path file = updates.resolve(Paths.get(path).getFileName().toString());
				if (!Files.isRegularFile(file)) {
					send(exchange, 404, new byte[0]);
				} else {
					send(exchange, 200, Files.readAllBytes(file));
				}
			} else if ("/register".equals(path)) {
				JSONObject request = new JSONObject(body);
				String email = request.getString("email");
				String[] account = {request.getString("password"), request.getString("character_name")};
				if (ACCOUNTS.putIfAbsent(email, account) != null) {
					json(exchange, 409, new JSONObject().put("detail", "An account with this email already exists."));
				} else {
					json(exchange, 200, new JSONObject().put("user_id", IDS.incrementAndGet()));
				}
			} else if ("/token".equals(path)) {
				Map<String, String> form = new HashMap<>();
				for (String pair : body.split("&")) {
					String[] parts = pair.split("=", 2);
					form.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
				}
				String[] account = ACCOUNTS.get(form.getOrDefault("username", ""));
				if (account == null || !account[0].equals(form.get("password"))) {
					json(exchange, 401, new JSONObject().put("detail", "Incorrect email or password."));
					return;
				}
				String access = token();
				String refresh = token();
				ACCESS.put(access, form.get("username"));
				REFRESH.put(refresh, access);
				json(exchange, 200, new JSONObject().put("access_token", access).put("refresh_token", refresh)
					.put("chat_token", token()).put("token_type", "bearer"));
			} else if ("/recomp/join-ticket".equals(path)) {
				String authorization = exchange.getRequestHeaders().getFirst("Authorization");
				if (authorization == null || !authorization.startsWith("Bearer ")
						|| !ACCESS.containsKey(authorization.substring(7))) {
					json(exchange, 401, new JSONObject().put("detail", "Sign in again."));
					return;
				}
				JSONObject request = new JSONObject(body);
				json(exchange, 200, new JSONObject().put("ticket", token() + token())
					.put("audience", request.getString("audience"))
					.put("game_version", request.getString("game_version"))
					.put("target_shard", request.getString("target_shard")));
			} else if ("/logout".equals(path)) {
				String access = REFRESH.remove(new JSONObject(body).getString("refresh_token"));
				if (access != null) ACCESS.remove(access);
				json(exchange, 200, new JSONObject());
			} else if ("/diagnostics".equals(path)) {
				JSONObject report = new JSONObject(body);
				String id = "R" + IDS.incrementAndGet();
				REPORTS.add(report.put("report_id", id));
				json(exchange, 201, new JSONObject().put("report_id", id));
			} else {
				json(exchange, 404, new JSONObject().put("detail", "Not found."));
			}
		} catch (Exception invalid) {
			send(exchange, 422, "{\"detail\": \"The request is invalid.\"}".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String token() {
		byte[] raw = new byte[24];
		RANDOM.nextBytes(raw);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
	}

	private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		send(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(body);
		}
	}
}
