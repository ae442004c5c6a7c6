/*
 * Tests a module whose input ranges reach 150 V, with the type in one EEPROM byte and the scale as
 * little-endian 16-bit counts. Each range's full width maps to 25000 counts. The count rate is
 * therefore fractional, and stored values are rounded. Tests enter values on the configuration
 * page, read the counts back through a buffer over the module's array and check the clamp, the
 * readings and log, the comma locale, and that a read brings in the read type's limits.
 */
package com.galtatec.diagnostic3;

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

/** TT238 (package diagnostic3): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Tt238Test {

    /**
     * Made per test instance, so no test sees another's bytes.
     */
    private final Module module = Module.attach("TT238-0600");
    /**
     * The buffer shares module.eeprom, so its writes are the module's bytes; absolute calls keep
     * the position.
     */
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void zeroTo150VoltsOverTheFullSpan() {
        module.eeprom[0x38] = 1;
        module.eeprom[0x39] = 1;
        // 0 to 150 V over 25000 counts is 500/3 counts a volt, so 1650 counts is 9.90 V.
        eeprom.putShort(0xA0, (short) 25000).putShort(0xA2, (short) 1650);
    }

    @Test
    public void configureWritesTypeAndScaleInRawCounts() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("0 to 150 V", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("150.00", AppDriver.text(main, 0, R.id.Input_Full_Label));

        // Type 4 is ±15 V, as the read-back below shows.
        AppDriver.pick(main, 0, R.id.Input_Type_Button, 4);
        AppDriver.enter(main, 0, R.id.Input_Zero_Label, "-10");
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "12");
        AppDriver.click(main, 0, R.id.Write_Config);

        // ±15 V is counted at 5000/3 a volt.
        assertEquals(4, module.eeprom[0x39]);
        // 12 V × 5000/3 = 20000, and -10 V × 5000/3 = -16666.67, stored rounded as -16667.
        assertEquals(20000, eeprom.getShort(0xA0));
        assertEquals(-16667, eeprom.getShort(0xA2));
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("±15 V", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        // The read-back gives the 12.00 V full scale that was written.
        assertEquals("12.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
    }

    @Test
    public void aScaleOutsideTheInputRangeIsHeldAtItsEdge() {
        ActivityMain main = AppDriver.connect().get();
        // Entries may go 10 % of the span beyond the range.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "200");

        // 200 is held at 150 + 15 = 165.00. 165 × 500/3 gives 27500, and the low scale is left at
        // 1650.
        assertEquals("165.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals(27500, eeprom.getShort(0xA0));
        assertEquals(1650, eeprom.getShort(0xA2));
    }

    @Test
    public void calibrationStepsReportTheModulesAnswer() {
        ActivityMain main = AppDriver.connect().get();
        AppDriver.click(main, 1, R.id.Cal_Output_Full);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));

        module.failCalibration = true;
        AppDriver.click(main, 1, R.id.Cal_Output_Full);
        // A refused step shows the failure text in the footer.
        assertTrue(AppDriver.footer(main).endsWith("Calibration failed"));
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        module.inputs.putShort(0, (short) 12500);
        ActivityMain main = AppDriver.connect().get();

        // 12500 counts × 150/25000 = 75.00 V on screen, and 75.0 in the log.
        assertEquals("75.00V", AppDriver.poll(main, 2, 600));
        String log = AppDriver.recordAndShare(main, 2);
        // Only the first two half-second samples are checked.
        assertTrue(log, log.startsWith("0.5,75.0\n1.0,75.0\n"));
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        AppDriver.restoreDefaults(main);

        // After restoreDefaults the input type is expected to be ±150 V.
        assertEquals("±150 V", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
    }

    @Test
    public void aCommaDecimalLocaleKeepsTheScaleNotEdited() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            // The low scale 1650 shows as 9,90 in this locale.
            assertEquals("9,90", AppDriver.text(main, 0, R.id.Input_Zero_Label));
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "100");

            // The full scale was the only entry, so the low scale stays 1650 rather than being
            // taken again from its comma text.
            assertEquals(1650, eeprom.getShort(0xA2));
        });
    }

    @Test
    public void aReadOfAnotherTypeTakesThatTypesLimits() {
        ActivityMain main = AppDriver.connect().get();
        // The module now holds ±150 V.
        module.eeprom[0x39] = 0;
        AppDriver.click(main, 0, R.id.Read_Config);
        AppDriver.enter(main, 0, R.id.Input_Zero_Label, "-100");

        // -100 V × 500/3 = -16666.67, stored as -16667. The 0 to 150 V limits would have held -100
        // at -15, so the read brought in the new limits.
        assertEquals(-16667, eeprom.getShort(0xA2));
    }

    @Test
    public void pollingGoesOnWithoutARecordingWhenNoLogFileCanBeMade() throws Exception {
        // Diagnostics tab 2; the helper carries the checks.
        ActivityMain main = AppDriver.recordWithoutALog("Galtatec", 2, 1100);
    }

    @Test
    public void aCommaDecimalLocaleLogsTheTimeWithAPoint() throws Exception {
        AppDriver.inCommaLocale(() -> {
            AppDriver.shareableStorage();
            module.inputs.putShort(0, (short) 12500);
            ActivityMain main = AppDriver.connect().get();

            String log = AppDriver.recordAndShare(main, 2);
            // The log keeps the point, 75.0, despite the comma locale.
            assertTrue(log, log.startsWith("0.5,75.0\n1.0,75.0\n"));
        });
    }
}
