/*
 * Tests TT336 screens over USB against a module whose EEPROM is read and written through a
 * little-endian ByteBuffer view of the same array. The fields are set up for each test instance,
 * and fourToTwentyMilliampsIn presets input group 0 type 2, the filter, the output and the scale
 * pair at 0xA0 and 0xA2 before each test. The tests cover picking a type in the other input group,
 * clamping a scale entry, comma-decimal locales, calibration answers, diagnostic logging, a log
 * that cannot be opened, and the reload after a settings reset.
 */
package com.galtatec.agility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.CheckBox;

import com.galtatec.AppDriver;
import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.module.Module;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** TT336 (package agility): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Tt336Test {

    private final Module module = Module.attach("TT336-0700");
    /**
     * The buffer wraps module.eeprom without copying, so the app's writes show up in getShort at
     * once.
     */
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void fourToTwentyMilliampsIn() {
        // Input group 0, type 2 (4 to 20 mA), filter Low, output 0 to 10 V; scale high (20 mA),
        // then low (4.08 mA).
        module.eeprom[0x39] = 2;
        module.eeprom[0x3A] = 1;
        module.eeprom[0x3E] = 4;
        // 0xA0 holds the high scale and 0xA2 the low scale as little-endian shorts: 25000 shows as
        // 20.00 and 125 as 4.08.
        eeprom.putShort(0xA0, (short) 25000).putShort(0xA2, (short) 125);
    }

    @Test
    public void aMillivoltInputGoesToTheSecondGroup() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("4 to 20 mA", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("4.08", AppDriver.text(main, 0, R.id.Input_Zero_Label));
        assertEquals("20.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        AppDriver.click(main, 0, R.id.Write_Config);
        // Writing with no edits must store the low scale unchanged.
        assertEquals(125, eeprom.getShort(0xA2));

        // The pick writes at once: the bytes below are checked with no Write press.
        AppDriver.pick(main, 0, R.id.Input_Type_Button, 5);
        // ±500 mV is type 0 of input group 1.
        assertEquals(1, module.eeprom[0x38]);
        assertEquals(0, module.eeprom[0x39]);
        // Switching type leaves the stored high scale at 25000; in the mV range that is 500 mV, at
        // 50 counts per mV.
        assertEquals(25000, eeprom.getShort(0xA0));
        // Beyond the range and its 10 % margin, an entry is held at 600 mV.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "700");
        // 700 is held at 600 mV, stored as 600 × 50 = 30000.
        assertEquals(30000, eeprom.getShort(0xA0));

        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("±500 mV", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        // Read_Config reloads from the module, so these labels show what was stored, not what was
        // typed.
        assertEquals("600.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
    }

    @Test
    public void aCommaDecimalPhoneKeepsTheOtherScaleValue() {
        Locale before = Locale.getDefault();
        // In the German locale the decimal separator is a comma; entering the high value must
        // leave the low value's 125 unchanged.
        Locale.setDefault(Locale.GERMANY);
        try {
            ActivityMain main = AppDriver.connect().get();
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "18");
            assertEquals(125, eeprom.getShort(0xA2));
        } finally {
            // The default locale is global to the test JVM, so it is restored even when the
            // assertion fails.
            Locale.setDefault(before);
        }
    }

    @Test
    public void calibrationReportsTheModulesAnswer() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("Connect a precise current of 4 milliamps to TB1 before starting calibration.",
                AppDriver.text(main, 1, R.id.Cal_Input_Zero_TextView));
        AppDriver.click(main, 1, R.id.Cal_Input_Zero);
        assertEquals("Device status:  Calibration successful", AppDriver.footer(main));

        // From here on the module answers calibration with a failure, which the footer must
        // report.
        module.failCalibration = true;
        AppDriver.click(main, 1, R.id.Cal_Input_Zero);
        assertEquals("Device status:  Calibration failed", AppDriver.footer(main));
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        // Input 0 is set to 12500 before connecting, which the diagnostic tab shows as 12.00 mA.
        module.inputs.putShort(0, (short) 12500);
        ActivityMain main = AppDriver.connect().get();

        assertEquals("12.00mA", AppDriver.poll(main, 2, 600));
        // Recording yields one CSV row per half second, as time and reading, so two rows are
        // expected here.
        assertEquals("0.5,12.0\n1.0,12.0\n", AppDriver.recordAndShare(main, 2));
    }

    @Test
    public void aCommaDecimalPhoneLogsPointDecimalTimes() throws Exception {
        AppDriver.shareableStorage();
        module.inputs.putShort(0, (short) 12500);
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            ActivityMain main = AppDriver.connect().get();
            // Under the German locale the times must keep a decimal point, since the comma already
            // separates the columns.
            assertEquals("0.5,12.0\n1.0,12.0\n", AppDriver.recordAndShare(main, 2));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void aLogFileThatCannotBeOpenedStopsTheRecordingNotTheApp() throws Exception {
        // recordWithoutALog starts a recording whose log file cannot be opened.
        ActivityMain main = AppDriver.recordWithoutALog("Galtatec", 2, 600);
        // Another tab and back, then polling again.
        AppDriver.page(main, 0);
        AppDriver.click(main, 2, R.id.Start_Polling);
        AppDriver.idle(600);
        // Polling again after another tab must not switch recording back on.
        assertFalse(((CheckBox) AppDriver.on(main, 2, R.id.record)).isChecked());
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        // After the defaults are restored, the reload shows the module's new values, not the ones
        // preset before the test.
        AppDriver.restoreDefaults(main);

        assertEquals("±20 mA", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
        assertEquals("0.00", AppDriver.text(main.get(), 0, R.id.Input_Full_Label));
    }
}
