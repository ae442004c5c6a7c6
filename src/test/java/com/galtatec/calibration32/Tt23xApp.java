package com.galtatec.calibration32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.AppDriver;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper for the TT233-TT239 pages, on top of AppDriver: the data log these pages share (one
 * file), and the TT233's background work, which runs on threads of its own.
 */
public final class Tt23xApp {

    private Tt23xApp() {
    }

    /**
     * Switches the page to graphs, records a second of polling, saves it and shares it; returns
     * what the shared file (read back through its content URI) holds.
     */
    public static String recordAndShare(Activity main, int tab) throws Exception {
        AppDriver.pick(main, tab, R.id.Indicator_Button, 1);
        AppDriver.click(main, tab, R.id.record);
        ((TextView) AppDriver.on(main, tab, R.id.pollFreq)).setText("500");
        AppDriver.click(main, tab, R.id.Start_Polling);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        AppDriver.click(main, tab, R.id.Start_Polling);
        AppDriver.click(main, tab, R.id.Clear_Data);
        AppDriver.click(main, tab, R.id.shareButton);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The app's FileProvider serves shared storage under the name "external".
        assertEquals("com.galtatec.file.provider", file.getAuthority());
        assertEquals("external", file.getPathSegments().get(0));
        String path = file.getPath().substring("/external/".length());
        return new String(Files.readAllBytes(Paths.get(Environment.getExternalStorageDirectory().getPath(), path)));
    }

    /**
     * Clicks the view on the tab's own page (AppDriver.click takes the first page holding the id, and
     * the TT234's configuration and table pages both have Read and Write buttons).
     */
    public static void click(Activity main, int tab, int id) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(tab);
        ShadowLooper.idleMainLooper();
        Fragment page = ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
        page.getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks an output calibration button and enters the measured value in the dialog it opens; the
     * status line is cleared first, so what it shows afterwards is this step's answer.
     */
    public static void calibrateOutput(Activity main, int tab, int button, String measured) {
        ((TextView) main.findViewById(R.id.footer)).setText("");
        AppDriver.click(main, tab, button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.CalibrationValue)).setText(measured);
        dialog.findViewById(R.id.submit).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Lets work on other threads finish until the status line ends with the text. */
    public static void awaitStatus(Activity main, String text) throws InterruptedException {
        awaitStatus(main, text, 0);
    }

    /** As awaitStatus, moving the main looper's clock on by the step each turn, for paced steps. */
    public static void awaitStatus(Activity main, String text, long step) throws InterruptedException {
        TextView footer = main.findViewById(R.id.footer);
        long end = System.currentTimeMillis() + 30000;
        while (!footer.getText().toString().endsWith(text) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
        }
        assertTrue(footer.getText().toString(), footer.getText().toString().endsWith(text));
        footer.setText("");
    }
}
