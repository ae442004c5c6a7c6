/*
 * Runs the configuration app against a simulated SP337 module with a voltage input and a current
 * output, and checks the screen text against the bytes the app writes into module memory. Input
 * scales are 16-bit counts, where 25000 counts is the top of the 0 to 10 V range. Output scales
 * are 32-bit values in 1/2000 mA. All are read little-endian from the module's own array. Tests
 * cover the scale writes and their limits, calibration, polling and its log under both decimal
 * styles, the input type brought by Read, the slider, and reload.
 */
package com.galtatec.calibration30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

/** SP337 (package calibration30): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Sp337Test {

    /**
     * Each test method gets a fresh instance, and so a freshly attached module.
     */
    private final Module module = Module.attach("SP337-0700");
    /**
     * The buffer shares module.eeprom, so writes from the app are read back here without copying.
     */
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void zeroTo10VoltsInOn4To20MilliampsOut() {
        // Connect shows these bytes as "0 to 10 V" in and "4 to 20 mA" out. A later test shows
        // that 0x39 selects the input type.
        module.eeprom[0x39] = 1;
        module.eeprom[0x40] = 1;
        module.eeprom[0x41] = 4;
        // Channel 1: input high and low in counts, then the current output's scales in 1/2000 mA.
        eeprom.putShort(0xA0, (short) 25000).putShort(0xA2, (short) 0);
        // 40000 / 2000 = 20 mA for the output full scale, and 8000 / 2000 = 4 mA for its zero.
        eeprom.putInt(0xA4, 40000).putInt(0xA8, 8000);
    }

    @Test
    public void configureWritesTheScalesAndReadsThemBack() {
        // These fields stay unedited: 1025 / 25000 * 10 = 0.41 V, and 39980 / 2000 = 19.99 mA.
        eeprom.putShort(0xA2, (short) 1025).putInt(0xA4, 39980);
        ActivityMain main = AppDriver.connect().get();
        assertEquals("0 to 10 V", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("10.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals("4 to 20 mA", AppDriver.text(main, 0, R.id.iOUT_Range_TextView));
        assertEquals("4.00", AppDriver.text(main, 0, R.id.Output_Zero_Label));

        // 7.5 V maps to 7.5 / 10 * 25000 = 18750 counts, and 4.5 mA maps to 4.5 * 2000 = 9000.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "7.5");
        AppDriver.enter(main, 0, R.id.Output_Zero_Label, "4.5");
        AppDriver.click(main, 0, R.id.Write_Config);

        assertEquals(18750, eeprom.getShort(0xA0));
        assertEquals(9000, eeprom.getInt(0xA8));
        // the zero, 0.41 V, and the output full scale, 19.99 mA, were not edited: they are
        // written back as they were
        assertEquals(1025, eeprom.getShort(0xA2));
        assertEquals(39980, eeprom.getInt(0xA4));
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
        AppDriver.click(main, 0, R.id.Read_Config);
        // Reading back turns 18750 counts and 9000 back into 7.50 and 4.50.
        assertEquals("7.50", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals("4.50", AppDriver.text(main, 0, R.id.Output_Zero_Label));
    }

    @Test
    public void aScaleBelowAUnipolarRangeIsHeldAtItsWidenedEdge() {
        // Input type byte 3 makes the input 0 to 5 V, as the text assert confirms.
        module.eeprom[0x39] = 3;
        ActivityMain main = AppDriver.connect().get();
        assertEquals("0 to 5 V", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        // -3 V is below the 0 V floor, so it is held at -0.50, which is a tenth of the 5 V span
        // below it. That gives -0.5 / 5 * 25000 = -2500 counts, stored as a signed short.
        AppDriver.enter(main, 0, R.id.Input_Zero_Label, "-3");

        assertEquals("-0.50", AppDriver.text(main, 0, R.id.Input_Zero_Label));
        assertEquals(-2500, eeprom.getShort(0xA2));
    }

    @Test
    public void calibrationStepsReportTheModulesAnswer() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("Connect a precise voltage of 10 Volts to TB2 before starting calibration.",
                AppDriver.text(main, 1, R.id.Cal_Input_Full_TextView));
        // Each step must answer success in the footer before failCalibration is set.
        int[] steps = {R.id.Cal_Input_Zero, R.id.Cal_Input_Full, R.id.Cal_Output_Zero};
        for (int step : steps) {
            AppDriver.click(main, 1, step);
            assertEquals("Device status:  Calibration successful", AppDriver.footer(main));
        }
        // Entry 1 of the selector and one coarse-up tap reach the module as channel 1 and level
        // 25.
        AppDriver.pick(main, 1, R.id.Output_Select_Button, 1);
        AppDriver.tap(AppDriver.on(main, 1, R.id.coarsePositive));
        assertEquals(1, module.outputChannel);
        assertEquals(25, module.outputLevel);

        module.failCalibration = true;
        AppDriver.click(main, 1, R.id.Cal_Input_Full);
        assertEquals("Device status:  Calibration failed", AppDriver.footer(main));
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        // This model's reading is a short: 18750 / 25000 * 10 = 7.50 V.
        module.inputs.putShort(0, (short) 18750);
        ActivityMain main = AppDriver.connect().get();

        assertEquals("7.50V", AppDriver.poll(main, 2, 600));
        String log = AppDriver.recordAndShare(main, 2);
        // Rows are seconds and volts with one decimal, half a second apart.
        assertTrue(log, log.startsWith("0.5,7.5\n1.0,7.5\n"));
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        AppDriver.restoreDefaults(main);

        // The types after restoreDefaults differ from the ones seeded in setup, so the screen has
        // dropped the setup values.
        assertEquals("±10 V", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
        assertEquals("Disabled", AppDriver.text(main.get(), 0, R.id.iOUT_Range_TextView));
    }

    @Test
    public void aCommaDecimalLocaleKeepsTheOtherScales() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            assertEquals("10,00", AppDriver.text(main, 0, R.id.Input_Full_Label));
            // "7,5" must be stored as 18750, and the Write must keep both output scales at 40000
            // and 8000.
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "7,5");
            AppDriver.click(main, 0, R.id.Write_Config);

            assertEquals(18750, eeprom.getShort(0xA0));
            assertEquals(40000, eeprom.getInt(0xA4));
            assertEquals(8000, eeprom.getInt(0xA8));
        });
    }

    @Test
    public void aReadTypeBoundsTheScalesByItsOwnRange() {
        ActivityMain main = AppDriver.connect().get();
        // The full-scale field holds the focus when Read is tapped.
        AppDriver.on(main, 0, R.id.Input_Full_Label).requestFocus();
        // the module is switched to ±10 V, which takes more than the 0 to 10 V shown so far
        module.eeprom[0x39] = 0;
        AppDriver.click(main, 0, R.id.Read_Config);
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "11.5");

        // 11.5 V is accepted because ±10 V, widened by a tenth of its 20 V span, reaches 12,
        // whereas 0 to 10 V would stop at 11.
        assertEquals("11.50", AppDriver.text(main, 0, R.id.Input_Full_Label));
    }

    @Test
    public void aStepAtTheSliderEndLeavesTheSliderWorking() {
        // The slider check is shared in AppDriver, and only this model's two figures are passed to
        // it.
        AppDriver.aStepAtTheSliderStartLeavesTheSliderWorking(module, 500, 100);
    }

    @Test
    public void theSlidersLastPositionReachesTheModule() {
        AppDriver.theSlidersLastPositionReachesTheModule(module);
    }

    @Test
    public void aLogThatCannotBeOpenedLeavesPollingRunning() throws Exception {
        ActivityMain main = AppDriver.recordWithoutALog("Galtatec", 2, 1100);
        // The button still reads STOP POLLING, so polling goes on although the log could not be
        // opened.
        assertEquals("STOP POLLING", AppDriver.text(main, 2, R.id.Start_Polling));
    }

    @Test
    public void aCommaDecimalLocaleKeepsTheLogColumns() throws Exception {
        AppDriver.inCommaLocale(() -> {
            AppDriver.shareableStorage();
            module.inputs.putShort(0, (short) 18750);
            ActivityMain main = AppDriver.connect().get();

            String log = AppDriver.recordAndShare(main, 2);
            // The decimal comma changes neither the time nor the reading column of the log.
            assertTrue(log, log.startsWith("0.5,7.5\n1.0,7.5\n"));
        });
    }
}
