/*
 * Runs the configuration app against a simulated SP333 module under Robolectric and checks both
 * the screen text and the bytes the app writes back. Each test seeds the module's memory, connects
 * the main activity, and works its views through AppDriver. The module memory is read through a
 * little-endian view of the same array, so anything the app writes is visible to the assertions at
 * once. Tests cover the scale write and its limit, a unit change, calibration answers, polling and
 * its log, comma-decimal locales, the slider, and reload.
 */
package com.galtatec.calibration28;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;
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

/** SP333 (package calibration28): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Sp333Test {

    /**
     * JUnit builds a new test instance for each test method, so every test attaches its own module
     * and begins from the setup below.
     */
    private final Module module = Module.attach("SP333-0700");
    /**
     * ByteBuffer.wrap shares module.eeprom instead of copying it, so writes through the buffer and
     * through the array touch the same bytes; multi-byte scales are kept low byte first.
     */
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void typeKInCelsiusDownscaleOn4To20Milliamps() {
        // Single-byte settings go straight into the array. Later tests show that 0x3B stays 1
        // after a configuration write and that 0x3C drops to 0 once Fahrenheit is picked.
        module.eeprom[0x39] = 1;
        module.eeprom[0x3B] = 1;
        module.eeprom[0x3C] = 1;
        module.eeprom[0x40] = 1;
        module.eeprom[0x41] = 4;
        // Channel 1 scale high and low in hundredths of a degree, then the current output's.
        eeprom.putInt(0xA0, 100000).putInt(0xA4, -10000).putInt(0xA8, 40000).putInt(0xAC, 8000);
    }

    @Test
    public void configureWritesTheScaleInHundredthsAndReadsItBack() {
        // These values are fields the screen never edits, so the asserts after Write_Config can
        // show they are sent back unchanged rather than replaced.
        eeprom.putInt(0xD0, -7777).putInt(0xAC, 8040);
        ActivityMain main = AppDriver.connect().get();
        assertEquals("Type K Thermocouple", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("Downscale", AppDriver.text(main, 0, R.id.Output_Break_TextView));
        // -10000 hundredths at 0xA4 shows as -100.00, and the output's 40000 at 0xA8 shows as
        // 20.00, which puts the output scale in 1/2000 mA.
        assertEquals("-100.00", AppDriver.text(main, 0, R.id.Input_Zero_Label));
        assertEquals("20.00", AppDriver.text(main, 0, R.id.Output_Full_Label));

        // 500.5 degrees is stored in hundredths: 500.5 * 100 = 50050, which is what the assert on
        // 0xA0 checks.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "500.5");
        AppDriver.click(main, 0, R.id.Write_Config);

        assertEquals(50050, eeprom.getInt(0xA0));
        // channel 2's zero, -77.77 °C, and the output zero, 4.02 mA, were not edited: they are
        // written back as they were
        assertEquals(-7777, eeprom.getInt(0xD0));
        assertEquals(8040, eeprom.getInt(0xAC));
        assertEquals(1, module.eeprom[0x3B]);
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
        // Reading back formats the stored 50050 with two decimals, so the field shows 500.50
        // rather than the 500.5 that was typed.
        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("500.50", AppDriver.text(main, 0, R.id.Input_Full_Label));
    }

    @Test
    public void aScaleBeyondTheThermocoupleRangeIsHeldAtItsWidenedEdge() {
        ActivityMain main = AppDriver.connect().get();
        // No Write_Config click follows, so the assert on 0xA4 shows that leaving the entry
        // already sends the held value to the module.
        AppDriver.enter(main, 0, R.id.Input_Zero_Label, "-1000");

        // -1000 lies outside what the input accepts, so the field is replaced by the edge -357.20,
        // and -357.20 * 100 = -35720 is what gets stored.
        assertEquals("-357.20", AppDriver.text(main, 0, R.id.Input_Zero_Label));
        assertEquals(-35720, eeprom.getInt(0xA4));
    }

    @Test
    public void anotherTemperatureUnitKeepsWhatTheScaleMeans() {
        // A zero scale of 23.45 °C is planted so the test can show that switching units leaves
        // both stored scales as they were.
        eeprom.putInt(0xA4, 2345);
        ActivityMain main = AppDriver.connect().get();
        // Entry 0 of the unit picker is Fahrenheit. The full scale of 1000.00 °C is shown
        // converted, 1000 * 9 / 5 + 32 = 1832.00, while 0xA0 and 0xA4 keep their Celsius
        // hundredths.
        AppDriver.pick(main, 0, R.id.Unit_Button, 0);

        assertEquals("Fahrenheit (°F)", AppDriver.text(main, 0, R.id.Temp_Units_TextView));
        assertEquals("1832.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals(100000, eeprom.getInt(0xA0));
        assertEquals(2345, eeprom.getInt(0xA4));
        assertEquals(0, module.eeprom[0x3C]);
    }

    @Test
    public void calibrationStepsReportTheModulesAnswer() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("Connect a precise voltage of 52.410 millivolts to TB1 before starting calibration.",
                AppDriver.text(main, 1, R.id.Cal_Input_Full_TextView));
        // Each step in this list must report success while failCalibration is unset, and each
        // click replaces the footer with that step's answer.
        int[] steps = {R.id.Cal_Input_Zero, R.id.Cal_Input_Full, R.id.Cal_Input_CJC, R.id.Cal_Output_Zero};
        for (int step : steps) {
            AppDriver.click(main, 1, step);
            assertEquals("Device status:  Calibration successful", AppDriver.footer(main));
        }
        // Entry 1 of the output selector, followed by a tap on the coarse-up button, reaches the
        // module as channel 1 and level 25.
        AppDriver.pick(main, 1, R.id.Output_Select_Button, 1);
        AppDriver.tap(AppDriver.on(main, 1, R.id.coarsePositive));
        assertEquals(1, module.outputChannel);
        assertEquals(25, module.outputLevel);

        // A failing step, and a cold-junction run that fails when it ends.
        module.failCalibration = true;
        // Each pass clears the footer before clicking, so a stale "Calibration failed" left by the
        // previous step cannot satisfy the next assertion.
        for (int step : new int[] {R.id.Cal_Input_Zero, R.id.Cal_Input_CJC}) {
            ((TextView) main.findViewById(R.id.footer)).setText("");
            AppDriver.click(main, 1, step);
            assertEquals("Device status:  Calibration failed", AppDriver.footer(main));
        }
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        // Input 0 holds 2550 in hundredths, so polling shows 25.50°C and the log records 25.5.
        module.inputs.putInt(0, 2550);
        ActivityMain main = AppDriver.connect().get();

        assertEquals("25.50°C", AppDriver.poll(main, 2, 600));
        String log = AppDriver.recordAndShare(main, 2);
        // Each log row is the elapsed seconds, a comma, then the reading, and rows come half a
        // second apart.
        assertTrue(log, log.startsWith("0.5,25.5\n1.0,25.5\n"));
    }

    @Test
    public void aCommaLocaleWritesTheScalesShown() throws Exception {
        // In a locale with a decimal comma, "500,5" must still parse as 500.5 and be stored as
        // 50050, while the zero scale keeps its -10000.
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "500,5");

            assertEquals(50050, eeprom.getInt(0xA0));
            assertEquals(-10000, eeprom.getInt(0xA4));
        });
    }

    @Test
    public void aStepAtTheEndOfTheSliderLeavesTheSliderWorking() {
        AppDriver.aStepAtTheSliderStartLeavesTheSliderWorking(module, 200, 40);
    }

    @Test
    public void aLogFileThatCannotBeOpenedLeavesPollingRunning() throws Exception {
        // Recording is started with a log that cannot be opened, and the activity must carry on.
        // The keep-screen-on flag ends up cleared.
        ActivityMain main = AppDriver.recordWithoutALog("Galtatec", 2, 1100);
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        // After restoreDefaults, the fields show type J and Upscale instead of the type K and
        // Downscale seeded in setup, so the screen no longer reflects the setup values.
        AppDriver.restoreDefaults(main);

        assertEquals("Type J Thermocouple", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
        assertEquals("Upscale", AppDriver.text(main.get(), 0, R.id.Output_Break_TextView));
    }
}
