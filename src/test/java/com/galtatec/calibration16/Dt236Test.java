/*
 * Exercises the app against a simulated module set for current input, whose EEPROM is read as
 * little-endian shorts at absolute addresses. Channel 1's full and zero scale sit at 0xA0 and 0xA2
 * in counts, output limits lie between 0xA4 and 0xAA, and the input type is at 0x39. Counts
 * convert to milliamps by range: 1562.5 counts a milliamp above 4 mA for 4 to 20 mA, and 1250
 * counts a milliamp from 0 for 0 to 20 mA. Tests drive the configuration, calibration and
 * diagnostics pages and check stored counts, page texts and the module's calibration and output
 * fields. startRecording sets up graphing with recording for the logging tests.
 */
package com.galtatec.calibration16;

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

/** DT236 (package calibration16): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Dt236Test {

    /**
     * Attached anew with each test instance. The eeprom buffer below wraps the whole array, so its
     * indexes are absolute addresses.
     */
    private final Module module = Module.attach("DT236-0600");
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void fourTo20MilliampsAndZeroTo20() {
        // A value of 2 here shows as 4 to 20 mA.
        module.eeprom[0x39] = 2;
        module.eeprom[0xC9] = 1;
        // 25000 counts is 25000 / 1562.5 + 4 = 20.00 mA full scale, and 2375 counts is 1.52 + 4 =
        // 5.52 mA zero.
        eeprom.putShort(0xA0, (short) 25000).putShort(0xA2, (short) 2375).putShort(0xA8, (short) 19990);
    }

    /**
     * The entered 16.5 mA is (16.5 - 4) × 1562.5 = 19531.25 counts, stored as 19531.
     */
    @Test
    public void configureWritesTheScale() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("4 to 20 mA", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("20.00", AppDriver.text(main, 0, R.id.Input_Full_Label));

        AppDriver.enter(main, 0, R.id.Input_Full_Label, "16.5");
        AppDriver.click(main, 0, R.id.Write_Config);

        // (16.5 - 4) mA at 1562.5 counts a milliamp
        assertEquals(19531, eeprom.getShort(0xA0));
        // What was not edited is written back as it was.
        assertEquals(2375, eeprom.getShort(0xA2));
        assertEquals(19990, eeprom.getShort(0xA8));
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
    }

    /**
     * The span is 16 mA, so the edge is 20 + 1.6 = 21.60. That is (21.6 - 4) × 1562.5 = 27500
     * counts, found in EEPROM without a Write click.
     */
    @Test
    public void aScaleOutsideTheInputRangeIsHeldAtItsEdge() {
        ActivityMain main = AppDriver.connect().get();
        // 4 to 20 mA, with 10 % of the span allowed beyond each end
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "30");

        assertEquals("21.60", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals(27500, eeprom.getShort(0xA0));
    }

    /**
     * Choosing input 1 makes the full-scale instruction name channel 2 and TB3. After the step the
     * module holds input 1 and full scale 1, and output 1 is the one the coarse step drives to 25.
     */
    @Test
    public void calibrationInstructsForTheChosenInputAndReportsTheAnswer() {
        ActivityMain main = AppDriver.connect().get();
        AppDriver.pick(main, 1, R.id.Input_Select_Button, 1);

        assertEquals("Connect a precise current of 20 milliamps to input channel 2 (TB3) before "
                + "starting calibration.", AppDriver.text(main, 1, R.id.Cal_Input_Full_TextView));
        AppDriver.click(main, 1, R.id.Cal_Input_Full);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));
        // Input channel 2 (1), full scale (1).
        assertEquals(1, module.calibratedInput[0]);
        assertEquals(1, module.calibratedInput[1]);
        AppDriver.pick(main, 1, R.id.Output_Select_Button, 1);
        AppDriver.tap(AppDriver.on(main, 1, R.id.coarsePositive));
        assertEquals(1, module.outputChannel);
        assertEquals(25, module.outputLevel);

        module.failCalibration = true;
        AppDriver.click(main, 1, R.id.Cal_Input_Full);
        assertTrue(AppDriver.footer(main).endsWith("Calibration failed"));
    }

    /**
     * An input of 12500 counts is 12500 / 1562.5 + 4 = 12.00 mA, logged as 12.0. The 25000 at
     * offset 4 seeds a second reading.
     */
    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        module.inputs.putInt(0, 12500).putInt(4, 25000);
        ActivityMain main = AppDriver.connect().get();

        assertEquals("4 to 20 mA", AppDriver.text(main, 2, R.id.TestInputType));
        assertEquals("12.00mA", AppDriver.poll(main, 2, 600));
        String log = AppDriver.recordAndShare(main, 2);
        assertTrue(log, log.startsWith("0.5,12.0\n1.0,12.0\n"));
    }

    /**
     * After defaults are restored, the input type shows ±20 mA instead of the seeded 4 to 20 mA.
     */
    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        AppDriver.restoreDefaults(main);

        assertEquals("±20 mA", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
    }

    /**
     * The 2375-count zero shows as 5,52, and 16,5 is stored as 19531 while the zero goes back
     * unchanged.
     */
    @Test
    public void aCommaLocaleWritesTheScaleAsShown() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            assertEquals("5,52", AppDriver.text(main, 0, R.id.Input_Zero_Label));
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "16,5");
            AppDriver.click(main, 0, R.id.Write_Config);

            assertEquals(19531, eeprom.getShort(0xA0));
            assertEquals(2375, eeprom.getShort(0xA2));
        });
    }

    /**
     * The seeded maximum is 20000, so the entered minimum of 21 is above it, and the minimum at
     * 0xAA is stored as 3500 instead of the seeded 4000.
     */
    @Test
    public void withBothLimitsOnAMinimumAboveTheMaximumIsReset() {
        // 4 to 20 mA out, both channel 1 limits on
        eeprom.putShort(0xA4, (short) 20000).putShort(0xA6, (short) 4000).putShort(0xAA, (short) 4000);
        module.eeprom[0x43] = 0x03;
        ActivityMain main = AppDriver.connect().get();
        AppDriver.enter(main, 0, R.id.Output_Min1_Label, "21");
        AppDriver.click(main, 0, R.id.Write_Config);

        assertEquals(3500, eeprom.getShort(0xAA));
    }

    /**
     * The zero field is focused before Read_Config switches the type to 0 to 20 mA. The typed -1
     * is left behind by clearing focus before Write and becomes -1 × 1250 = -1250, below the 4 -
     * 1.6 = 2.4 mA floor of 4 to 20 mA.
     */
    @Test
    public void aReadInputTypeBringsItsRange() {
        ActivityMain main = AppDriver.connect().get();
        TextView zero = (TextView) AppDriver.on(main, 0, R.id.Input_Zero_Label);
        zero.requestFocus();
        module.eeprom[0x39] = 1;
        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("0 to 20 mA", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        // 0 to 20 mA reaches below the 2.4 mA that 4 to 20 mA allows.
        zero.setText("-1");
        zero.clearFocus();
        AppDriver.click(main, 0, R.id.Write_Config);

        assertEquals(-1250, eeprom.getShort(0xA2));
    }

    /**
     * After a fine step past the slider's maximum, setting 50 must still reach the module. The 200
     * ms idles let queued work run between steps.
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
     * The display uses a comma (12,00mA), while the log keeps points for both the time and the
     * 12.0 reading.
     */
    @Test
    public void aCommaLocaleLogsTheTimeWithAPoint() throws Exception {
        AppDriver.inCommaLocale(() -> {
            AppDriver.shareableStorage();
            module.inputs.putInt(0, 12500).putInt(4, 25000);
            ActivityMain main = AppDriver.connect().get();

            assertEquals("12,00mA", AppDriver.poll(main, 2, 600));
            String log = AppDriver.recordAndShare(main, 2);
            assertTrue(log, log.startsWith("0.5,12.0\n1.0,12.0\n"));
        });
    }

    /**
     * With the log file unopenable, the record box ends unticked while polling keeps filling the
     * graph's first series.
     */
    @Test
    public void aLogFileThatCannotBeOpenedLeavesPollingRunning() throws Exception {
        AppDriver.shareableStorage();
        // The log folder leads into /proc, where no file can be created.
        AppDriver.unwritableLog("DeviceData");
        ActivityMain main = AppDriver.connect().get();
        startRecording(main);

        assertFalse(((CheckBox) AppDriver.on(main, 2, R.id.record)).isChecked());
        GraphView graph = (GraphView) ((LinearLayout) AppDriver.on(main, 2, R.id.GraphArea)).getChildAt(0);
        assertFalse(graph.getSeries().get(0).isEmpty());
    }

    /**
     * startRecording's 1100 ms gives log lines at 0.5 and 1.0 s, so the 2.0 s line must come from
     * polling after the pause and resume.
     */
    @Test
    public void aRecordingPausedAndStartedAgainKeepsLogging() throws Exception {
        // One channel: the graph alone does not unlock the record box.
        module.eeprom[0x42] = 1;
        AppDriver.shareableStorage();
        module.inputs.putInt(0, 12500);
        ActivityMain main = AppDriver.connect().get();
        startRecording(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        AppDriver.click(main, 2, R.id.Start_Polling);
        AppDriver.idle(1100);
        AppDriver.click(main, 2, R.id.Start_Polling);
        AppDriver.click(main, 2, R.id.Clear_Data);

        String log = UbDriver.sharedLog(main, AppDriver.page(main, 2));
        assertTrue(log, log.contains("2.0,12.0\n"));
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
