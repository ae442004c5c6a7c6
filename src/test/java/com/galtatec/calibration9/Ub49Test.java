/*
 * Checks a second module through the same three tabs, with settings seeded before each test and
 * the shared driver doing most of the work. The configuration test shows the clamp following the
 * picked range. Picking a new input or output type resets the zero labels to that range's low end,
 * and later entries are clamped to the new span. The written settings are then read back in
 * thousandths of a volt. Diagnostics, reload and the comma-locale cases hand the module and their
 * expected readings to the shared helpers.
 */
package com.galtatec.calibration9;

import static com.galtatec.AppDriver.*;
import static com.galtatec.UbDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.SeekBar;

import com.galtatec.AppDriver;
import com.galtatec.UbDriver;
import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.module.Module;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** uB49: its three tabs against a stand-in module. */
@RunWith(RobolectricTestRunner.class)
public class Ub49Test {

    private Module module;

    @Before
    public void plugIn() throws Exception {
        module = attach("uB49-B");
        // Input type 1 is 0 to 10 V, output type 3 is 0 to 5 V.
        module.eeprom[SETTINGS + 4] = 1;
        module.eeprom[SETTINGS + 8] = 3;
        // Input full 9000 at offset 12 and input zero 1000 at offset 16 are thousandths of a volt,
        // shown as 9.000 and 1.000; offset 20 holds the output full scale.
        putInt(module, 12, 9000);
        putInt(module, 16, 1000);
        putInt(module, 20, 5000);
        System.arraycopy("TANK1".getBytes(StandardCharsets.US_ASCII), 0, module.eeprom, SETTINGS + 28, 5);
    }

    @Test
    public void configureReadsPicksClampsAndWrites() {
        ActivityMain a = connect("");
        View page = page(a, 0);
        assertEquals("0 to 10 V", text(page, R.id.Input_Type_TextView));
        assertEquals("0 to 5 V", text(page, R.id.Output_Range_TextView));
        assertEquals("1.000", text(page, R.id.Input_Zero_Label));
        assertEquals("9.000", text(page, R.id.Input_Full_Label));
        assertEquals("TANK1", text(page, R.id.TagName_EditBox));
        // Entries are held to the range read plus 10 %, clamped when the box is left.
        type(page, R.id.Input_Zero_Label, "-3");
        // Typing the tag leaves the zero box, and there -3 is held to 0 minus 10 % of the 10 V
        // span, which is -1.000.
        type(page, R.id.TagName_EditBox, "PUMP");
        assertEquals("-1.000", text(page, R.id.Input_Zero_Label));

        // Picking input type 2 and output type 0 sets the zero labels to those ranges' low ends,
        // -5.000 and -10.000.
        pick(a, page, R.id.Input_Type_Button, 2);
        pick(a, page, R.id.Output_Range_Button, 0);
        assertEquals("-5.000", text(page, R.id.Input_Zero_Label));
        assertEquals("-10.000", text(page, R.id.Output_Zero_Label));
        // The span of -5 to 5 is 10 V, so 8 is held at 5 + 1 = 6.000 once the next box is entered.
        type(page, R.id.Input_Full_Label, "8");
        type(page, R.id.Output_Full_Label, "4.5");
        // Typing the tag again leaves the output full box, so 4.5 is taken before the write.
        type(page, R.id.TagName_EditBox, "PUMP");
        assertEquals("6.000", text(page, R.id.Input_Full_Label));
        assertEquals("Device status:  Configuration sent",
                status(a, () -> page.findViewById(R.id.Write_Config).performClick()));

        // Types 2 and 0 are stored with the scales in thousandths: 6000 and -5000 for the input,
        // then 4500 and -10000 for the output, the output zero going at offset 24.
        assertEquals(2, module.eeprom[SETTINGS + 4]);
        assertEquals(0, module.eeprom[SETTINGS + 8]);
        assertEquals(6000, getInt(module, 12));
        assertEquals(-5000, getInt(module, 16));
        assertEquals(4500, getInt(module, 20));
        assertEquals(-10000, getInt(module, 24));
        assertEquals("PUMP", new String(module.read(SETTINGS + 28, 5), StandardCharsets.US_ASCII).trim());
    }

    @Test
    public void calibrationStepsReportTheModulesAnswer() {
        ActivityMain a = connect("");
        View page = page(a, 1);
        assertEquals("±10 V", text(page, R.id.CalInputType));
        for (int button : new int[] {R.id.Cal_Input_Zero, R.id.Cal_Input_Full, R.id.Cal_Output_Zero, R.id.Cal_Output_Full}) {
            assertEquals("Device status:  Calibration successful",
                    status(a, () -> page.findViewById(button).performClick()));
        }
        // Once all four steps report success, failure is switched on for the next one.
        assertEquals(0, module.calibratedOutput);
        module.failCalibration = true;
        assertEquals("Device status:  Calibration failed",
                status(a, () -> page.findViewById(R.id.Cal_Input_Full).performClick()));
        AppDriver.tap(page.findViewById(R.id.coarsePositive));
        assertEquals(25, ((SeekBar) page.findViewById(R.id.OutputSlider)).getProgress());
        // The output level arrives after the tap, hence the wait before the channel and level
        // checks.
        waitFor(() -> module.outputLevel == 25);
        assertEquals(25, module.outputLevel);
        assertEquals(1, module.outputChannel);
    }

    @Test
    public void diagnosticPollsGraphsLogsAndShares() throws Exception {
        // 7500 shows as 7.500V. The log drops trailing zeros, writing 7.5 and 9.25 after the
        // half-second times.
        UbDriver.diagnosticPollsGraphsLogsAndShares(module, 2, 7500, "7.500V", 9250, 9.25, "0.5,7.5\n1.0,9.25\n");
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        // The helper changes this module and expects the page to reload it.
        UbDriver.settingsReloadReadsTheModuleAgain(module);
    }

    @Test
    public void aCommaLocaleWritesTheScaleAsShown() throws Exception {
        inCommaLocale(() -> {
            ActivityMain a = connect("");
            View page = page(a, 0);
            // The seeded zero 1000 shows as 1,000. Entering 8,5 stores 8500, and the zero is
            // written back as 1000.
            assertEquals("1,000", text(page, R.id.Input_Zero_Label));
            type(page, R.id.Input_Full_Label, "8,5");
            type(page, R.id.TagName_EditBox, "TANK1");
            assertEquals("Device status:  Configuration sent",
                    status(a, () -> page.findViewById(R.id.Write_Config).performClick()));

            assertEquals(8500, getInt(module, 12));
            assertEquals(1000, getInt(module, 16));
        });
    }

    @Test
    public void aCommaLocaleLogsTheTimeWithAPoint() throws Exception {
        inCommaLocale(() -> {
            // Only the screen text takes the comma, 7,500V; the log keeps points.
            UbDriver.diagnosticPollsGraphsLogsAndShares(module, 2, 7500, "7,500V", 9250, 9.25, "0.5,7.5\n1.0,9.25\n");
        });
    }

    @Test
    public void aLogFileThatCannotBeOpenedLeavesPollingRunning() throws Exception {
        // Same check as above with another folder name, for the diagnostics tab 2.
        UbDriver.aLogFileThatCannotBeOpenedLeavesPollingRunning("Galtatec", 2);
    }

    @Test
    public void leavingDuringACalibrationStepDoesNotCrash() {
        // 1 is the calibration tab index.
        UbDriver.leavingDuringACalibrationStepDoesNotCrash(1);
    }
}
