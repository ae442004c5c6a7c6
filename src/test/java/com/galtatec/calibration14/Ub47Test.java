/*
 * Drives the app's configuration, calibration and diagnostics pages through AppDriver under
 * Robolectric against a simulated module whose scale is kept in hundredths of a degree. Results
 * are checked in page texts, the footer, and a 200-byte little-endian window into the module's
 * EEPROM. setUp seeds a type K thermocouple in that window before each test. Further tests cover
 * the Celsius/Fahrenheit unit choice, both in what the diagnostics page shows and in keeping the
 * alarm ints at 48 and 52 unchanged across writes.
 */
package com.galtatec.calibration14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.AppDriver;
import com.galtatec.module.Module;

import com.jjoe64.graphview.GraphView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** uBSP with a uB47 (package calibration14): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Ub47Test {

    /**
     * Attached anew with each test instance. The settings buffer below starts at array offset
     * 0xF400, so its index 48 is array byte 0xF430.
     */
    private final Module module = Module.attach("uBSP-uB47");
    /** The uB module's settings, read and written at 0x1F400. */
    private final ByteBuffer settings = ByteBuffer.wrap(module.eeprom, 0xF400, 200).slice().order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void typeKThermocoupleInHundredthsOfADegree() {
        // A full scale of 137200 and a zero of -20000 are hundredths of a degree. The page prints
        // them with three decimals, as 1372.000 and -200.000.
        settings.put(4, (byte) 1).putInt(12, 137200).putInt(16, -20000);
    }

    /**
     * Type 0 brings a zero of -21000, that is -210.00 °C, and 500.25 is stored as 50025. After
     * 30000 is put into EEPROM, Read_Config shows 300.000.
     */
    @Test
    public void configureWritesWhatWasEntered() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("Type K Thermocouple", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("1372.000", AppDriver.text(main, 0, R.id.Input_Full_Label));

        // A new input type brings its full range; the user then narrows it.
        AppDriver.pick(main, 0, R.id.Input_Type_Button, 0);
        AppDriver.enter(main, 0, R.id.TagName_EditBox, "LINE2");
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "500.25");
        AppDriver.click(main, 0, R.id.Write_Config);

        assertEquals(0, settings.get(4));
        assertEquals(50025, settings.getInt(12));
        assertEquals(-21000, settings.getInt(16));
        assertEquals("LINE2", new String(module.read(0xF400 + 28, 5)));
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
        settings.putInt(12, 30000);
        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("300.000", AppDriver.text(main, 0, R.id.Input_Full_Label));
    }

    /**
     * The ints at 48 and 52 stay in hundredths of °C whichever unit is shown. Switching to °F and
     * writing, then reading and writing again, must give back exactly 80000 and 1500 each time, so
     * no round trip through Fahrenheit may shift them.
     */
    @Test
    public void aWriteInFahrenheitKeepsTheAlarmSetpointAndDeadband() {
        settings.putInt(48, 80000).putInt(52, 1500); // 80 °C, 1.5 °C
        ActivityMain main = AppDriver.connect().get();
        AppDriver.pick(main, 0, R.id.Unit_Button, 1);
        AppDriver.click(main, 0, R.id.Write_Config);
        assertEquals("80000 1500", settings.getInt(48) + " " + settings.getInt(52));
        AppDriver.click(main, 0, R.id.Read_Config);
        AppDriver.click(main, 0, R.id.Write_Config);
        assertEquals("80000 1500", settings.getInt(48) + " " + settings.getInt(52));
    }

    /**
     * The span is 1372 - (-200) = 1572 °C and 10 % of it is 157.2, so the top edge is 1529.2. An
     * entry of 2000 is shown as 1529.200 and stored as 152920.
     */
    @Test
    public void anInputBeyondTheRangeIsHeldAtItsEdge() {
        ActivityMain main = AppDriver.connect().get();
        // Type K spans −200 to 1372 °C; entries may go 10 % of the span beyond.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "2000");
        assertEquals("1529.200", AppDriver.text(main, 0, R.id.Input_Full_Label));
        AppDriver.click(main, 0, R.id.Write_Config);
        assertEquals(152920, settings.getInt(12));
    }

    /**
     * failCalibration makes the simulated module refuse the next step, and calibratedOutput shows
     * that the refused step named output 2.
     */
    @Test
    public void calibrationStepsReportTheModulesAnswer() {
        ActivityMain main = AppDriver.connect().get();
        AppDriver.click(main, 1, R.id.Cal_Input_Full);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));

        // The uB module's own output: the slider sets it as output 4, the step calibrates output 2.
        AppDriver.pick(main, 1, R.id.Output_Select_Button, 2);
        AppDriver.tap(AppDriver.on(main, 1, R.id.coarsePositive));
        assertEquals(4, module.outputChannel);
        assertEquals(25, module.outputLevel);

        module.failCalibration = true;
        AppDriver.click(main, 1, R.id.Cal_Output_Zero);
        assertTrue(AppDriver.footer(main).endsWith("Calibration failed"));
        assertEquals(2, module.calibratedOutput);
    }

    /**
     * 2345 hundredths reads as 23.45 °C, and each log line pairs a time in seconds with that
     * value.
     */
    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        module.inputs.putInt(0, 2345);
        ActivityMain main = AppDriver.connect().get();

        assertEquals("23.45°C", AppDriver.poll(main, 2, 600));
        String log = AppDriver.recordAndShare(main, 2);
        assertTrue(log, log.startsWith("0.5,23.45\n1.0,23.45\n"));
    }

    /**
     * 10000 hundredths is 100 °C. With unit 1 chosen on page 0, the diagnostics page shows 100 ×
     * 9/5 + 32 = 212 as 212.00°F.
     */
    @Test
    public void diagnosticsShowTheReadingInTheChosenUnit() {
        module.inputs.putInt(0, 10000);
        ActivityMain main = AppDriver.connect().get();
        AppDriver.pick(main, 0, R.id.Unit_Button, 1);
        assertEquals("212.00°F", AppDriver.poll(main, 2, 600));
    }

    /**
     * After defaults are restored, the full scale shows 0.000 rather than the seeded 1372.000.
     */
    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        AppDriver.restoreDefaults(main);
        assertEquals("0.000", AppDriver.text(main.get(), 0, R.id.Input_Full_Label));
    }

    /**
     * The seeded zero shows as -200,000 and 500,25 is stored as 50025, while the zero is written
     * back as -20000.
     */
    @Test
    public void aCommaLocaleWritesTheScaleAsShown() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            assertEquals("-200,000", AppDriver.text(main, 0, R.id.Input_Zero_Label));
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "500,25");
            AppDriver.click(main, 0, R.id.Write_Config);

            assertEquals(50025, settings.getInt(12));
            assertEquals(-20000, settings.getInt(16));
        });
    }

    /**
     * Type 3, set after connecting, arrives only through Read_Config. The entry of 1800 is then
     * stored as 180000 instead of being held at type K's 1529.2.
     */
    @Test
    public void aReadInputTypeBringsItsRange() {
        ActivityMain main = AppDriver.connect().get();
        settings.put(4, (byte) 3);
        AppDriver.click(main, 0, R.id.Read_Config);
        // Type 3 reaches 1768 °C, beyond the 1529.2 °C that type K allows.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "1800");
        AppDriver.click(main, 0, R.id.Write_Config);

        assertEquals(180000, settings.getInt(12));
    }

    /**
     * The display follows the locale (23,45°C), but the log keeps points for both the time and the
     * value, so the file reads the same in any locale.
     */
    @Test
    public void aCommaLocaleLogsTheTimeWithAPoint() throws Exception {
        AppDriver.inCommaLocale(() -> {
            AppDriver.shareableStorage();
            module.inputs.putInt(0, 2345);
            ActivityMain main = AppDriver.connect().get();

            assertEquals("23,45°C", AppDriver.poll(main, 2, 600));
            String log = AppDriver.recordAndShare(main, 2);
            assertTrue(log, log.startsWith("0.5,23.45\n1.0,23.45\n"));
        });
    }

    /**
     * Recording is ticked at a 500 ms poll while the log file cannot be created. The box ends
     * unticked, yet the graph's first series still fills.
     */
    @Test
    public void aLogFileThatCannotBeOpenedLeavesPollingRunning() throws Exception {
        AppDriver.shareableStorage();
        // The log folder leads into /proc, where no file can be created.
        AppDriver.unwritableLog("Galtatec");
        ActivityMain main = AppDriver.connect().get();
        ((TextView) AppDriver.on(main, 2, R.id.pollFreq)).setText("500");
        AppDriver.pick(main, 2, R.id.Indicator_Button, 1);
        AppDriver.click(main, 2, R.id.record);
        AppDriver.click(main, 2, R.id.Start_Polling);
        AppDriver.idle(1100);

        assertFalse(((CheckBox) AppDriver.on(main, 2, R.id.record)).isChecked());
        GraphView graph = (GraphView) ((LinearLayout) AppDriver.on(main, 2, R.id.GraphArea)).getChildAt(0);
        assertFalse(graph.getSeries().get(0).isEmpty());
    }
}
