/*
 * Drives the main activity against an attached module and checks its three tabs: configuration on
 * page 0, calibration on page 1, and diagnostics through the shared driver helpers. plugIn seeds
 * the module's settings bytes before each test. The activity picks them up when connect runs, so
 * bytes changed after connecting only show once settingsChangedTheModule asks for a reload. Tests
 * act through views or driver calls, then read the settings bytes back to see what the write
 * stored. Some cases run again in a comma-decimal locale: shown text uses the comma, while stored
 * values and the log keep their numbers.
 */
package com.galtatec.calibration8;

import static com.galtatec.AppDriver.*;
import static com.galtatec.UbDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;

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

/** uB45: its three tabs against a stand-in module. */
@RunWith(RobolectricTestRunner.class)
public class Ub45Test {

    private Module module;

    @Before
    public void plugIn() throws Exception {
        // JUnit runs plugIn before every test, so each test starts from a newly attached module
        // and these seeded values.
        module = attach("uB45-B");
        // Input type 2 is 0 to 2500 Hz, output type 1 is 0 to 5 V.
        module.eeprom[SETTINGS + 4] = 2;
        module.eeprom[SETTINGS + 8] = 1;
        // Full scale is kept in thousandths, so 2500000 comes back on the page as 2500.000.
        putInt(module, 12, 2500000);
        // The output full scale is also in thousandths, 5000 standing for the 5 V of output type
        // 1.
        putInt(module, 20, 5000);
        // Exactly five ASCII bytes go in at settings offset 28, and the tests read the same five
        // bytes back and trim them.
        System.arraycopy("TANK1".getBytes(StandardCharsets.US_ASCII), 0, module.eeprom, SETTINGS + 28, 5);
        // Alarm on and reverse acting, set at 1000 Hz with a 50 Hz deadband, updated every 0.5 s.
        module.eeprom[SETTINGS + 44] = 5;
        // Setpoint 1000000 and deadband 50000 are thousandths, shown as 1000.000 and 50.000; the
        // update time 500 shows as 0.500.
        putInt(module, 48, 1000000);
        putInt(module, 52, 50000);
        putInt(module, 56, 500);
    }

    @Test
    public void configureReadsPicksClampsAndWrites() {
        ActivityMain a = connect("");
        View page = page(a, 0);
        // Every expected text here is what plugIn stored, read once when connect ran.
        assertEquals("0 to 2500 Hz", text(page, R.id.Input_Type_TextView));
        assertEquals("0 to 5 V", text(page, R.id.Output_Range_TextView));
        assertEquals("2500.000", text(page, R.id.Input_Full_Label));
        assertEquals("1000.000", text(page, R.id.Setpoint_EditBox));
        assertEquals("50.000", text(page, R.id.Deadband_EditBox));
        assertEquals("0.500", text(page, R.id.Update_Rate_EditBox));
        assertTrue(((Switch) page.findViewById(R.id.Alarm_Enable)).isChecked());
        assertTrue(((Switch) page.findViewById(R.id.Alarm_Break)).isChecked());
        // Entries are held to the range read plus 10 %, clamped when the box is left.
        type(page, R.id.Setpoint_EditBox, "3000");
        type(page, R.id.Update_Rate_EditBox, "0.1");
        // Typing into the tag box moves focus off the update-rate box, which is what makes its
        // clamp run.
        type(page, R.id.TagName_EditBox, "PUMP");
        // 3000 lies above 2500 plus 10 % of 2500, so it is held at 2750.000; the entered 0.1 comes
        // back as 0.500.
        assertEquals("2750.000", text(page, R.id.Setpoint_EditBox));
        assertEquals("0.500", text(page, R.id.Update_Rate_EditBox));
        // Picking input type 1 puts its full scale, 1000.000, into the label at once.
        pick(a, page, R.id.Input_Type_Button, 1);
        assertEquals("1000.000", text(page, R.id.Input_Full_Label));
        ((Switch) page.findViewById(R.id.Alarm_Break)).setChecked(false);
        assertEquals("Device status:  Configuration sent",
                status(a, () -> page.findViewById(R.id.Write_Config).performClick()));

        assertEquals(1, module.eeprom[SETTINGS + 4]);
        // Type 1's 1000 Hz full scale is stored as 1000000.
        assertEquals(1000000, getInt(module, 12));
        assertEquals("PUMP", new String(module.read(SETTINGS + 28, 5), StandardCharsets.US_ASCII).trim());
        // With reverse acting cleared and the alarm still on, the byte goes from 5 to 1, the bit
        // worth 4 being the one dropped.
        assertEquals(1, module.eeprom[SETTINGS + 44]);
        // The setpoint box still holds the 2750.000 left there before the type was picked, so
        // 2750000 is what gets written.
        assertEquals(2750000, getInt(module, 48));
        // The deadband and update time were never edited and are written back as they were read.
        assertEquals(50000, getInt(module, 52));
        assertEquals(500, getInt(module, 56));
    }

    @Test
    public void calibrationStepsReportTheModulesAnswer() {
        ActivityMain a = connect("");
        View page = page(a, 1);
        assertEquals("0 to 2500 Hz", text(page, R.id.CalInputType));
        assertTrue(text(page, R.id.Cal_Input_Full_TextView).contains("2500 Hertz"));
        // Each of the four steps must report success from the module before the failure case is
        // tried.
        for (int button : new int[] {R.id.Cal_Input_Zero, R.id.Cal_Input_Full, R.id.Cal_Output_Zero, R.id.Cal_Output_Full}) {
            assertEquals("Device status:  Calibration successful",
                    status(a, () -> page.findViewById(button).performClick()));
        }
        assertEquals(0, module.calibratedOutput);
        // From here the module refuses calibration, so the same step now puts the failure text in
        // the footer.
        module.failCalibration = true;
        assertEquals("Device status:  Calibration failed",
                status(a, () -> page.findViewById(R.id.Cal_Input_Full).performClick()));
        // One coarse step up moves the output slider to 25.
        AppDriver.tap(page.findViewById(R.id.coarsePositive));
        assertEquals(25, ((SeekBar) page.findViewById(R.id.OutputSlider)).getProgress());
        // The level reaches the module after the tap returns, so the test waits for it; it arrives
        // on output channel 1.
        waitFor(() -> module.outputLevel == 25);
        assertEquals(25, module.outputLevel);
        assertEquals(1, module.outputChannel);
    }

    @Test
    public void diagnosticPollsGraphsLogsAndShares() throws Exception {
        // Diagnostics are on tab 2. A raw 123456 is expected on screen as 123.456Hz, and 2400500
        // is expected as 2400.5. The log has one line per half-second sample, with the time, a
        // comma, then the value.
        UbDriver.diagnosticPollsGraphsLogsAndShares(module, 2, 123456, "123.456Hz", 2400500, 2400.5, "0.5,123.456\n1.0,2400.5\n");
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityMain a = connect("");
        View page = page(a, 0);
        // The module is changed after connect, so the page still shows TANK1 and the alarm on
        // until the reload.
        System.arraycopy("MIXER".getBytes(StandardCharsets.US_ASCII), 0, module.eeprom, SETTINGS + 28, 5);
        module.eeprom[SETTINGS + 44] = 0;
        settingsChangedTheModule(a);
        // The reload finishes after the call returns, so the test waits for the new tag before
        // checking the switch.
        waitFor(() -> text(page, R.id.TagName_EditBox).equals("MIXER"));
        assertEquals("MIXER", text(page, R.id.TagName_EditBox));
        assertFalse(((Switch) page.findViewById(R.id.Alarm_Enable)).isChecked());
    }

    @Test
    public void aCommaLocaleWritesTheSettingsAsShown() throws Exception {
        inCommaLocale(() -> {
            ActivityMain a = connect("");
            View page = page(a, 0);
            // In this locale the seeded setpoint 1000000 shows as 1000,000.
            assertEquals("1000,000", text(page, R.id.Setpoint_EditBox));
            type(page, R.id.Deadband_EditBox, "25,5");
            // Typing the tag leaves the deadband box, so 25,5 is taken as 25.5.
            type(page, R.id.TagName_EditBox, "TANK1");
            assertEquals("Device status:  Configuration sent",
                    status(a, () -> page.findViewById(R.id.Write_Config).performClick()));

            // 25.5 is stored as 25500. The setpoint shown with a comma is written back as 1000000,
            // so the comma was read as a decimal mark.
            assertEquals(25500, getInt(module, 52));
            assertEquals(1000000, getInt(module, 48));
        });
    }

    @Test
    public void aCommaLocaleLogsTheTimeWithAPoint() throws Exception {
        inCommaLocale(() -> {
            // The screen takes the locale's comma, 123,456Hz, but the log keeps points, because a
            // comma there already splits the time from the value.
            UbDriver.diagnosticPollsGraphsLogsAndShares(module, 2, 123456, "123,456Hz", 2400500, 2400.5, "0.5,123.456\n1.0,2400.5\n");
        });
    }

    @Test
    public void aLogFileThatCannotBeOpenedLeavesPollingRunning() throws Exception {
        // Passes a log folder name and the diagnostics tab, 2; the helper does the checks.
        UbDriver.aLogFileThatCannotBeOpenedLeavesPollingRunning("DataLogs", 2);
    }

    @Test
    public void aTagWithAPercentSignIsShownAsRead() {
        // The tag is set before connecting, so it is read with the rest. The percent sign must
        // show as it stands and not be treated as a format marker.
        System.arraycopy("TANK%".getBytes(StandardCharsets.US_ASCII), 0, module.eeprom, SETTINGS + 28, 5);
        assertEquals("TANK%", text(page(connect(""), 0), R.id.TagName_EditBox));
    }

    @Test
    public void leavingDuringACalibrationStepDoesNotCrash() {
        // 1 is the calibration tab, as in page(a, 1) above.
        UbDriver.leavingDuringACalibrationStepDoesNotCrash(1);
    }
}
