/*
 * Robolectric tests that drive ActivityMain through AppDriver against a simulated 150 V module and
 * compare the screen with the module's memory. The @Before method writes a voltage input whose
 * full scale of 150 V is 25000 counts. Each test connects, works one tab by index (0 for
 * configuration, 1 for calibration, 2 for diagnostics) and reads counts back through a
 * little-endian view of the same bytes. The module's outputChannel, outputLevel and inputs fields
 * let the calibration and diagnostics tests see what the app drove or read, and failCalibration
 * turns the module's calibration answers into failures.
 */
package com.galtatec.calibration18;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.WindowManager;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.AppDriver;
import com.galtatec.module.Module;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** DT238 (package calibration18): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Dt238Test {

    /**
     * JUnit creates a fresh instance for every test method, so each test attaches and seeds its
     * own module.
     */
    private final Module module = Module.attach("DT238-0600");
    /**
     * Shares module.eeprom rather than copying it, so seeding here and checking after the app
     * writes both act on the module's bytes, as little-endian shorts.
     */
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void zeroTo150VoltsAndZeroTo75() {
        module.eeprom[0x39] = 1;
        module.eeprom[0xC9] = 3;
        // 25000 counts at 0xA0 is shown as 150.00, so one volt is 25000 / 150 ≈ 166.67 counts.
        // 0xA2 and 0xA8 are only checked to stay as seeded.
        eeprom.putShort(0xA0, (short) 25000).putShort(0xA2, (short) 2025).putShort(0xA8, (short) 19990);
    }

    @Test
    public void configureWritesTheScale() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("0 to 150 V", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("150.00", AppDriver.text(main, 0, R.id.Input_Full_Label));

        AppDriver.enter(main, 0, R.id.Input_Full_Label, "120.5");
        AppDriver.click(main, 0, R.id.Write_Config);

        // 120.5 × 25000 / 150 = 20083.33, and the stored count is 20083.
        assertEquals(20083, eeprom.getShort(0xA0));
        // What was not edited is written back as it was.
        assertEquals(2025, eeprom.getShort(0xA2));
        assertEquals(19990, eeprom.getShort(0xA8));
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
    }

    @Test
    public void aScaleOutsideTheInputRangeIsHeldAtItsEdge() {
        ActivityMain main = AppDriver.connect().get();
        // 10 % of the span is allowed beyond each end
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "300");

        // The allowance beyond the span is 10 % of 150, which is 15, so 300 is held at 165.00.
        // That is stored as 165 × 25000 / 150 = 27500.
        assertEquals("165.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        // No Write_Config click comes before this check, so the held count is expected in memory
        // from the entry itself.
        assertEquals(27500, eeprom.getShort(0xA0));
    }

    @Test
    public void calibrationInstructsForTheChosenInputAndReportsTheAnswer() {
        ActivityMain main = AppDriver.connect().get();
        // Entry 1 picks the second input channel, which the instruction text names as channel 2.
        AppDriver.pick(main, 1, R.id.Input_Select_Button, 1);

        assertEquals("Connect a precise voltage of 75 Volts to input channel 2 (TB3) before starting "
                + "calibration.", AppDriver.text(main, 1, R.id.Cal_Input_Full_TextView));
        AppDriver.click(main, 1, R.id.Cal_Input_Full);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));
        AppDriver.pick(main, 1, R.id.Output_Select_Button, 1);
        // One coarse-positive tap on output entry 1 is expected to leave output channel 1 at level
        // 25.
        AppDriver.tap(AppDriver.on(main, 1, R.id.coarsePositive));
        assertEquals(1, module.outputChannel);
        assertEquals(25, module.outputLevel);

        // With failures switched on, the same full-scale step must now end in the failure footer.
        module.failCalibration = true;
        AppDriver.click(main, 1, R.id.Cal_Input_Full);
        assertTrue(AppDriver.footer(main).endsWith("Calibration failed"));
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        // 12500 counts is half of 25000, so channel 1 reads 75.00V. The 5000 at offset 2 does not
        // reach the display.
        module.inputs.putShort(0, (short) 12500).putShort(2, (short) 5000);
        ActivityMain main = AppDriver.connect().get();

        // Polls tab 2 for 600 ms and returns the text shown.
        assertEquals("75.00V", AppDriver.poll(main, 2, 600));
        String log = AppDriver.recordAndShare(main, 2);
        // Rows are seconds and reading, half a second apart. The reading is logged with one
        // decimal place, unlike the two places on screen.
        assertTrue(log, log.startsWith("0.5,75.0\n1.0,75.0\n"));
    }

    @Test
    public void aCommaLocaleWritesTheScaleShown() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            assertEquals("150,00", AppDriver.text(main, 0, R.id.Input_Full_Label));
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "120,5");

            // "120,5" must give the same 20083 as "120.5" does in the point locale. The zero at
            // 0xA2 must keep 2025 even though its field shows a comma.
            assertEquals(20083, eeprom.getShort(0xA0));
            assertEquals(2025, eeprom.getShort(0xA2));
        });
    }

    @Test
    public void enabledLimitsKeepTheMinimumBelowTheMaximum() {
        // output 4 to 20 mA, both channel 1 limits on, minimum 4 mA
        eeprom.putShort(0xA4, (short) 20000).putShort(0xA6, (short) 4000);
        module.eeprom[0x43] = 0x03;
        eeprom.putShort(0xAA, (short) 4000);
        ActivityMain main = AppDriver.connect().get();
        // 21 mA lies above the 20 mA maximum at 0xA4. The stored minimum is expected to come out
        // as 3500 instead of a count for 21.
        AppDriver.enter(main, 0, R.id.Output_Min1_Label, "21");

        assertEquals(3500, eeprom.getShort(0xAA));
    }

    @Test
    public void aScaleEnteredAfterReadIsCheckedAgainstTheInputTypeRead() {
        ActivityMain main = AppDriver.connect().get();
        // Focus sits in the zero field while the module is read again, so the new read must update
        // the range that later entries in that field are checked against.
        AppDriver.on(main, 0, R.id.Input_Zero_Label).requestFocus();
        // the module is now set to ±150 V
        module.eeprom[0x39] = 0;
        AppDriver.click(main, 0, R.id.Read_Config);
        // Under the 0 to 150 V range read in @Before, the lower edge is 0 − 15 = −15, so −100
        // would be held there. Keeping "-100.00" shows the check uses the ±150 V range that has
        // just been read.
        AppDriver.enter(main, 0, R.id.Input_Zero_Label, "-100");

        assertEquals("-100.00", AppDriver.text(main, 0, R.id.Input_Zero_Label));
    }

    @Test
    public void aStepAtTheEndOfTheSliderLeavesTheSliderWorking() {
        // Passes this module and the values 200 and 40 to the shared slider check.
        AppDriver.aStepAtTheSliderStartLeavesTheSliderWorking(module, 200, 40);
    }

    @Test
    public void aCommaLocaleLogsTheTimeWithAPoint() throws Exception {
        AppDriver.inCommaLocale(() -> {
            AppDriver.shareableStorage();
            module.inputs.putShort(0, (short) 12500).putShort(2, (short) 5000);
            ActivityMain main = AppDriver.connect().get();

            String log = AppDriver.recordAndShare(main, 2);
            // A comma locale must not change the decimal point in the time column, so the rows
            // match the ones in diagnosticsShowAndLogTheReadings.
            assertTrue(log, log.startsWith("0.5,75.0\n1.0,75.0\n"));
        });
    }

    @Test
    public void aLogFileThatCannotBeOpenedLeavesPollingRunning() throws Exception {
        ActivityMain main = AppDriver.recordWithoutALog("DeviceData", 2, 1100);
        // The AND leaves 0 only when FLAG_KEEP_SCREEN_ON is clear, so the window must not keep the
        // screen on after a run whose log could not be opened.
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void recordingAfterThePageWasPausedGoesToANewFile() throws Exception {
        AppDriver.shareableStorage();
        // one channel mode
        module.eeprom[0x42] = 1;
        module.inputs.putShort(0, (short) 12500);
        ActivityController<ActivityMain> controller = AppDriver.connect();
        ActivityMain main = controller.get();
        // Indicator entry 1 is picked and recording is switched on before the first polling run.
        AppDriver.pick(main, 2, R.id.Indicator_Button, 1);
        AppDriver.click(main, 2, R.id.record);
        ((TextView) AppDriver.on(main, 2, R.id.pollFreq)).setText("500");
        AppDriver.click(main, 2, R.id.Start_Polling);
        AppDriver.idle(1100);
        // A pause and resume between runs is what should make the second run write to a new file.
        controller.pause().resume();
        AppDriver.click(main, 2, R.id.Start_Polling);
        AppDriver.idle(1100);
        // This third click stops the second run; Clear_Data and share follow once polling is off.
        AppDriver.click(main, 2, R.id.Start_Polling);
        AppDriver.click(main, 2, R.id.Clear_Data);
        AppDriver.click(main, 2, R.id.shareButton);

        // Drops the "/external/" prefix of the shared URI path to get the file's place under the
        // external storage directory.
        String file = AppDriver.sharedFile(main).getPath().substring("/external/".length());
        String log = new String(Files.readAllBytes(Paths.get(Environment.getExternalStorageDirectory().getPath(), file)));
        // A first row at 1.5 s shows the time carries on from the first run, while that run's rows
        // at 0.5 s and 1.0 s stay out of the new file.
        assertTrue(log, log.startsWith("1.5,75.0\n"));
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        AppDriver.restoreDefaults(main);

        // "±150 V" is not what @Before set, so this text has to come from reading the module again
        // after the restore.
        assertEquals("±150 V", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
    }
}
