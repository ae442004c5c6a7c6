package com.galtatec;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.module.Module;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper for the uB (Bluetooth LE) modules, beside AppDriver (which connects them): their
 * settings in the module's memory, the status line, the data log. BLEService sends writes longer
 * than 20 bytes in chunks on a timer thread, so the module's answer to them comes in real time:
 * waitFor lets it come.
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

    /** Connects as AppDriver.connectBle does; returns the tabs once the configuration tab has read. */
    public static ActivityMain connect(String password) {
        ActivityMain tabs = AppDriver.connectBle(password);
        waitFor(() -> AppDriver.footer(tabs).endsWith("Configuration read"));
        return tabs;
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
        AppDriver.idle(500);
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

    /** Taps share on the diagnostic page and reads the data log it offers. */
    public static String sharedLog(ActivityMain main, View page) throws Exception {
        page.findViewById(R.id.shareButton).performClick();
        Uri log = AppDriver.sharedFile(main);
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
