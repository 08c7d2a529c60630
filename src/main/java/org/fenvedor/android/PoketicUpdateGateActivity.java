/*
 * Shows a blocking screen that runs an update check through PoketicSelfUpdater before the game may
 * start, drawing status text and a 0 to 1000 progress bar from the check's callbacks. The launch
 * intent selects preflight mode, which returns RESULT_OK or RESULT_CANCELED to the caller and
 * finishes, manual mode, which checks a given manifest URL and finishes without starting the game,
 * or plain startup mode, which starts GameActivity once the check allows it. Install results sent
 * back to this activity either start a new check or show the failure dialog. The update
 * subscription is told about resume and pause and is detached on destroy, while checkRunning and
 * gameStarted stop a check or a game launch from starting twice.
 */
package org.fenvedor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

public final class PoketicUpdateGateActivity extends Activity {
    private TextView statusView;
    private ProgressBar progressView;
    private AlertDialog errorDialog;
    /**
     * Set when launchGame runs and never cleared, so after that beginCheck and launchGame do
     * nothing.
     */
    private boolean gameStarted;
    /**
     * True from beginCheck until a proceed, installing, waiting or failure callback; while set, a
     * second check cannot start.
     */
    private boolean checkRunning;
    private boolean preflightOnly;
    private boolean manualUpdate;
    private String requestedManifestUrl = "";
    /**
     * Handle for the check in progress; it is detached and replaced before each new check and
     * detached on destroy.
     */
    private PoketicSelfUpdater.UpdateSubscription updateSubscription;

    /**
     * Returns without launching for a null activity or a null or empty URL, so a manual launch
     * from here always carries a non-empty manifest URL.
     */
    static void launchManual(GameActivity activity, String manifestUrl) {
        if (activity == null || manifestUrl == null || manifestUrl.length() == 0) {
            return;
        }
        Intent intent = new Intent(activity, PoketicUpdateGateActivity.class)
            .setAction("com.poketic.action.UPDATE_MANUAL")
            .putExtra("poketic_update_manifest_url", manifestUrl)
            .putExtra("poketic_update_manual", true);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launchIntent = getIntent();
        // Either the preflight action or the boolean extra turns preflight on; preflight and
        // manual can both be set, and onProceed tests preflight first.
        preflightOnly = launchIntent != null && (
            "com.poketic.action.UPDATE_PREFLIGHT".equals(launchIntent.getAction()) ||
            launchIntent.getBooleanExtra("poketic_update_preflight_only", false));
        manualUpdate = launchIntent != null && (
            "com.poketic.action.UPDATE_MANUAL".equals(launchIntent.getAction()) ||
            launchIntent.getBooleanExtra("poketic_update_manual", false));
        // getStringExtra returns null when the extra is missing, and the next step turns that into
        // an empty string.
        requestedManifestUrl = launchIntent == null ? "" :
            launchIntent.getStringExtra("poketic_update_manifest_url");
        if (requestedManifestUrl == null) {
            requestedManifestUrl = "";
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(12, 18, 28));
        // Converts 24 dp to pixels, e.g. 48 px at density 2.0.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        statusView = new TextView(this);
        statusView.setText("Checking Poketic Recomp ...");
        statusView.setTextColor(Color.WHITE);
        statusView.setTextSize(18);
        statusView.setGravity(Gravity.CENTER);

        progressView = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 lets progress move in tenths of a percent.
        progressView.setMax(1000);
        progressView.setProgress(0);
        progressView.setVisibility(View.GONE);

        root.addView(statusView, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.topMargin = padding;
        root.addView(progressView, progressParams);
        setContentView(root, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        // When the launch intent is an install result, its handler decides whether to check again,
        // so beginCheck is not called a second time here.
        if (handleIncomingInstallResult(launchIntent)) {
            return;
        }
        beginCheck();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (updateSubscription != null) {
            // Passes this activity to the subscription on every resume; onPause tells it about the
            // pause before the superclass call.
            updateSubscription.onActivityResumed(this);
        }
    }

    @Override
    protected void onPause() {
        if (updateSubscription != null) {
            updateSubscription.onActivityPaused();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a visible dialog so it is not left on the window of a destroyed activity.
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        if (updateSubscription != null) {
            updateSubscription.detach();
        }
        updateSubscription = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as the one in launchGame, see this intent.
        // Here the flags can only be switched on, never off, and only the boolean extras are read,
        // not the action.
        setIntent(intent);
        if (intent != null && intent.getBooleanExtra("poketic_update_preflight_only", false)) {
            preflightOnly = true;
        }
        if (intent != null && intent.getBooleanExtra("poketic_update_manual", false)) {
            manualUpdate = true;
        }
        // Unlike onCreate, an intent that is not an install result starts no check here.
        handleIncomingInstallResult(intent);
    }

    /**
     * Returns false when the intent is not an install result or the updater ignores it, and true
     * otherwise. On success checkRunning is cleared so beginCheck is not skipped, on failure the
     * dialog is shown, and for any other disposition a check starts only when there is no
     * subscription.
     */
    private boolean handleIncomingInstallResult(Intent intent) {
        PoketicSelfUpdater.InstallResultDisposition disposition =
            PoketicSelfUpdater.handleInstallResult(this, intent);
        if (disposition == PoketicSelfUpdater.InstallResultDisposition.NOT_RESULT ||
                disposition == PoketicSelfUpdater.InstallResultDisposition.IGNORED) {
            return false;
        }
        if (disposition == PoketicSelfUpdater.InstallResultDisposition.SUCCESS) {
            statusView.setText("Update installed. Checking the version again ...");
            // Run a fresh check after a successful install.
            checkRunning = false;
            beginCheck();
            return true;
        }
        if (disposition == PoketicSelfUpdater.InstallResultDisposition.FAILURE) {
            checkRunning = false;
            showFailure("Android could not install the required update.");
            return true;
        }
        if (updateSubscription == null) {
            beginCheck();
        }
        return true;
    }

    private void beginCheck() {
        // Returns early while a check runs, after the game has started, or once the activity is
        // finishing or destroyed.
        if (checkRunning || gameStarted || !canRender()) {
            return;
        }
        // Any previous subscription is detached before a new one is requested.
        if (updateSubscription != null) {
            updateSubscription.detach();
        }
        updateSubscription = null;
        checkRunning = true;
        progressView.setVisibility(View.GONE);
        progressView.setProgress(0);
        statusView.setText("Checking Poketic Recomp for updates ...");
        // Every callback tests canRender first, so events that arrive after finish or destroy
        // change nothing.
        PoketicSelfUpdater.StartupCallback callback = new PoketicSelfUpdater.StartupCallback() {
            @Override
            public void onProceed() {
                if (!canRender()) {
                    return;
                }
                checkRunning = false;
                if (updateSubscription != null) {
                    updateSubscription.consumeTerminal();
                }
                // Order matters: preflight wins over manual, and only plain startup launches the
                // game.
                if (preflightOnly) {
                    setResult(RESULT_OK);
                    finish();
                } else if (manualUpdate) {
                    // A manual update request never owns game startup.
                    finish();
                } else {
                    launchGame();
                }
            }

            @Override
            public void onUpdateAvailable(String version, long totalBytes, boolean mandatory) {
                if (!canRender()) {
                    return;
                }
                progressView.setVisibility(View.VISIBLE);
                progressView.setProgress(0);
                statusView.setText("Poketic Recomp " + version + " is available.\n" +
                    "Download size: " + formatBytes(totalBytes) +
                    (mandatory ? "\nRequired update" : "\nOptional update"));
            }

            @Override
            public void onDownloadProgress(String name, long fileDownloaded, long fileTotal,
                    long downloaded, long total) {
                if (!canRender()) {
                    return;
                }
                // Overall progress in tenths of a percent, capped at 1000; e.g. 3145728 of
                // 12582912 bytes gives 3145728 * 1000 / 12582912 = 250, shown as 25 %. A total of
                // zero or less shows 0 and avoids a division by zero.
                int per1000 = total <= 0 ? 0
                    : (int) Math.min(1000, downloaded * 1000L / total);
                progressView.setVisibility(View.VISIBLE);
                progressView.setProgress(per1000);
                statusView.setText(
                    "Downloading update ...\n" + name + "\n" +
                    "Package: " + formatBytes(fileDownloaded) + " of " +
                    formatBytes(fileTotal) + "\n" +
                    "Overall: " + formatBytes(downloaded) + " of " +
                    formatBytes(total) + " (" + (per1000 / 10) + " %)");
            }

            @Override
            public void onInstalling() {
                if (!canRender()) {
                    return;
                }
                // Once Android takes over installation the check no longer counts as running; in
                // preflight mode the caller gets RESULT_CANCELED and this activity finishes,
                // otherwise it stays open for the install result.
                checkRunning = false;
                statusView.setText("Android is installing the required update ...");
                if (preflightOnly) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }

            @Override
            public void onWaitingForPermission() {
                if (!canRender()) {
                    return;
                }
                checkRunning = false;
                statusView.setText(
                    "Allow Poketic Recomp as a private update source, then return here.");
                // Passes this activity to the subscription again while waiting for the user to
                // allow installs.
                if (updateSubscription != null) {
                    updateSubscription.onActivityResumed(PoketicUpdateGateActivity.this);
                }
            }

            @Override
            public void onFailure(String message) {
                if (!canRender()) {
                    return;
                }
                checkRunning = false;
                showFailure(message);
            }
        };
        // Manual mode checks the manifest URL taken from the intent; startup mode passes no URL.
        if (manualUpdate) {
            updateSubscription = PoketicSelfUpdater.checkManual(
                this, requestedManifestUrl, "poketic-recomp", callback);
        } else {
            updateSubscription = PoketicSelfUpdater.checkStartup(
                this, "poketic-recomp", callback);
        }
    }

    /**
     * False once finish has been called or the activity is destroyed; every UI update and callback
     * is gated on it.
     */
    private boolean canRender() {
        return !isFinishing() && !isDestroyed();
    }

    /**
     * Picks the largest binary unit the value reaches, with US formatting so the decimal separator
     * is always a dot; e.g. 1572864 gives 1.5 MB and 1023 gives 1023 B.
     */
    private static String formatBytes(long bytes) {
        if (bytes >= 1024L * 1024L * 1024L) {
            return String.format(Locale.US, "%.2f GB",
                bytes / (1024.0 * 1024.0 * 1024.0));
        }
        if (bytes >= 1024L * 1024L) {
            return String.format(Locale.US, "%.1f MB",
                bytes / (1024.0 * 1024.0));
        }
        if (bytes >= 1024L) {
            return String.format(Locale.US, "%.1f KB",
                bytes / 1024.0);
        }
        return bytes + " B";
    }

    private void launchGame() {
        if (gameStarted) {
            return;
        }
        gameStarted = true;
        // Copies the launching intent so GameActivity receives its action, data and extras, with
        // only the target class changed.
        Intent original = getIntent();
        Intent game = original == null ? new Intent() : new Intent(original);
        game.setClass(this, GameActivity.class);
        // Never forward a PackageInstaller result as an ordinary startup intent.
        if (game.hasExtra(PackageInstaller.EXTRA_STATUS)) {
            // Replaces it with a bare intent, dropping everything from the launching intent.
            game = new Intent(this, GameActivity.class);
        }
        // If GameActivity is already in the task, the activities above it are cleared.
        game.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(game);
        finish();
    }

    private void showFailure(String message) {
        if (!canRender()) {
            return;
        }
        progressView.setVisibility(View.GONE);
        statusView.setText("Startup is blocked because the update status could not be verified securely.");
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        // Not cancelable and with only retry and exit buttons, so back or a touch outside cannot
        // dismiss the dialog without a choice.
        errorDialog = new AlertDialog.Builder(this)
            .setTitle("Poketic Recomp update check failed")
            .setMessage(message == null ? "Unknown error" : message)
            .setCancelable(false)
            .setPositiveButton("TRY AGAIN", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // consumeTerminal is called on the old subscription before beginCheck detaches
                    // it and starts a new one.
                    if (updateSubscription != null) {
                        updateSubscription.consumeTerminal();
                    }
                    beginCheck();
                }
            })
            .setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (updateSubscription != null) {
                        updateSubscription.consumeTerminal();
                    }
                    if (preflightOnly) {
                        setResult(RESULT_CANCELED);
                        finish();
                    } else {
                        // Outside preflight, exit closes every activity in this task affinity
                        // instead of returning to an earlier screen.
                        finishAffinity();
                    }
                }
            })
            .create();
        errorDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored so the update gate cannot be bypassed.
    }
}
