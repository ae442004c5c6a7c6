/*
 * Runs the TT234 pages of ActivityMain under Robolectric against a simulated module. The tests
 * reach its EEPROM image through a little-endian ByteBuffer over module.eeprom: what the page
 * writes is checked at fixed offsets, and values planted there are what the next read returns.
 * Results are checked from the footer or the image right after the action, at most after running
 * the main looper once. The tests address configuration as page 0, the breakpoint table as 1,
 * calibration as 2 and diagnostics as 3. writeTable fills the ten table fields in breakpoint order
 * before one write.
 */
package com.galtatec.calibration33;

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
import org.robolectric.shadows.ShadowLooper;

/** TT234 (package calibration33): configuration, table, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Tt234Test {

    private final Module module = Module.attach("TT234-0600");
    /**
     * ByteBuffer.wrap shares module.eeprom instead of copying it, so puts here change the module's
     * memory and gets see what the app wrote.
     */
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void tenKiloOhmTableOfFivePoints() {
        eeprom.putShort(0x2E, (short) 9).putShort(0x30, (short) 5);
    }

    @Test
    public void configureWritesTheScaleInCelsius() {
        ActivityMain main = AppDriver.connect().get();
        // The module starts on Potentiometer; type index 1, picked below, is stored as 1 at 0x24,
        // and other tests plant 2 there to read Rheostat.
        assertEquals("Potentiometer", AppDriver.text(main, 0, R.id.Input_Type_TextView));

        AppDriver.pick(main, 0, R.id.Input_Type_Button, 1);
        AppDriver.pick(main, 0, R.id.Unit_Button, 1);
        AppDriver.enter(main, 0, R.id.Input_Zero_Label, "-40");
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "212");
        AppDriver.click(main, 0, R.id.Write_Config);

        // With Fahrenheit chosen the scale is stored in Celsius: -40 °F is -40 °C, and 212 °F is
        // (212 − 32) × 5 / 9 = 100 °C, the floats asserted at 0x36 and 0x3A.
        assertEquals(1, eeprom.getShort(0x24));
        assertEquals(1, eeprom.getShort(0x2A));
        assertEquals(-40f, eeprom.getFloat(0x36), 1e-4f);
        assertEquals(100f, eeprom.getFloat(0x3A), 1e-4f);
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
        AppDriver.click(main, 0, R.id.Read_Config);
        // The read shows the chosen unit again and converts the stored 100 °C back to 212.00.
        assertEquals("Fahrenheit (°F)", AppDriver.text(main, 0, R.id.Temp_Units_TextView));
        assertEquals("212.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
    }

    @Test
    public void tableWritesThePresetsBreakpoints() {
        ActivityMain main = AppDriver.connect().get();
        AppDriver.pick(main, 1, R.id.Table_Button, 1);
        AppDriver.click(main, 1, R.id.Write_Config);

        // The 9 planted in @Before is replaced by the preset's 5.
        assertEquals(5, eeprom.getShort(0x2E));
        // The user table, as temperature and resistance pairs in kilo-ohms.
        assertEquals(-40f, eeprom.getFloat(0x860), 0f);
        // Pairs are 4-byte floats from 0x860, BP1's temperature then its resistance, so BP5's
        // resistance, the tenth float, sits at 0x860 + 9 × 4 = 0x884.
        assertEquals(100.865f, eeprom.getFloat(0x864), 0f);
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
        // Another preset is picked but not written, so the read must replace that unsent choice
        // with what the module holds, the 3000 Ω thermistor just written.
        AppDriver.pick(main, 1, R.id.Table_Button, 5);
        AppDriver.click(main, 1, R.id.Read_Config);
        assertEquals("3000 Ω Thermistor", AppDriver.text(main, 1, R.id.Table_TextView));
        assertEquals("100.8650", AppDriver.text(main, 1, R.id.Res_BP1));
    }

    @Test
    public void aCustomTableIsWrittenWholeAndReadsBack() {
        ActivityMain main = AppDriver.connect().get();
        // Five pairs with resistance falling as temperature rises, as an accepted table needs.
        writeTable(main, "-20", "97.07", "0", "32.65", "25", "10", "50", "3.603", "80", "1.256");

        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
        // The user table's last resistance, and the software table's 200th sample: 104 °C less a step of 0.72.
        assertEquals(1.256f, eeprom.getFloat(0x884), 0f);
        assertEquals(103.28f, eeprom.getFloat(0x856), 1e-3f);
        AppDriver.click(main, 1, R.id.Read_Config);
        // The read refills the fields from the module, temperatures with two decimals and
        // resistances with four.
        assertEquals("-20.00", AppDriver.text(main, 1, R.id.Temp_BP1));
        assertEquals("1.2560", AppDriver.text(main, 1, R.id.Res_BP5));
    }

    @Test
    public void aSteepLastBreakpointKeepsTheTableFallingPastIt() {
        ActivityMain main = AppDriver.connect().get();
        writeTable(main, "0", "100", "25", "30", "50", "10", "75", "5", "100", "0.5");

        // The line through breakpoints 4 and 5 ends below 1 ohm at 124 °C; sample 174, at 105.28 °C,
        // lies on the fit through both breakpoints and that end, not at the floor of 3 counts.
        assertEquals(105.28f, eeprom.getFloat(0x75C), 1e-3f);
        // The sample's short sits right after its float, at 0x760, and is asserted exactly.
        assertEquals(818, eeprom.getShort(0x760));
    }

    @Test
    public void aTableWhoseResistanceRisesIsRefusedAndNotWritten() {
        ActivityMain main = AppDriver.connect().get();
        AppDriver.pick(main, 1, R.id.Table_Button, 1);
        // 200 is above BP1's 100.865, so the resistance rises from BP1 to BP2 where it must fall.
        AppDriver.enter(main, 1, R.id.Res_BP2, "200");
        AppDriver.click(main, 1, R.id.Write_Config);

        // The message names the first breakpoint out of order, and nothing reaches the module:
        // 0x2E keeps its planted 9 and BP1's resistance slot stays 0.
        assertTrue(AppDriver.text(main, 1, R.id.tableMessage).startsWith("BP 2 does not follow expected deviation."));
        assertEquals(9, eeprom.getShort(0x2E));
        assertEquals(0f, eeprom.getFloat(0x864), 0f);
    }

    @Test
    public void calibrationStepsReportTheModulesAnswer() {
        ActivityMain main = AppDriver.connect().get();
        AppDriver.click(main, 2, R.id.Cal_Input_Zero);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));
        // calibrateOutput passes the current the user measured, 20.1 mA, for the output's full
        // point.
        AppDriver.calibrateOutput(main, 2, R.id.Cal_Output_Full, "20.1");
        // Twice the 20 mA count less the count of what was measured: 2 * 54612 - 65535 * 20.1 / 24.
        assertEquals(54338, module.outputLevel);
        // The success status is checked only after the main looper has run, unlike the input step
        // above.
        ShadowLooper.idleMainLooper();
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));

        module.failCalibration = true;
        AppDriver.click(main, 2, R.id.Cal_Input_Full);
        assertTrue(AppDriver.footer(main).endsWith("Calibration failed"));
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        // A raw reading of 25500 is expected as 25.50 %, a thousandth of a percent per count.
        module.inputs.putInt(0, 25500);
        ActivityMain main = AppDriver.connect().get();

        assertEquals("25.50 %", AppDriver.poll(main, 3, 600));
        String log = AppDriver.recordAndShare(main, 3);
        assertTrue(log, log.startsWith("0.5,25.5\n1.0,25.5\n"));
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        // Planted after connecting, so only a fresh read of the module can show Rheostat
        // afterwards.
        eeprom.putShort(0x24, (short) 2);
        AppDriver.settings(main, R.id.Reset_Cal_Button);

        assertEquals("Rheostat", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
    }

    @Test
    public void aCommaDecimalLocaleKeepsTheOtherScales() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "50,5");
            AppDriver.click(main, 0, R.id.Write_Config);

            assertEquals(50.5f, eeprom.getFloat(0x3A), 1e-4f);
        });
    }

    @Test
    public void aReadTypeBoundsTheScalesByItsOwnRange() {
        ActivityMain main = AppDriver.connect().get();
        AppDriver.on(main, 0, R.id.Input_Full_Label).requestFocus();
        // the module is switched to a rheostat, whose scale goes well beyond the 100 % shown so far
        eeprom.putShort(0x24, (short) 2);
        AppDriver.click(main, 0, R.id.Read_Config);
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "500");

        // 500 is kept as typed, so the scale limit now comes from the rheostat type just read
        // rather than the type shown at connect.
        assertEquals("500.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
    }

    @Test
    public void aCommaDecimalLocaleKeepsTheTable() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            AppDriver.pick(main, 1, R.id.Table_Button, 1);
            // Only BP1's temperature is retyped; its resistance, shown as 100,8650, must still be
            // written as 100.865, so the comma text was read back as the same number.
            assertEquals("100,8650", AppDriver.text(main, 1, R.id.Res_BP1));
            AppDriver.enter(main, 1, R.id.Temp_BP1, "-40");
            AppDriver.click(main, 1, R.id.Write_Config);

            assertEquals(-40f, eeprom.getFloat(0x860), 0f);
            assertEquals(100.865f, eeprom.getFloat(0x864), 0f);
        });
    }

    @Test
    public void aLogThatCannotBeOpenedLeavesPollingRunning() throws Exception {
        ActivityMain main = AppDriver.recordWithoutALog("Galtatec", 3, 1100);
        // The page index passed is 3, this module's diagnostics page; polling must still be
        // running once the helper returns.
        assertEquals("STOP POLLING", AppDriver.text(main, 3, R.id.Start_Polling));
    }

    @Test
    public void aCommaDecimalLocaleKeepsTheLogColumns() throws Exception {
        AppDriver.inCommaLocale(() -> {
            AppDriver.shareableStorage();
            module.inputs.putInt(0, 25500);
            ActivityMain main = AppDriver.connect().get();

            String log = AppDriver.recordAndShare(main, 3);
            // The times keep a point whatever the locale, so the comma only separates columns.
            assertTrue(log, log.startsWith("0.5,25.5\n1.0,25.5\n"));
        });
    }

    /** Enters the five breakpoints (temperature, then resistance) on the table tab and writes them. */
    private static void writeTable(ActivityMain main, String... table) {
        // The fields alternate temperature and resistance, so table must hold at least ten strings
        // in that order; fewer throw ArrayIndexOutOfBoundsException in the loop, and extras are
        // ignored.
        int[] fields = {R.id.Temp_BP1, R.id.Res_BP1, R.id.Temp_BP2, R.id.Res_BP2, R.id.Temp_BP3, R.id.Res_BP3,
                R.id.Temp_BP4, R.id.Res_BP4, R.id.Temp_BP5, R.id.Res_BP5};
        for (int i = 0; i < fields.length; i++) {
            AppDriver.enter(main, 1, fields[i], table[i]);
        }
        AppDriver.click(main, 1, R.id.Write_Config);
    }
}
