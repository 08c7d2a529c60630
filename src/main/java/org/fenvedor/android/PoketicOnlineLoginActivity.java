/*
 * Collects an email and password, or a new-account form, and exchanges them with the account HTTPS
 * API for access and refresh tokens. It then asks that API for a join ticket bound to the chosen
 * game, audience and shard, revokes the refresh token, and hands the ticket to GameActivity to
 * prepare the online runtime. onCreate reads the game version and attempt id from the launching
 * intent and the endpoints from manifest meta-data, and shows a blocking dialog if any fail
 * validation. Network work runs on one worker thread per request, and its results return through
 * runOnUiThread, which rechecks that the attempt is still current. The busy flag gates new
 * requests, and diagnosticSequence discards late diagnostic status text from older failures.
 */
package org.fenvedor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launched for a result: it starts as RESULT_CANCELED and only reports RESULT_OK, with the three
 * EXTRA_* values, once a runtime has been prepared for the attempt id it was given.
 */
public final class PoketicOnlineLoginActivity extends Activity {
	/**
	 * The attempt id and game version are read from the launch intent and echoed back in the OK
	 * result, alongside EXTRA_RUNTIME_PREPARED set to true.
	 */
	static final String EXTRA_RUNTIME_PREPARED = "poketic_online_runtime_prepared";
	static final String EXTRA_RUNTIME_ATTEMPT = "poketic_online_runtime_attempt";
	static final String EXTRA_GAME_VERSION = "poketic_online_game_version";
	/**
	 * Manifest meta-data keys. The game version picks the gen1 or gen2 gateway, zone and shard
	 * set, while the account API and chat keys are shared by both.
	 */
	private static final String META_ACCOUNT_API = "poketic.account_api_url";
	private static final String META_GEN1_GATEWAY = "poketic.gen1_gameplay_gateway";
	private static final String META_GEN1_ZONE = "poketic.gen1_zone";
	private static final String META_GEN1_SHARD = "poketic.gen1_shard";
	private static final String META_GEN2_GATEWAY = "poketic.gen2_gameplay_gateway";
	private static final String META_GEN2_ZONE = "poketic.gen2_zone";
	private static final String META_GEN2_SHARD = "poketic.gen2_shard";
	private static final String META_CHAT_URL = "poketic.chat_url";
	/**
	 * Cap on bytes read from any response body, success or error. readBounded throws once the
	 * running total passes 65536.
	 */
	private static final int MAX_RESPONSE_BYTES = 64 * 1024;
	/**
	 * Join tickets must be 32 to 256 letters, digits, underscores or hyphens. Anything else from
	 * the server is treated as a protocol error.
	 */
	private static final Pattern SAFE_TICKET = Pattern.compile("[A-Za-z0-9_-]{32,256}");
	/**
	 * Zone and shard ids must be 1 to 64 characters, and may also contain dot, colon and percent.
	 */
	private static final Pattern SAFE_ID = Pattern.compile("[A-Za-z0-9_.:%-]{1,64}");

	/**
	 * Set once in onCreate and read later by worker threads. accountBase is always https with path
	 * '/', so relative request paths resolve under the host root.
	 */
	private URI accountBase;
	private String gateway;
	private String zone;
	private String shard;
	private String gameVersion;
	private String audience;
	private String chatUrl;
	private EditText emailField;
	private EditText passwordField;
	private TextView statusView;
	private Button loginButton;
	private Button registerButton;
	private Button cancelButton;
	/**
	 * Volatile because worker threads and diagnostic callbacks read them. busy itself is only
	 * written on the UI thread, through setBusy.
	 */
	private volatile boolean busy;
	private volatile boolean destroyed;
	/**
	 * Set just before the OK result is returned, so cancelRuntimeAttempt leaves the handed-over
	 * attempt alone when the activity is destroyed.
	 */
	private volatile boolean runtimeTransferred;
	private long runtimeAttempt;
	private TextView diagnosticView;
	/**
	 * Generation counter for diagnostic status text. A listener only writes to the view while its
	 * captured value still equals this one.
	 */
	private long diagnosticSequence;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		// FLAG_SECURE keeps the window out of screenshots and the recent-apps preview while
		// credentials are on screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		// Default result, so any exit before a runtime is prepared reports cancellation.
		setResult(RESULT_CANCELED);
		PoketicClientDiagnostics.start(getFilesDir(), "poketic-recomp-0.2.51-android-20260915");
		try {
			// The -1 default marks a missing extra. Zero or a negative value is rejected and leads
			// to the configuration dialog.
			runtimeAttempt = getIntent().getLongExtra(EXTRA_RUNTIME_ATTEMPT, -1L);
			if (runtimeAttempt <= 0) throw new IllegalArgumentException("runtime attempt missing");
			// metaData is null when the manifest declares none. Each read below guards for that
			// and passes null on, which every validator rejects except the optional chat URL.
			Bundle meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			String requestedVersion = getIntent().getStringExtra(EXTRA_GAME_VERSION);
			gameVersion = requireGameVersion(requestedVersion);
			// Only "red" or "gold" pass requireGameVersion. Gold selects the gen2 audience and
			// keys; red selects the gen1 ones.
			boolean gold = "gold".equals(gameVersion);
			audience = gold ? "gen2" : "gen1";
			String gatewayKey = gold ? META_GEN2_GATEWAY : META_GEN1_GATEWAY;
			String zoneKey = gold ? META_GEN2_ZONE : META_GEN1_ZONE;
			String shardKey = gold ? META_GEN2_SHARD : META_GEN1_SHARD;
			accountBase = requireAccountBase(meta == null ? null : meta.getString(META_ACCOUNT_API));
			gateway = requireGateway(meta == null ? null : meta.getString(gatewayKey));
			zone = requireId(meta == null ? null : meta.getString(zoneKey), "zone");
			shard = requireId(meta == null ? null : meta.getString(shardKey), "shard");
			chatUrl = optionalChatUrl(meta == null ? null : meta.getString(META_CHAT_URL));
		} catch (Throwable error) {
			showConfigurationError();
			return;
		}

		// dp converts to pixels using the display density; for example, 20 dp at density 2.0 is 40
		// px.
		int pad = dp(20);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		root.setPadding(pad, pad, pad, pad);
		root.setBackgroundColor(0xFF080D1D);

		TextView title = text("POKETIC RECOMP ONLINE", 24, 0xFFFFFFFF);
		title.setGravity(Gravity.CENTER);
		root.addView(title, fullWrap());
		TextView note = text("Sign in or create an account. Your password is never stored by the game; only a short-lived join ticket is passed to the client.", 14, 0xFFB9C7E6);
		note.setPadding(0, dp(12), 0, dp(14));
		root.addView(note, fullWrap());

		emailField = new EditText(this);
		emailField.setHint("Email");
		emailField.setSingleLine(true);
		emailField.setTextColor(0xFFFFFFFF);
		emailField.setHintTextColor(0xFF7F90B5);
		emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		root.addView(emailField, fullWrap());
		passwordField = new EditText(this);
		passwordField.setHint("Password");
		passwordField.setSingleLine(true);
		passwordField.setTextColor(0xFFFFFFFF);
		passwordField.setHintTextColor(0xFF7F90B5);
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		root.addView(passwordField, fullWrap());
		statusView = text("", 14, 0xFFFFCC5C);
		statusView.setPadding(0, dp(10), 0, dp(8));
		root.addView(statusView, fullWrap());
		// Filled only by DiagnosticStatusListener, and cleared whenever a new request starts.
		diagnosticView = text("", 13, 0xFFB9C7E6);
		root.addView(diagnosticView, fullWrap());

		LinearLayout actions = new LinearLayout(this);
		actions.setOrientation(LinearLayout.HORIZONTAL);
		actions.setGravity(Gravity.CENTER);
		loginButton = new Button(this);
		loginButton.setText("PLAY ONLINE");
		registerButton = new Button(this);
		registerButton.setText("CREATE ACCOUNT");
		cancelButton = new Button(this);
		cancelButton.setText("CANCEL");
		// Zero width with weight 1 splits the row evenly between the two buttons that share these
		// params.
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, dp(54), 1f);
		actions.addView(loginButton, buttonParams);
		actions.addView(registerButton, buttonParams);
		root.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(cancelButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)));
		Button report = new Button(this);
		report.setText("REPORT A BUG");
		report.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openBugReport();
			}
		});
		root.addView(report, fullWrap());

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				beginLogin();
			}
		});
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showRegistrationDialog();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Ignored while a request runs. Finishing leads to onDestroy, which cancels the
				// runtime attempt.
				if (!busy) finish();
			}
		});

		ScrollView scroll = new ScrollView(this);
		scroll.setFillViewport(true);
		scroll.addView(root);
		setContentView(scroll);
	}

	/**
	 * Not cancelable, so the user can only exit or open the bug report. No retry is offered, since
	 * the failed values come from the intent and manifest.
	 */
	private void showConfigurationError() {
		new AlertDialog.Builder(this)
			.setTitle("Poketic Recomp Online is not configured")
			.setMessage("This app does not contain a valid private online endpoint. Install a complete Poketic Recomp package.")
			.setCancelable(false)
			.setNeutralButton("REPORT A BUG", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openBugReport();
				}
			})
			.setPositiveButton("EXIT", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.show();
	}

	/**
	 * If no activity can handle the view intent, startActivity throws, and a dialog tells the user
	 * to open the same address in a browser.
	 */
	private void openBugReport() {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://game-reports.example/#report")));
		} catch (Exception ignored) {
			new AlertDialog.Builder(this)
				.setTitle("Report a bug")
				.setMessage("Open https://game-reports.example/#report in a web browser.")
				.setPositiveButton("OK", null)
				.show();
		}
	}

	/**
	 * Does nothing while busy. The dialog only gathers input; beginRegistration validates it when
	 * CREATE is pressed.
	 */
	private void showRegistrationDialog() {
		if (busy) return;
		final EditText playerName = new EditText(this);
		playerName.setHint("Player name");
		playerName.setSingleLine(true);
		playerName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		final EditText registerEmail = new EditText(this);
		registerEmail.setHint("Email");
		registerEmail.setSingleLine(true);
		registerEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		final EditText registerPassword = new EditText(this);
		registerPassword.setHint("Password");
		registerPassword.setSingleLine(true);
		registerPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		form.setPadding(dp(18), 0, dp(18), 0);
		form.addView(playerName, fullWrap());
		form.addView(registerEmail, fullWrap());
		form.addView(registerPassword, fullWrap());
		new AlertDialog.Builder(this)
			.setTitle("Create a Poketic Recomp account")
			.setMessage("All three fields are required.")
			.setView(form)
			.setPositiveButton("CREATE", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String player = playerName.getText().toString();
					String email = registerEmail.getText().toString();
					String password = registerPassword.getText().toString();
					// The password view is blanked right after it is read, so the text does not
					// linger in the dialog.
					registerPassword.setText("");
					beginRegistration(player, email, password);
				}
			})
			.setNegativeButton("CANCEL", null)
			.show();
	}

	private void beginLogin() {
		if (busy) return;
		// The email is trimmed but the password is not, so leading or trailing spaces remain part
		// of the password.
		final String email = emailField.getText().toString().trim();
		final String password = passwordField.getText().toString();
		// Cleared before validation, so a rejected attempt also requires retyping the password.
		passwordField.setText("");
		// Login allows passwords up to 1024 characters, while registration allows only 128 with no
		// control characters. For example, an email of 3 characters such as "a@b" passes the
		// length check.
		if (email.length() < 3 || email.length() > 254 || password.length() < 1 || password.length() > 1024) {
			setStatus("Enter a valid email and password.", true);
			return;
		}
		// busy is set on the UI thread before the worker starts, so a second tap cannot start
		// another request.
		setBusy(true, "Signing in securely ...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				Session session = null;
				try {
					session = authenticate(email, password);
					completeOnline(session);
				} catch (Throwable error) {
					// session is non-null only once authenticate succeeded, so a failing
					// completeOnline still revokes the refresh token. After completeOnline has
					// cleared the session, refresh is null and this call does nothing.
					if (session != null) bestEffortLogout(session);
					fail(error);
				}
			}
		}, "Poketic-Online-Login").start();
	}

	private void beginRegistration(String rawPlayerName, String rawEmail, String rawPassword) {
		if (busy) return;
		final String email = rawEmail == null ? "" : rawEmail.trim();
		final String password = rawPassword == null ? "" : rawPassword;
		final String playerName = rawPlayerName == null ? "" : rawPlayerName.trim();
		if (email.length() < 3 || email.length() > 254 || password.length() < 1
				|| password.length() > 128 || hasControlCharacters(password)
				|| playerName.length() < 1 || playerName.length() > 32
				|| hasControlCharacters(playerName)) {
			setStatus("Enter a player name, email, and password.", true);
			return;
		}
		setBusy(true, "Creating your account securely ...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				Session session = null;
				try {
					JSONObject request = new JSONObject();
					request.put("email", email);
					request.put("password", password);
					request.put("character_name", playerName);
					// Sent without a bearer token. A response lacking a positive user_id counts as
					// a protocol error even on HTTP 2xx.
					JSONObject response = post("/register", "application/json", request.toString(), null);
					if (response.optLong("user_id", 0L) < 1L) {
						throw new HttpFailure("The account service returned an invalid registration response.", "protocol_error");
					}
					// After registering, the same credentials go through the normal token flow, so
					// registration and login share completeOnline.
					session = authenticate(email, password);
					completeOnline(session);
				} catch (Throwable error) {
					if (session != null) bestEffortLogout(session);
					fail(error);
				}
			}
		}, "Poketic-Online-Register").start();
	}

	/**
	 * Form-encodes the credentials for /token. Access and refresh tokens must each be 16 to 4096
	 * characters; a missing, empty or oversized chat token becomes null instead of causing a
	 * failure.
	 */
	private Session authenticate(String email, String password) throws Exception {
		String body = "username=" + URLEncoder.encode(email, "UTF-8")
			+ "&password=" + URLEncoder.encode(password, "UTF-8");
		JSONObject response = post("/token", "application/x-www-form-urlencoded", body, null);
		String access = requiredSecret(response, "access_token", 16, 4096);
		String refresh = requiredSecret(response, "refresh_token", 16, 4096);
		String chatToken = response.optString("chat_token", "");
		if (chatToken.isEmpty() || chatToken.length() > 4096) chatToken = null;
		return new Session(access, refresh, chatToken);
	}

	/**
	 * Runs on the worker thread. The attempt is checked before the ticket request and again after
	 * logout, because it can be cancelled while requests are in flight.
	 */
	private void completeOnline(Session session) throws Exception {
		if (!GameActivity.isPoketicOnlineAttemptCurrent(runtimeAttempt)) {
			throw new HttpFailure("The online request was canceled.");
		}
		JSONObject ticketRequest = new JSONObject();
		ticketRequest.put("audience", audience);
		ticketRequest.put("target_shard", shard);
		ticketRequest.put("game_version", gameVersion);
		// The only request sent with the access token as a bearer credential.
		JSONObject ticketResponse = post("/recomp/join-ticket", "application/json", ticketRequest.toString(), session.access);
		String ticket = ticketResponse.optString("ticket", "");
		// The ticket must match SAFE_TICKET, and the response must echo the same audience, game
		// version and shard that were requested.
		if (!SAFE_TICKET.matcher(ticket).matches() || !audience.equals(ticketResponse.optString("audience", ""))
				|| !gameVersion.equals(ticketResponse.optString("game_version", ""))
				|| !shard.equals(ticketResponse.optString("target_shard", ""))) {
			throw new HttpFailure("The backend did not provide a valid game ticket.", "protocol_error");
		}
		// Kept locally because session.clear below nulls it.
		String chatToken = session.chat;
		// The refresh token is revoked as soon as the ticket arrives. If this call throws, the
		// session is not yet cleared, so the worker's catch retries it through bestEffortLogout.
		post("/logout", "application/json", "{\"refresh_token\":" + JSONObject.quote(session.refresh) + "}", null);
		session.clear();

		if (!GameActivity.isPoketicOnlineAttemptCurrent(runtimeAttempt)) {
			throw new HttpFailure("The online request was canceled.");
		}
		// Returns null on success or an error code string. A timeout code maps to the diagnostic
		// reason "timeout"; every other code maps to "connect_failed".
		String transportError = GameActivity.preparePoketicOnlineRuntime(
			gameVersion, ticket, gateway, zone, shard, runtimeAttempt, chatToken, chatUrl);
		if (transportError != null) {
			throw new HttpFailure(
				transportErrorMessage(transportError),
				"secure_transport_timeout".equals(transportError) ? "timeout" : "connect_failed");
		}
		// If the activity is finishing or the attempt went stale before this runs, the prepared
		// runtime is cancelled instead of returned.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing() || !GameActivity.isPoketicOnlineAttemptCurrent(runtimeAttempt)) {
					cancelRuntimeAttempt();
					return;
				}
				Intent result = new Intent();
				result.putExtra(EXTRA_RUNTIME_PREPARED, true);
				result.putExtra(EXTRA_RUNTIME_ATTEMPT, runtimeAttempt);
				result.putExtra(EXTRA_GAME_VERSION, gameVersion);
				// Marked before finish, so onDestroy does not cancel the attempt that now belongs
				// to the caller.
				runtimeTransferred = true;
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	/**
	 * Verification and configuration failures share one message, and unknown codes get a generic
	 * one.
	 */
	private static String transportErrorMessage(String code) {
		if ("secure_transport_timeout".equals(code)) {
			return "The secure game connection timed out.";
		}
		if ("secure_transport_verification_failed".equals(code)
				|| "secure_transport_configuration_failed".equals(code)) {
			return "The Poketic Recomp game server identity could not be verified.";
		}
		if ("secure_transport_unreachable".equals(code)) {
			return "The Poketic Recomp game server is unreachable on the private network.";
		}
		return "The secure Poketic Recomp game connection could not be prepared.";
	}

	/**
	 * Used only on error paths. Transport failures are swallowed so that the original error still
	 * reaches fail.
	 */
	private void bestEffortLogout(Session session) {
		if (session == null || session.refresh == null) return;
		try {
			post("/logout", "application/json", "{\"refresh_token\":" + JSONObject.quote(session.refresh) + "}", null);
		} catch (Throwable ignored) {
			// The short-lived tokens are cleared below regardless of transport failure.
		}
		session.clear();
	}

	private JSONObject post(String path, String contentType, String body, String bearerToken) throws Exception {
		// The path is resolved against the base, whose path is '/', and the result must keep the
		// https scheme and the same host. For example, "/token" becomes /token on the configured
		// host.
		URI url = accountBase.resolve(path);
		if (!"https".equals(url.getScheme()) || !url.getHost().equalsIgnoreCase(accountBase.getHost())) {
			throw new HttpFailure("An unsafe online endpoint was rejected.");
		}
		byte[] payload = body.getBytes(StandardCharsets.UTF_8);
		// Bodies over 16 KiB of UTF-8 are refused before any connection is made.
		if (payload.length > 16 * 1024) throw new HttpFailure("The request is too large.");
		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		try {
			connection.setConnectTimeout(10_000);
			connection.setReadTimeout(15_000);
			// Redirects are not followed, so a 3xx status falls into the non-2xx branch and is
			// reported with its code.
			connection.setInstanceFollowRedirects(false);
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Content-Type", contentType);
			connection.setRequestProperty("User-Agent", "Poketic-Recomp-Android");
			if (bearerToken != null) connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
			connection.setFixedLengthStreamingMode(payload.length);
			OutputStream output = connection.getOutputStream();
			try {
				output.write(payload);
				output.flush();
			} finally {
				output.close();
			}
			int status = connection.getResponseCode();
			// getErrorStream can return null; readBounded turns null into an empty array.
			InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
			if (status < 200 || status >= 300) {
				String detail = "Online request rejected (HTTP " + status + ").";
				// Uses the JSON "detail" field as the message when one is present. A body that is
				// empty, not JSON or oversized leaves the status-based text in place.
				try {
					byte[] raw = readBounded(stream);
					if (raw.length > 0) detail = new JSONObject(new String(raw, StandardCharsets.UTF_8)).optString("detail", detail);
				} catch (Exception ignored) {
				}
				throw new HttpFailure(safeMessage(detail), PoketicClientDiagnostics.httpReason(status));
			}
			byte[] raw = readBounded(stream);
			// An empty 2xx body becomes an empty object, so callers find their fields missing and
			// fail their own checks.
			return raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Throws once the running total exceeds MAX_RESPONSE_BYTES, and always closes the stream. For
	 * example, sixteen full 4096-byte reads total exactly 65536 and pass, but one more byte fails.
	 */
	private static byte[] readBounded(InputStream input) throws IOException {
		if (input == null) return new byte[0];
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			int total = 0;
			while ((read = input.read(buffer)) >= 0) {
				total += read;
				if (total > MAX_RESPONSE_BYTES) {
					throw new HttpFailure("The online response is too large.", "protocol_error");
				}
				output.write(buffer, 0, read);
			}
			return output.toByteArray();
		} finally {
			input.close();
		}
	}

	/**
	 * HttpFailure carries its own reason, which may be null. JSON parse errors become
	 * protocol_error, and other errors are classified by PoketicClientDiagnostics.transportReason.
	 */
	private void fail(Throwable error) {
		final String diagnosticReason = error instanceof HttpFailure
			? ((HttpFailure) error).diagnosticReason
			: error instanceof JSONException ? "protocol_error" : PoketicClientDiagnostics.transportReason(error);
		final String message = safeMessage(error.getMessage());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Drops the update when the activity is going away or the attempt is no longer
				// current.
				if (destroyed || isFinishing() || !GameActivity.isPoketicOnlineAttemptCurrent(runtimeAttempt)) return;
				setBusy(false, message);
				if (diagnosticReason != null) {
					// Each report captures the next sequence value. A later setBusy(true) or
					// onDestroy increments it, which silences this listener.
					long sequence = ++diagnosticSequence;
					PoketicClientDiagnostics.report(
						gameVersion, diagnosticReason, new DiagnosticStatusListener(PoketicOnlineLoginActivity.this, sequence));
				}
			}
		});
	}

	/**
	 * Called on the UI thread. Starting a request increments diagnosticSequence and clears the
	 * diagnostic text, so reports from earlier failures cannot overwrite it.
	 */
	private void setBusy(final boolean value, String message) {
		busy = value;
		if (value) {
			diagnosticSequence++;
			if (diagnosticView != null) diagnosticView.setText("");
		}
		if (loginButton != null) loginButton.setEnabled(!value);
		if (registerButton != null) registerButton.setEnabled(!value);
		if (cancelButton != null) cancelButton.setEnabled(!value);
		if (emailField != null) emailField.setEnabled(!value);
		if (passwordField != null) passwordField.setEnabled(!value);
		setStatus(message, value);
	}

	/**
	 * The busy parameter shadows the field and only picks the colour: amber while working or for
	 * input errors, light grey for final failure text.
	 */
	private void setStatus(String message, boolean busy) {
		if (statusView == null) return;
		statusView.setText(message == null ? "Online request failed." : message);
		statusView.setTextColor(busy ? 0xFFFFCC5C : 0xFFE8EEFC);
	}

	/**
	 * Accepts only an absolute https URI with a host, an empty or '/' path, and no user info,
	 * query or fragment. It is rebuilt from host and port with path '/'; a port of -1 (absent) is
	 * omitted.
	 */
	private static URI requireAccountBase(String value) throws Exception {
		URI uri = new URI(value == null ? "" : value);
		String path = uri.getPath();
		if (!uri.isAbsolute() || !"https".equals(uri.getScheme()) || uri.getHost() == null
				|| uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
				|| (path != null && path.length() > 0 && !"/".equals(path))) {
			throw new IllegalArgumentException("invalid account API");
		}
		return new URI("https", null, uri.getHost(), uri.getPort(), "/", null, null);
	}

	/**
	 * Requires a tls URI with an explicit port from 1 to 65535 and nothing after the authority.
	 * The string is passed on unchanged.
	 */
	private static String requireGateway(String value) throws Exception {
		URI uri = new URI(value == null ? "" : value);
		String path = uri.getPath();
		if (!uri.isAbsolute() || !"tls".equals(uri.getScheme()) || uri.getHost() == null
				|| uri.getPort() < 1 || uri.getPort() > 65535 || uri.getUserInfo() != null
				|| uri.getQuery() != null || uri.getFragment() != null
				|| (path != null && path.length() > 0)) {
			throw new IllegalArgumentException("invalid gateway");
		}
		return uri.toString();
	}

	private static String requireId(String value, String name) {
		if (value == null || !SAFE_ID.matcher(value).matches()) {
			throw new IllegalArgumentException("invalid " + name);
		}
		return value;
	}

	private static String requireGameVersion(String value) {
		if (!"red".equals(value) && !"gold".equals(value)) {
			throw new IllegalArgumentException("invalid game version");
		}
		return value;
	}

	private static String optionalChatUrl(String value) {
		if (value == null) return null;
		String raw = value.trim();
		if (raw.isEmpty() || raw.length() > 260) return null;
		try {
			URI uri = new URI(raw);
			String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
			String host = uri.getHost();
			if (host == null || host.isEmpty() || uri.getUserInfo() != null
					|| uri.getQuery() != null || uri.getFragment() != null) return null;
			String path = uri.getPath();
			if (path != null && !path.isEmpty() && !"/".equals(path)) return null;
			boolean loopback = "127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host)
				|| "[::1]".equals(host) || "::1".equals(host);
			if (!"https".equals(scheme) && !("http".equals(scheme) && loopback)) return null;
			String authority = scheme + "://" + host;
			return uri.getPort() > 0 ? authority + ":" + uri.getPort() : authority;
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * optString yields "" for a missing key, which then fails the minimum length.
	 */
	private static String requiredSecret(JSONObject object, String key, int minimum, int maximum) throws HttpFailure {
		String value = object.optString(key, "");
		if (value.length() < minimum || value.length() > maximum) {
			throw new HttpFailure("The account service returned an incomplete sign-in response.", "protocol_error");
		}
		return value;
	}

	/**
	 * isISOControl covers U+0000 to U+001F and U+007F to U+009F, so tabs and newlines are rejected
	 * as well.
	 */
	private static boolean hasControlCharacters(String value) {
		for (int index = 0; index < value.length(); index++) {
			if (Character.isISOControl(value.charAt(index))) return true;
		}
		return false;
	}

	/**
	 * For example, a 300-character message becomes its first 217 characters plus "...", 220 in
	 * all. Null or whitespace-only input gives the default text.
	 */
	private static String safeMessage(String value) {
		String clean = (value == null ? "Online request failed." : value).replaceAll("[\\p{Cntrl}]", " ").trim();
		if (clean.length() > 220) clean = clean.substring(0, 217) + "...";
		return clean.length() == 0 ? "Online request failed." : clean;
	}

	private TextView text(String value, int sp, int color) {
		TextView view = new TextView(this);
		view.setText(value);
		view.setTextSize(sp);
		view.setTextColor(color);
		return view;
	}

	private LinearLayout.LayoutParams fullWrap() {
		return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	/**
	 * Does nothing once the attempt has been handed back in the result, or when no valid attempt
	 * id was read.
	 */
	private void cancelRuntimeAttempt() {
		if (!runtimeTransferred && runtimeAttempt > 0) GameActivity.cancelPoketicOnlineAttempt(runtimeAttempt);
	}

	/**
	 * Back always cancels and finishes, even while busy, unlike the Cancel button. A running
	 * worker then finds the attempt no longer current.
	 */
	@Override
	public void onBackPressed() {
		cancelRuntimeAttempt();
		finish();
	}

	@Override
	protected void onDestroy() {
		// destroyed stops pending fail and diagnostic updates, and the sequence increment
		// invalidates listeners already created.
		destroyed = true;
		diagnosticSequence++;
		cancelRuntimeAttempt();
		if (passwordField != null) passwordField.setText("");
		super.onDestroy();
	}

	/**
	 * Holds the tokens from /token. clear nulls them after logout so later code cannot reuse them.
	 */
	private static final class Session {
		String access;
		String refresh;
		String chat;

		Session(String access, String refresh, String chat) {
			this.access = access;
			this.refresh = refresh;
			this.chat = chat;
		}

		void clear() {
			access = null;
			refresh = null;
			chat = null;
		}
	}

	/**
	 * Extends IOException so it fits the existing throws clauses. diagnosticReason is null for
	 * failures that are not reported, such as cancellation and the endpoint checks.
	 */
	private static final class HttpFailure extends IOException {
		final String diagnosticReason;

		HttpFailure(String message) {
			this(message, null);
		}

		HttpFailure(String message, String diagnosticReason) {
			super(message);
			this.diagnosticReason = diagnosticReason;
		}
	}

	/**
	 * Holds the activity weakly so a slow diagnostics report does not keep a destroyed screen
	 * alive.
	 */
	private static final class DiagnosticStatusListener implements PoketicClientDiagnostics.Listener {
		private final WeakReference<PoketicOnlineLoginActivity> owner;
		private final long sequence;

		DiagnosticStatusListener(PoketicOnlineLoginActivity activity, long sequence) {
			owner = new WeakReference<>(activity);
			this.sequence = sequence;
		}

		@Override
		public void status(final String message) {
			final PoketicOnlineLoginActivity activity = owner.get();
			if (activity == null || activity.destroyed) return;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Rechecked on the UI thread, because the activity may have been destroyed, or
					// a new request started, after the status was posted.
					if (activity.destroyed || activity.isFinishing() || activity.diagnosticSequence != sequence
							|| activity.diagnosticView == null) return;
					activity.diagnosticView.setText(
						"A technical error report is sent automatically.\n" + message);
				}
			});
		}
	}
}
