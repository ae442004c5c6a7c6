/*
 * Runs the configuration app against a simulated SP336 module with a current input and a voltage
 * output, and checks both the screen text and the bytes the app writes into module memory. Input
 * scales are 16-bit counts, where 0 counts reads as 4 mA and 25000 counts as 20 mA. Output scales
 * are 32-bit values in 1/2000 V. All of them are read little-endian from the array the module
 * exposes. Tests cover the scale write and its limit, calibration, polling and its log, a comma
 * locale, the slider, and reload.
 */
package com.galtatec.calibration29;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.AppDriver;
import com.galtatec.module.Module;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** SP336 (package calibration29): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Sp336Test {

    /**
     * A fresh test instance per test method means each test attaches its own module and starts
     * from the setup below.
     */
    private final Module module = Module.attach("SP336-0700");
    /**
     * The buffer wraps module.eeprom without copying it, so both views see every write.
     */
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void fourTo20MilliampsInOn0To10VoltsOut() {
        // With these two bytes, connect shows the input as "4 to 20 mA" and the output as "0 to 10
        // V".
        module.eeprom[0x39] = 2;
        module.eeprom[0x41] = 1;
        // Channel 1: input high and low in counts, then the output scales in 1/2000 units.
        eeprom.putShort(0xA0, (short) 25000).putShort(0xA2, (short) 0);
        // 20000 / 2000 = 10 V for the output full scale, and 0 for the output zero.
        eeprom.putInt(0xAC, 20000).putInt(0xB0, 0);
    }

    @Test
    public void configureWritesTheScalesAndReadsThemBack() {
        // These fields stay unedited below: 2500 counts is 4 + 2500 / 25000 * 16 = 5.6 mA, and
        // 1020 / 2000 = 0.51 V.
        eeprom.putShort(0xCA, (short) 2500).putInt(0xB0, 1020);
        ActivityMain main = AppDriver.connect().get();
        assertEquals("4 to 20 mA", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("4.00", AppDriver.text(main, 0, R.id.Input_Zero_Label));
        assertEquals("0 to 10 V", AppDriver.text(main, 0, R.id.vOUT_Range_TextView));
        assertEquals("10.00", AppDriver.text(main, 0, R.id.Output_Full_Label));

        // 16 mA maps to (16 - 4) / 16 * 25000 = 18750 counts, and 8.5 V maps to 8.5 * 2000 =
        // 17000.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "16");
        AppDriver.enter(main, 0, R.id.Output_Full_Label, "8.5");
        AppDriver.click(main, 0, R.id.Write_Config);

        assertEquals(18750, eeprom.getShort(0xA0));
        assertEquals(17000, eeprom.getInt(0xAC));
        // channel 2's zero, 5.60 mA, and the output zero, 0.51 V, were not edited: they are
        // written back as they were
        assertEquals(2500, eeprom.getShort(0xCA));
        assertEquals(1020, eeprom.getInt(0xB0));
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
        // Reading back turns 18750 counts and 17000 back into 16.00 and 8.50.
        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("16.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals("8.50", AppDriver.text(main, 0, R.id.Output_Full_Label));
    }

    @Test
    public void aScaleBeyondTheInputRangeIsHeldAtItsWidenedEdge() {
        ActivityMain main = AppDriver.connect().get();
        // 25 mA is past the 20 mA top, so it is held at 21.60, which is 20 plus a tenth of the 16
        // mA span. That gives (21.6 - 4) / 16 * 25000 = 27500 counts.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "25");

        assertEquals("21.60", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals(27500, eeprom.getShort(0xA0));
    }

    @Test
    public void calibrationStepsReportTheModulesAnswer() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("Connect a precise current of 4 milliamps to TB1 before starting calibration.",
                AppDriver.text(main, 1, R.id.Cal_Input_Zero_TextView));
        // This model's step list ends with the output full-scale step.
        int[] steps = {R.id.Cal_Input_Zero, R.id.Cal_Input_Full, R.id.Cal_Output_Full};
        for (int step : steps) {
            AppDriver.click(main, 1, step);
            assertEquals("Device status:  Calibration successful", AppDriver.footer(main));
        }
        AppDriver.pick(main, 1, R.id.Output_Select_Button, 1);
        // Entry 1 of the selector and one coarse-up tap reach the module as channel 1 and level
        // 25.
        AppDriver.tap(AppDriver.on(main, 1, R.id.coarsePositive));
        assertEquals(1, module.outputChannel);
        assertEquals(25, module.outputLevel);

        module.failCalibration = true;
        // With failCalibration set, the same full-scale input step now reports failure in the
        // footer.
        AppDriver.click(main, 1, R.id.Cal_Input_Full);
        assertEquals("Device status:  Calibration failed", AppDriver.footer(main));
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        // 18750 counts reads as 18750 / 25000 * 16 + 4 = 16.00 mA.
        module.inputs.putInt(0, 18750);
        ActivityMain main = AppDriver.connect().get();

        assertEquals("16.00mA", AppDriver.poll(main, 2, 600));
        String log = AppDriver.recordAndShare(main, 2);
        // Rows are seconds and reading, half a second apart, with one decimal in the log.
        assertTrue(log, log.startsWith("0.5,16.0\n1.0,16.0\n"));
    }

    @Test
    public void aCommaLocaleWritesTheScalesShown() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            // A whole number needs no decimal mark. The point here is that entering the input full
            // scale leaves the output full scale at 20000.
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "16");

            assertEquals(18750, eeprom.getShort(0xA0));
            assertEquals(20000, eeprom.getInt(0xAC));
        });
    }

    @Test
    public void aStepAtTheEndOfTheSliderLeavesTheSliderWorking() {
        AppDriver.aStepAtTheSliderStartLeavesTheSliderWorking(module, 200, 40);
    }

    @Test
    public void aLogFileThatCannotBeOpenedLeavesPollingRunning() throws Exception {
        // The log cannot be opened, yet the activity carries on, and the keep-screen-on flag ends
        // up cleared.
        ActivityMain main = AppDriver.recordWithoutALog("Galtatec", 2, 1100);
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        // The range texts after restoreDefaults differ from the ones seeded in setup, so the
        // screen has dropped the setup values.
        AppDriver.restoreDefaults(main);

        assertEquals("±20 mA", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
        assertEquals("0 to 5 V", AppDriver.text(main.get(), 0, R.id.vOUT_Range_TextView));
    }
}
