/*
 * Runs the TT236 pages of ActivityMain under Robolectric against a simulated module whose EEPROM
 * image the tests read and plant through a little-endian ByteBuffer. Bytes 0x38 and 0x39 pick the
 * range and type, and shorts 0xA0 and 0xA2 hold the full and zero scales in raw counts. @Before
 * sets type 2 at 0x39, which shows as 4 to 20 mA, with 25000 counts as 20 mA and 0 as 4 mA. The
 * tests check scale conversion and clamping, calibration on page 1, diagnostics on page 2, reload
 * and locale handling.
 */
package com.galtatec.calibration35;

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

/** TT236 (package calibration35): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Tt236Test {

    private final Module module = Module.attach("TT236-0600");
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void fourTo20MilliampsOverTheFullSpan() {
        module.eeprom[0x39] = 2;
        // From these two points a milliamp is 25000 / 16 = 1562.5 counts, so a count c reads as 4
        // + c / 1562.5 mA.
        eeprom.putShort(0xA0, (short) 25000).putShort(0xA2, (short) 0);
    }

    @Test
    public void configureWritesTypeAndScaleInRawCounts() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("4 to 20 mA", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("20.00", AppDriver.text(main, 0, R.id.Input_Full_Label));

        AppDriver.pick(main, 0, R.id.Input_Type_Button, 5);
        // At 50 counts a millivolt the scales typed below go in as -100 × 50 = -5000 and 400 × 50
        // = 20000.
        AppDriver.enter(main, 0, R.id.Input_Zero_Label, "-100");
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "400");
        AppDriver.click(main, 0, R.id.Write_Config);

        // ±500 mV is type 0 of the second range, at 50 counts a millivolt.
        assertEquals(1, module.eeprom[0x38]);
        assertEquals(0, module.eeprom[0x39]);
        assertEquals(20000, eeprom.getShort(0xA0));
        assertEquals(-5000, eeprom.getShort(0xA2));
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("±500 mV", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("400.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
    }

    @Test
    public void aScaleOutsideTheInputRangeIsHeldAtItsEdge() {
        // A low end of 5.60 mA, which the write of the high end keeps as it is.
        eeprom.putShort(0xA2, (short) 2500);
        ActivityMain main = AppDriver.connect().get();
        // Entries may go 10 % of the span beyond the range.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "25");

        // The span is 16 mA and 10 % of it 1.6, so 25 is held at 21.60 and stored as (21.6 − 4) ×
        // 1562.5 = 27500, while the planted zero of 2500 stays.
        assertEquals("21.60", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals(27500, eeprom.getShort(0xA0));
        assertEquals(2500, eeprom.getShort(0xA2));
    }

    @Test
    public void calibrationStepsReportTheModulesAnswer() {
        ActivityMain main = AppDriver.connect().get();
        // The prompt suits the 4 to 20 mA type read at connect.
        assertEquals("Connect a precise current of 4 milliamps to TB1 before starting calibration.",
                AppDriver.text(main, 1, R.id.Cal_Input_Zero_TextView));
        AppDriver.click(main, 1, R.id.Cal_Input_Zero);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));

        module.failCalibration = true;
        // Repeated after failCalibration is set, the same step must report failure.
        AppDriver.click(main, 1, R.id.Cal_Input_Zero);
        assertTrue(AppDriver.footer(main).endsWith("Calibration failed"));
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        module.inputs.putShort(0, (short) 12500);
        ActivityMain main = AppDriver.connect().get();

        // 12500 counts are expected to show as 12.00mA.
        assertEquals("12.00mA", AppDriver.poll(main, 2, 600));
        String log = AppDriver.recordAndShare(main, 2);
        assertTrue(log, log.startsWith("0.5,12.0\n1.0,12.0\n"));
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        AppDriver.restoreDefaults(main);

        // After restoring defaults the reload shows ±20 mA instead of the 4 to 20 mA planted in
        // @Before.
        assertEquals("±20 mA", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
    }

    @Test
    public void aCommaDecimalLocaleKeepsTheScaleNotEdited() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            // Only the full scale is entered: 12 mA becomes (12 − 4) × 1562.5 = 12500, and the
            // zero, shown as 4,00, stays at 0 counts.
            assertEquals("4,00", AppDriver.text(main, 0, R.id.Input_Zero_Label));
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "12");

            assertEquals(0, eeprom.getShort(0xA2));
            assertEquals(12500, eeprom.getShort(0xA0));
        });
    }

    @Test
    public void aReadOfAnotherTypeTakesThatTypesLimits() {
        ActivityMain main = AppDriver.connect().get();
        // The module now holds ±500 mV, type 0 of the second range.
        module.eeprom[0x38] = 1;
        module.eeprom[0x39] = 0;
        AppDriver.click(main, 0, R.id.Read_Config);
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "400");

        // 400 is taken as millivolts of the type just read, 400 × 50 = 20000, not held at the
        // 21.60 the 4 to 20 mA limits would give.
        assertEquals(20000, eeprom.getShort(0xA0));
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
            module.inputs.putShort(0, (short) 12500);
            ActivityMain main = AppDriver.connect().get();

            String log = AppDriver.recordAndShare(main, 2);
            // The times keep a point although the locale uses a comma.
            assertTrue(log, log.startsWith("0.5,12.0\n1.0,12.0\n"));
        });
    }
}
