/*
 * Drives PoketicUpdateGateActivity against the update server started by PoketicStubServers, whose
 * folder each test points either at a manifest built by release or at CURRENT. When nothing is
 * newer, the gate starts GameActivity. Otherwise it asks for install permission, downloads and
 * checks each file, and opens a PackageInstaller session; the tests then feed installer results
 * back through newIntent and follow the dialogs that failures show. The UPDATE_PREFLIGHT and
 * UPDATE_MANUAL actions, or the preflight_only extra, make the gate end with a result instead of
 * starting the game.
 */
package org.fenvedor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PoketicUpdateGateTest {
	/**
	 * The folder treated as the installed version. Tests set updates back to it before the gate
	 * checks again, so that the next check ends in GameActivity.
	 */
	private static final Path CURRENT = Paths.get("stubs/updates");

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Before
	public void servers() throws Exception {
		PoketicStubServers.start();
		// updates is static and shared across tests, so each test starts from the current version
		// whatever the previous test left behind.
		PoketicStubServers.updates = CURRENT;
	}

	@Test
	public void currentVersionLaunchesGameWithTheLaunchIntent() throws Exception {
		// A launch intent with data and an extra, to check that the gate passes both on to
		// GameActivity unchanged.
		Intent launch = new Intent(Intent.ACTION_MAIN).setData(Uri.parse("poketic://invite/42")).putExtra("invite", "42");
		PoketicUpdateGateActivity gate = gate(launch);
		PoketicStubServers.runUntil(() -> shadowOf(gate).peekNextStartedActivity() != null);
		Intent game = shadowOf(gate).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, game.getAction());
		assertEquals("poketic://invite/42", game.getDataString());
		assertEquals("42", game.getStringExtra("invite"));
		assertTrue(gate.isFinishing());
	}

	@Test
	public void newerVersionAsksOnceDownloadsInstallsAndChecksAgain() throws Exception {
		// release serves 0.2.52, which the gate sees as newer. Without install permission, the
		// gate sends the user to the unknown-sources settings for this package.
		release("poketic-recomp", "");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
		ActivityController<PoketicUpdateGateActivity> controller =
			Robolectric.buildActivity(PoketicUpdateGateActivity.class, new Intent(Intent.ACTION_MAIN)).create();
		PoketicUpdateGateActivity gate = controller.get();
		// Attached after create but before start and resume, so the first status text of the check
		// is caught.
		List<String> status = statusOf(gate);
		controller.start().resume();
		PoketicStubServers.runUntil(() -> shadowOf(gate).peekNextStartedActivity() != null);
		Intent settings = shadowOf(gate).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
		assertEquals("package:org.fenvedor.android", settings.getDataString());
		// 185.5 KB is both files together: base.apk is 90,000 bytes and split.apk 100,000, and
		// 190,000 / 1024 = 185.55.
		assertTrue(status.toString(), status.contains("Poketic Recomp 0.2.52 is available.\nDownload size: 185.5 KB\nRequired update"));
		// A required update can't be skipped with Back: the gate stays open.
		gate.onBackPressed();
		assertFalse(gate.isFinishing());

		shadowOf(gate.getPackageManager()).setCanRequestPackageInstalls(true);
		// Pause and resume make the gate check the permission again; it is now granted, so the
		// gate goes on to download.
		controller.pause().resume();
		PoketicStubServers.runUntil(() -> status.get(status.size() - 1).equals("Android is installing the required update ..."));
		// At least one status during the download names split.apk and ends at 100 %.
		assertTrue(status.stream().anyMatch(text -> text.startsWith("Downloading update ...\nsplit.apk") && text.endsWith("(100 %)")));
		// Drains every intent the gate has started; none may be a second trip to the settings
		// screen now that the permission is held.
		for (Intent next; (next = shadowOf(gate).getNextStartedActivity()) != null; ) {
			assertNotEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, next.getAction());
		}
		// Exactly one installer session is open; its id is what the results below must carry to be
		// accepted.
		List<PackageInstaller.SessionInfo> sessions = gate.getPackageManager().getPackageInstaller().getAllSessions();
		assertEquals(1, sessions.size());
		int session = sessions.get(0).getSessionId();

		// A preflight caller is held back while the install runs.
		PoketicUpdateGateActivity preflight = gate(new Intent("com.poketic.action.UPDATE_PREFLIGHT"));
		// The preflight gate ends with RESULT_CANCELED while the other gate's install is still
		// running.
		PoketicStubServers.runUntil(preflight::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(preflight).getResultCode());

		Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
		// A pending-user-action result that carries a confirm intent, which the gate must then
		// start.
		controller.newIntent(result(PackageInstaller.STATUS_PENDING_USER_ACTION, session).putExtra(Intent.EXTRA_INTENT, confirm));
		awaitStart(gate, confirm.getAction());

		// Back to the current version, so the check after STATUS_SUCCESS finds nothing newer and
		// starts GameActivity.
		PoketicStubServers.updates = CURRENT;
		controller.newIntent(result(PackageInstaller.STATUS_SUCCESS, session));
		awaitStart(gate, GameActivity.class.getName());
	}

	@Test
	public void installResultsOfOtherSessionsAreIgnoredAndFailureShowsTheDialog() throws Exception {
		release("poketic-recomp", "");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
		ActivityController<PoketicUpdateGateActivity> controller =
			Robolectric.buildActivity(PoketicUpdateGateActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		PoketicUpdateGateActivity gate = controller.get();
		PoketicStubServers.runUntil(() -> PoketicStart.screenText(gate).contains("Android is installing"));
		int session = gate.getPackageManager().getPackageInstaller().getAllSessions().get(0).getSessionId();
		// An intent without installer extras is NOT_RESULT, and a result for another session id is
		// IGNORED, leaving the running install alone.
		assertEquals(PoketicSelfUpdater.InstallResultDisposition.NOT_RESULT, PoketicSelfUpdater.handleInstallResult(gate, new Intent()));
		assertEquals(PoketicSelfUpdater.InstallResultDisposition.IGNORED,
			PoketicSelfUpdater.handleInstallResult(gate, result(PackageInstaller.STATUS_SUCCESS, session + 1)));

		// Another manifest can't start while this update is active.
		PoketicUpdateGateActivity manual = gate(new Intent("com.poketic.action.UPDATE_MANUAL")
			.putExtra("poketic_update_manifest_url", "https://localhost:18443/updates/other.json"));
		failure(manual, "Another Poketic Recomp update is already in progress.");

		// STATUS_FAILURE for this session shows the install-failed dialog; its positive button
		// checks again, and with the current version served that starts the game.
		controller.newIntent(result(PackageInstaller.STATUS_FAILURE, session));
		AlertDialog dialog = failure(gate, "Android could not install the required update.");
		PoketicStubServers.updates = CURRENT;
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		awaitStart(gate, GameActivity.class.getName());
	}

	@Test
	public void failedChecksShowTheDialogAndTryAgainChecksAgain() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
		// With hash, base.apk's checksum in the manifest is 64 zeros. The negative button then
		// ends the gate, and no installer session is left open.
		release("poketic-recomp", "hash");
		PoketicUpdateGateActivity gate = gate(new Intent(Intent.ACTION_MAIN));
		click(failure(gate, "base.apk failed its SHA-256 check."), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(gate.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
		assertTrue(gate.isFinishing());

		release("poketic-recomp", "size");
		// An intent that carries only the preflight_only extra acts as a preflight and, after its
		// failure, ends with RESULT_CANCELED.
		PoketicUpdateGateActivity preflight = gate(new Intent().putExtra("poketic_update_preflight_only", true));
		click(failure(preflight, "base.apk does not have the size that the manifest gives."), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(preflight).getResultCode());

		PoketicUpdateGateActivity manual = gate(new Intent("com.poketic.action.UPDATE_MANUAL")
			.putExtra("poketic_update_manifest_url", "https://localhost:1/manifest.json"));
		click(failure(manual, "The update server could not be reached."), DialogInterface.BUTTON_NEGATIVE);

		// A manifest whose app_id names another app is refused, and the positive button checks
		// again against the current version.
		release("another-app", "");
		PoketicUpdateGateActivity startup = gate(new Intent(Intent.ACTION_MAIN));
		AlertDialog dialog = failure(startup, "The update manifest belongs to another app.");
		PoketicStubServers.updates = CURRENT;
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		awaitStart(startup, GameActivity.class.getName());
	}

	@Test
	public void preflightAndManualChecksOfTheCurrentVersionJustEnd() throws Exception {
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		// requestPoketicUpdate starts the gate with this manifest address; with the current
		// version served there, the gate finishes without starting anything.
		game.requestPoketicUpdate("https://localhost:18443/updates/manifest.json");
		PoketicUpdateGateActivity manual = gate(shadowOf(game).getNextStartedActivity());
		PoketicStubServers.runUntil(manual::isFinishing);
		assertEquals(null, shadowOf(manual).getNextStartedActivity());

		PoketicUpdateGateActivity preflight = gate(new Intent("com.poketic.action.UPDATE_PREFLIGHT"));
		PoketicStubServers.runUntil(preflight::isFinishing);
		// A preflight that finds the current version ends with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(preflight).getResultCode());
	}

	private static PoketicUpdateGateActivity gate(Intent intent) {
		// setup runs create, start and resume, so the check has begun by the time this returns.
		return Robolectric.buildActivity(PoketicUpdateGateActivity.class, intent).setup().get();
	}

	/**
	 * Waits until the activity starts the named component or action. Others, such as the installer's
	 * own start of the gate, are passed over.
	 */
	private static void awaitStart(Activity activity, String name) throws Exception {
		// Each poll takes one started intent off the queue, so intents passed over are gone; a
		// match is by action or by component class name.
		PoketicStubServers.runUntil(() -> {
			Intent next = shadowOf(activity).getNextStartedActivity();
			return next != null && (name.equals(next.getAction())
				|| next.getComponent() != null && name.equals(next.getComponent().getClassName()));
		});
	}

	private static Intent result(int status, int session) {
		// Builds an intent shaped like PackageInstaller's status result, with the status and
		// session id extras.
		return new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_SESSION_ID, session);
	}

	private static AlertDialog failure(Activity gate, String message) throws Exception {
		// Waits for a dialog that is showing, not just created, then compares its whole message.
		PoketicStubServers.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
			&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Every text that the gate's status line shows, in order.
	 */
	private static List<String> statusOf(Activity gate) {
		List<String> seen = new ArrayList<>();
		// Takes the status line to be the first child of the root ViewGroup under the content
		// view.
		ViewGroup root = (ViewGroup) ((ViewGroup) gate.findViewById(android.R.id.content)).getChildAt(0);
		((TextView) root.getChildAt(0)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable text) {
				// Each change adds the full new text, so the list keeps every status in the order
				// shown.
				seen.add(text.toString());
			}
		});
		return seen;
	}

	/**
	 * Serves version 0.2.52 with two files; "hash" or "size" makes the manifest wrong for base.apk.
	 */
	private void release(String appId, String fault) throws Exception {
		// TemporaryFolder gives each test a new folder and removes it after the test.
		Path folder = temp.newFolder().toPath();
		JSONArray files = new JSONArray();
		for (String name : new String[] {"base.apk", "split.apk"}) {
			// Sizes follow the name length: base.apk has 8 characters, so it holds 8 × 10,000 +
			// 10,000 = 90,000 zero bytes; split.apk has 9, so 100,000.
			byte[] data = new byte[name.length() * 10_000 + 10_000];
			Files.write(folder.resolve(name), data);
			// %064x pads the hex of the digest to 64 digits, restoring the leading zeros that
			// BigInteger drops.
			String sha = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
			boolean broken = name.equals("base.apk");
			// The url is a bare file name, and the size and sha256 are off for base.apk only when
			// fault asks for it.
			files.put(new JSONObject().put("name", name).put("url", name)
				.put("size", data.length + (broken && fault.equals("size") ? 1 : 0))
				.put("sha256", broken && fault.equals("hash") ? "0".repeat(64) : sha));
		}
		// version_code 252 with mandatory true makes this a required update, which the gate
		// announces as 0.2.52.
		Files.writeString(folder.resolve("manifest.json"), new JSONObject().put("app_id", appId).put("version", "0.2.52")
			.put("version_code", 252).put("mandatory", true).put("files", files).toString());
		PoketicStubServers.updates = folder;
	}
}
