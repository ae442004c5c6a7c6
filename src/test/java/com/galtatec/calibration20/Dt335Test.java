/*
 * Drives the app against a simulated module through AppDriver and checks that the module's EEPROM
 * scales are shown, clamped and written back correctly, that calibration and polling reach the
 * module, and that recorded logs can be shared. JUnit makes a new instance for each test, so each
 * test attaches its own module and gets an eeprom view over that module's byte array. Setup
 * written through that view before AppDriver.connect() is what the app reads on connect.
 * Temperatures are stored in hundredths of a degree and outputs in 1/2000 mA, so 240.5 °C becomes
 * 24050 and 16.5 mA becomes 33000.
 */
package com.galtatec.calibration20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** DT335 (package calibration20): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Dt335Test {

    /**
     * Runs once per test, since JUnit builds a new instance for each test method.
     */
    private final Module module = Module.attach("DT335-0700");
    /**
     * ByteBuffer.wrap shares the module's array instead of copying it, so putInt here changes
     * module.eeprom and the app's writes can be read back with getInt; the little-endian order is
     * what every asserted multi-byte value assumes.
     */
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    /**
     * Runs before each test and gives the Ni120 RTD, Single Channel, 250.00 and 20.00 state that
     * configureWritesTheScales checks; tests that need other bytes change them after this.
     */
    @Before
    public void nickelRtdSingleChannelWithA4To20MilliampOutput() {
        module.eeprom[0x39] = 4;
        module.eeprom[0x40] = 1;
        module.eeprom[0x41] = 4;
        module.eeprom[0x42] = 1;
        // Input full and zero are 250.00 and -50.00 °C in hundredths; output full and zero are 20
        // and 4 mA in 1/2000 mA.
        eeprom.putInt(0x110, 25000).putInt(0x114, -5000).putInt(0x118, 40000).putInt(0x11C, 8000);
    }

    @Test
    public void configureWritesTheScales() {
        // The zeros are moved off their setup values before connecting, so the checks after the
        // write can tell read values written back apart from setup defaults.
        eeprom.putInt(0x114, -7777).putInt(0x11C, 8040);
        ActivityMain main = AppDriver.connect().get();
        assertEquals("Ni120 RTD", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("Single Channel", AppDriver.text(main, 0, R.id.OpMode_TextView));
        assertEquals("250.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals("20.00", AppDriver.text(main, 0, R.id.Output_Full_Label));

        // 240.5 °C is written as 24050 hundredths, and 16.5 mA at 2000 counts per milliamp is
        // written as 33000.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "240.5");
        AppDriver.enter(main, 0, R.id.Output_Full_Label, "16.5");
        AppDriver.click(main, 0, R.id.Write_Config);

        assertEquals(24050, eeprom.getInt(0x110));
        assertEquals(33000, eeprom.getInt(0x118));
        // the zeros, -77.77 °C and 4.02 mA, were not edited: they are written back as they were
        assertEquals(-7777, eeprom.getInt(0x114));
        assertEquals(8040, eeprom.getInt(0x11C));
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
        // Reading again shows that the module now holds the new full scale, formatted with two
        // decimals.
        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("240.50", AppDriver.text(main, 0, R.id.Input_Full_Label));
    }

    @Test
    public void aScaleOutsideTheNickelRangeIsHeldAtItsEdge() {
        ActivityMain main = AppDriver.connect().get();
        // 400 is above the nickel range, so the field is reset to 320.00 and 32000 is stored; the
        // assertions below expect this with no Write_Config click.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "400");

        assertEquals("320.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals(32000, eeprom.getInt(0x110));
    }

    @Test
    public void anotherTemperatureUnitKeepsWhatTheScaleMeans() {
        module.eeprom[0x149] = 4;
        eeprom.putInt(0x220, 10000).putInt(0x224, -2000);
        ActivityMain main = AppDriver.connect().get();
        // Entry 1 of the unit list is Fahrenheit: the stored 25000 hundredths of °C stays
        // unchanged while the label shows 250 × 1.8 + 32 = 482.00, and byte 0x3E is expected to
        // hold 1 afterwards.
        AppDriver.pick(main, 0, R.id.Unit_Button, 1);
        AppDriver.click(main, 0, R.id.Write_Config);

        assertEquals("Fahrenheit (°F)", AppDriver.text(main, 0, R.id.Temp_Units_TextView));
        assertEquals("482.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals(25000, eeprom.getInt(0x110));
        assertEquals(1, module.eeprom[0x3E]);
        // channel 2's 100/-20 °C scale, not edited, is written back as it was
        assertEquals(10000, eeprom.getInt(0x220));
        assertEquals(-2000, eeprom.getInt(0x224));
    }

    @Test
    public void calibrationInstructsAndReportsTheModulesAnswer() {
        // These two bytes select the type whose calibration instruction, for a Pt500 RTD, is
        // asserted next.
        module.eeprom[0x39] = 6;
        module.eeprom[0x3D] = 2;
        ActivityMain main = AppDriver.connect().get();

        assertEquals("Connect a precision resistance of 100.00 ohms to input channel 1 (TB1). Note: "
                + "Resistance range (0 to 2250 Ohms) and all RTD Pt500 Input Ranges will be "
                + "automatically calibrated.", AppDriver.text(main, 1, R.id.Cal_Input_Zero_TextView));
        AppDriver.click(main, 1, R.id.Cal_Input_Zero);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));
        // One coarse-positive tap sets output channel 0 to level 25 on the module before the
        // full-scale output calibration.
        AppDriver.tap(AppDriver.on(main, 1, R.id.coarsePositive));
        assertEquals(0, module.outputChannel);
        assertEquals(25, module.outputLevel);
        AppDriver.click(main, 1, R.id.Cal_Output_Full);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));

        // When the module refuses, the same input calibration click must show failure in the
        // footer.
        module.failCalibration = true;
        AppDriver.click(main, 1, R.id.Cal_Input_Zero);
        assertTrue(AppDriver.footer(main).endsWith("Calibration failed"));
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        // 2345 hundredths shows as 23.45°C; each log line holds the seconds since start and the
        // reading, one line every half second.
        module.inputs.putInt(0, 2345);
        ActivityMain main = AppDriver.connect().get();

        assertEquals("23.45°C", AppDriver.poll(main, 2, 600));
        String log = AppDriver.recordAndShare(main, 2);
        assertTrue(log, log.startsWith("0.5,23.45\n1.0,23.45\n"));
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        // The labels asserted next differ from the Ni120 single-channel setup, so the test passes
        // only if the page shows the module's values after the restore.
        AppDriver.restoreDefaults(main);

        assertEquals("Pt100 RTD", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
        assertEquals("Two Independent Channels", AppDriver.text(main.get(), 0, R.id.OpMode_TextView));
    }

    @Test
    public void aCommaDecimalLocaleKeepsTheOtherScales() throws Exception {
        // Under a comma decimal locale the label reads 250,00 and 240,5 is parsed to 24050, while
        // the unedited input zero and the output scales must keep their stored values.
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            assertEquals("250,00", AppDriver.text(main, 0, R.id.Input_Full_Label));
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "240,5");
            AppDriver.click(main, 0, R.id.Write_Config);

            assertEquals(24050, eeprom.getInt(0x110));
            assertEquals(-5000, eeprom.getInt(0x114));
            assertEquals(40000, eeprom.getInt(0x118));
            assertEquals(8000, eeprom.getInt(0x11C));
        });
    }

    @Test
    public void aReadTypeBoundsTheScalesByItsOwnRange() {
        ActivityMain main = AppDriver.connect().get();
        // the module is switched to Pt100 (-200 to 850 °C), beyond the nickel range shown so far
        module.eeprom[0x39] = 0;
        // Read_Config picks up the type byte again, so the limits follow the new type: 400 is kept
        // here, where the nickel type held it at 320.
        AppDriver.click(main, 0, R.id.Read_Config);
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "400");

        assertEquals("400.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals(40000, eeprom.getInt(0x110));
    }

    @Test
    public void aStepAtTheSliderEndLeavesTheSliderWorking() {
        // Runs the slider scenario shared with the other module tests against this module.
        AppDriver.aStepAtTheSliderStartLeavesTheSliderWorking(module, 500, 100);
    }

    @Test
    public void theSlidersLastPositionReachesTheModule() {
        AppDriver.theSlidersLastPositionReachesTheModule(module);
    }

    @Test
    public void aLogThatCannotBeOpenedLeavesPollingRunning() throws Exception {
        // Records on page 2 for 1100 ms when no log can be opened; STOP POLLING still showing
        // means polling kept running.
        ActivityMain main = AppDriver.recordWithoutALog("DeviceData", 2, 1100);
        assertEquals("STOP POLLING", AppDriver.text(main, 2, R.id.Start_Polling));
    }

    @Test
    public void aCommaDecimalLocaleKeepsTheLogColumns() throws Exception {
        // The log keeps dot decimals and comma-separated columns even in this locale, so the
        // expected start matches diagnosticsShowAndLogTheReadings.
        AppDriver.inCommaLocale(() -> {
            AppDriver.shareableStorage();
            module.inputs.putInt(0, 2345);
            ActivityMain main = AppDriver.connect().get();

            String log = AppDriver.recordAndShare(main, 2);
            assertTrue(log, log.startsWith("0.5,23.45\n1.0,23.45\n"));
        });
    }

    @Test
    public void aRecordingStartedAgainAfterAPauseIsSaved() throws Exception {
        AppDriver.shareableStorage();
        module.inputs.putInt(0, 2345);
        ActivityMain main = AppDriver.connect().get();
        AppDriver.pick(main, 2, R.id.Indicator_Button, 1);
        AppDriver.click(main, 2, R.id.record);
        ((TextView) AppDriver.on(main, 2, R.id.pollFreq)).setText("500");
        // With the poll field at 500, the log steps in half seconds; 1100 ms covers readings at
        // 0.5 and 1.0 s.
        AppDriver.click(main, 2, R.id.Start_Polling);
        AppDriver.idle(1100);
        // the indicator list covers the page, which pauses it and saves the log
        AppDriver.pick(main, 2, R.id.Indicator_Button, 1);
        // Polling restarts after the pause and runs another 1100 ms before it is stopped.
        AppDriver.click(main, 2, R.id.Start_Polling);
        AppDriver.idle(1100);
        AppDriver.click(main, 2, R.id.Start_Polling);
        // Data is cleared before sharing, so the log checked below comes from the shared file, not
        // from the page.
        AppDriver.click(main, 2, R.id.Clear_Data);
        AppDriver.click(main, 2, R.id.shareButton);

        Uri shared = AppDriver.sharedFile(main);
        // The shared URI path, without its /external/ prefix, is resolved under the external
        // storage directory to read the file.
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                shared.getPath().substring("/external/".length())).toPath()));
        // Times continue from the first recording, so 1.5 and 2.0 s follow its 0.5 and 1.0 s and
        // begin the shared file.
        assertTrue(log, log.startsWith("1.5,23.45\n2.0,23.45\n"));
    }
}
