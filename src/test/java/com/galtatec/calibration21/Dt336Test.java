/*
 * Drives the app against a simulated module with a 4 to 20 mA input and output, checking
 * configuration, range clamping, per-channel calibration, diagnostics, reload and log sharing.
 * Each test attaches a fresh module and edits its EEPROM through a little-endian view before
 * connecting, so the app reads those values on connect. Input scales are 16-bit counts at 1562.5
 * counts per milliamp above 4 mA, stored as shorts at 0xA0 and 0xA2. Output scales are ints at
 * 0xA4 and 0xA8 in 1/2000 mA.
 */
package com.galtatec.calibration21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.galtatec.AppDriver;
import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityMain;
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

/** DT336 (package calibration21): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Dt336Test {

    /**
     * Attached anew for each test, because JUnit builds a new instance for every test method.
     */
    private final Module module = Module.attach("DT336-0700");
    /**
     * Shares the module's array, so the app's writes are visible through getShort and getInt here.
     */
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void fourTo20MilliampsInAndOut() {
        module.eeprom[0x39] = 2;
        module.eeprom[0x40] = 1;
        module.eeprom[0x41] = 4;
        // 25000 counts is 25000 / 1562.5 + 4 = 20.00 mA; 40000 and 8000 are 20 and 4 mA in 1/2000
        // mA steps.
        eeprom.putShort(0xA0, (short) 25000).putInt(0xA4, 40000).putInt(0xA8, 8000);
    }

    @Test
    public void configureWritesTheScales() {
        // The zeros are set to values other than the setup values, so the write-back checked below
        // can be told apart: 2500 / 1562.5 + 4 = 5.60 mA, and 8040 / 2000 = 4.02 mA.
        eeprom.putShort(0xA2, (short) 2500).putInt(0xA8, 8040);
        ActivityMain main = AppDriver.connect().get();
        assertEquals("4 to 20 mA", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("20.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals("20.00", AppDriver.text(main, 0, R.id.Output_Full_Label));

        AppDriver.enter(main, 0, R.id.Input_Full_Label, "16.5");
        AppDriver.enter(main, 0, R.id.Output_Full_Label, "16.5");
        AppDriver.click(main, 0, R.id.Write_Config);

        // (16.5 - 4) mA at 1562.5 counts a milliamp; outputs in 1/2000 mA
        assertEquals(19531, eeprom.getShort(0xA0));
        // 16.5 mA × 2000 = 33000.
        assertEquals(33000, eeprom.getInt(0xA4));
        // the zeros, 5.60 mA in and 4.02 mA out, were not edited: they are
        // written back as they were
        assertEquals(2500, eeprom.getShort(0xA2));
        assertEquals(8040, eeprom.getInt(0xA8));
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
        // Reading again shows the output full scale that the module now holds.
        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("16.50", AppDriver.text(main, 0, R.id.Output_Full_Label));
    }

    @Test
    public void aScaleOutsideTheInputRangeIsHeldAtItsEdge() {
        ActivityMain main = AppDriver.connect().get();
        // 4 to 20 mA, with 10 % of the span allowed beyond each end
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "30");

        // The span is 16 mA, so the top is 20 + 1.6 = 21.60 mA, stored with no write as (21.6 − 4)
        // × 1562.5 = 27500 counts.
        assertEquals("21.60", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals(27500, eeprom.getShort(0xA0));
    }

    @Test
    public void calibrationInstructsForTheChosenInputAndReportsTheAnswer() {
        ActivityMain main = AppDriver.connect().get();
        // Input entry 1 is channel 2, whose instruction is asserted next.
        AppDriver.pick(main, 1, R.id.Input_Select_Button, 1);

        assertEquals("Connect a precise current of −20 milliamps to input channel 2 (TB3) before "
                + "starting calibration.", AppDriver.text(main, 1, R.id.Cal_Input_Zero_TextView));
        AppDriver.click(main, 1, R.id.Cal_Input_Zero);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));
        // Output entry 1 sends the tap to output channel 1 and the calibration click to that
        // output, which the module records as calibratedOutput.
        AppDriver.pick(main, 1, R.id.Output_Select_Button, 1);
        AppDriver.tap(AppDriver.on(main, 1, R.id.coarsePositive));
        assertEquals(1, module.outputChannel);
        assertEquals(25, module.outputLevel);
        AppDriver.click(main, 1, R.id.Cal_Output_Full);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));
        assertEquals(1, module.calibratedOutput);

        module.failCalibration = true;
        AppDriver.click(main, 1, R.id.Cal_Input_Zero);
        assertTrue(AppDriver.footer(main).endsWith("Calibration failed"));
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        // 12500 counts at offset 0 read as 12500 / 1562.5 + 4 = 12.00 mA; the log keeps one
        // decimal, 12.0.
        module.inputs.putInt(0, 12500).putInt(4, 25000);
        ActivityMain main = AppDriver.connect().get();

        // The diagnostics page names the input type that the configuration reads.
        assertEquals("4 to 20 mA", AppDriver.text(main, 2, R.id.TestInputType));
        assertEquals("12.00mA", AppDriver.poll(main, 2, 600));
        String log = AppDriver.recordAndShare(main, 2);
        assertTrue(log, log.startsWith("0.5,12.0\n1.0,12.0\n"));
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        AppDriver.restoreDefaults(main);

        // ±20 mA differs from the 4 to 20 mA setup, so this passes only if the page is refreshed
        // from the module.
        assertEquals("±20 mA", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
    }

    @Test
    public void aCommaDecimalLocaleKeepsTheOtherScales() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            assertEquals("20,00", AppDriver.text(main, 0, R.id.Input_Full_Label));
            // 16,5 is parsed like 16.5, giving 19531, and the unedited output scales must keep
            // 40000 and 8000.
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "16,5");
            AppDriver.click(main, 0, R.id.Write_Config);

            assertEquals(19531, eeprom.getShort(0xA0));
            assertEquals(40000, eeprom.getInt(0xA4));
            assertEquals(8000, eeprom.getInt(0xA8));
        });
    }

    @Test
    public void aReadTypeBoundsTheScalesByItsOwnRange() {
        ActivityMain main = AppDriver.connect().get();
        // the module is switched to ±20 mA, which takes more than the 4 to 20 mA shown so far
        module.eeprom[0x39] = 0;
        // After Read_Config the limits come from the ±20 mA type, so 23 is kept above the 21.60
        // edge of the 4 to 20 mA type.
        AppDriver.click(main, 0, R.id.Read_Config);
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "23");

        assertEquals("23.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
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
        // Polling must continue for 1100 ms on page 2 even though no log file can be opened.
        ActivityMain main = AppDriver.recordWithoutALog("DeviceLogs", 2, 1100);
        assertEquals("STOP POLLING", AppDriver.text(main, 2, R.id.Start_Polling));
    }

    @Test
    public void aCommaDecimalLocaleKeepsTheLogColumns() throws Exception {
        // Comma decimals in the locale must not change the dot decimals or column separators in
        // the log.
        AppDriver.inCommaLocale(() -> {
            AppDriver.shareableStorage();
            module.inputs.putInt(0, 12500).putInt(4, 25000);
            ActivityMain main = AppDriver.connect().get();

            String log = AppDriver.recordAndShare(main, 2);
            assertTrue(log, log.startsWith("0.5,12.0\n1.0,12.0\n"));
        });
    }

    @Test
    public void aRecordingStartedAgainAfterAPauseIsSaved() throws Exception {
        AppDriver.shareableStorage();
        module.eeprom[0x42] = 1;
        module.inputs.putInt(0, 12500);
        ActivityMain main = AppDriver.connect().get();
        AppDriver.pick(main, 2, R.id.Indicator_Button, 1);
        AppDriver.click(main, 2, R.id.record);
        ((TextView) AppDriver.on(main, 2, R.id.pollFreq)).setText("500");
        // With the poll field at 500, the log steps in half seconds; 1100 ms covers 0.5 and 1.0 s.
        AppDriver.click(main, 2, R.id.Start_Polling);
        AppDriver.idle(1100);
        // the indicator list covers the page, which pauses it and saves the log
        AppDriver.pick(main, 2, R.id.Indicator_Button, 1);
        // Restarts polling after the pause for another 1100 ms, then stops it.
        AppDriver.click(main, 2, R.id.Start_Polling);
        AppDriver.idle(1100);
        AppDriver.click(main, 2, R.id.Start_Polling);
        // Clearing comes before sharing, so the file read below must still hold the readings.
        AppDriver.click(main, 2, R.id.Clear_Data);
        AppDriver.click(main, 2, R.id.shareButton);

        Uri shared = AppDriver.sharedFile(main);
        // Resolves the shared URI under external storage by removing its /external/ prefix.
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                shared.getPath().substring("/external/".length())).toPath()));
        // The second recording's times continue at 1.5 and 2.0 s and begin the shared file.
        assertTrue(log, log.startsWith("1.5,12.0\n2.0,12.0\n"));
    }
}
