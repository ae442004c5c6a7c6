/*
 * Runs the TT239 pages of ActivityMain under Robolectric against a simulated module whose EEPROM
 * image the tests read and plant through a little-endian ByteBuffer. @Before plants shorts at
 * 0x32, 0x34 and 0x36 and floats at 0x3E and 0x46. Of these, the tests rely on 0x34 as the sample
 * average, 8, and 0x46 as the full scale, 1000. The tests cover configuration write and read-back,
 * clamping of the sample count, output calibration on page 1, diagnostics on page 2, reload and
 * locale handling. They also check that a read does not write what the user typed.
 */
package com.galtatec.calibration36;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowLooper;

/** TT239 (package calibration36): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Tt239Test {

    private final Module module = Module.attach("TT239-0600");
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void frequencyUpTo1000HertzOn4To20Milliamps() {
        eeprom.putShort(0x32, (short) 100).putShort(0x34, (short) 8).putShort(0x36, (short) 2);
        // Floats, shown with three decimals: 1000 appears as 1000.000.
        eeprom.putFloat(0x3E, 1f).putFloat(0x46, 1000f);
    }

    @Test
    public void configureWritesTheRecordAndReadsItBack() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("1000.000", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals("8", AppDriver.text(main, 0, R.id.Sample_Average));

        AppDriver.enter(main, 0, R.id.Input_Full_Label, "5000");
        AppDriver.enter(main, 0, R.id.Sample_Average, "20");
        // One write sends both typed values, and the read afterwards must show them back from the
        // module.
        AppDriver.click(main, 0, R.id.Write_Config);

        assertEquals(5000f, eeprom.getFloat(0x46), 0f);
        assertEquals(20, eeprom.getShort(0x34));
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("5000.000", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals("20", AppDriver.text(main, 0, R.id.Sample_Average));
    }

    @Test
    public void aSampleCountAboveTheRangeIsHeldAtItsEdge() {
        ActivityMain main = AppDriver.connect().get();
        AppDriver.enter(main, 0, R.id.Sample_Average, "200");

        // 200 is held at 125, and that value is already at 0x34 with no Write_Config click.
        assertEquals("125", AppDriver.text(main, 0, R.id.Sample_Average));
        assertEquals(125, eeprom.getShort(0x34));
    }

    @Test
    public void outputCalibrationReportsTheModulesAnswer() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("4 to 20 mA", AppDriver.text(main, 1, R.id.CalOutputType));
        // The 4.1 mA the user measured is passed for the output's zero point.
        AppDriver.calibrateOutput(main, 1, R.id.Cal_Output_Zero, "4.1");
        // Twice the 4 mA word less the word of what was measured: 2 * 10922 - 65535 * 4.1 / 24.
        assertEquals(10648, module.outputLevel);
        // The success status is checked only after the main looper has run.
        ShadowLooper.idleMainLooper();
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));

        module.failCalibration = true;
        // With failCalibration set, a measured 20 mA at the full point must end in failure.
        AppDriver.calibrateOutput(main, 1, R.id.Cal_Output_Full, "20");
        ShadowLooper.idleMainLooper();
        assertTrue(AppDriver.footer(main).endsWith("Calibration failed"));
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        module.inputs.putFloat(0, 25f);
        ActivityMain main = AppDriver.connect().get();

        // A float reading of 25 is expected as 25.000 Hz.
        assertEquals("25.000 Hz", AppDriver.poll(main, 2, 600));
        String log = AppDriver.recordAndShare(main, 2);
        assertTrue(log, log.startsWith("0.5,25.0\n1.0,25.0\n"));
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        AppDriver.restoreDefaults(main);

        // After restoring defaults the reload shows a full scale of 0.000, not the 1000 planted in
        // @Before.
        assertEquals("0.000", AppDriver.text(main.get(), 0, R.id.Input_Full_Label));
    }

    @Test
    public void aCommaDecimalLocaleKeepsTheValuesNotEdited() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            // The full scale shows as 1000,000; retyping only the sample average must leave both
            // planted floats as they were, so no comma text was read back as another number.
            assertEquals("1000,000", AppDriver.text(main, 0, R.id.Input_Full_Label));
            AppDriver.enter(main, 0, R.id.Sample_Average, "20");

            assertEquals(1f, eeprom.getFloat(0x3E), 0f);
            assertEquals(1000f, eeprom.getFloat(0x46), 0f);
            assertEquals(20, eeprom.getShort(0x34));
        });
    }

    @Test
    public void aReadOfAnotherMeasurementTakesItsLimits() {
        // Duty cycle, 0 to 100 %.
        eeprom.putShort(0x24, (short) 1);
        ActivityMain main = AppDriver.connect().get();
        // The module now measures frequency, up to 100000 Hz.
        eeprom.putShort(0x24, (short) 0);
        AppDriver.click(main, 0, R.id.Read_Config);
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "5000");

        // 5000 is stored as typed, far above the 100 % limit of the duty-cycle type seen at
        // connect, so the limits followed the read.
        assertEquals(5000f, eeprom.getFloat(0x46), 0f);
    }

    @Test
    public void aReadLeavesTheModuleAsItIs() {
        ActivityMain main = AppDriver.connect().get();
        // The module's update override is now on; the user has typed a sample count, not sent.
        eeprom.putShort(0x38, (short) 1);
        // The typed 20 is left in a focused field and never sent.
        TextView field = (TextView) AppDriver.on(main, 0, R.id.Sample_Average);
        field.requestFocus();
        field.setText("20");
        AppDriver.click(main, 0, R.id.Read_Config);

        // The read writes nothing back: 0x34 keeps its 8 even with the override word at 0x38 set,
        // and the field is refilled from the module.
        assertEquals(8, eeprom.getShort(0x34));
        assertEquals("8", AppDriver.text(main, 0, R.id.Sample_Average));
    }

    @Test
    public void pollingGoesOnWithoutARecordingWhenNoLogFileCanBeMade() throws Exception {
        // No assertion follows; the test fails only if the helper throws.
        ActivityMain main = AppDriver.recordWithoutALog("Galtatec", 2, 1100);
    }

    @Test
    public void aCommaDecimalLocaleLogsTheTimeWithAPoint() throws Exception {
        AppDriver.inCommaLocale(() -> {
            AppDriver.shareableStorage();
            module.inputs.putFloat(0, 25f);
            ActivityMain main = AppDriver.connect().get();

            String log = AppDriver.recordAndShare(main, 2);
            // The times keep a point although the locale uses a comma.
            assertTrue(log, log.startsWith("0.5,25.0\n1.0,25.0\n"));
        });
    }
}
