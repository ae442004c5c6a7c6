package com.galtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityConnect;
import com.galtatec.acromagconfigapp.ActivityDeviceList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ActivitySettings;
import com.galtatec.acromagconfigapp.ActivitySplash;
import com.galtatec.module.Module;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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

    /** Lets the app's queued work and delays of up to millis run. */
    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** The next activity the app started (Robolectric lists it twice, with and without its request). */
    public static Intent next(Activity activity) {
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the app at its launcher and follows it to the connect screen. */
    public static ActivityController<ActivityConnect> start() {
        ActivitySplash splash = open(ActivitySplash.class, null);
        idle(2000);
        return Robolectric.buildActivity(ActivityConnect.class, next(splash)).setup();
    }

    /** Starts the app, connects to the attached module and returns the tab screen it opens. */
    public static ActivityController<ActivityMain> connect() {
        // Work a page hands to an AsyncTask runs at once, so its result is on screen on return.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityConnect connectScreen = start().get();
        connectScreen.findViewById(R.id.Connect).performClick();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, next(connectScreen)).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Opens the list the app started for a result, lets it fill, picks a row, hands the choice back and closes the list. */
    public static void pick(Activity from, Class<? extends Activity> listType, int position) {
        Intent request = next(from);
        ActivityController<? extends Activity> list = Robolectric.buildActivity(listType, request).setup();
        idle(2000);
        ListView rows = list.get().findViewById(R.id.mainListView);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        shadowOf(from).receiveResult(request, Activity.RESULT_OK, shadowOf(list.get()).getResultIntent());
        list.pause().stop().destroy();
    }

    /** Types the password into the dialog the app shows and submits it. */
    public static void enterPassword(String password) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
    }

    /**
     * From the app's start: the device list scans and shows the attached uB module, the user picks
     * it, connects over Bluetooth LE and gives the password; returns the tabs it opens.
     */
    public static ActivityMain connectBle(String password) {
        ActivityController<ActivityConnect> connect = start();
        tap(connect.get().findViewById(R.id.Device_List));
        pick(connect.get(), ActivityDeviceList.class, 0);
        connect.get().findViewById(R.id.Connect).performClick();
        idle(1000);
        enterPassword(password);
        Intent main = next(connect.get());
        connect.pause().stop();
        return open(ActivityMain.class, main);
    }

    /** Selects the tab and returns its page (pages may share view ids). */
    public static View page(Activity main, int tab) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(tab);
        ShadowLooper.idleMainLooper();
        return ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView();
    }

    /** Selects the tab and returns its view with the given id (tabs may share ids: the tab's own page is searched). */
    public static View on(Activity main, int tab, int id) {
        View view = page(main, tab).findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + main.getResources().getResourceEntryName(id) + " on tab " + tab);
        }
        return view;
    }

    public static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(Activity main, int tab, int id) {
        return text(page(main, tab), id);
    }

    /** The names on the tabs. */
    public static List<String> tabs(Activity activity) {
        ActionBar bar = activity.getActionBar();
        List<String> tabs = new ArrayList<String>();
        for (int i = 0; i < bar.getTabCount(); i++) {
            tabs.add(bar.getTabAt(i).getText().toString());
        }
        return tabs;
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

    /** Taps the option button on the tab and picks an entry from the list it opens. */
    public static void pick(Activity main, int tab, int button, int entry) {
        pick(main, page(main, tab), button, entry);
    }

    /**
     * Taps the option button on the page and picks an entry from the list it opens; the list
     * covers the tabs, so they pause, and resume when it closes.
     */
    public static void pick(Activity main, View page, int button, int entry) {
        tap(page.findViewById(button));
        Intent list = shadowOf(main).getNextStartedActivity();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        shadowOf(main).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("ReturnSelected", entry));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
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

    /**
     * The user empties the interval field, leaves it, clears the data, then starts and stops polling;
     * then the same with a decimal interval; then empties it while it has focus and picks the graph:
     * the page goes on.
     */
    public static void emptyInterval(View page) {
        for (String interval : new String[] {"", "750.5"}) {
            TextView field = page.findViewById(R.id.pollFreq);
            field.setText(interval);
            field.requestFocus();
            field.clearFocus();
            field.setText(interval);
            page.findViewById(R.id.Clear_Data).performClick();
            page.findViewById(R.id.Start_Polling).performClick();
            page.findViewById(R.id.Start_Polling).performClick();
        }
        TextView focused = page.findViewById(R.id.pollFreq);
        focused.requestFocus();
        focused.setText("");
        pick((Activity) page.getContext(), page, R.id.Indicator_Button, 1);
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
        Uri file = sharedFile(main);
        // The app's FileProvider serves shared storage under the name "external".
        assertEquals("com.galtatec.file.provider", file.getAuthority());
        assertEquals("external", file.getPathSegments().get(0));
        String log = new String(Files.readAllBytes(storage.resolve(file.getPath().substring("/external/".length()))));
        emptyInterval(page(main, tab));
        return log;
    }

    /** The file the app handed to the share chooser it opened (a page shares its file alone or in a list: the first). */
    public static Uri sharedFile(Activity main) {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Object stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getExtras().get(Intent.EXTRA_STREAM);
        return stream instanceof Uri ? (Uri) stream : ((List<Uri>) stream).get(0);
    }

    /** A user's steps, which may throw. */
    public interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps on a phone set to a comma-decimal locale (German), then puts the locale back. */
    public static void inCommaLocale(Steps steps) throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            steps.run();
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * The log can't be made in its folder: recording asked for on the graph and polling started, the
     * record box comes off and polling goes on. Returns the main screen for the page's own checks.
     */
    public static ActivityMain recordWithoutALog(String folder, int tab, long millis) throws Exception {
        shareableStorage();
        unwritableLog(folder);
        ActivityMain main = connect().get();
        pick(main, tab, R.id.Indicator_Button, 1);
        click(main, tab, R.id.record);
        ((TextView) on(main, tab, R.id.pollFreq)).setText("500");
        click(main, tab, R.id.Start_Polling);
        idle(millis);
        assertFalse(((CheckBox) on(main, tab, R.id.record)).isChecked());
        return main;
    }

    /** The log can't be made; the user goes to another tab, comes back and clears: the record box stays off. */
    public static void aLogThatCannotBeCreatedIsNotAskedForAgainAfterAnotherTab(String folder, int tab) throws Exception {
        ActivityMain main = recordWithoutALog(folder, tab, 1100);
        page(main, 0);
        click(main, tab, R.id.Clear_Data);

        assertFalse(((CheckBox) on(main, tab, R.id.record)).isChecked());
    }

    /** A cold-junction run started, then the screen left before its end: the run still reports its end. */
    public static void aColdJunctionRunLeftBeforeItEndsStillReportsItsEnd() {
        ActivityController<ActivityMain> controller = connect();
        on(controller.get(), 1, R.id.Cal_Input_CJC).performClick();
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("Calibration successful", sent.get(sent.size() - 1).getStringExtra("STATUS"));
    }

    /** A coarse step down at the slider's start, then the slider moved: the module takes its level. */
    public static void aStepAtTheSliderStartLeavesTheSliderWorking(Module module, long millis, int level) {
        ActivityMain main = connect().get();
        tap(on(main, 1, R.id.coarseNegative));
        idle(millis);
        ((SeekBar) on(main, 1, R.id.OutputSlider)).setProgress(level);

        assertEquals(level, module.outputLevel);
    }

    /** The slider moved twice within the send interval: the module takes the last position. */
    public static void theSlidersLastPositionReachesTheModule(Module module) {
        ActivityMain main = connect().get();
        SeekBar slider = (SeekBar) on(main, 1, R.id.OutputSlider);
        slider.setProgress(40);
        slider.setProgress(60);
        idle(100);

        assertEquals(60, module.outputLevel);
    }

    /** The slider dragged twice within the send interval, then let go: the module takes where it was let go. */
    public static void theSliderSendsWhereItIsLetGo(Module module) {
        ActivityMain main = connect().get();
        SeekBar slider = (SeekBar) on(main, 1, R.id.OutputSlider);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(slider);
        slider.setProgress(30);
        slider.setProgress(35);
        drag.onStopTrackingTouch(slider);

        assertEquals(35, module.outputLevel);
    }

    /**
     * Puts the app's log folder on storage where no file can be made, as when storage is unavailable
     * (Robolectric makes the folder itself, and root ignores permissions: the folder is a link to /proc).
     */
    public static void unwritableLog(String folder) throws Exception {
        Path unwritable = Files.createTempDirectory("unwritable");
        Files.createSymbolicLink(unwritable.resolve(folder), Paths.get("/proc"));
        ShadowEnvironment.setExternalStoragePublicDirectory(unwritable);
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
