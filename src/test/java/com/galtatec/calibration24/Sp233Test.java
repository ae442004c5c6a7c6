/*
 * Runs the app against a simulated SP233 module set to a ±100 mV input with two 4 to 20 mA
 * outputs, and checks configuration, unit change, limits, calibration, diagnostics and reload.
 * Input scales are ints at 0xA0 and 0xA4, 25000 counts for 100 mV. Outputs are shorts in
 * thousandths of a milliamp: output 1's zero and full at 0xB4 and 0xB6, and output 2's at 0xBC and
 * 0xBE. Each test sets module bytes, connects through AppDriver, works a page by index and checks
 * the shown text, the footer or the bytes written back.
 */
package com.galtatec.calibration24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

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

/** SP233 (package calibration24): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Sp233Test {

    /**
     * Each test object gets its own module, so EEPROM edits don't carry from one test to the next.
     */
    private final Module module = Module.attach("SP233-0600");
    /**
     * This wraps the module's array without a copy, so it both sets what the app reads and shows
     * what it writes.
     */
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    /**
     * Type byte 8 at 0x39 shows as ±100 mV, with ±25000 as the full scale and zero; 0x3C starts at
     * 1, and the unit test shows that picking unit 0 clears it.
     */
    @Before
    public void plusMinus100MillivoltsTo4To20Milliamps() {
        module.eeprom[0x39] = 8;
        module.eeprom[0x3C] = 1;
        eeprom.putInt(0xA0, 25000).putInt(0xA4, -25000).putInt(0xA8, 25000).putInt(0xAC, -25000);
        eeprom.putShort(0xB4, (short) 4000).putShort(0xB6, (short) 20000);
        eeprom.putShort(0xBC, (short) 4000).putShort(0xBE, (short) 20000);
    }

    @Test
    public void configureWritesTheScale() {
        // These are set before connecting, so the app loads them and must write them back
        // unchanged.
        eeprom.putInt(0xA4, -1005).putShort(0xB6, (short) 19990);
        ActivityMain main = AppDriver.connect().get();
        assertEquals("±100 mV", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("100.00", AppDriver.text(main, 0, R.id.Input_Full_Label));

        AppDriver.enter(main, 0, R.id.Input_Full_Label, "50");
        // Output_Zero_Label2 is output 2's zero, so 12 mA lands at 0xBC as 12000.
        AppDriver.enter(main, 0, R.id.Output_Zero_Label2, "12");
        AppDriver.click(main, 0, R.id.Write_Config);

        // 250 counts a millivolt; outputs in thousandths of a milliamp
        assertEquals(12500, eeprom.getInt(0xA0));
        assertEquals(12000, eeprom.getShort(0xBC));
        // the zero, -4.02 mV, and output 1's full scale, 19.99 mA, were not edited: they are
        // written back as they were
        assertEquals(-1005, eeprom.getInt(0xA4));
        assertEquals(19990, eeprom.getShort(0xB6));
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
        AppDriver.click(main, 0, R.id.Read_Config);
        // The stored 12500 / 250 reads back as 50.00.
        assertEquals("50.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
    }

    @Test
    public void aChangeOfUnitConvertsTheThermocoupleScale() {
        // Type 0 is a thermocouple input; 10000 stands for 100 °C and 2345 for 23.45 °C.
        module.eeprom[0x39] = 0;
        eeprom.putInt(0xA0, 10000).putInt(0xA4, 2345);
        ActivityMain main = AppDriver.connect().get();
        AppDriver.pick(main, 0, R.id.Unit_Button, 0);

        // Unit choice 0 shows 100 °C as 100 × 9 / 5 + 32 = 212 and stores 0 at 0x3C, while the
        // scale bytes stay as they were, so only the display converts.
        assertEquals("212.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals(0, module.eeprom[0x3C]);
        // stored in hundredths of a degree Celsius
        assertEquals(10000, eeprom.getInt(0xA0));
        assertEquals(2345, eeprom.getInt(0xA4));
    }

    @Test
    public void aScaleOutsideTheInputRangeIsHeldAtItsEdge() {
        ActivityMain main = AppDriver.connect().get();
        // ±100 mV, with 10 % of the span allowed beyond each end
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "500");

        // The span is 200 mV, so the edge is 100 + 20 = 120 mV, which at 250 counts a millivolt is
        // 30000.
        assertEquals("120.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals(30000, eeprom.getInt(0xA0));
    }

    @Test
    public void enabledLimitsKeepTheMinimumBelowTheMaximum() {
        // both output 1 limits on, 4 to 20 mA
        eeprom.putShort(0xC0, (short) 0x03).putShort(0xC2, (short) 4000).putShort(0xC4, (short) 20000);
        ActivityMain main = AppDriver.connect().get();
        // 21 mA would sit above the enabled 20 mA maximum; the minimum stored is 3500, that is 3.5
        // mA, not 21000.
        AppDriver.enter(main, 0, R.id.Output_Min1_Label, "21");

        assertEquals(3500, eeprom.getShort(0xC2));
    }

    @Test
    public void calibrationStepsReportTheModulesAnswer() {
        ActivityMain main = AppDriver.connect().get();
        // The full-scale step asks for the top of the ±100 mV range.
        assertEquals("Connect a precise voltage of 100 millivolts to TB1 before starting calibration.",
                AppDriver.text(main, 1, R.id.Cal_Input_Full_TextView));
        AppDriver.click(main, 1, R.id.Cal_Input_Full);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));
        // CJC is back on after a two-point step
        assertEquals(1, module.eeprom[0x3D]);

        // The cold-junction step has its own button after the two-point step.
        AppDriver.click(main, 1, R.id.Cal_Input_CJC);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));
        AppDriver.pick(main, 1, R.id.Output_Select_Button, 1);
        // One coarse step up on output choice 1 reaches the module as channel 1 at level 25.
        AppDriver.tap(AppDriver.on(main, 1, R.id.coarsePositive));
        assertEquals(1, module.outputChannel);
        assertEquals(25, module.outputLevel);

        // A failing step, and a cold-junction run that fails when it ends.
        module.failCalibration = true;
        // The footer is blanked before each click, so endsWith sees only that step's message and
        // the first step's "Calibration failed" can't pass the second check.
        for (int step : new int[] {R.id.Cal_Input_Full, R.id.Cal_Input_CJC}) {
            ((TextView) main.findViewById(R.id.footer)).setText("");
            AppDriver.click(main, 1, step);
            assertTrue(AppDriver.footer(main).endsWith("Calibration failed"));
        }
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        // 12500 counts at 250 a millivolt is 50 mV, both on screen and in the log's second column.
        module.inputs.putInt(0, 12500);
        ActivityMain main = AppDriver.connect().get();

        assertEquals("±100 mV", AppDriver.text(main, 2, R.id.TestInputType));
        assertEquals("50.00mV", AppDriver.poll(main, 2, 600));
        String log = AppDriver.recordAndShare(main, 2);
        assertTrue(log, log.startsWith("0.5,50.0\n1.0,50.0\n"));
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        // After the reload the type reads Type J Thermocouple, not the ±100 mV read at connect.
        AppDriver.restoreDefaults(main);

        assertEquals("Type J Thermocouple", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
    }

    @Test
    public void aCommaDecimalLocaleKeepsTheOtherScales() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            assertEquals("100,00", AppDriver.text(main, 0, R.id.Input_Full_Label));
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "50,5");
            AppDriver.click(main, 0, R.id.Write_Config);

            // "50,5" parses as 50.5 mV, and 50.5 × 250 = 12625; the output scales were not edited
            // and stay at 4000 and 20000.
            assertEquals(12625, eeprom.getInt(0xA0));
            assertEquals(4000, eeprom.getShort(0xB4));
            assertEquals(20000, eeprom.getShort(0xB6));
        });
    }

    @Test
    public void aReadTypeBoundsTheScaleByItsOwnRange() {
        ActivityMain main = AppDriver.connect().get();
        // The field has focus before the read, so the new bounds must reach a field that is
        // already focused.
        AppDriver.on(main, 0, R.id.Input_Full_Label).requestFocus();
        // the module is switched to ±1 V, which takes more than the ±100 mV shown so far
        module.eeprom[0x39] = 9;
        AppDriver.click(main, 0, R.id.Read_Config);
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "500");

        // Under ±1 V the 500 entered is kept, where the ±100 mV bounds would have cut it to
        // 120.00.
        assertEquals("500.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
    }

    @Test
    public void aStepAtTheSliderEndLeavesTheSliderWorking() {
        // The slider checks are shared in AppDriver and run with this module's values.
        AppDriver.aStepAtTheSliderStartLeavesTheSliderWorking(module, 500, 100);
    }

    @Test
    public void theSlidersLastPositionReachesTheModule() {
        AppDriver.theSlidersLastPositionReachesTheModule(module);
    }

    @Test
    public void aLogThatCannotBeOpenedLeavesPollingRunning() throws Exception {
        // The button still reading STOP POLLING shows that polling went on after the log failed to
        // open.
        ActivityMain main = AppDriver.recordWithoutALog("ExampleCorp", 2, 1100);
        assertEquals("STOP POLLING", AppDriver.text(main, 2, R.id.Start_Polling));
    }

    @Test
    public void aCommaDecimalLocaleKeepsTheLogColumns() throws Exception {
        AppDriver.inCommaLocale(() -> {
            AppDriver.shareableStorage();
            // The log must keep dots inside numbers and commas between columns under the comma
            // locale.
            module.inputs.putInt(0, 12500);
            ActivityMain main = AppDriver.connect().get();

            String log = AppDriver.recordAndShare(main, 2);
            assertTrue(log, log.startsWith("0.5,50.0\n1.0,50.0\n"));
        });
    }
}
