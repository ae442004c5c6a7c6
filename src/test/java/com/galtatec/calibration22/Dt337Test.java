/*
 * Drives the app against a simulated module with a 0 to 10 V input and output, checking
 * configuration, clamping, calibration, diagnostics, reload, logging and the fallback name for a
 * shared log. Each test attaches a fresh module and sets its EEPROM through a little-endian view
 * before connecting. Input scales are shorts at 0xA0 and 0xA2 at 2500 counts per volt. Output
 * scales are ints at 0xAC and 0xB0 at 2000 counts per volt, so 25000 and 20000 both show as 10.00.
 */
package com.galtatec.calibration22;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.galtatec.AppDriver;
import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;
import com.galtatec.module.Module;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** DT337 (package calibration22): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Dt337Test {

    /**
     * JUnit makes a new instance for each test, so each test attaches its own module.
     */
    private final Module module = Module.attach("DT337-0700");
    /**
     * Wraps the module's array without copying it, so writes made here and by the app appear on
     * both sides.
     */
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void zeroTo10VoltsInAndOut() {
        module.eeprom[0x39] = 1;
        module.eeprom[0x41] = 1;
        // 25000 / 2500 = 10.00 V input full scale; 20000 / 2000 = 10.00 V output full scale.
        eeprom.putShort(0xA0, (short) 25000).putInt(0xAC, 20000);
    }

    @Test
    public void configureWritesTheScales() {
        // The zeros are changed before connecting: 1025 / 2500 = 0.41 V and 1020 / 2000 = 0.51 V,
        // so the write-back below can be seen.
        eeprom.putShort(0xA2, (short) 1025).putInt(0xB0, 1020);
        ActivityMain main = AppDriver.connect().get();
        assertEquals("0 to 10 V", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("10.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals("10.00", AppDriver.text(main, 0, R.id.Output_Full_Label));

        AppDriver.enter(main, 0, R.id.Input_Full_Label, "7.5");
        AppDriver.enter(main, 0, R.id.Output_Full_Label, "8.5");
        AppDriver.click(main, 0, R.id.Write_Config);

        // 7.5 × 2500 = 18750 input counts, and 8.5 × 2000 = 17000 output counts.
        assertEquals(18750, eeprom.getShort(0xA0));
        assertEquals(17000, eeprom.getInt(0xAC));
        // the zeros, 0.41 V in and 0.51 V out, were not edited: they are written back as they were
        assertEquals(1025, eeprom.getShort(0xA2));
        assertEquals(1020, eeprom.getInt(0xB0));
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
        // Reading again shows the output full scale that the module now holds.
        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("8.50", AppDriver.text(main, 0, R.id.Output_Full_Label));
    }

    @Test
    public void aScaleOutsideTheInputRangeIsHeldAtItsEdge() {
        ActivityMain main = AppDriver.connect().get();
        // 10 % of the span is allowed beyond each end
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "30");

        // The span is 10 V, so the top is 10 + 1 = 11.00 V, stored as 11 × 2500 = 27500 counts
        // without a write.
        assertEquals("11.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals(27500, eeprom.getShort(0xA0));
    }

    @Test
    public void calibrationInstructsForTheChosenInputAndReportsTheAnswer() {
        ActivityMain main = AppDriver.connect().get();
        // Input entry 1 is channel 2, and its full-scale instruction is asserted next.
        AppDriver.pick(main, 1, R.id.Input_Select_Button, 1);

        assertEquals("Connect a precise voltage of 10 Volts to input channel 2 (TB3) before starting "
                + "calibration.", AppDriver.text(main, 1, R.id.Cal_Input_Full_TextView));
        AppDriver.click(main, 1, R.id.Cal_Input_Full);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));
        // Output entry 1 sends the tap to output channel 1, and the zero calibration goes to that
        // output.
        AppDriver.pick(main, 1, R.id.Output_Select_Button, 1);
        AppDriver.tap(AppDriver.on(main, 1, R.id.coarsePositive));
        assertEquals(1, module.outputChannel);
        assertEquals(25, module.outputLevel);
        AppDriver.click(main, 1, R.id.Cal_Output_Zero);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));
        assertEquals(1, module.calibratedOutput);

        // When the module refuses, the same input calibration must report failure.
        module.failCalibration = true;
        AppDriver.click(main, 1, R.id.Cal_Input_Full);
        assertTrue(AppDriver.footer(main).endsWith("Calibration failed"));
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        // 12500 counts at offset 0 is 12500 / 2500 = 5.00 V, which appears in the log as 5.0.
        module.inputs.putShort(0, (short) 12500).putShort(2, (short) 5000);
        ActivityMain main = AppDriver.connect().get();

        assertEquals("5.00V", AppDriver.poll(main, 2, 600));
        String log = AppDriver.recordAndShare(main, 2);
        assertTrue(log, log.startsWith("0.5,5.0\n1.0,5.0\n"));
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        AppDriver.restoreDefaults(main);

        // ±10 V differs from the 0 to 10 V setup, so this passes only if the page is refreshed
        // from the module.
        assertEquals("±10 V", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
    }

    @Test
    public void aCommaDecimalLocaleKeepsTheOtherScales() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            assertEquals("10,00", AppDriver.text(main, 0, R.id.Input_Full_Label));
            // 7,5 is parsed to 18750, and the unedited output full scale must stay 20000.
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "7,5");
            AppDriver.click(main, 0, R.id.Write_Config);

            assertEquals(18750, eeprom.getShort(0xA0));
            assertEquals(20000, eeprom.getInt(0xAC));
        });
    }

    @Test
    public void aReadTypeBoundsTheScalesByItsOwnRange() {
        ActivityMain main = AppDriver.connect().get();
        // the module is switched to ±10 V, which takes more than the 0 to 10 V shown so far
        module.eeprom[0x39] = 0;
        // Read_Config takes the ±10 V limits, so 11.5 is kept beyond the 11.00 edge of 0 to 10 V.
        AppDriver.click(main, 0, R.id.Read_Config);
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "11.5");

        assertEquals("11.50", AppDriver.text(main, 0, R.id.Input_Full_Label));
    }

    @Test
    public void aStepAtTheSliderEndLeavesTheSliderWorking() {
        // Runs the shared slider scenario against this module.
        AppDriver.aStepAtTheSliderStartLeavesTheSliderWorking(module, 500, 100);
    }

    @Test
    public void theSlidersLastPositionReachesTheModule() {
        AppDriver.theSlidersLastPositionReachesTheModule(module);
    }

    @Test
    public void aLogThatCannotBeOpenedLeavesPollingRunning() throws Exception {
        // Polling must keep running for 1100 ms on page 2 when no log file can be opened.
        ActivityMain main = AppDriver.recordWithoutALog("Galtatec", 2, 1100);
        assertEquals("STOP POLLING", AppDriver.text(main, 2, R.id.Start_Polling));
    }

    @Test
    public void aCommaDecimalLocaleKeepsTheLogColumns() throws Exception {
        // The log columns and decimals stay the same under a comma decimal locale.
        AppDriver.inCommaLocale(() -> {
            AppDriver.shareableStorage();
            module.inputs.putShort(0, (short) 12500).putShort(2, (short) 5000);
            ActivityMain main = AppDriver.connect().get();

            String log = AppDriver.recordAndShare(main, 2);
            assertTrue(log, log.startsWith("0.5,5.0\n1.0,5.0\n"));
        });
    }

    @Test
    public void aRecordingStartedAgainAfterAPauseIsSaved() throws Exception {
        AppDriver.shareableStorage();
        module.eeprom[0x42] = 1;
        module.inputs.putShort(0, (short) 12500);
        ActivityMain main = AppDriver.connect().get();
        AppDriver.pick(main, 2, R.id.Indicator_Button, 1);
        AppDriver.click(main, 2, R.id.record);
        ((TextView) AppDriver.on(main, 2, R.id.pollFreq)).setText("500");
        // With the poll field at 500, the log steps in half seconds; 1100 ms covers 0.5 and 1.0 s.
        AppDriver.click(main, 2, R.id.Start_Polling);
        AppDriver.idle(1100);
        // the indicator list covers the page, which pauses it and saves the log
        AppDriver.pick(main, 2, R.id.Indicator_Button, 1);
        // Restarts polling for another 1100 ms after the pause, then stops it.
        AppDriver.click(main, 2, R.id.Start_Polling);
        AppDriver.idle(1100);
        AppDriver.click(main, 2, R.id.Start_Polling);
        // The data is cleared before sharing, yet the shared file must still hold readings.
        AppDriver.click(main, 2, R.id.Clear_Data);
        AppDriver.click(main, 2, R.id.shareButton);

        Uri shared = AppDriver.sharedFile(main);
        // Removes the /external/ prefix from the shared path and reads the file under external
        // storage.
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                shared.getPath().substring("/external/".length())).toPath()));
        // Times continue from the first recording, so 1.5 and 2.0 s begin the shared file.
        assertTrue(log, log.startsWith("1.5,5.0\n2.0,5.0\n"));
    }

    @Test
    public void aRecordingWithNoStoredNameIsSavedUnderTheFallbackName() throws Exception {
        AppDriver.shareableStorage();
        ActivityMain main = AppDriver.connect().get();
        AppDriver.pick(main, 2, R.id.Indicator_Button, 1);
        ((ConnectionManager) main.getApplication()).deviceProperties.remove("DEVICE_NAME");
        AppDriver.click(main, 2, R.id.record);
        // stopped again before the first reading is due
        AppDriver.click(main, 2, R.id.Start_Polling);
        AppDriver.click(main, 2, R.id.Start_Polling);
        // Clears the page and shares, leaving a file name to check even though no reading was
        // taken.
        AppDriver.click(main, 2, R.id.Clear_Data);
        AppDriver.click(main, 2, R.id.shareButton);

        String name = AppDriver.sharedFile(main).getLastPathSegment();
        // The expected prefix holds the model and the channel label where a stored name would
        // otherwise go.
        assertTrue(name, name.startsWith("DT337Channel1Input_Channel 1 Input_"));
    }
}
