package com.galtatec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityConnect;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ActivitySettings;
import com.galtatec.acromagconfigapp.ActivitySplash;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test helper: drives the app as a user does, from its start (ActivitySplash) through the
 * Connect screen to the tabs of the module attached with Module.attach.
 */
public final class AppDriver {

    private static Path storage;

    private AppDriver() {
    }

    /** Starts the app, connects to the attached module and returns the tab screen it opens. */
    public static ActivityController<ActivityMain> connect() {
        // Work a page hands to an AsyncTask runs at once, so its result is on screen on return.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent connect = shadowOf(splash).getNextStartedActivity();
        Activity connectScreen = Robolectric.buildActivity(ActivityConnect.class, connect).setup().get();
        connectScreen.findViewById(R.id.Connect).performClick();
        Intent main = shadowOf(connectScreen).getNextStartedActivity();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, main).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Selects the tab and returns its view with the given id (tabs may share ids: the tab's own page is searched). */
    public static View on(Activity main, int tab, int id) {
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(tab);
        ShadowLooper.idleMainLooper();
        View page = ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView();
        View view = page.findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + main.getResources().getResourceEntryName(id) + " on tab " + tab);
        }
        return view;
    }

    public static String text(Activity main, int tab, int id) {
        return ((TextView) on(main, tab, id)).getText().toString();
    }

    /** Types into a field and leaves it, as a user moving on does. */
    public static void enter(Activity main, int tab, int id, String value) {
        TextView field = (TextView) on(main, tab, id);
        field.requestFocus();
        field.setText(value);
        field.clearFocus();
    }

    /** Clicks the view on the tab and lets the screen take in what it sent. */
    public static void click(Activity main, int tab, int id) {
        on(main, tab, id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A finger down and up on the view (the option buttons act on touch). */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Taps the option button and picks an entry from the list it opens. */
    public static void pick(Activity main, int tab, int button, int entry) {
        tap(on(main, tab, button));
        Intent list = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("ReturnSelected", entry));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks an output calibration button and submits the measured value in the dialog it opens;
     * returns the dialog. The status line is cleared first, so what it shows once the main looper
     * has run is this step's answer; until then the module holds the level the page set on submit.
     */
    public static Dialog calibrateOutput(Activity main, int tab, int button, String measured) {
        ((TextView) main.findViewById(R.id.footer)).setText("");
        click(main, tab, button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.CalibrationValue)).setText(measured);
        dialog.findViewById(R.id.submit).performClick();
        return dialog;
    }

    /** The status line at the foot of the tab screen. */
    public static String footer(Activity main) {
        return ((TextView) main.findViewById(R.id.footer)).getText().toString();
    }

    /** Opens Settings from the menu, restores the module's defaults and comes back. */
    public static void restoreDefaults(ActivityController<ActivityMain> main) {
        settings(main, R.id.Reset_Default_Button);
    }

    /** Opens Settings from the menu, confirms the action of the given button and comes back. */
    public static void settings(ActivityController<ActivityMain> main, int button) {
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class, intent).setup().get();
        settings.findViewById(button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        main.pause();
        settings.onBackPressed();
        shadowOf(main.get()).receiveResult(intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        main.resume();
        ShadowLooper.idleMainLooper();
    }

    /** Polls the module for the given time at 500 ms and returns what the first readout shows. */
    public static String poll(Activity main, int tab, long millis) {
        startPolling(main, tab, millis);
        android.view.ViewGroup panel = (android.view.ViewGroup) on(main, tab, R.id.GraphArea);
        String shown = ((TextView) panel.getChildAt(0)).getText().toString();
        click(main, tab, R.id.Start_Polling);
        return shown;
    }

    private static void startPolling(Activity main, int tab, long millis) {
        // The interval field comes up empty, so the user types one first.
        ((TextView) on(main, tab, R.id.pollFreq)).setText("500");
        click(main, tab, R.id.Start_Polling);
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Switches the page to graphs, records a second of polling, saves it and shares it; returns
     * what the first shared file holds.
     */
    public static String recordAndShare(Activity main, int tab) throws Exception {
        pick(main, tab, R.id.Indicator_Button, 1);
        click(main, tab, R.id.record);
        startPolling(main, tab, 1100);
        click(main, tab, R.id.Start_Polling);
        click(main, tab, R.id.Clear_Data);
        click(main, tab, R.id.shareButton);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // A page shares its file alone or in a list.
        Object stream = send.getExtras().get(Intent.EXTRA_STREAM);
        android.net.Uri file = stream instanceof android.net.Uri ? (android.net.Uri) stream
                : ((java.util.List<android.net.Uri>) stream).get(0);
        // The app's FileProvider serves shared storage under the name "external".
        assertEquals("com.galtatec.file.provider", file.getAuthority());
        assertEquals("external", file.getPathSegments().get(0));
        return new String(Files.readAllBytes(storage.resolve(file.getPath().substring("/external/".length()))));
    }

    /** Gives the app shared storage with write permission, where the data logs go. */
    public static void shareableStorage() throws Exception {
        // One folder for all tests: the FileProvider keeps the roots it first found.
        if (storage == null) {
            storage = Files.createTempDirectory("storage");
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
