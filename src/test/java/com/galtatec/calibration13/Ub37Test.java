/*
 * Drives the app's configuration, calibration and diagnostics pages through AppDriver under
 * Robolectric against a simulated module, then checks the page texts, the footer and the bytes
 * left in the module's EEPROM. JUnit builds a fresh instance for each test, so each test gets its
 * own attached module, and setUp then seeds a type K thermocouple whose scale is kept in
 * thousandths of a millivolt. Page 0 is configuration, page 1 calibration and page 2 diagnostics,
 * as the ids used on each show.
 */
package com.galtatec.calibration13;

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

/** uBSP with a uB37 (package calibration13): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Ub37Test {

    /**
     * Attached anew with each test instance. The settings buffer below slices 200 bytes starting
     * at offset 0xF400, so its index 12 is array byte 0xF40C, and its ints are read little-endian.
     */
    private final Module module = Module.attach("uBSP-uB37");
    /** The uB module's settings, read and written at 0x1F400. */
    private final ByteBuffer settings = ByteBuffer.wrap(module.eeprom, 0xF400, 200).slice().order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void typeKThermocouple() {
        // Byte 4 selects the input type, and the ints at 12 and 16 hold full and zero scale in
        // thousandths of a millivolt: 54886 shows as 54.886 and -5891 as -5.891.
        settings.put(4, (byte) 1).putInt(12, 54886).putInt(16, -5891);
    }

    /**
     * Picking type 0 replaces the zero with that type's own -8095, the entered 20 is stored as
     * 20000, and the tag lands at offset 28. Putting 30000 into EEPROM and reading again shows
     * that Read_Config refreshes the field to 30.000.
     */
    @Test
    public void configureWritesWhatWasEntered() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("Type K Thermocouple", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("54.886", AppDriver.text(main, 0, R.id.Input_Full_Label));

        // A new input type brings its full range in millivolts; the user then narrows it.
        AppDriver.pick(main, 0, R.id.Input_Type_Button, 0);
        AppDriver.enter(main, 0, R.id.TagName_EditBox, "LINE2");
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "20");
        AppDriver.click(main, 0, R.id.Write_Config);

        assertEquals(0, settings.get(4));
        assertEquals(20000, settings.getInt(12));
        assertEquals(-8095, settings.getInt(16));
        // module.read takes an array address, so 0xF400 + 28 is the same byte as settings index
        // 28.
        assertEquals("LINE2", new String(module.read(0xF400 + 28, 5)));
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
        settings.putInt(12, 30000);
        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("30.000", AppDriver.text(main, 0, R.id.Input_Full_Label));
    }

    /**
     * The span is 54.886 - (-5.891) = 60.777 mV and 10 % of it is 6.0777, so the lowest zero is
     * -5.891 - 6.0777 = -11.9687. It is shown rounded to -11.969 and stored as -11969.
     */
    @Test
    public void anInputBeyondTheRangeIsHeldAtItsEdge() {
        ActivityMain main = AppDriver.connect().get();
        // Type K spans −5.891 to 54.886 mV; entries may go 10 % of the span beyond.
        AppDriver.enter(main, 0, R.id.Input_Zero_Label, "-20");
        assertEquals("-11.969", AppDriver.text(main, 0, R.id.Input_Zero_Label));
        AppDriver.click(main, 0, R.id.Write_Config);
        assertEquals(-11969, settings.getInt(16));
    }

    /**
     * failCalibration makes the simulated module refuse the next step, so the footer's failure
     * text can be checked; calibratedOutput records which output that step named.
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
     * The first input int, 12345, reads as 12.345 mV. Each log line pairs a time in seconds with
     * the reading, starting at 0.5 s.
     */
    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        module.inputs.putInt(0, 12345);
        ActivityMain main = AppDriver.connect().get();

        assertEquals("12.345mV", AppDriver.poll(main, 2, 600));
        String log = AppDriver.recordAndShare(main, 2);
        assertTrue(log, log.startsWith("0.5,12.345\n1.0,12.345\n"));
    }

    /**
     * restoreDefaults works on the controller, not the activity. Afterwards the full scale shows
     * 0.000 instead of the 54.886 seeded in setUp.
     */
    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        AppDriver.restoreDefaults(main);
        assertEquals("0.000", AppDriver.text(main.get(), 0, R.id.Input_Full_Label));
    }

    /**
     * Byte 57 is set before connecting, so it is read on connect, and the write must carry that
     * byte back unchanged.
     */
    @Test
    public void aWriteKeepsTheLinearizationRead() {
        settings.put(57, (byte) 1);
        ActivityMain main = AppDriver.connect().get();
        AppDriver.click(main, 0, R.id.Write_Config);

        assertEquals(1, settings.get(57));
    }

    /**
     * With the outputs seeded as described, entering 0 for channel 2's output zero and writing
     * must leave the int at 172 at 0.
     */
    @Test
    public void aChannel2WithoutOutputKeepsItsZero() {
        // Channel 1 puts out 4 to 20 mA; channel 2 has neither current nor voltage output.
        settings.put(128, (byte) 1).put(152, (byte) 0).put(156, (byte) 4);
        ActivityMain main = AppDriver.connect().get();
        AppDriver.enter(main, 0, R.id.Output_Zero_Label2, "0");
        AppDriver.click(main, 0, R.id.Write_Config);

        assertEquals(0, settings.getInt(172));
    }

    /**
     * In a comma locale the seeded zero shows as -5,891 and 50,5 is read as 50.5 and stored as
     * 50500, while the untouched zero goes back as -5891.
     */
    @Test
    public void aCommaLocaleWritesTheScaleAsShown() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            assertEquals("-5,891", AppDriver.text(main, 0, R.id.Input_Zero_Label));
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "50,5");
            AppDriver.click(main, 0, R.id.Write_Config);

            assertEquals(50500, settings.getInt(12));
            assertEquals(-5891, settings.getInt(16));
        });
    }

    /**
     * The type is changed in EEPROM after connecting, so only Read_Config brings type 5 in. The
     * entered 70 is then stored as 70000 rather than being held at type K's edge of 54.886 + 6.078
     * = 60.964.
     */
    @Test
    public void aReadInputTypeBringsItsRange() {
        ActivityMain main = AppDriver.connect().get();
        settings.put(4, (byte) 5);
        AppDriver.click(main, 0, R.id.Read_Config);
        // Type 5 reaches 76.373 mV, beyond the 60.964 mV that type K allows.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "70");
        AppDriver.click(main, 0, R.id.Write_Config);

        assertEquals(70000, settings.getInt(12));
    }

    /**
     * Polling runs every 500 ms for 1100 ms with recording ticked while the log file cannot be
     * created. The record box ends unticked, yet the graph's first series still holds points.
     */
    @Test
    public void aLogFileThatCannotBeOpenedLeavesPollingRunning() throws Exception {
        AppDriver.shareableStorage();
        // The log folder leads into /proc, where no file can be created.
        AppDriver.unwritableLog("Examplecorp");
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
