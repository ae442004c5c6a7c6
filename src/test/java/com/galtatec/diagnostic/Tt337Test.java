/*
 * Tests a module whose input scale is stored as little-endian 16-bit counts in its EEPROM. The
 * type byte sets how many counts make a volt, so that the range's full width is 25000 counts. Each
 * test connects through AppDriver, acts on a page by index and reads the counts back through a
 * little-endian view. A type pick or a scale entry reaches the module without a separate write. A
 * read makes the page take the module's type and that type's limits.
 */
package com.galtatec.diagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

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

/** TT337 (package diagnostic): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Tt337Test {

    /**
     * Built per test instance, and JUnit makes one instance per test, so each test gets its own
     * module.
     */
    private final Module module = Module.attach("TT337-0700");
    /**
     * Wraps the module's own array, so shorts written through this buffer land in module.eeprom.
     * The absolute putShort and getShort calls leave its position alone.
     */
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void zeroToTenVoltsIn() {
        // Input type 1 (0 to 10 V), output 4 to 20 mA; scale high 25000 (10 V), then low 1425 (0.57 V).
        module.eeprom[0x38] = 1;
        module.eeprom[0x39] = 1;
        module.eeprom[0x3E] = 2;
        // 0 to 10 V counts 2500 a volt, so 25000 is 10 V and 1425 is 0.57 V.
        eeprom.putShort(0xA0, (short) 25000).putShort(0xA2, (short) 1425);
    }

    @Test
    public void configureWritesTypeAndScale() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("0 to 10 V", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("10.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        AppDriver.click(main, 0, R.id.Write_Config);
        // Writing an unedited page leaves the low scale at 1425.
        assertEquals(1425, eeprom.getShort(0xA2));

        AppDriver.pick(main, 0, R.id.Input_Type_Button, 3);
        // The picked type is stored straight away, and the high scale still holds 25000.
        assertEquals(3, module.eeprom[0x39]);
        assertEquals(25000, eeprom.getShort(0xA0));
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "3.3");
        // 0 to 5 V counts 5000 a volt, so 3.3 V becomes 16500.
        assertEquals(16500, eeprom.getShort(0xA0));
        // Beyond 0 to 5 V and its 10 % margin, an entry is held at 5.5 V.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "6");
        // The held 5.5 V times 5000 gives 27500.
        assertEquals(27500, eeprom.getShort(0xA0));

        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("0 to 5 V", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        // Reading the module back yields the held 5.5 V as 5.50.
        assertEquals("5.50", AppDriver.text(main, 0, R.id.Input_Full_Label));
    }

    @Test
    public void calibrationReportsTheModulesAnswer() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("Connect a precise voltage of 10 Volts to TB2 before starting calibration.",
                AppDriver.text(main, 1, R.id.Cal_Input_Full_TextView));
        AppDriver.click(main, 1, R.id.Cal_Output_Full);
        assertEquals("Device status:  Calibration successful", AppDriver.footer(main));

        // From here the module refuses calibration, and the footer reports it.
        module.failCalibration = true;
        AppDriver.click(main, 1, R.id.Cal_Output_Full);
        assertEquals("Device status:  Calibration failed", AppDriver.footer(main));
    }

    @Test
    public void diagnosticsShowAndShareTheReadingsThroughTheFileProvider() throws Exception {
        AppDriver.shareableStorage();
        module.inputs.putShort(0, (short) 12345);
        ActivityMain main = AppDriver.connect().get();

        // 12345 counts at 2500 a volt is 4.938 V. The screen rounds it to 4.94V, and the log keeps
        // 4.938 at each half-second sample.
        assertEquals("4.94V", AppDriver.poll(main, 2, 600));
        assertEquals("0.5,4.938\n1.0,4.938\n", AppDriver.recordAndShare(main, 2));
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        // After restoreDefaults the page is expected to show ±10 V and a full scale of 0.00.
        AppDriver.restoreDefaults(main);

        assertEquals("±10 V", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
        assertEquals("0.00", AppDriver.text(main.get(), 0, R.id.Input_Full_Label));
    }

    @Test
    public void aCommaDecimalLocaleKeepsTheScaleNotEdited() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            // The low scale 1425 shows as 0,57.
            assertEquals("0,57", AppDriver.text(main, 0, R.id.Input_Zero_Label));
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "3");

            // Only the full scale was entered, so 3 V becomes 3 × 2500 = 7500. The low scale stays
            // 1425 rather than being taken again from its comma text.
            assertEquals(1425, eeprom.getShort(0xA2));
            assertEquals(7500, eeprom.getShort(0xA0));
        });
    }

    @Test
    public void aReadOfAnotherTypeTakesThatTypesLimits() {
        ActivityMain main = AppDriver.connect().get();
        // The module now holds ±10 V.
        module.eeprom[0x39] = 0;
        AppDriver.click(main, 0, R.id.Read_Config);
        AppDriver.enter(main, 0, R.id.Input_Zero_Label, "-5");

        // -5 V at 2500 a volt is -12500. The 0 to 10 V limits would have held -5 at -1, so the
        // read took the new type's limits.
        assertEquals(-12500, eeprom.getShort(0xA2));
    }

    @Test
    public void pollingGoesOnWithoutARecordingWhenNoLogFileCanBeMade() throws Exception {
        // Diagnostics tab 2; the helper carries the checks.
        ActivityMain main = AppDriver.recordWithoutALog("ExampleVendor", 2, 1100);
    }
}
