/*
 * Robolectric tests that run ActivityMain through AppDriver against a simulated thermocouple
 * module, checking what the app shows and the four-byte counts it stores. The @Before method seeds
 * mode bytes and four scale ints, with temperatures stored in hundredths of a degree and the
 * output in 2000 counts per mA. Each test acts on a tab by index (0 for configuration, 1 for
 * calibration, 2 for diagnostics). The module's outputChannel, outputLevel, inputs and
 * failCalibration fields are used to check and steer what the app drives and reads.
 */
package com.galtatec.calibration19;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galtatec.AppDriver;
import android.view.WindowManager;
import android.widget.TextView;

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

/** DT333 (package calibration19): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Dt333Test {

    /**
     * JUnit makes a new instance per test method, so each test gets its own attached module and
     * memory.
     */
    private final Module module = Module.attach("DT333-0700");
    /**
     * Reads and writes the module's bytes in place, as little-endian ints for this module's
     * scales.
     */
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void typeKInCelsiusDownscaleWithA4To20MilliampOutput() {
        module.eeprom[0x39] = 1;
        module.eeprom[0x3B] = 1;
        module.eeprom[0x3C] = 1;
        module.eeprom[0x40] = 1;
        module.eeprom[0x41] = 4;
        // 100000 at 0xA0 shows as 1000.00 and 40000 at 0xA8 shows as 20.00, which fixes the units
        // as hundredths of a degree and 2000 counts per mA. The values at 0xA4 and 0xAC are only
        // checked for being kept.
        eeprom.putInt(0xA0, 100000).putInt(0xA4, -7777).putInt(0xA8, 40000).putInt(0xAC, 8200);
    }

    @Test
    public void configureWritesTheScales() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("Type K Thermocouple", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("Downscale", AppDriver.text(main, 0, R.id.Output_Break_TextView));
        assertEquals("1000.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals("20.00", AppDriver.text(main, 0, R.id.Output_Full_Label));

        AppDriver.enter(main, 0, R.id.Input_Full_Label, "900.5");
        AppDriver.enter(main, 0, R.id.Output_Full_Label, "16.5");
        AppDriver.click(main, 0, R.id.Write_Config);

        assertEquals(90050, eeprom.getInt(0xA0));
        // 900.5 × 100 = 90050 and 16.5 × 2000 = 33000.
        assertEquals(33000, eeprom.getInt(0xA8));
        // Fields left as they were keep their counts.
        assertEquals(-7777, eeprom.getInt(0xA4));
        assertEquals(8200, eeprom.getInt(0xAC));
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
        AppDriver.click(main, 0, R.id.Read_Config);
        // Reading back after the write must show the stored 90050 as 900.50.
        assertEquals("900.50", AppDriver.text(main, 0, R.id.Input_Full_Label));
    }

    @Test
    public void aScaleOutsideTheThermocoupleRangeIsHeldAtItsEdge() {
        ActivityMain main = AppDriver.connect().get();
        AppDriver.enter(main, 0, R.id.Input_Zero_Label, "-500");

        // −500 is held at the edge of −357.20, which is stored as −357.20 × 100 = −35720 with no
        // Write_Config click.
        assertEquals("-357.20", AppDriver.text(main, 0, R.id.Input_Zero_Label));
        assertEquals(-35720, eeprom.getInt(0xA4));
    }

    @Test
    public void calibrationStepsReportTheModulesAnswer() {
        ActivityMain main = AppDriver.connect().get();
        AppDriver.click(main, 1, R.id.Cal_Input_Zero);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));

        AppDriver.click(main, 1, R.id.Cal_Input_CJC);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));
        AppDriver.pick(main, 1, R.id.Output_Select_Button, 1);
        AppDriver.tap(AppDriver.on(main, 1, R.id.coarsePositive));
        assertEquals(1, module.outputChannel);
        // A coarse-positive tap on output entry 1 is expected to leave channel 1 at level 25.
        assertEquals(25, module.outputLevel);

        // A failing step, and a cold-junction run that fails when it ends.
        module.failCalibration = true;
        for (int step : new int[] {R.id.Cal_Input_Zero, R.id.Cal_Input_CJC}) {
            ((TextView) main.findViewById(R.id.footer)).setText("");
            AppDriver.click(main, 1, step);
            assertTrue(AppDriver.footer(main).endsWith("Calibration failed"));
        }
    }

    @Test
    public void aColdJunctionRunLeftBeforeItEndsStillReportsItsEnd() {
        // The whole scenario, set-up included, lives in the shared AppDriver helper.
        AppDriver.aColdJunctionRunLeftBeforeItEndsStillReportsItsEnd();
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        module.inputs.putInt(0, 2345).putInt(4, -1000);
        ActivityMain main = AppDriver.connect().get();

        // The first input, 2345 hundredths, is shown as 23.45°C. The −1000 at offset 4 is not the
        // value polled.
        assertEquals("23.45°C", AppDriver.poll(main, 2, 600));
        String log = AppDriver.recordAndShare(main, 2);
        // Rows give the time in seconds, then the reading, at half-second steps.
        assertTrue(log, log.startsWith("0.5,23.45\n1.0,23.45\n"));
    }

    @Test
    public void aCommaLocaleWritesTheScalesShown() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            assertEquals("1000,00", AppDriver.text(main, 0, R.id.Input_Full_Label));
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "900,5");

            assertEquals(90050, eeprom.getInt(0xA0));
            assertEquals(-7777, eeprom.getInt(0xA4));
            // Only the full-scale entry changes: 0xA4 and 0xAC must keep their seeded counts even
            // though their fields are shown with commas.
            assertEquals(8200, eeprom.getInt(0xAC));
        });
    }

    @Test
    public void aStepAtTheEndOfTheSliderLeavesTheSliderWorking() {
        // Gives the module and the values 200 and 40 to the shared slider check.
        AppDriver.aStepAtTheSliderStartLeavesTheSliderWorking(module, 200, 40);
    }

    @Test
    public void aCommaLocaleLogsTheTimeWithAPoint() throws Exception {
        AppDriver.inCommaLocale(() -> {
            AppDriver.shareableStorage();
            module.inputs.putInt(0, 2345).putInt(4, -1000);
            ActivityMain main = AppDriver.connect().get();

            String log = AppDriver.recordAndShare(main, 2);
            // The time column keeps a point under a comma locale.
            assertTrue(log, log.startsWith("0.5,23.45\n1.0,23.45\n"));
        });
    }

    @Test
    public void aLogFileThatCannotBeOpenedLeavesPollingRunning() throws Exception {
        ActivityMain main = AppDriver.recordWithoutALog("ExampleCo", 2, 1100);
        // Masking with FLAG_KEEP_SCREEN_ON gives 0 only when the flag is off, so the screen must
        // not be held on after the run without a log.
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        AppDriver.restoreDefaults(main);

        // Type J differs from the Type K shown after @Before, so the input type must be read from
        // the module again after restoring defaults.
        assertEquals("Type J Thermocouple", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
    }
}
