package com.galtatec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityConnect;
import com.galtatec.acromagconfigapp.ActivityDeviceList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ActivitySplash;
import com.galtatec.module.Module;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper for the uB (Bluetooth LE) modules, beside AppDriver: the scan, the password and the
 * tab pages. BLEService sends writes longer than 20 bytes in chunks on a timer thread, so the
 * module's answer to them comes in real time: waitFor lets it come.
 */
public final class UbDriver {

    /** Where a uB module keeps its settings (the app's 0x1F400, cut to 16 bits). */
    public static final int SETTINGS = 0xF400;

    private UbDriver() {
    }

    /**
     * Plugs in a uB module; the phone has shared storage for the data logs and is in touch mode,
     * so a box that loses its focus hands it to no other box.
     */
    public static Module attach(String model) throws Exception {
        AppDriver.shareableStorage();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        return Module.attach(model);
    }

    public static void putInt(Module module, int offset, int value) {
        ByteBuffer.wrap(module.eeprom, SETTINGS + offset, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(value);
    }

    public static int getInt(Module module, int offset) {
        return ByteBuffer.wrap(module.eeprom, SETTINGS + offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * From the app's start: the device list scans and shows the module, the user picks it,
     * connects and gives the password; returns the tabs once the configuration tab has read.
     */
    public static ActivityMain connect(String password) {
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ActivityController<ActivityConnect> connect =
                Robolectric.buildActivity(ActivityConnect.class, shadowOf(splash).getNextStartedActivity()).setup();
        ActivityConnect connectScreen = connect.get();
        AppDriver.tap(connectScreen.findViewById(R.id.Device_List));
        Intent listIntent = shadowOf(connectScreen).getNextStartedActivity();
        ActivityController<ActivityDeviceList> list = Robolectric.buildActivity(ActivityDeviceList.class, listIntent).setup();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        ((ListView) list.get().findViewById(R.id.mainListView)).performItemClick(null, 0, 0);
        shadowOf(connectScreen).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(list.get()).getResultIntent());
        list.pause().stop().destroy();

        connectScreen.findViewById(R.id.Connect).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Password Required".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(connectScreen).peekNextStartedActivity() != null);
        Intent main = shadowOf(connectScreen).getNextStartedActivity();
        connect.pause().stop();
        ActivityMain tabs = Robolectric.buildActivity(ActivityMain.class, main).setup().get();
        waitFor(() -> AppDriver.footer(tabs).endsWith("Configuration read"));
        return tabs;
    }

    /** Selects a tab and returns its page (pages of a uB model share view ids). */
    public static View page(ActivityMain main, int tab) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(tab);
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView();
    }

    /** Runs the main looper, without moving its clock, until done (5 s at most). */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Lets one poll period (500 ms) pass on the app's clock, then waits for the answer. */
    public static void poll(BooleanSupplier done) {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        waitFor(done);
    }

    /** Does the action and returns the device status the footer shows next. */
    public static String status(ActivityMain main, Runnable action) {
        TextView footer = main.findViewById(R.id.footer);
        footer.setText("");
        action.run();
        waitFor(() -> footer.length() > 0);
        return footer.getText().toString();
    }

    /** Types into a box as a user does: it takes the focus, and the next box takes it away. */
    public static void type(View page, int id, String text) {
        EditText box = page.findViewById(id);
        box.requestFocus();
        box.setText(text);
    }

    public static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Taps a selector button on the page and picks a row of the list it opens. */
    public static void pick(ActivityMain main, View page, int button, int row) {
        AppDriver.tap(page.findViewById(button));
        Intent list = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("ReturnSelected", row));
        ShadowLooper.idleMainLooper();
    }

    /** Taps share on the diagnostic page and reads the data log it offers. */
    public static String sharedLog(ActivityMain main, View page) throws Exception {
        page.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Uri log = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // Not closed: closing the provider's stream needs java.io opened to Robolectric.
        InputStream in = main.getContentResolver().openInputStream(log);
        return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
    }

    /** The result the BLE settings screen gives back after a reset: the tabs reload the module. */
    public static void settingsChangedTheModule(ActivityMain main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(settings, 1, new Intent().putExtra("ReturnSelected", true));
    }
}
