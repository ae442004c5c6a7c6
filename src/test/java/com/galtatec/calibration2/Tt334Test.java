/*
 * Robolectric tests that drive ActivityMain through AppDriver against a simulated thermistor
 * module, covering the scale, the breakpoint table and its computed software table, output
 * calibration, logging and reload. The @Before method writes eleven setting shorts, a float scale
 * and a five-point user table into the module's memory. Tests then act on tabs by index (0 for
 * configuration, 1 for the table, 2 for calibration, 3 for diagnostics) and check floats and
 * shorts at fixed offsets through the little-endian view. The module's outputLevel, inputs and
 * failCalibration fields expose or steer what the app drives and reads.
 */
package com.galtatec.calibration2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galtatec.AppDriver;
import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.module.Module;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** TT334 (package calibration2): configuration, config table, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Tt334Test {

    /**
     * JUnit makes a new instance for each test method, so each test starts from its own freshly
     * seeded memory.
     */
    private final Module module = Module.attach("TT334-0700");
    /**
     * A little-endian view over module.eeprom itself, so floats and shorts put here are what the
     * app reads, and gets see what it wrote.
     */
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void thermistorOnTheTenKiloOhmTable() {
        // Settings at 0x20, eleven shorts: channel, break, input type 1 (thermistor), filter,
        // output 4-20 mA, Celsius, ADC gain, table preset 9, 5 points, table unit, multiplier;
        // then the scale, -40 to 100.
        short[] settings = {0, 0, 1, 0, 2, 0, 0, 9, 5, 0, 1};
        for (int i = 0; i < settings.length; i++) {
            // Setting i lands at 0x20 + 2i, so the eleven shorts fill 0x20 to 0x34 and the scale
            // floats follow at 0x36.
            eeprom.putShort(0x20 + 2 * i, settings[i]);
        }
        eeprom.putFloat(0x36, -40f).putFloat(0x3A, 100f);
        // The user table at 0x890: five breakpoints, temperature and kilo-ohms.
        float[] kiloOhms = {239.8f, 37.31f, 8.194f, 2.339f, 0.8168f};
        for (int i = 0; i < 5; i++) {
            // Each breakpoint takes 8 bytes, with the temperature at 0x890 + 8i and the resistance
            // 4 bytes later. That gives temperatures −40, −5, 30, 65 and 100, which is −40 + 35i.
            eeprom.putFloat(0x890 + 8 * i, -40f + 35 * i).putFloat(0x894 + 8 * i, kiloOhms[i]);
        }
    }

    @Test
    public void configureKeepsTheScaleInCelsiusOnTheModule() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("Thermistor", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("100.00", AppDriver.text(main, 0, R.id.Input_Full_Label));

        AppDriver.enter(main, 0, R.id.Input_Full_Label, "150");
        AppDriver.pick(main, 0, R.id.Unit_Button, 1);
        // 150 °C is 150 × 9 / 5 + 32 = 302 °F on screen, while the module keeps 150 at 0x3A.
        assertEquals("302.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals(150f, eeprom.getFloat(0x3A), 0.001f);
        // 0x2A is setting index 5, the unit short, which now holds 1.
        assertEquals(1, eeprom.getShort(0x2A));

        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("Fahrenheit (°F)", AppDriver.text(main, 0, R.id.Temp_Units_TextView));
        assertEquals("302.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
    }

    @Test
    public void aTablePresetIsWrittenWithTheTableComputedFromIt() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("10 kΩ Thermistor", AppDriver.text(main, 1, R.id.Table_TextView));
        assertEquals("239.8000", AppDriver.text(main, 1, R.id.Res_BP1));

        AppDriver.pick(main, 1, R.id.Table_Button, 1);
        // Picking table entry 1 replaces the first resistance of 239.8 with 100.865, shown with
        // four decimals.
        assertEquals("100.8650", AppDriver.text(main, 1, R.id.Res_BP1));
        AppDriver.click(main, 1, R.id.Write_Config);

        assertEquals("Device status:  Configuration sent", AppDriver.footer(main));
        assertEquals(100.865f, eeprom.getFloat(0x894), 0f);
        // 0x2E is setting index 7, the table preset, which is written as 5 for list entry 1.
        assertEquals(5, eeprom.getShort(0x2E));
        // The software table at 0xC0 starts 20 % of the breakpoint span below the first point.
        assertEquals(-68f, eeprom.getFloat(0xC0), 0.001f);
    }

    @Test
    public void aCustomTableIsWrittenWholeAndReadsBack() {
        ActivityMain main = AppDriver.connect().get();
        int[] fields = {R.id.Temp_BP1, R.id.Res_BP1, R.id.Temp_BP2, R.id.Res_BP2, R.id.Temp_BP3, R.id.Res_BP3,
                R.id.Temp_BP4, R.id.Res_BP4, R.id.Temp_BP5, R.id.Res_BP5};
        String[] table = {"-20", "97.07", "0", "32.65", "25", "10", "50", "3.603", "80", "1.256"};
        for (int i = 0; i < fields.length; i++) {
            AppDriver.enter(main, 1, fields[i], table[i]);
        }
        AppDriver.click(main, 1, R.id.Write_Config);

        assertEquals("Device status:  Configuration sent", AppDriver.footer(main));
        // The user table's last resistance, and the software table's 200th sample: 104 °C less a step of 0.72.
        assertEquals(1.256f, eeprom.getFloat(0x8B4), 0f);
        assertEquals(103.28f, eeprom.getFloat(0x886), 1e-3f);
        AppDriver.click(main, 1, R.id.Read_Config);
        assertEquals("-20.00", AppDriver.text(main, 1, R.id.Temp_BP1));
        // Read back, temperatures show two decimals and resistances four.
        assertEquals("1.2560", AppDriver.text(main, 1, R.id.Res_BP5));
    }

    @Test
    public void aTableWithATemperatureTwiceIsRejected() {
        ActivityMain main = AppDriver.connect().get();
        byte[] before = module.eeprom.clone();
        // −40 in breakpoint 2 repeats breakpoint 1's −40.
        AppDriver.enter(main, 1, R.id.Temp_BP2, "-40");
        AppDriver.click(main, 1, R.id.Write_Config);

        assertEquals("BP 2 contains duplicate temperature.\nPlease review the breakpoint(s) highlighted in red.",
                AppDriver.text(main, 1, R.id.tableMessage));
        assertEquals("Custom", AppDriver.text(main, 1, R.id.Table_TextView));
        // The byte-for-byte compare with the clone taken before the edit shows that nothing
        // reached the module.
        assertArrayEquals(before, module.eeprom);
    }

    @Test
    public void outputCalibrationTakesOnlyAMeasurementNearThePoint() {
        ActivityMain main = AppDriver.connect().get();
        AppDriver.click(main, 2, R.id.Cal_Input_Zero);
        assertEquals("Device status:  Calibration successful", AppDriver.footer(main));

        Dialog dialog = AppDriver.calibrateOutput(main, 2, R.id.Cal_Output_Full, "25");
        // 25 mA falls outside the band the dialog allows.
        assertEquals("Value must be between 18.40mA and 21.60mA.",
                ((TextView) dialog.findViewById(R.id.warningText)).getText().toString());
        ShadowLooper.idleMainLooper();
        // Idling the looper lets any pending status post. The footer stays empty, so a rejected
        // value reports nothing.
        assertEquals("", AppDriver.footer(main));
        // The output stays at the 20 mA code the button drove.
        assertEquals(61873, module.outputLevel);

        ((EditText) dialog.findViewById(R.id.CalibrationValue)).setText("20.05");
        dialog.findViewById(R.id.submit).performClick();
        // The 20 mA code mirrored about the code of what was measured: 2 * 61873 - 62019.
        assertEquals(61727, module.outputLevel);
        ShadowLooper.idleMainLooper();
        assertEquals("Device status:  Calibration successful", AppDriver.footer(main));

        module.failCalibration = true;
        AppDriver.click(main, 2, R.id.Cal_Input_Full);
        assertEquals("Device status:  Calibration failed", AppDriver.footer(main));
    }

    @Test
    public void aDisabledOutputIsCalibratedOnTheFourToTwentyMilliampScale() {
        // 0x28 is setting index 4, the output type, set here to 7 in place of the 4 to 20 mA value
        // 2.
        eeprom.putShort(0x28, (short) 7);
        ActivityMain main = AppDriver.connect().get();

        AppDriver.calibrateOutput(main, 2, R.id.Cal_Output_Full, "20.05");
        // As for 4 to 20 mA: 2 * 61873 - 62019.
        assertEquals(61727, module.outputLevel);
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        module.inputs.putInt(0, 23456);
        ActivityMain main = AppDriver.connect().get();

        assertEquals("23.46°C", AppDriver.poll(main, 3, 600));
        // The screen rounds 23456 thousandths to 23.46, while the log keeps 23.456. assertEquals
        // requires exactly these two rows.
        assertEquals("0.5,23.456\n1.0,23.456\n", AppDriver.recordAndShare(main, 3));
    }

    @Test
    public void aCommaLocaleKeepsTheScaleNotEdited() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "150");

            assertEquals(150f, eeprom.getFloat(0x3A), 0.001f);
            // Only the full scale was typed, so the zero at 0x36 must stay −40 even though its
            // field is shown with a comma.
            assertEquals(-40f, eeprom.getFloat(0x36), 0.001f);
        });
    }

    @Test
    public void aTableWriteEndingAfterTheScreenTurnedIsTakenQuietly() {
        ActivityController<ActivityMain> controller = AppDriver.connect();
        AppDriver.pick(controller.get(), 1, R.id.Table_Button, 1);
        // Clicks the view directly and recreates the activity before the looper idles, so the
        // write's answer arrives after the screen it started on is gone.
        AppDriver.on(controller.get(), 1, R.id.Write_Config).performClick();
        // the device turns before the write reports back
        controller.recreate();
        ShadowLooper.idleMainLooper();

        // The preset's first resistance still reaches memory, and the test passes only if handling
        // the late answer throws nothing.
        assertEquals(100.865f, eeprom.getFloat(0x894), 0f);
    }

    @Test
    public void aCommaLocaleLogsTheTimeWithAPoint() throws Exception {
        AppDriver.inCommaLocale(() -> {
            AppDriver.shareableStorage();
            module.inputs.putInt(0, 23456);
            ActivityMain main = AppDriver.connect().get();

            // The time column keeps a point under a comma locale, and the whole log must match
            // exactly.
            assertEquals("0.5,23.456\n1.0,23.456\n", AppDriver.recordAndShare(main, 3));
        });
    }

    @Test
    public void aLogFileThatCannotBeOpenedLeavesPollingRunning() throws Exception {
        ActivityMain main = AppDriver.recordWithoutALog("DataLogs", 3, 1100);
        // The AND gives 0 only when FLAG_KEEP_SCREEN_ON is clear, so the window must not hold the
        // screen on.
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        // Changes the memory after connecting, setting the input type at 0x24 to 2 and the full
        // scale to 5000. The two checks below can only pass if the tabs read the module again.
        eeprom.putShort(0x24, (short) 2).putFloat(0x3A, 5000f);
        // Restoring the blank out-of-box memory would leave no table, so the factory calibration
        // is reset instead; it too brings the tabs back reloaded.
        AppDriver.settings(main, R.id.Reset_Cal_Button);

        assertEquals("Rheostat", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
        assertEquals("5000.00", AppDriver.text(main.get(), 0, R.id.Input_Full_Label));
    }
}
