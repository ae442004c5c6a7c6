/*
 * Runs the configuration app against a simulated SP338 module with a 0 to 15 V input and a ±10 V
 * output, and checks the screen text against the bytes the app writes into module memory. Input
 * scales are 16-bit counts, where 25000 counts is 15 V. Output scales are signed 32-bit values in
 * 1/2000 V. All are read little-endian from the module's array. Tests cover the scale writes and
 * their limit, calibration, polling and its log, the type brought by Read, comma-decimal locales,
 * the slider, and reload.
 */
package com.galtatec.calibration31;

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

/** SP338 (package calibration31): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Sp338Test {

    /**
     * Every test method gets a new instance, and with it its own attached module.
     */
    private final Module module = Module.attach("SP338-0700");
    /**
     * The wrapped array is the module's own, so writes made by the app are visible here at once.
     */
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void zeroTo15VoltsInOnPlusMinus10VoltsOut() {
        // Connect shows these bytes as "0 to 15 V" in and "±10 V" out.
        module.eeprom[0x39] = 5;
        module.eeprom[0x41] = 3;
        // Channel 1: input high and low in counts, then the voltage output's scales in 1/2000 V.
        eeprom.putShort(0xA0, (short) 25000).putShort(0xA2, (short) 0);
        // 20000 / 2000 = 10 V for the output full scale, and -20000 / 2000 = -10 V for its zero,
        // which needs the signed int.
        eeprom.putInt(0xAC, 20000).putInt(0xB0, -20000);
    }

    @Test
    public void configureWritesTheScalesAndReadsThemBack() {
        // These fields stay unedited: 1500 / 25000 * 15 = 0.90 V, and 19980 / 2000 = 9.99 V.
        eeprom.putShort(0xA2, (short) 1500).putInt(0xAC, 19980);
        ActivityMain main = AppDriver.connect().get();
        assertEquals("0 to 15 V", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("15.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals("±10 V", AppDriver.text(main, 0, R.id.vOUT_Range_TextView));
        assertEquals("-10.00", AppDriver.text(main, 0, R.id.Output_Zero_Label));

        // 12 V maps to 12 / 15 * 25000 = 20000 counts, and -5 V maps to -5 * 2000 = -10000.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "12");
        AppDriver.enter(main, 0, R.id.Output_Zero_Label, "-5");
        AppDriver.click(main, 0, R.id.Write_Config);

        assertEquals(20000, eeprom.getShort(0xA0));
        assertEquals(-10000, eeprom.getInt(0xB0));
        // the zero, 0.90 V, and the output full scale, 9.99 V, were not edited: they are
        // written back as they were
        assertEquals(1500, eeprom.getShort(0xA2));
        assertEquals(19980, eeprom.getInt(0xAC));
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("12.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        // Reading back turns 20000 counts and -10000 back into 12.00 and -5.00.
        assertEquals("-5.00", AppDriver.text(main, 0, R.id.Output_Zero_Label));
    }

    @Test
    public void aScaleBeyondTheInputRangeIsHeldAtItsWidenedEdge() {
        ActivityMain main = AppDriver.connect().get();
        // 20 V is past the 15 V top, so it is held at 16.50, which is 15 plus a tenth of the span.
        // That gives 16.5 / 15 * 25000 = 27500 counts.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "20");

        assertEquals("16.50", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals(27500, eeprom.getShort(0xA0));
    }

    @Test
    public void calibrationStepsReportTheModulesAnswer() {
        ActivityMain main = AppDriver.connect().get();
        // The calibration page names the input type seeded in setup.
        assertEquals("0 to 15 V", AppDriver.text(main, 1, R.id.CalInputType));
        int[] steps = {R.id.Cal_Input_Zero, R.id.Cal_Input_Full, R.id.Cal_Output_Full};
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
        // With failCalibration set, the full-scale input step now reports failure.
        AppDriver.click(main, 1, R.id.Cal_Input_Full);
        assertEquals("Device status:  Calibration failed", AppDriver.footer(main));
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        // 20000 counts reads as 20000 / 25000 * 15 = 12.00 V.
        module.inputs.putShort(0, (short) 20000);
        ActivityMain main = AppDriver.connect().get();

        assertEquals("12.00V", AppDriver.poll(main, 2, 600));
        String log = AppDriver.recordAndShare(main, 2);
        // Rows are seconds and volts with one decimal, half a second apart.
        assertTrue(log, log.startsWith("0.5,12.0\n1.0,12.0\n"));
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        AppDriver.restoreDefaults(main);

        // The types after restoreDefaults differ from the ones seeded in setup, so the screen has
        // dropped the setup values.
        assertEquals("±150 V", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
        assertEquals("0 to 5 V", AppDriver.text(main.get(), 0, R.id.vOUT_Range_TextView));
    }

    @Test
    public void aCommaDecimalLocaleKeepsTheOtherScales() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            assertEquals("15,00", AppDriver.text(main, 0, R.id.Input_Full_Label));
            // "12,0" must be stored as 20000 counts, and the Write must keep both output scales at
            // 20000 and -20000.
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "12,0");
            AppDriver.click(main, 0, R.id.Write_Config);

            assertEquals(20000, eeprom.getShort(0xA0));
            assertEquals(20000, eeprom.getInt(0xAC));
            assertEquals(-20000, eeprom.getInt(0xB0));
        });
    }

    @Test
    public void aReadTypeBoundsTheScalesByItsOwnRange() {
        ActivityMain main = AppDriver.connect().get();
        // The full-scale field holds the focus when Read is tapped.
        AppDriver.on(main, 0, R.id.Input_Full_Label).requestFocus();
        // the module is switched to ±15 V, which takes more than the 0 to 15 V shown so far
        module.eeprom[0x39] = 4;
        AppDriver.click(main, 0, R.id.Read_Config);
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "17");

        // 17 V is accepted because ±15 V, widened by a tenth of its 30 V span, reaches 18, whereas
        // 0 to 15 V would stop at 16.5.
        assertEquals("17.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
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
        ActivityMain main = AppDriver.recordWithoutALog("Corvane", 2, 1100);
        // The button still reads STOP POLLING, so polling goes on although the log could not be
        // opened.
        assertEquals("STOP POLLING", AppDriver.text(main, 2, R.id.Start_Polling));
    }

    @Test
    public void aCommaDecimalLocaleKeepsTheLogColumns() throws Exception {
        AppDriver.inCommaLocale(() -> {
            AppDriver.shareableStorage();
            module.inputs.putShort(0, (short) 20000);
            ActivityMain main = AppDriver.connect().get();

            String log = AppDriver.recordAndShare(main, 2);
            // The decimal comma changes neither the time nor the reading column of the log.
            assertTrue(log, log.startsWith("0.5,12.0\n1.0,12.0\n"));
        });
    }
}
