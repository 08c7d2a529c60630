package org.fenvedor.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * Sends a short, anonymous report when a request fails for a technical cause. A report holds the
 * build, a random client id kept in the app's files, the game version and a reason code; never the
 * user's input.
 */
final class PoketicClientDiagnostics {
	interface Listener {
		void status(String message);
	}

	private static final String CLIENT_ID_FILE = "poketic_client_id";
	private static volatile String build;
	private static volatile String clientId;
	private static volatile String endpoint;

	private PoketicClientDiagnostics() {
	}

	static synchronized void start(File filesDir, String buildId) {
		if (build != null) return;
		File file = new File(filesDir, CLIENT_ID_FILE);
		String id = null;
		try {
			id = new String(readAll(new FileInputStream(file)), StandardCharsets.UTF_8).trim();
		} catch (IOException missing) {
			// Made once below and then reused on every later start.
		}
		if (id == null || id.isEmpty()) {
			id = UUID.randomUUID().toString();
			try (OutputStream output = new FileOutputStream(file)) {
				output.write(id.getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
				// The id then lasts for this run only.
			}
		}
		clientId = id;
		build = buildId;
	}

	static void setEndpoint(String url) {
		endpoint = url;
	}

	/**
	 * Null when the server refused the user's own input, which is not a fault worth a report.
	 */
	static String httpReason(int status) {
		if (status >= 400 && status <= 499 && status != 404 && status != 408) return null;
		return "http_" + status;
	}

	static String transportReason(Throwable error) {
		if (error instanceof SocketTimeoutException) return "timeout";
		if (error instanceof UnknownHostException) return "dns_failed";
		if (error instanceof SSLException) return "tls_failed";
		if (error instanceof ConnectException) return "connect_failed";
		if (error instanceof IOException) return "network_error";
		return "client_error";
	}

	static void report(final String gameVersion, final String reason, final Listener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String id = null;
				try {
					id = send(gameVersion, reason);
				} catch (Exception ignored) {
					// Reported to the listener as not sent.
				}
				if (listener != null) {
					listener.status(id == null ? "The report could not be sent." : "Report " + id + " was sent.");
				}
			}
		}, "Poketic-Diagnostics").start();
	}

	private static String send(String gameVersion, String reason) throws Exception {
		String target = endpoint;
		if (build == null || target == null) return null;
		URL url = new URL(target);
		if (!"https".equals(url.getProtocol())) return null;
		JSONObject body = new JSONObject();
		body.put("build", build);
		body.put("client_id", clientId);
		body.put("game_version", gameVersion);
		body.put("reason", reason);
		byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(10_000);
			connection.setReadTimeout(15_000);
			connection.setInstanceFollowRedirects(false);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setFixedLengthStreamingMode(payload.length);
			try (OutputStream output = connection.getOutputStream()) {
				output.write(payload);
			}
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300) return null;
			String id = new JSONObject(new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8))
				.optString("report_id", "");
			return id.isEmpty() ? null : id;
		} finally {
			connection.disconnect();
		}
	}

	static byte[] readAll(InputStream input) throws IOException {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
			return output.toByteArray();
		} finally {
			input.close();
		}
	}
}
