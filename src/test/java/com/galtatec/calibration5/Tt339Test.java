/*
 * Checks a frequency-input module whose settings sit in its EEPROM as little-endian shorts from
 * 0x28. The low and full scale are ints in hundredths at 0x48 and 0x4C, each stored as two shorts
 * with the high half first. The setup fills these bytes before each test connects. Tests then
 * drive configuration on page 0, the output calibration dialog on page 1 and diagnostics on page
 * 2. Assertions compare shorts, the module's output level, or a clone of the whole EEPROM taken
 * before an action, which shows that the action wrote nothing.
 */
package com.galtatec.calibration5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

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

/** TT339 (package calibration5): configuration, output calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Tt339Test {

    private final Module module = Module.attach("TT339-0700");
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void frequencyOnTheLowerThreshold() {
        // Settings at 0x28, shorts: frequency, method, input type bits high 1 and low 0 (1.25 V
        // threshold), excitation off, pull-up, update 100, average 5, 4-20 mA, no override, low
        // limit 77.77 and cutoff 1.00 Hz as two halves each, then debounce 0 (an int).
        short[] settings = {0, 0, 1, 0, 0, 1, 100, 5, 2, 0, 0, 7777, 0, 100};
        // Short i goes to 0x28 + 2i, so excitation (index 4) lands at 0x30, output (8) at 0x38,
        // override (9) at 0x3A and the cutoff halves (12, 13) at 0x40 and 0x42.
        for (int i = 0; i < settings.length; i++) {
            eeprom.putShort(0x28 + 2 * i, settings[i]);
        }
        // Scale at 0x48 in hundredths, high half first: 123.45 to 999.99 Hz.
        eeprom.putShort(0x4A, (short) 12345).putShort(0x4C, (short) 1).putShort(0x4E, (short) 0x869F);
    }

    @Test
    public void configureWritesTheScaleInHundredthsHighHalfFirst() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("1.25 V Threshold", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        // The full scale is 1 × 65536 + 0x869F (34463) = 99999 hundredths.
        assertEquals("999.99", AppDriver.text(main, 0, R.id.Input_Full_Label));
        byte[] stored = module.eeprom.clone();
        AppDriver.click(main, 0, R.id.Write_Config);
        // A write with nothing edited leaves every byte as it was.
        assertArrayEquals(stored, module.eeprom);
        // 0.01 Hz is 1 hundredth, written to the cutoff's low half; its high half at 0x40 stays 0.
        AppDriver.enter(main, 0, R.id.Cutoff_Frequency, "0.01");
        assertEquals(1, eeprom.getShort(0x42));

        AppDriver.pick(main, 0, R.id.Excitation_Button, 1);
        // Choice 1 writes 1 at 0x30, which a later read shows as 12 V.
        assertEquals(1, eeprom.getShort(0x30));
        // Above the 100 kHz limit an entry is held at it: 10000000 hundredths.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "250000");
        // 10000000 is 0x00989680: the high half 0x0098 here, the low half 0x9680 next.
        assertEquals(0x0098, eeprom.getShort(0x4C));
        // 0x9680 is above 32767, so getShort returns it as a negative short, and the cast makes
        // the expected value match.
        assertEquals((short) 0x9680, eeprom.getShort(0x4E));

        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("12 V", AppDriver.text(main, 0, R.id.Excitation_TextView));
        assertEquals("100000.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
    }

    @Test
    public void aCommaDecimalPhoneWritesTheScaleAsEntered() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            assertEquals("999,99", AppDriver.text(main, 0, R.id.Input_Full_Label));
            // 500.5 Hz is 50050 hundredths: high half 0 and low half 50050, which only fits a
            // short once cast.
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "500,5");

            assertEquals(0, eeprom.getShort(0x4C));
            assertEquals((short) 50050, eeprom.getShort(0x4E));
            // The low scale was not edited and keeps its 123.45.
            assertEquals(12345, eeprom.getShort(0x4A));
        });
    }

    @Test
    public void aReadOfAnotherMeasurementBringsItsRange() {
        // A phone in touch mode: no field holds the focus when Read is tapped.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ActivityMain main = AppDriver.connect().get();
        // Percent spans 0 to 100.
        eeprom.putShort(0x28, (short) 1);
        AppDriver.click(main, 0, R.id.Read_Config);
        // 250 is above 100, so it is held at 100.00 and 10000 is written.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "250");

        assertEquals("100.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals(10000, eeprom.getShort(0x4E));
    }

    @Test
    public void aReadOfAnotherOverrideKeepsWhatTheModuleHolds() {
        ActivityMain main = AppDriver.connect().get();
        // The module now has the output update override on and a full scale of 500.00 Hz; the
        // user has typed a cutoff and reads the module instead.
        eeprom.putShort(0x3A, (short) 1).putShort(0x4C, (short) 0).putShort(0x4E, (short) 50000);
        byte[] stored = module.eeprom.clone();
        TextView cutoff = (TextView) AppDriver.on(main, 0, R.id.Cutoff_Frequency);
        // With focus and a typed 5, the cutoff looks edited when Read is tapped.
        cutoff.requestFocus();
        cutoff.setText("5");
        AppDriver.click(main, 0, R.id.Read_Config);

        // The read wrote nothing back, neither the typed cutoff nor anything else.
        assertArrayEquals(stored, module.eeprom);
        // 0 × 65536 + 50000 = 500.00 Hz, as the module now holds.
        assertEquals("500.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
    }

    @Test
    public void outputCalibrationTakesOnlyAMeasurementNearThePoint() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("4 to 20 mA", AppDriver.text(main, 1, R.id.CalOutputType));
        // 2 mA is refused at the zero point, whose window is 1.6 mA either side of 4 mA.
        Dialog dialog = AppDriver.calibrateOutput(main, 1, R.id.Cal_Output_Zero, "2");
        assertEquals("Value must be between 2.40mA and 5.60mA.",
                ((TextView) dialog.findViewById(R.id.warningText)).getText().toString());
        ShadowLooper.idleMainLooper();
        // An empty footer shows that no calibration answer was reported for the refused entry.
        assertEquals("", AppDriver.footer(main));
        // The output stays at the 4 mA code the button drove.
        assertEquals(14996, module.outputLevel);

        ((EditText) dialog.findViewById(R.id.CalibrationValue)).setText("3.98");
        // At about 2929.8 codes a mA, from 14996 at 4 mA and 61873 at 20 mA, 3.98 mA is code
        // 14937.
        dialog.findViewById(R.id.submit).performClick();
        // The 4 mA code mirrored about the code of what was measured: 2 * 14996 - 14937.
        assertEquals(15055, module.outputLevel);
        ShadowLooper.idleMainLooper();
        assertEquals("Device status:  Calibration successful", AppDriver.footer(main));

        module.failCalibration = true;
        // The full-scale point, with a failure now set, reports failed.
        AppDriver.calibrateOutput(main, 1, R.id.Cal_Output_Full, "20");
        ShadowLooper.idleMainLooper();
        assertEquals("Device status:  Calibration failed", AppDriver.footer(main));
    }

    @Test
    public void aDisabledOutputIsCalibratedOnTheFourToTwentyMilliampPoints() {
        // Output setting 7 in place of the setup's 2.
        eeprom.putShort(0x38, (short) 7);
        ActivityMain main = AppDriver.connect().get();
        AppDriver.calibrateOutput(main, 1, R.id.Cal_Output_Full, "20");

        // 20 mA measured at the 20 mA code keeps that code.
        assertEquals(61873, module.outputLevel);
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        // Firmware C and later give the frequency in ten-thousandths.
        module.inputs.putInt(0, 12345678);
        ActivityMain main = AppDriver.connect().get();

        // 12345678 ten-thousandths is 1234.5678 Hz, shown rounded to three decimals.
        assertEquals("1234.568 Hz", AppDriver.poll(main, 2, 600));
        // The log holds four decimals, ending in 7 where the exact value ends in 8.
        assertEquals("0.5,1234.5677\n1.0,1234.5677\n", AppDriver.recordAndShare(main, 2));
    }

    @Test
    public void aCommaDecimalPhoneLogsTheTimeWithAPoint() throws Exception {
        AppDriver.inCommaLocale(() -> {
            AppDriver.shareableStorage();
            module.inputs.putInt(0, 12345678);
            ActivityMain main = AppDriver.connect().get();

            // Both the time and the reading keep a point in the comma locale.
            assertEquals("0.5,1234.5677\n1.0,1234.5677\n", AppDriver.recordAndShare(main, 2));
        });
    }

    @Test
    public void aLogThatCannotBeCreatedLeavesPollingRunning() throws Exception {
        module.inputs.putInt(0, 12345678);
        ActivityMain main = AppDriver.recordWithoutALog("DeviceData", 2, 1100);
        android.view.ViewGroup area = (android.view.ViewGroup) AppDriver.on(main, 2, R.id.GraphArea);
        com.jjoe64.graphview.GraphView graph = (com.jjoe64.graphview.GraphView) area.getChildAt(0);
        // Samples at 0.5 and 1.0 s reached the graph, so polling ran on without a log file.
        assertEquals(1.0, graph.getSeries().get(0).getHighestValueX(), 1e-9);
    }

    @Test
    public void aLogThatCannotBeCreatedIsNotAskedForAgainAfterAnotherTab() throws Exception {
        AppDriver.aLogThatCannotBeCreatedIsNotAskedForAgainAfterAnotherTab("DeviceData", 2);
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        AppDriver.restoreDefaults(main);

        // The restore shows the defaults in place of the setup's 1.25 V threshold and 999.99
        // scale.
        assertEquals("Zero Crossing, Low Hysteresis", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
        assertEquals("0.00", AppDriver.text(main.get(), 0, R.id.Input_Full_Label));
    }
}
