/*
 * Exercises the app against a simulated module whose whole EEPROM is viewed little-endian at
 * absolute addresses. The input type sits at 0x39, channel 1's scale sits as ints at 0x110 and
 * 0x114 in hundredths of a degree, its output limits as shorts at 0x11C and 0x11E, and channel 2's
 * scale at 0x220 and 0x224. setUp seeds a Ni120 RTD in single-channel mode with output limits.
 * Tests then drive the configuration, calibration and diagnostics pages and check EEPROM bytes,
 * page texts, the footer and the module's output fields. startRecording is the shared step that
 * starts a 500 ms graph with recording for the two logging tests.
 */
package com.galtatec.calibration15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.AppDriver;
import com.galtatec.UbDriver;
import com.galtatec.module.Module;

import com.jjoe64.graphview.GraphView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** DT235 (package calibration15): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Dt235Test {

    /**
     * Attached anew with each test instance. The eeprom buffer below wraps the whole array, so
     * every index used with it is an absolute EEPROM address.
     */
    private final Module module = Module.attach("DT235-0600");
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void nickelRtdSingleChannelWithOutputLimits() {
        // A value of 4 here is shown as Ni120 RTD.
        module.eeprom[0x39] = 4;
        // 0x38 + 10 is byte 0x42; 1 there shows as Single Channel.
        module.eeprom[0x38 + 10] = 1;
        module.eeprom[0x38 + 11] = 0x03;
        // 25000 and -7777 are the full and zero scale in hundredths: 250.00 and -77.77.
        eeprom.putInt(0x110, 25000).putInt(0x114, -7777);
        // These are the output maximum (20000) and minimum (3510). Entering 20.5 stores 20500, so
        // they count thousandths of the shown value.
        eeprom.putShort(0x11C, (short) 20000).putShort(0x11E, (short) 3510);
    }

    /**
     * 240.5 becomes 24050 and the output maximum of 20.5 becomes 20500. The zero and the minimum,
     * not edited, must come back unchanged.
     */
    @Test
    public void configureWritesTheScaleAndTheOutputLimit() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("Ni120 RTD", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("Single Channel", AppDriver.text(main, 0, R.id.OpMode_TextView));
        assertEquals("250.00", AppDriver.text(main, 0, R.id.Input_Full_Label));

        AppDriver.enter(main, 0, R.id.Input_Full_Label, "240.5");
        AppDriver.enter(main, 0, R.id.Output_Max1_Label, "20.5");
        AppDriver.click(main, 0, R.id.Write_Config);

        assertEquals(24050, eeprom.getInt(0x110));
        assertEquals(20500, eeprom.getShort(0x11C));
        // What was not edited is written back as it was.
        assertEquals(-7777, eeprom.getInt(0x114));
        assertEquals(3510, eeprom.getShort(0x11E));
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
    }

    /**
     * The Ni120 top edge is 320.00. Entering 400 is held there, and the stored 32000 is found
     * without clicking Write.
     */
    @Test
    public void aScaleOutsideTheNickelRangeIsHeldAtItsEdge() {
        ActivityMain main = AppDriver.connect().get();
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "400");

        assertEquals("320.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals(32000, eeprom.getInt(0x110));
    }

    /**
     * Unit 1 shows the 25000 full scale as 250 × 9/5 + 32 = 482.00 °F while EEPROM keeps 25000,
     * and the unit choice is written as 1 at 0x3E. Byte 0x149 and channel 2's scale are seeded so
     * the write can be checked to leave them alone.
     */
    @Test
    public void anotherTemperatureUnitKeepsWhatTheScaleMeans() {
        module.eeprom[0x149] = 4;
        eeprom.putInt(0x220, 10000).putInt(0x224, -2000);
        ActivityMain main = AppDriver.connect().get();
        AppDriver.pick(main, 0, R.id.Unit_Button, 1);
        AppDriver.click(main, 0, R.id.Write_Config);

        assertEquals("Fahrenheit (°F)", AppDriver.text(main, 0, R.id.Temp_Units_TextView));
        assertEquals("482.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals(25000, eeprom.getInt(0x110));
        assertEquals(1, module.eeprom[0x3E]);
        // channel 2's 100/-20 °C scale, not edited, is written back as it was
        assertEquals(10000, eeprom.getInt(0x220));
        assertEquals(-2000, eeprom.getInt(0x224));
    }

    /**
     * With 0x39 = 6 and 0x3D = 2, the input-zero instruction names a 100.00 ohm resistance. The
     * coarse step then drives output 0 to level 25, and failCalibration turns the next step into a
     * failure report.
     */
    @Test
    public void calibrationInstructsAndReportsTheModulesAnswer() {
        module.eeprom[0x39] = 6;
        module.eeprom[0x3D] = 2;
        ActivityMain main = AppDriver.connect().get();

        assertEquals("Connect a precision resistance of 100.00 ohms to input channel 1 (TB1). Note: "
                + "Resistance range (0 to 2250 Ohms) and all RTD Pt500 Input Ranges will be "
                + "automatically calibrated.", AppDriver.text(main, 1, R.id.Cal_Input_Zero_TextView));
        AppDriver.click(main, 1, R.id.Cal_Input_Zero);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));
        AppDriver.tap(AppDriver.on(main, 1, R.id.coarsePositive));
        assertEquals(0, module.outputChannel);
        assertEquals(25, module.outputLevel);

        module.failCalibration = true;
        AppDriver.click(main, 1, R.id.Cal_Input_Full);
        assertTrue(AppDriver.footer(main).endsWith("Calibration failed"));
    }

    /**
     * 2345 hundredths shows as 23.45 °C, and the log lines pair a time in seconds with that value.
     */
    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        module.inputs.putInt(0, 2345);
        ActivityMain main = AppDriver.connect().get();

        assertEquals("23.45°C", AppDriver.poll(main, 2, 600));
        String log = AppDriver.recordAndShare(main, 2);
        assertTrue(log, log.startsWith("0.5,23.45\n1.0,23.45\n"));
    }

    /**
     * After defaults are restored, the page shows Pt100 RTD with two independent channels instead
     * of the seeded Ni120 single-channel setup.
     */
    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        AppDriver.restoreDefaults(main);

        assertEquals("Pt100 RTD", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
        assertEquals("Two Independent Channels", AppDriver.text(main.get(), 0, R.id.OpMode_TextView));
    }

    /**
     * The seeded zero of -7777 shows as -77,77, and 240,5 is stored as 24050 while the zero goes
     * back as it was.
     */
    @Test
    public void aCommaLocaleWritesTheScaleAsShown() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            assertEquals("-77,77", AppDriver.text(main, 0, R.id.Input_Zero_Label));
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "240,5");
            AppDriver.click(main, 0, R.id.Write_Config);

            assertEquals(24050, eeprom.getInt(0x110));
            assertEquals(-7777, eeprom.getInt(0x114));
        });
    }

    /**
     * The seeded maximum is 20000 and the entered minimum of 21 is above it, so the minimum is
     * stored as 3500, neither 21 nor the seeded 3510.
     */
    @Test
    public void withBothLimitsOnAMinimumAboveTheMaximumIsReset() {
        ActivityMain main = AppDriver.connect().get();
        AppDriver.enter(main, 0, R.id.Output_Min1_Label, "21");
        AppDriver.click(main, 0, R.id.Write_Config);

        assertEquals(3500, eeprom.getShort(0x11E));
    }

    /**
     * Setting 0x39 = 0 after connecting is brought in by Read_Config as Pt100. The entry of 500 is
     * then stored as 50000, past the Ni120 edge of 320.
     */
    @Test
    public void aReadInputTypeBringsItsRange() {
        ActivityMain main = AppDriver.connect().get();
        module.eeprom[0x39] = 0;
        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("Pt100 RTD", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        // Pt100 reaches 850 °C, beyond the 320 °C of the Ni120 shown before.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "500");
        AppDriver.click(main, 0, R.id.Write_Config);

        assertEquals(50000, eeprom.getInt(0x110));
    }

    /**
     * The slider is set to its maximum and a fine step pushes past the end; setting 50 afterwards
     * must still reach the module. The 200 ms idles let the queued work run between steps.
     */
    @Test
    public void aStepAtTheSliderEndLeavesTheSliderWorking() {
        ActivityMain main = AppDriver.connect().get();
        SeekBar slider = (SeekBar) AppDriver.on(main, 1, R.id.OutputSlider);
        slider.setProgress(slider.getMax());
        AppDriver.idle(200);
        AppDriver.tap(AppDriver.on(main, 1, R.id.finePositive));
        AppDriver.idle(200);
        slider.setProgress(50);

        assertEquals(50, module.outputLevel);
    }

    /**
     * The reading is shown as 23,45°C in a comma locale, while the log keeps points for time and
     * value.
     */
    @Test
    public void aCommaLocaleLogsTheTimeWithAPoint() throws Exception {
        AppDriver.inCommaLocale(() -> {
            AppDriver.shareableStorage();
            module.inputs.putInt(0, 2345);
            ActivityMain main = AppDriver.connect().get();

            assertEquals("23,45°C", AppDriver.poll(main, 2, 600));
            String log = AppDriver.recordAndShare(main, 2);
            assertTrue(log, log.startsWith("0.5,23.45\n1.0,23.45\n"));
        });
    }

    /**
     * With the log file unopenable, recording is switched off while polling keeps filling the
     * graph's first series.
     */
    @Test
    public void aLogFileThatCannotBeOpenedLeavesPollingRunning() throws Exception {
        AppDriver.shareableStorage();
        // The log folder leads into /proc, where no file can be created.
        AppDriver.unwritableLog("Examplecorp");
        ActivityMain main = AppDriver.connect().get();
        startRecording(main);

        assertFalse(((CheckBox) AppDriver.on(main, 2, R.id.record)).isChecked());
        GraphView graph = (GraphView) ((LinearLayout) AppDriver.on(main, 2, R.id.GraphArea)).getChildAt(0);
        assertFalse(graph.getSeries().get(0).isEmpty());
    }

    /**
     * startRecording idles 1100 ms, which at a 500 ms poll yields log lines at 0.5 and 1.0 s. A
     * line at 2.0 s can only come from polling after the pause and resume.
     */
    @Test
    public void aRecordingPausedAndStartedAgainKeepsLogging() throws Exception {
        AppDriver.shareableStorage();
        module.inputs.putInt(0, 2345);
        ActivityMain main = AppDriver.connect().get();
        startRecording(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        AppDriver.click(main, 2, R.id.Start_Polling);
        AppDriver.idle(1100);
        AppDriver.click(main, 2, R.id.Start_Polling);
        AppDriver.click(main, 2, R.id.Clear_Data);

        String log = UbDriver.sharedLog(main, AppDriver.page(main, 2));
        assertTrue(log, log.contains("2.0,23.45\n"));
    }

    /** Graphs the readings at 500 ms and records them for a second. */
    private static void startRecording(ActivityMain main) {
        ((TextView) AppDriver.on(main, 2, R.id.pollFreq)).setText("500");
        AppDriver.pick(main, 2, R.id.Indicator_Button, 1);
        AppDriver.click(main, 2, R.id.record);
        AppDriver.click(main, 2, R.id.Start_Polling);
        // 1100 ms at a 500 ms poll covers two readings, at 0.5 and 1.0 s.
        AppDriver.idle(1100);
    }
}
