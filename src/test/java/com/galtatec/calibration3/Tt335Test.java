/*
 * Runs the configuration app against a simulated TT335 module whose settings are eight
 * little-endian shorts starting at 0x20, with the input scale as two floats at 0x30 and 0x34.
 * Setup seeds a Pt100 RTD in Celsius scaled from -50 to 150. Tests check how picking or reading an
 * input type rewrites the type, range and scale fields, and how entries are held to the type's
 * span. They also check how output calibration derives its code, and how polling shows and logs
 * readings kept in thousandths of a degree, including under a comma-decimal locale and when the
 * log cannot be created.
 */
package com.galtatec.calibration3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.test.platform.app.InstrumentationRegistry;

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

/** TT335 (package calibration3): configuration, calibration, polling and reload. */
@RunWith(RobolectricTestRunner.class)
public class Tt335Test {

    /**
     * A new test instance per test method gives each test its own module.
     */
    private final Module module = Module.attach("TT335-0700");
    /**
     * The wrapped array is shared with the module, so float and short writes made by the app show
     * up here directly.
     */
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void pt100RtdInCelsius() {
        // Settings at 0x20, eight shorts: channel, break, range 0, 3-wire, type 0 (Pt100), filter,
        // output 4-20 mA, Celsius; then the scale, -50 to 150.
        short[] settings = {0, 0, 0, 1, 0, 0, 2, 0};
        // Short i lands at 0x20 + 2 * i, so index 2 is at 0x24, index 4 at 0x28, and index 6 at
        // 0x2C.
        for (int i = 0; i < settings.length; i++) {
            eeprom.putShort(0x20 + 2 * i, settings[i]);
        }
        // The scale floats are stored as the values themselves, so 150f shows as 150.00 with no
        // conversion.
        eeprom.putFloat(0x30, -50f).putFloat(0x34, 150f);
    }

    @Test
    public void aResistanceInputTakesTheRangeFieldAndItsScale() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("Pt100 RTD", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("150.00", AppDriver.text(main, 0, R.id.Input_Full_Label));

        // Entry 6 of the type picker puts 6 in 0x24 and 0 in 0x28, and resets the full scale to
        // 450.
        AppDriver.pick(main, 0, R.id.Input_Type_Button, 6);
        // Types from 4 on go in the range field, the range in the type's; range 0 is 0 to 450 ohms.
        assertEquals(6, eeprom.getShort(0x24));
        assertEquals(0, eeprom.getShort(0x28));
        assertEquals(450f, eeprom.getFloat(0x34), 0f);
        // The float at 0x30 takes 12.5 exactly as entered, without a Write click.
        AppDriver.enter(main, 0, R.id.Input_Zero_Label, "12.5");
        assertEquals(12.5f, eeprom.getFloat(0x30), 0f);

        // Reading back shows "Resistance", so the swapped fields decode back to the type that was
        // picked.
        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("Resistance", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("12.50", AppDriver.text(main, 0, R.id.Input_Zero_Label));
    }

    @Test
    public void aCommaDecimalPhoneWritesTheScaleAsEntered() throws Exception {
        // With a decimal comma, the float 150 is shown as "150,00", and "12,5" is stored as 12.5
        // while the full scale stays 150.
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            assertEquals("150,00", AppDriver.text(main, 0, R.id.Input_Full_Label));
            AppDriver.enter(main, 0, R.id.Input_Zero_Label, "12,5");

            assertEquals(12.5f, eeprom.getFloat(0x30), 0f);
            assertEquals(150f, eeprom.getFloat(0x34), 0f);
        });
    }

    @Test
    public void aReadOfAnotherInputTypeBringsItsRange() {
        // A phone in touch mode: no field holds the focus when Read is tapped.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ActivityMain main = AppDriver.connect().get();
        // Type 5 goes in the range field; it spans -200 to 270 °C.
        eeprom.putShort(0x24, (short) 5);
        // Read has to bring type 5's span in before the entry, so 500 is held at 270.00 and stored
        // as 270f, which is the span's own top with no widening.
        AppDriver.click(main, 0, R.id.Read_Config);
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "500");

        assertEquals("270.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals(270f, eeprom.getFloat(0x34), 0f);
    }

    @Test
    public void calibrationReportsTheModulesAnswer() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("Connect a precision resistance of 100.00 ohms to the transmitter input. Note: RTD Nickel, "
                + "Resistance range (0 to 450 Ohms) and all RTD Pt100 Input Ranges will be automatically calibrated.",
                AppDriver.text(main, 1, R.id.Cal_Input_Zero_TextView));
        // A single input step is clicked here, and its success message must reach the footer.
        AppDriver.click(main, 1, R.id.Cal_Input_Full);
        assertEquals("Device status:  Calibration successful", AppDriver.footer(main));

        // calibrateOutput runs the output zero step with 4.02 mA as the measured value.
        AppDriver.calibrateOutput(main, 1, R.id.Cal_Output_Zero, "4.02");
        // The 4 mA code mirrored about the code of what was measured: 2 * 14996 - 15055.
        assertEquals(14937, module.outputLevel);
        // Robolectric runs the tasks queued on the main looper here, and the footer is asserted
        // only afterwards, because the success text comes from that queued work.
        ShadowLooper.idleMainLooper();
        assertEquals("Device status:  Calibration successful", AppDriver.footer(main));

        module.failCalibration = true;
        AppDriver.click(main, 1, R.id.Cal_Input_Zero);
        assertEquals("Device status:  Calibration failed", AppDriver.footer(main));
    }

    @Test
    public void aDisabledOutputCalibratesOnTheFourToTwentyScale() {
        // Output type 7 ("Disabled") takes type 2's ideal points and scale.
        eeprom.putShort(0x2C, (short) 7);
        ActivityMain main = AppDriver.connect().get();

        AppDriver.calibrateOutput(main, 1, R.id.Cal_Output_Zero, "4.02");
        // The same code as the 4 to 20 mA case, 14937, because type 7 uses type 2's points.
        assertEquals(14937, module.outputLevel);
    }

    @Test
    public void pollingShowsAndLogsTheReadings() throws Exception {
        AppDriver.shareableStorage();
        // 23456 in thousandths is shown rounded to two places as 23.46°C and logged in full as
        // 23.456.
        module.inputs.putInt(0, 23456);
        ActivityMain main = AppDriver.connect().get();

        assertEquals("23.46°C", AppDriver.poll(main, 2, 600));
        // The log is matched exactly, so only two rows, at 0.5 s and 1.0 s, may be present.
        assertEquals("0.5,23.456\n1.0,23.456\n", AppDriver.recordAndShare(main, 2));
    }

    @Test
    public void aCommaDecimalPhoneLogsTheTimeWithAPoint() throws Exception {
        AppDriver.inCommaLocale(() -> {
            AppDriver.shareableStorage();
            module.inputs.putInt(0, 23456);
            ActivityMain main = AppDriver.connect().get();

            // The decimal comma changes neither column. The times stay "0.5" and "1.0", since a
            // comma already separates the columns.
            assertEquals("0.5,23.456\n1.0,23.456\n", AppDriver.recordAndShare(main, 2));
        });
    }

    @Test
    public void aLogThatCannotBeCreatedLeavesPollingRunning() throws Exception {
        module.inputs.putInt(0, 23456);
        ActivityMain main = AppDriver.recordWithoutALog("Galtatec", 2, 1100);
        android.view.ViewGroup area = (android.view.ViewGroup) AppDriver.on(main, 2, R.id.GraphArea);
        com.jjoe64.graphview.GraphView graph = (com.jjoe64.graphview.GraphView) area.getChildAt(0);
        // The plotted series reaches x = 1.0, so samples kept arriving after the log could not be
        // created.
        assertEquals(1.0, graph.getSeries().get(0).getHighestValueX(), 1e-9);
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        AppDriver.restoreDefaults(main);

        assertEquals("Pt100 RTD", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
        // After restoreDefaults the full scale reads 0.00 rather than the 150.00 seeded in setup.
        assertEquals("0.00", AppDriver.text(main.get(), 0, R.id.Input_Full_Label));
    }
}
