package com.galtatec;

import static com.galtatec.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.module.Module;
import com.jjoe64.graphview.GraphView;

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

    /** uBTA trip alarms in thousandths of °C: TA1 setpoints high/low and deadbands high/low, then TA2's. */
    private static final int[] TRIPS = {100000, 20000, 2000, 1000, 150000, -50000, 3000, 500};

    /** Puts a carrier with trip alarms in the module, holding TRIPS (TA1 at 84-96, TA2 at 104-116). */
    public static void putTrips(Module module) {
        module.eeprom[SETTINGS + 80] = 3;
        for (int i = 0; i < 8; i++) {
            putInt(module, 84 + 4 * i + i / 4 * 4, TRIPS[i]);
        }
    }

    /** The module still holds TRIPS. */
    public static void assertTripsKept(Module module) {
        for (int i = 0; i < 8; i++) {
            assertEquals(TRIPS[i], getInt(module, 84 + 4 * i + i / 4 * 4));
        }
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

    /**
     * The diagnostic tab: the meter shows the first reading; the graph, recording, takes the second
     * up to its peak; the log shared holds both.
     */
    public static void diagnosticPollsGraphsLogsAndShares(Module module, int tab, int first, String meterText,
            int second, double peak, String log) throws Exception {
        module.inputs.putInt(0, first);
        ActivityMain a = connect("");
        View page = page(a, tab);
        LinearLayout area = page.findViewById(R.id.GraphArea);
        // The interval field comes up empty, so the user types one first.
        ((EditText) page.findViewById(R.id.pollFreq)).setText("500");
        page.findViewById(R.id.Start_Polling).performClick();
        TextView meter = (TextView) area.getChildAt(0);
        poll(() -> meter.length() > 0);
        assertEquals(meterText, meter.getText().toString());
        page.findViewById(R.id.Start_Polling).performClick();

        pick(a, page, R.id.Indicator_Button, 1);
        ((CheckBox) page.findViewById(R.id.record)).performClick();
        page.findViewById(R.id.Start_Polling).performClick();
        GraphView graph = (GraphView) area.getChildAt(0);
        poll(() -> !graph.getSeries().get(0).isEmpty());
        module.inputs.putInt(0, second);
        poll(() -> Math.abs(graph.getSeries().get(0).getHighestValueY() - peak) < 1e-4);
        assertEquals(peak, graph.getSeries().get(0).getHighestValueY(), 1e-4);
        page.findViewById(R.id.Clear_Data).performClick();
        assertEquals(log, sharedLog(a, page));
        emptyInterval(page);
    }

    /** Config and carrier tabs written on a comma-decimal phone: the module keeps the values shown. */
    public static void commaLocaleWritesTheValuesShown(Module module, int full, int zero) throws Exception {
        module.eeprom[SETTINGS + 80] = 3;
        putInt(module, 84, 7000);
        inCommaLocale(() -> {
            ActivityMain a = connect("");
            View page = page(a, 0);
            type(page, R.id.TagName_EditBox, "PUMP");
            status(a, () -> page.findViewById(R.id.Write_Config).performClick());
            assertEquals(full, getInt(module, 12));
            assertEquals(zero, getInt(module, 16));
            View carrier = page(a, 1);
            type(carrier, R.id.TagName_EditBox, "PUMP");
            status(a, () -> carrier.findViewById(R.id.Write_Config).performClick());
            assertEquals(7000, getInt(module, 84));
        });
    }

    /** The carrier taken off, then Read and Write on the carrier tab: no trip alarm is written back. */
    public static void readAfterTheCarrierIsRemovedWritesNoTripAlarm(Module module) {
        putTrips(module);
        ActivityMain a = connect("");
        View carrier = page(a, 1);
        module.eeprom[SETTINGS + 80] = 0;
        module.eeprom[SETTINGS + 100] = 0;
        status(a, () -> carrier.findViewById(R.id.Read_Config).performClick());
        status(a, () -> carrier.findViewById(R.id.Write_Config).performClick());
        assertEquals(0, module.eeprom[SETTINGS + 80]);
        assertEquals(0, module.eeprom[SETTINGS + 100]);
    }

    /** The offset output range picked on the carrier tab: a low current of 1 mA is held to 4 x 0.6. */
    public static void offsetOutputHoldsTheLowCurrentToItsRange(Module module) {
        ActivityMain a = connect("");
        View carrier = page(a, 1);
        pick(a, carrier, R.id.Output_Range_Button, 2);
        type(carrier, R.id.Output_Zero_Current, "1");
        status(a, () -> carrier.findViewById(R.id.Write_Config).performClick());
        assertEquals(600, getInt(module, 24));
    }

    /** The calibration slider moved twice within the send interval: the module takes the last position. */
    public static void calibrationSliderSendsItsLastPosition(Module module) {
        ActivityMain a = connect("");
        SeekBar slider = page(a, 2).findViewById(R.id.OutputSlider);
        slider.setProgress(30);
        slider.setProgress(60);
        AppDriver.idle(100);
        waitFor(() -> module.outputLevel == 60);
        assertEquals(60, module.outputLevel);
    }

    /** A calibration step pressed, then the screen left before its answer: the timeout finds no page. */
    public static void leavingDuringACalibrationStepDoesNotCrash(int tab) {
        ActivityMain a = connect("");
        page(a, tab).findViewById(R.id.Cal_Input_Zero).performClick();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(a);
        instrumentation.callActivityOnStop(a);
        instrumentation.callActivityOnDestroy(a);
        AppDriver.idle(1500);
    }

    /** The log can't be made in its folder: recording asked for on the graph, polling goes on without it. */
    public static void aLogFileThatCannotBeOpenedLeavesPollingRunning(String folder, int tab) throws Exception {
        unwritableLog(folder);
        ActivityMain a = connect("");
        View page = page(a, tab);
        ((EditText) page.findViewById(R.id.pollFreq)).setText("500");
        pick(a, page, R.id.Indicator_Button, 1);
        ((CheckBox) page.findViewById(R.id.record)).performClick();
        page.findViewById(R.id.Start_Polling).performClick();
        GraphView graph = (GraphView) ((LinearLayout) page.findViewById(R.id.GraphArea)).getChildAt(0);
        poll(() -> !graph.getSeries().get(0).isEmpty());

        assertFalse(graph.getSeries().get(0).isEmpty());
        assertFalse(((CheckBox) page.findViewById(R.id.record)).isChecked());
    }

    /** A reset on the BLE settings screen: the configuration tab reads the module again. */
    public static void settingsReloadReadsTheModuleAgain(Module module) {
        ActivityMain a = connect("");
        View page = page(a, 0);
        System.arraycopy("MIXER".getBytes(StandardCharsets.US_ASCII), 0, module.eeprom, SETTINGS + 28, 5);
        settingsChangedTheModule(a);
        waitFor(() -> text(page, R.id.TagName_EditBox).equals("MIXER"));
        assertEquals("MIXER", text(page, R.id.TagName_EditBox));
    }

    /** The result the BLE settings screen gives back after a reset: the tabs reload the module. */
    public static void settingsChangedTheModule(ActivityMain main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(settings, 1, new Intent().putExtra("ReturnSelected", true));
    }

    /** The uBTA carrier tab: reads the first trip alarm, writes the second (low setpoint as given). */
    public static void carrierTabWritesTheSecondTripAlarm(Module module, String setpoint2Lo, int setpoint2LoRaw) {
        module.eeprom[SETTINGS + 80] = 3;
        putInt(module, 84, 7000);
        ActivityMain a = connect("");
        View page = page(a, 1);
        assertTrue(((Switch) page.findViewById(R.id.Carrier_Attached)).isChecked());
        assertEquals("High/Low Alarm", text(page, R.id.Alarm1_Enable_TextView));
        assertEquals("7.000", text(page, R.id.Setpoint1Hi_EditBox));

        pick(a, page, R.id.Alarm2_Enable_Button, 1);
        type(page, R.id.Setpoint2Lo_EditBox, setpoint2Lo);
        type(page, R.id.Deadband2Lo_EditBox, "0.5");
        ((Switch) page.findViewById(R.id.Alarm2_Break)).setChecked(true);
        assertEquals("Device status:  Configuration sent",
                status(a, () -> page.findViewById(R.id.Write_Config).performClick()));

        assertEquals(2, module.eeprom[SETTINGS + 100]);
        assertEquals(1, module.eeprom[SETTINGS + 102]);
        assertEquals(setpoint2LoRaw, getInt(module, 108));
        assertEquals(500, getInt(module, 116));
        assertEquals(7000, getInt(module, 84));
    }

    /** After the read, an input zero and a carrier setpoint out of the type's range are held to its edge. */
    public static void entriesAreHeldToTheRangeRead(String zero, String heldZero, String setpoint, String heldSetpoint) {
        ActivityMain a = connect("");
        View page = page(a, 0);
        type(page, R.id.Input_Zero_Label, zero);
        type(page, R.id.Input_Full_Label, "5");
        assertEquals(heldZero, text(page, R.id.Input_Zero_Label));
        View carrier = page(a, 1);
        type(carrier, R.id.Setpoint1Hi_EditBox, setpoint);
        type(carrier, R.id.Deadband1Hi_EditBox, "1");
        assertEquals(heldSetpoint, text(carrier, R.id.Setpoint1Hi_EditBox));
    }

    /** A TA1 setpoint typed on the uBTA tab after another input type or unit is picked on the configuration tab is written as typed. */
    public static void ubtaTabTakesTheRangePicked(Module module, int button, int entry, String setpoint, int setpointRaw) {
        module.eeprom[SETTINGS + 80] = 3;
        ActivityMain a = connect("");
        pick(a, page(a, 0), button, entry);
        View carrier = page(a, 1);
        type(carrier, R.id.Setpoint1Hi_EditBox, setpoint);
        type(carrier, R.id.Deadband1Hi_EditBox, "1");
        assertEquals("Device status:  Configuration sent",
                status(a, () -> carrier.findViewById(R.id.Write_Config).performClick()));
        assertEquals(setpointRaw, getInt(module, 84));
    }

    /** The calibration tab: each step shows the module's answer, success then failure; the slider drives output 1. */
    public static void calibrationStepsReportTheModulesAnswer(Module module, String inputType) {
        ActivityMain a = connect("");
        View page = page(a, 2);
        assertEquals(inputType, text(page, R.id.CalInputType));
        for (int button : new int[] {R.id.Cal_Input_Zero, R.id.Cal_Input_Full, R.id.Cal_Output_Zero, R.id.Cal_Output_Full}) {
            assertEquals("Device status:  Calibration successful",
                    status(a, () -> page.findViewById(button).performClick()));
        }
        module.failCalibration = true;
        assertEquals("Device status:  Calibration failed",
                status(a, () -> page.findViewById(R.id.Cal_Output_Full).performClick()));
        tap(page.findViewById(R.id.coarsePositive));
        assertEquals(25, ((SeekBar) page.findViewById(R.id.OutputSlider)).getProgress());
        waitFor(() -> module.outputLevel == 25);
        assertEquals(25, module.outputLevel);
        assertEquals(1, module.outputChannel);
    }
}
