/*
 * Runs the TT235 pages of ActivityMain under Robolectric against a simulated module whose EEPROM
 * image the tests read and plant through a little-endian ByteBuffer. @Before sets the scale. The
 * tests check type and scale writes with their read-back, clamping to the type's range, and
 * calibration on page 1 with the module made to fail. They also cover diagnostics on page 2,
 * reload and locale handling. Results are checked from the footer or the image right after the
 * action, at most after running the main looper once.
 */
package com.galtatec.calibration34;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

/** TT235 (package calibration34): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Tt235Test {

    private final Module module = Module.attach("TT235-0600");
    /**
     * wrap shares module.eeprom, so puts reach the module and gets see the app's writes.
     */
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void pt100FromMinus100To400Celsius() {
        // The zero and full scales as floats, shown at connect as -100.00 and 400.00.
        eeprom.putFloat(0x30, -100f).putFloat(0x34, 400f);
    }

    @Test
    public void configureWritesTypeRangeAndScale() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("Pt100 RTD", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("400.00", AppDriver.text(main, 0, R.id.Input_Full_Label));

        // Type index 5 reads back below as Cu10 RTD.
        AppDriver.pick(main, 0, R.id.Input_Type_Button, 5);
        AppDriver.enter(main, 0, R.id.Input_Zero_Label, "-50");
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "150");
        AppDriver.click(main, 0, R.id.Write_Config);

        // From type 4 on the type takes the range's slot and the range the multiplier's.
        assertEquals(5, eeprom.getShort(0x24));
        assertEquals(0, eeprom.getShort(0x28));
        assertEquals(-50f, eeprom.getFloat(0x30), 0f);
        assertEquals(150f, eeprom.getFloat(0x34), 0f);
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("Cu10 RTD", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("150.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
    }

    @Test
    public void aScaleOutsideTheRtdRangeIsHeldAtItsEdge() {
        ActivityMain main = AppDriver.connect().get();
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "900");

        // 900 is held at the RTD limit of 850, and that clamped value is already in the module
        // with no Write_Config click.
        assertEquals("850.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals(850f, eeprom.getFloat(0x34), 0f);
    }

    @Test
    public void calibrationStepsReportTheModulesAnswer() {
        ActivityMain main = AppDriver.connect().get();
        AppDriver.click(main, 1, R.id.Cal_Input_Full);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));
        // The current the user measured, 20.1 mA, is passed for the output's full point.
        AppDriver.calibrateOutput(main, 1, R.id.Cal_Output_Full, "20.1");
        // Twice the 20 mA code less the code of what was measured: 2 * 0xD554 - 65535 * 20.1 / 24.
        assertEquals(54338, module.outputLevel);
        // The success status is checked only after the main looper has run.
        ShadowLooper.idleMainLooper();
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));

        module.failCalibration = true;
        // With failCalibration set, the input zero step must now report failure.
        AppDriver.click(main, 1, R.id.Cal_Input_Zero);
        assertTrue(AppDriver.footer(main).endsWith("Calibration failed"));
    }

    @Test
    public void diagnosticsShowAndLogTheReadingsAtTheirTimes() throws Exception {
        AppDriver.shareableStorage();
        // A raw reading of 25500 is expected as 25.50°C, a thousandth of a degree per count.
        module.inputs.putInt(0, 25500);
        ActivityMain main = AppDriver.connect().get();

        assertEquals("25.50°C", AppDriver.poll(main, 2, 600));
        String log = AppDriver.recordAndShare(main, 2);
        assertTrue(log, log.startsWith("0.5,25.5\n1.0,25.5\n"));
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        AppDriver.restoreDefaults(main);

        // After restoring defaults the reload shows a full scale of 0.00, not the 400.00 planted
        // in @Before.
        assertEquals("0.00", AppDriver.text(main.get(), 0, R.id.Input_Full_Label));
    }

    @Test
    public void aCommaDecimalLocaleKeepsTheScaleNotEdited() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            // The zero shows as -100,00 but is not retyped; entering only the full scale must
            // leave the module's -100 intact, so the comma text was not read back as another
            // number.
            assertEquals("-100,00", AppDriver.text(main, 0, R.id.Input_Zero_Label));
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "150");

            assertEquals(-100f, eeprom.getFloat(0x30), 0f);
            assertEquals(150f, eeprom.getFloat(0x34), 0f);
        });
    }

    @Test
    public void aReadOfAnotherTypeTakesThatTypesLimits() {
        ActivityMain main = AppDriver.connect().get();
        // The module now holds resistance, 0 to 4500 ohms.
        eeprom.putShort(0x24, (short) 6).putShort(0x28, (short) 3);
        AppDriver.click(main, 0, R.id.Read_Config);
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "2000");

        // 2000 is stored as typed, far above the Pt100's 850, so the limits followed the read.
        assertEquals(2000f, eeprom.getFloat(0x34), 0f);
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
            module.inputs.putInt(0, 25500);
            ActivityMain main = AppDriver.connect().get();

            String log = AppDriver.recordAndShare(main, 2);
            // The times keep a point although the locale's decimal mark is a comma.
            assertTrue(log, log.startsWith("0.5,25.5\n1.0,25.5\n"));
        });
    }
}
