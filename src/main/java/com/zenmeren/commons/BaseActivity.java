/*
 * Base for the app's activities. On create it caches the BaseApplication, hands any saved Bundle
 * to a subclass hook and, for ScreenTracker activities, translates the title; on each resume those
 * activities also send a screen hit. A visibility flag, set in onResume and cleared in onPause,
 * gates the error and info alerts. At most one progress dialog is held: each show method dismisses
 * the previous one first, and the remembered style lets changeProgressDialogProgress update a bar
 * in place or rebuild it. An opt-in flag makes onDestroy kill the whole process.
 */
package com.zenmeren.commons;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Process;

import androidx.appcompat.app.AppCompatActivity;

import com.zenmeren.commons.support.ScreenTracker;

/**
 * Base class for Activities in the Application. Encapsulates functionality related to alerts and dialogs,
 * and stores a reference to the BaseApplication instance
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * When true, onDestroy ends the entire process rather than only this activity.
     */
    private boolean closeEntireApp = false;

    protected BaseApplication baseApplication;
    protected boolean activityVisible;

    private ProgressDialog currentDialog;

    private int currentProgressStyle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the application class extends BaseApplication; any other class fails here with a
        // ClassCastException.
        baseApplication = (BaseApplication) getApplication();

        // The Bundle is only non-null when the activity is being recreated, so the restore hook is
        // skipped on a fresh start.
        if (savedInstanceState != null) {
            setRestoredValuesFromBundle(savedInstanceState);
        }

        // The current title is used as the English lookup key; only ScreenTracker activities get
        // their title translated.
        if (this instanceof ScreenTracker) {
            setTitle(baseApplication.translate(getTitle().toString()));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Subclass hook; whatever it writes is handed back to setRestoredValuesFromBundle in
        // onCreate after recreation.
        saveState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;

        // Runs on every resume, so coming back from another activity or from the background
        // records the screen again.
        if (this instanceof ScreenTracker) {
            ((ScreenTracker) this).trackScreen();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityVisible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isCloseEntireApp()) {
            // Runs after super.onDestroy has finished, then kills this app's own process, taking
            // every other activity and the application object with it.
            Process.killProcess(Process.myPid());
        }
    }

    public void setCloseEntireApp(boolean closeEntireApp) {
        this.closeEntireApp = closeEntireApp;
    }

    public boolean isCloseEntireApp() {
        return closeEntireApp;
    }

    public boolean isActivityVisible() {
        return activityVisible;
    }

    public String getTranslatedResource(String resourceName) {
        return baseApplication.translate(resourceName);
    }

    public String getTranslatedResource(int resourceId) {
        String englishText = getString(resourceId);
        return baseApplication.translate(englishText);
    }

    protected void showErrorMessage(String message) {
        // Alerts requested between onPause and onResume are dropped rather than queued, so no
        // dialog is attached to a paused window.
        if (!isActivityVisible()) {
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getTranslatedResource(ResourceIds.DialogStrings.ERROR_TITLE));
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(getTranslatedResource(ResourceIds.DialogStrings.OK_BUTTON), null);
        alertDialog.show();
    }

    protected void showInfoMessage(String message) {
        if (!isActivityVisible()) {
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getTranslatedResource(ResourceIds.DialogStrings.INFO_TITLE));
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(getTranslatedResource(ResourceIds.DialogStrings.OK_BUTTON), null);
        alertDialog.show();

    }

    public ProgressDialog getCurrentDialog() {
        return currentDialog;
    }

    protected void showProgressDialog(String message) {
        // Dismisses the previous dialog first so its reference is not overwritten while it is
        // still on screen.
        if (currentDialog != null) {
            hideProgressDialog();
        }
        currentProgressStyle = ProgressDialog.STYLE_SPINNER;
        // Indeterminate spinner with an empty title; this overload always lets the user cancel it.
        currentDialog = ProgressDialog.show(this, "", message, true);
        currentDialog.setCancelable(true);
    }

    protected void showProgressDialog(String message, boolean cancelable) {
        if (currentDialog != null) {
            hideProgressDialog();
        }
        currentProgressStyle = ProgressDialog.STYLE_SPINNER;
        currentDialog = ProgressDialog.show(this, "", message, true);
        currentDialog.setCancelable(cancelable);
    }

    protected void showProgressDialog(String title, String message, float progress) {
        if (currentDialog != null) {
            hideProgressDialog();
        }
        currentProgressStyle = ProgressDialog.STYLE_HORIZONTAL;
        currentDialog = new ProgressDialog(this);
        currentDialog.setTitle(title);
        currentDialog.setMessage(message);
        currentDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        currentDialog.setCancelable(true);
        currentDialog.setMax(100);
        // The progress is a fraction of 1 scaled onto the max of 100; for example 0.375 becomes
        // Math.round(37.5) = 38.
        currentDialog.setProgress(Math.round(progress * 100f));
        currentDialog.show();
    }

    protected void changeProgressDialogProgress(String title, String message, float progress) {
        // A spinner cannot show determinate progress, so with no dialog or a spinner showing a new
        // horizontal dialog is built; otherwise only the message and bar are updated and the title
        // argument is not used.
        if (currentDialog == null || currentProgressStyle != ProgressDialog.STYLE_HORIZONTAL) {
            showProgressDialog(title, message, progress);
        } else {
            currentDialog.setMessage(message);
            // Same scaling as the initial display, so 0.5 sets the bar to 50 of 100.
            currentDialog.setProgress(Math.round(progress * 100));
        }
    }


    protected void hideProgressDialog() {
        if (currentDialog == null) {
            return;
        }
        // Dismissing can throw if the dialog's window is already gone; the reference is still
        // cleared below so the next show starts fresh.
        try {
            currentDialog.dismiss();
        } catch (Exception e) {
            // failures while dismissing are ignored
        }
        currentDialog = null;
    }

    /**
     * Override to save any objects to preserve state
     *
     * @param state Bundle to save objects to
     */
    protected void saveState(Bundle state) {

    }

    /**
     * Override to read objects from the Bundle
     *
     * @param savedInstanceState Bundle to read object from
     */
    protected void setRestoredValuesFromBundle(Bundle savedInstanceState) {

    }
}
