/*
 * Drives the online sign-in under Robolectric against the servers that PoketicStubServers starts.
 * GameActivity.startPoketicOnline launches PoketicOnlineLoginActivity for a result. The helpers
 * fill in and click its views, found by their text or hint, and handOff passes the finished
 * login's result back to the game, whose runtime.online then holds the prepared runtime. Every
 * attempt in a test is started from the one GameActivity made in start, so a new attempt ends the
 * one before it. Steps that wait on the servers poll with runUntil, which idles the main looper
 * between checks.
 */
package org.fenvedor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PoketicOnlineLoginTest {
	/**
	 * The activity that each attempt starts from and that handOff returns results to; it is
	 * rebuilt before every test.
	 */
	private GameActivity game;

	@Before
	public void start() throws Exception {
		PoketicStubServers.start();
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	@Test
	public void newAccountAndSignInHandTheirRuntimeToTheGame() throws Exception {
		// PoketicStubServers starts only once per run and keeps its accounts in static maps, so
		// nanoTime gives each test an email that has not been registered yet.
		String email = "ash" + System.nanoTime() + "@example.test";
		PoketicOnlineLoginActivity red = login("red");
		register(red, email);
		Intent redResult = handOff(red);
		// runtime.online is whatever the game last handed to its runtime; its version, shard and
		// local port come from the login's result.
		GameActivity.PreparedRuntime redRuntime = game.runtime.online;
		assertEquals("red", redRuntime.gameVersion);
		assertEquals("gen1-shard-1", redRuntime.shard);
		// The bridge takes one connection after another through the TLS gateway.
		assertEchoes(redRuntime.port);
		// A second connection to the same port must also echo, so the bridge keeps listening after
		// its first pair.
		assertEchoes(redRuntime.port);

		PoketicOnlineLoginActivity gold = login("gold");
		// Starting the gold attempt ends the red one, so red's local port no longer accepts
		// connections.
		assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), redRuntime.port));
		// A refused request shows the server's own detail.
		register(gold, email);
		// The email is already registered from the red attempt, so the account server answers 409,
		// and its detail text appears on the gold login screen.
		PoketicStubServers.runUntil(() -> PoketicStart.screenText(gold).contains("An account with this email already exists."));
		// Signs in to that existing account with the plain PLAY ONLINE button; no dialog is
		// involved.
		type(gold, "Email", email);
		type(gold, "Password", "pikachu");
		find(gold, "PLAY ONLINE").performClick();
		handOff(gold);
		// The zone is checked to confirm that the runtime now held is the gold one.
		assertEquals("johto", game.runtime.online.zone);
		// A late result of the ended attempt is dropped.
		shadowOf(game).receiveResult(red.getIntent(), Activity.RESULT_OK, redResult);
		// Even after red's old RESULT_OK arrives, the game keeps the gold runtime and its port
		// still echoes.
		assertEquals("gold", game.runtime.online.gameVersion);
		assertEchoes(game.runtime.online.port);
	}

	@Test
	public void refusedOrBadInputShowsAMessageAndSendsNoReport() throws Exception {
		// A one-letter email is rejected on the screen with a local message, before any request is
		// made.
		PoketicOnlineLoginActivity login = login("red");
		type(login, "Email", "a");
		find(login, "PLAY ONLINE").performClick();
		assertTrue(PoketicStart.screenText(login).contains("Enter a valid email and password."));

		// The report count taken before the wrong sign-in lets the test detect any report that the
		// 401 answer would send.
		int reports = PoketicStubServers.REPORTS.size();
		type(login, "Email", "nobody@example.test");
		type(login, "Password", "wrong");
		find(login, "PLAY ONLINE").performClick();
		// Cancel pressed while the sign-in request is running does not finish the activity; the
		// test then waits until PLAY ONLINE is enabled again.
		find(login, "CANCEL").performClick();
		assertFalse(login.isFinishing());
		PoketicStubServers.runUntil(() -> find(login, "PLAY ONLINE").isEnabled());
		// The sleep and the idle give a late report time to reach the server and be counted before
		// the comparison.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(reports, PoketicStubServers.REPORTS.size());
		assertFalse(PoketicStart.screenText(login).contains("report"));

		// The attempt id travels as an extra on the login intent. A second Cancel, with no request
		// running, finishes the login with RESULT_CANCELED, and once the game receives that result
		// the attempt is no longer current.
		long attempt = login.getIntent().getLongExtra(PoketicOnlineLoginActivity.EXTRA_RUNTIME_ATTEMPT, 0);
		find(login, "CANCEL").performClick();
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
		shadowOf(game).receiveResult(login.getIntent(), Activity.RESULT_CANCELED, null);
		assertFalse(GameActivity.isPoketicOnlineAttemptCurrent(attempt));

		// Back ends an attempt as well: no result is handed to the game here, yet the attempt
		// stops being current.
		PoketicOnlineLoginActivity back = login("gold");
		back.onBackPressed();
		assertTrue(back.isFinishing());
		assertFalse(GameActivity.isPoketicOnlineAttemptCurrent(back.getIntent().getLongExtra(PoketicOnlineLoginActivity.EXTRA_RUNTIME_ATTEMPT, 0)));
	}

	@Test
	public void untrustedGatewayShowsTheIdentityMessageAndReportsIt() throws Exception {
		// A new certificate named localhost that the device does not trust, since start only
		// trusts the certificate the servers were made with.
		HandshakeCertificates stranger = new HandshakeCertificates.Builder()
			.heldCertificate(new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()).build();
		try (ServerSocket gateway = PoketicStubServers.echoGateway(stranger, 0)) {
			// Points the gen1 gateway setting in the app's metadata at this gateway. The account
			// server still presents the trusted certificate, so registration succeeds and only the
			// gateway step fails.
			shadowOf(game.getPackageManager()).getInternalMutablePackageInfo("org.fenvedor.android").applicationInfo.metaData
				.putString("poketic.gen1_gameplay_gateway", "tls://localhost:" + gateway.getLocalPort());
			PoketicOnlineLoginActivity login = login("red");
			register(login, "misty" + System.nanoTime() + "@example.test");
			// Waits for the line that names the sent report, so the wait covers the round trip to
			// the diagnostics endpoint.
			PoketicStubServers.runUntil(() -> PoketicStart.screenText(login).contains(" was sent."));
			assertTrue(PoketicStart.screenText(login).contains("The Poketic Recomp game server identity could not be verified.\n"
				+ "A technical error report is sent automatically.\nReport R"));
			JSONObject report = PoketicStubServers.REPORTS.get(PoketicStubServers.REPORTS.size() - 1);
			// The untrusted gateway is reported as connect_failed, not tls_failed, and the report
			// also carries the game version, the build and a non-empty client id.
			assertEquals("connect_failed", report.getString("reason"));
			assertEquals("red", report.getString("game_version"));
			assertEquals("poketic-recomp-0.2.51-android-20260915", report.getString("build"));
			assertFalse(report.getString("client_id").isEmpty());
		}
	}

	@Test
	public void missingSettingsShowTheDialogAndReportABugOpensTheBugPage() {
		// Started from an empty Intent instead of through the game, the login shows the
		// not-configured dialog as soon as it is set up.
		PoketicOnlineLoginActivity login = Robolectric.buildActivity(PoketicOnlineLoginActivity.class, new Intent()).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Poketic Recomp Online is not configured", shadowOf(dialog).getTitle().toString());
		// The neutral button, the one for reporting a bug, starts a VIEW intent for the report
		// page.
		click(dialog, DialogInterface.BUTTON_NEUTRAL);
		Intent page = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://game-reports.example/#report", page.getDataString());

		// Where nothing can open the page, its address is shown instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checkActivities on, Robolectric's startActivity throws when no activity resolves
		// the intent; the dialog is shown again so that its neutral button can be pressed a second
		// time.
		dialog.show();
		click(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("Open https://game-reports.example/#report in a web browser.",
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The positive button closes the dialog and finishes the login.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(login.isFinishing());
	}

	/**
	 * Builds the login from the intent that the game started for a result, so the login carries
	 * the attempt id the game gave it.
	 */
	private PoketicOnlineLoginActivity login(String gameVersion) {
		game.startPoketicOnline(gameVersion);
		Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(PoketicOnlineLoginActivity.class, intent).setup().get();
	}

	/**
	 * Opens the create-account dialog, fills its three fields found by hint and confirms; it
	 * returns without waiting for the server's answer.
	 */
	private static void register(Activity login, String email) {
		find(login, "CREATE ACCOUNT").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View form = dialog.getWindow().getDecorView();
		((TextView) find(form, "Player name")).setText("Ash");
		((TextView) find(form, "Email")).setText(email);
		((TextView) find(form, "Password")).setText("pikachu");
		click(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Waits for the login to finish with RESULT_OK and hands its result to the game.
	 */
	private Intent handOff(Activity login) throws Exception {
		// The screen text is the assertion's message, so a failed login shows what the user would
		// have seen.
		PoketicStubServers.runUntil(login::isFinishing);
		assertEquals(PoketicStart.screenText(login), Activity.RESULT_OK, shadowOf(login).getResultCode());
		Intent result = shadowOf(login).getResultIntent();
		shadowOf(game).receiveResult(login.getIntent(), Activity.RESULT_OK, result);
		return result;
	}

	/**
	 * Connects to the local bridge port and expects the four bytes back from the echoing gateway.
	 */
	private static void assertEchoes(int port) throws IOException {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			// The 10 second read timeout turns a stalled bridge into a test failure instead of a
			// hang.
			socket.setSoTimeout(10_000);
			socket.getOutputStream().write("ping".getBytes(StandardCharsets.UTF_8));
			byte[] back = new byte[4];
			new DataInputStream(socket.getInputStream()).readFully(back);
			assertEquals("ping", new String(back, StandardCharsets.UTF_8));
		}
	}

	/**
	 * Idling after the click runs what the button posted to the main looper, such as a dismissal
	 * or a started activity, before the caller checks the result.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(Activity activity, String hint, String text) {
		((TextView) find(activity, hint)).setText(text);
	}

	private static View find(Activity activity, String label) {
		return find(activity.getWindow().getDecorView(), label);
	}

	/**
	 * The first view whose text or hint is the label.
	 */
	private static View find(View view, String label) {
		// String.valueOf turns a null hint into the text null, so only a label of that word could
		// match it.
		if (view instanceof TextView && (label.equals(((TextView) view).getText().toString())
				|| label.equals(String.valueOf(((TextView) view).getHint())))) {
			return view;
		}
		// Searches depth first in child order, so the first match in layout order wins.
		if (view instanceof ViewGroup) {
			for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
				View found = find(((ViewGroup) view).getChildAt(index), label);
				if (found != null) return found;
			}
		}
		return null;
	}
}
