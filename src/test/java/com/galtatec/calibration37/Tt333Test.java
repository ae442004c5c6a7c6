/*
 * Drives the app's pages against an attached module and checks both what each page shows and what
 * it writes into the module's EEPROM. JUnit makes a new instance for every test, so each test
 * attaches a fresh module, and the setup fills its bytes before the activity connects and first
 * reads them. The scale is held as little-endian ints in hundredths of a degree, high at 0xA0 and
 * low at 0xA4. Page 0 is configuration, 1 calibration and 2 diagnostics.
 */
package com.galtatec.calibration37;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** TT333 (package calibration37): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Tt333Test {

    private final Module module = Module.attach("TT333-0700");
    /**
     * ByteBuffer.wrap shares the module's array instead of copying it, so putInt here is what the
     * app reads and getInt sees what the app wrote; the byte order has to match how the scale ints
     * are stored.
     */
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void typeKThermocoupleInCelsius() {
        module.eeprom[0x39] = 1;
        module.eeprom[0x3A] = 2;
        module.eeprom[0x3C] = 1;
        module.eeprom[0x3E] = 2;
        // Scale high, then low, in hundredths of a degree.
        eeprom.putInt(0xA0, 50000).putInt(0xA4, -7777);
    }

    @Test
    public void configureWritesTheScaleInHundredths() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("Type K Thermocouple", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("Medium", AppDriver.text(main, 0, R.id.Input_Filter_TextView));
        // The stored low of -7777 hundredths shows with two decimals.
        assertEquals("-77.77", AppDriver.text(main, 0, R.id.Input_Zero_Label));

        // Typing 812.5 stores 81250 at 0xA0; the low at 0xA4 is not touched by this edit.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "812.5");
        // Choice 3 writes 3 into the filter byte at 0x3A, replacing the 2 the setup gave, which
        // showed as Medium.
        AppDriver.pick(main, 0, R.id.Input_Filter_Button, 3);
        assertEquals(81250, eeprom.getInt(0xA0));
        assertEquals(-7777, eeprom.getInt(0xA4));
        assertEquals(3, module.eeprom[0x3A]);

        // Reading the module again turns the stored 81250 back into 812.50, so the value made the
        // round trip.
        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("812.50", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals("Device status:  Configuration read", AppDriver.footer(main));
    }

    @Test
    public void aScaleBeyondTheThermocoupleRangeIsHeldAtItsEdge() {
        ActivityMain main = AppDriver.connect().get();
        // 2000 is above 1372, the top of the type K range, so the field is replaced by 1372.00 and
        // 137200 is written.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "2000");

        assertEquals("1372.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals(137200, eeprom.getInt(0xA0));
    }

    @Test
    public void everyCalibrationStepReportsTheModulesAnswer() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("Type K Thermocouple", AppDriver.text(main, 1, R.id.CalInputType));
        int[] steps = {R.id.Cal_Input_Zero, R.id.Cal_Input_Full, R.id.Cal_Input_CJC, R.id.Cal_Output_Zero, R.id.Cal_Output_Full};
        // Then the module fails each step: at once, or for the cold junction when its run ends.
        for (String answer : new String[] {"successful", "failed"}) {
            for (int step : steps) {
                // Running delayed work for five seconds before each click lets a step left pending
                // by the previous click finish before the next one starts.
                ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
                AppDriver.click(main, 1, step);
                assertEquals("Device status:  Calibration " + answer, AppDriver.footer(main));
            }
            // Set after the first pass, so on the second pass every one of the five steps is
            // expected to report failed.
            module.failCalibration = true;
        }
    }

    @Test
    public void aColdJunctionRunLeftBeforeItEndsStillReportsItsEnd() {
        AppDriver.aColdJunctionRunLeftBeforeItEndsStillReportsItsEnd();
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        // 2345 hundredths is the reading the diagnostics page should show as 23.45°C.
        module.inputs.putInt(0, 2345);
        ActivityMain main = AppDriver.connect().get();

        assertEquals("23.45°C", AppDriver.poll(main, 2, 600));
        // One line a sample, the time in seconds and then the reading, with samples half a second
        // apart.
        assertEquals("0.5,23.45\n1.0,23.45\n", AppDriver.recordAndShare(main, 2));
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        AppDriver.restoreDefaults(main);

        // Out of the box: type J, unit code 0 (Fahrenheit), so a scale of 0 °C shows as 32 °F.
        assertEquals("Type J Thermocouple", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
        assertEquals("32.00", AppDriver.text(main.get(), 0, R.id.Input_Full_Label));
    }

    @Test
    public void aCommaDecimalLocaleKeepsTheScaleNotEdited() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            assertEquals("-77,77", AppDriver.text(main, 0, R.id.Input_Zero_Label));
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "800");

            // The low field shows -77,77, yet its stored -7777 is kept, since only the full scale
            // was edited.
            assertEquals(-7777, eeprom.getInt(0xA4));
            assertEquals(80000, eeprom.getInt(0xA0));
        });
    }

    @Test
    public void aReadOfAnotherTypeTakesThatTypesLimits() {
        ActivityMain main = AppDriver.connect().get();
        // The module now holds a type B thermocouple, 260 to 1820 °C.
        module.eeprom[0x39] = 6;
        AppDriver.click(main, 0, R.id.Read_Config);
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "1500");

        // 1500 lies inside type B's 260 to 1820 °C and is written as is; under type K it would
        // have been held at 1372.
        assertEquals(150000, eeprom.getInt(0xA0));
    }

    @Test
    public void pollingGoesOnWithoutARecordingWhenNoLogFileCanBeMade() throws Exception {
        ActivityMain main = AppDriver.recordWithoutALog("Galtatec", 2, 1100);
    }

    @Test
    public void aCommaDecimalLocaleLogsTheTimeWithAPoint() throws Exception {
        AppDriver.inCommaLocale(() -> {
            AppDriver.shareableStorage();
            module.inputs.putInt(0, 2345);
            ActivityMain main = AppDriver.connect().get();

            String log = AppDriver.recordAndShare(main, 2);
            // Only the first two lines are compared, and their times keep the point although the
            // locale uses a comma.
            assertTrue(log, log.startsWith("0.5,23.45\n1.0,23.45\n"));
        });
    }

    @Test
    public void aRecordingLeftByThePageGoesOnInANewFile() throws Exception {
        AppDriver.shareableStorage();
        module.inputs.putInt(0, 2345);
        ActivityController<ActivityMain> controller = AppDriver.connect();
        ActivityMain main = controller.get();
        AppDriver.pick(main, 2, R.id.Indicator_Button, 1);
        AppDriver.click(main, 2, R.id.record);
        ((TextView) AppDriver.on(main, 2, R.id.pollFreq)).setText("500");
        AppDriver.click(main, 2, R.id.Start_Polling);
        // Eleven hundred milliseconds at a 500 ms rate gives samples at 0.5 and 1.0 s in the first
        // file.
        AppDriver.idle(1100);
        // Leaving the page saves the file; back on it, the user starts again.
        controller.pause().resume();
        AppDriver.click(main, 2, R.id.Start_Polling);
        AppDriver.idle(1100);
        AppDriver.click(main, 2, R.id.Start_Polling);
        AppDriver.click(main, 2, R.id.Clear_Data);
        AppDriver.click(main, 2, R.id.shareButton);

        Uri file = AppDriver.sharedFile(main);
        // The shared URI's path starts with /external/; the rest is taken as a path below the
        // external storage directory.
        File log = new File(Environment.getExternalStorageDirectory(), file.getPath().substring("/external/".length()));
        // Only the samples after the resume are in the shared file; their times go on from 1.5 s,
        // while the 0.5 and 1.0 s lines stayed in the first file.
        assertEquals("1.5,23.45\n2.0,23.45\n", new String(Files.readAllBytes(log.toPath())));
    }
}
