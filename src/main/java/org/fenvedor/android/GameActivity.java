package org.fenvedor.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * Hosts the native game runtime. For online play it owns the current attempt, and once sign-in has
 * prepared it, the loopback listener whose connections are carried over verified TLS to the
 * gateway.
 */
public final class GameActivity extends Activity {
	private static final String META_DIAGNOSTICS_URL = "poketic.diagnostics_url";
	private static final int REQUEST_ONLINE_LOGIN = 1;
	private static final int GATEWAY_CONNECT_TIMEOUT_MS = 10_000;
	private static final int GATEWAY_HANDSHAKE_TIMEOUT_MS = 10_000;
	private static final int INITIAL_ACCEPT_TIMEOUT_MS = 60_000;
	private static final int RECONNECT_ACCEPT_TIMEOUT_MS = 30_000;
	private static final int MAX_SEQUENTIAL_CONNECTIONS = 16;
	private static final long MAX_LISTENER_LIFETIME_MS = 12L * 60L * 60L * 1000L;

	// Worker threads and the main thread both read and end attempts, so all of this is guarded.
	private static final Object ONLINE_LOCK = new Object();
	private static long lastAttempt;
	private static long currentAttempt;
	private static ServerSocket currentListener;
	private static PreparedRuntime preparedRuntime;

	PoketicGameRuntime runtime;
	private long onlineAttempt;

	/**
	 * What the game runtime needs to join: the loopback end of the secure bridge and the ticket.
	 */
	static final class PreparedRuntime {
		final String gameVersion;
		final String host;
		final int port;
		final String ticket;
		final String zone;
		final String shard;
		final String chatToken;
		final String chatUrl;

		PreparedRuntime(String gameVersion, String host, int port, String ticket, String zone, String shard,
				String chatToken, String chatUrl) {
			this.gameVersion = gameVersion;
			this.host = host;
			this.port = port;
			this.ticket = ticket;
			this.zone = zone;
			this.shard = shard;
			this.chatToken = chatToken;
			this.chatUrl = chatUrl;
		}
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		try {
			Bundle meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			PoketicClientDiagnostics.setEndpoint(meta == null ? null : meta.getString(META_DIAGNOSTICS_URL));
		} catch (PackageManager.NameNotFoundException ignored) {
			// Reports then say they could not be sent.
		}
		View screen = new View(this);
		screen.setBackgroundColor(Color.BLACK);
		setContentView(screen);
		runtime = new PoketicGameRuntime(screen);
	}

	/**
	 * Called by the runtime when the player picks online play for "red" or "gold".
	 */
	void startPoketicOnline(String gameVersion) {
		synchronized (ONLINE_LOCK) {
			cancelPoketicOnlineAttempt(currentAttempt);
			onlineAttempt = ++lastAttempt;
			currentAttempt = onlineAttempt;
		}
		startActivityForResult(new Intent(this, PoketicOnlineLoginActivity.class)
			.putExtra(PoketicOnlineLoginActivity.EXTRA_RUNTIME_ATTEMPT, onlineAttempt)
			.putExtra(PoketicOnlineLoginActivity.EXTRA_GAME_VERSION, gameVersion), REQUEST_ONLINE_LOGIN);
	}

	/**
	 * Called by the runtime when the player asks for an update from the given manifest.
	 */
	void requestPoketicUpdate(String manifestUrl) {
		PoketicUpdateGateActivity.launchManual(this, manifestUrl);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_ONLINE_LOGIN) return;
		// A result names its attempt, so a late one only ever ends its own.
		long attempt = data == null ? onlineAttempt
			: data.getLongExtra(PoketicOnlineLoginActivity.EXTRA_RUNTIME_ATTEMPT, onlineAttempt);
		PreparedRuntime prepared = null;
		if (resultCode == RESULT_OK && data != null && data.getBooleanExtra(PoketicOnlineLoginActivity.EXTRA_RUNTIME_PREPARED, false)) {
			synchronized (ONLINE_LOCK) {
				if (attempt == currentAttempt) prepared = preparedRuntime;
			}
		}
		if (prepared == null) {
			cancelPoketicOnlineAttempt(attempt);
			return;
		}
		runtime.startOnline(prepared);
	}

	static boolean isPoketicOnlineAttemptCurrent(long attempt) {
		synchronized (ONLINE_LOCK) {
			return attempt > 0 && attempt == currentAttempt;
		}
	}

	/**
	 * Ends the attempt and closes its listener; a stale id changes nothing.
	 */
	static void cancelPoketicOnlineAttempt(long attempt) {
		synchronized (ONLINE_LOCK) {
			if (attempt <= 0 || attempt != currentAttempt) return;
			currentAttempt = 0;
			preparedRuntime = null;
			closeQuietly(currentListener);
			currentListener = null;
		}
	}

	/**
	 * Returns null once the gateway is verified and the loopback listener runs, otherwise the
	 * error code that the login screen maps.
	 */
	static String preparePoketicOnlineRuntime(final String gameVersion, String ticket, String gateway, String zone,
			String shard, final long attempt, String chatToken, String chatUrl) {
		if (!isPoketicOnlineAttemptCurrent(attempt)) return "secure_transport_configuration_failed";
		URI uri = URI.create(gateway);
		final String host = uri.getHost();
		final int port = uri.getPort();
		ServerSocket listener;
		try {
			// The check connection only proves the gateway; each pair opens its own.
			openGateway(host, port).close();
			listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		} catch (PoketicSequentialSocketBridge.ConnectFailure failure) {
			return failure.errorCode;
		} catch (IOException error) {
			return "secure_transport_configuration_failed";
		}
		synchronized (ONLINE_LOCK) {
			if (attempt != currentAttempt) {
				closeQuietly(listener);
				return "secure_transport_configuration_failed";
			}
			closeQuietly(currentListener);
			currentListener = listener;
			preparedRuntime = new PreparedRuntime(gameVersion, listener.getInetAddress().getHostAddress(),
				listener.getLocalPort(), ticket, zone, shard, chatToken, chatUrl);
		}
		PoketicSequentialSocketBridge bridge = new PoketicSequentialSocketBridge(
			listener,
			new PoketicSequentialSocketBridge.Guard() {
				@Override
				public boolean isCurrent() {
					return isPoketicOnlineAttemptCurrent(attempt);
				}
			},
			new PoketicSequentialSocketBridge.RemoteConnector() {
				@Override
				public Socket connect() throws PoketicSequentialSocketBridge.ConnectFailure {
					return openGateway(host, port);
				}
			},
			new PoketicSequentialSocketBridge.Events() {
				@Override
				public void pairOpened(Socket local, Socket remote) {
				}

				@Override
				public void pairClosed(Socket local, Socket remote) {
				}

				@Override
				public void setupFailed(Socket localOrNull, String code) {
					PoketicClientDiagnostics.report(gameVersion, code, null);
				}
			},
			INITIAL_ACCEPT_TIMEOUT_MS,
			RECONNECT_ACCEPT_TIMEOUT_MS,
			MAX_SEQUENTIAL_CONNECTIONS,
			MAX_LISTENER_LIFETIME_MS);
		new Thread(bridge, "Poketic-TLS-Bridge").start();
		return null;
	}

	/**
	 * A TLS connection with the platform's trust, whose certificate must also name the host.
	 */
	private static Socket openGateway(String host, int port) throws PoketicSequentialSocketBridge.ConnectFailure {
		Socket plain = new Socket();
		try {
			plain.connect(new InetSocketAddress(host, port), GATEWAY_CONNECT_TIMEOUT_MS);
			SSLSocket socket = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket(plain, host, port, true);
			SSLParameters parameters = socket.getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			socket.setSSLParameters(parameters);
			socket.setSoTimeout(GATEWAY_HANDSHAKE_TIMEOUT_MS);
			socket.startHandshake();
			socket.setSoTimeout(0);
			return socket;
		} catch (SocketTimeoutException error) {
			closeQuietly(plain);
			throw new PoketicSequentialSocketBridge.ConnectFailure("secure_transport_timeout", error);
		} catch (SSLException error) {
			closeQuietly(plain);
			throw new PoketicSequentialSocketBridge.ConnectFailure("secure_transport_verification_failed", error);
		} catch (IOException error) {
			closeQuietly(plain);
			throw new PoketicSequentialSocketBridge.ConnectFailure("secure_transport_unreachable", error);
		} catch (GeneralSecurityException | RuntimeException error) {
			closeQuietly(plain);
			throw new PoketicSequentialSocketBridge.ConnectFailure("secure_transport_configuration_failed", error);
		}
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable == null) return;
		try {
			closeable.close();
		} catch (IOException ignored) {
		}
	}
}
