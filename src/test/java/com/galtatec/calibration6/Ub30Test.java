/*
 * Checks the four tabs of a millivolt-input module, with most tests handing this module's own
 * values to shared helpers. Its settings start at SETTINGS in the EEPROM: the input type byte at
 * +4, a five-byte ASCII tag at +28 and the alarm enable byte at +44. putInt and getInt carry ints
 * in thousandths, with the full scale at 12, the zero at 16 and the deadband at 52. The input type
 * is stored with an offset that depends on the firmware: plus 5 on the setup's firmware and plus 6
 * on the other one tested.
 */
package com.galtatec.calibration6;

import static com.galtatec.AppDriver.*;
import static com.galtatec.UbDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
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

/** uB30 (and uB40, same pages): its four tabs against a stand-in module. */
@RunWith(RobolectricTestRunner.class)
public class Ub30Test {

    private Module module;

    @Before
    public void plugIn() throws Exception {
        module = attach("uB30-B");
        // On 9300-270 firmware the input type is stored plus 5: 7 is the ±100 mV range.
        module.eeprom[SETTINGS + 4] = 7;
        module.eeprom[SETTINGS + 8] = 1;
        putInt(module, 12, 80000);
        putInt(module, 16, -20000);
        putInt(module, 20, 5000);
        // Five bytes with no terminator, so the tag fills the field exactly.
        System.arraycopy("TANK1".getBytes(StandardCharsets.US_ASCII), 0, module.eeprom, SETTINGS + 28, 5);
    }

    @Test
    public void configurePicksTheRangeClampsTheDeadbandAndWrites() {
        ActivityMain a = connect("");
        View page = page(a, 0);
        assertEquals("±100 mV", text(page, R.id.Input_Type_TextView));
        // -20000 thousandths, shown with three decimals.
        assertEquals("-20.000", text(page, R.id.Input_Zero_Label));
        assertEquals("TANK1", text(page, R.id.TagName_EditBox));

        // Choice 1 is ±50 mV, and picking a range resets the scale to that range's edges.
        pick(a, page, R.id.Input_Type_Button, 1);
        assertEquals("±50 mV", text(page, R.id.Input_Type_TextView));
        assertEquals("-50.000", text(page, R.id.Input_Zero_Label));
        // The ±50 mV span is 100, and adding 10 % gives 110, well below the 500 typed.
        type(page, R.id.Deadband_EditBox, "500");
        type(page, R.id.TagName_EditBox, "PUMP");
        // Leaving the deadband box clamps it to the span plus 10 %.
        assertEquals("110.000", text(page, R.id.Deadband_EditBox));
        ((Switch) page.findViewById(R.id.Alarm_Enable)).setChecked(true);
        assertEquals("Device status:  Configuration sent",
                status(a, () -> page.findViewById(R.id.Write_Config).performClick()));

        // Index 1 plus 5.
        assertEquals(6, module.eeprom[SETTINGS + 4]);
        assertEquals(50000, getInt(module, 12));
        assertEquals(-50000, getInt(module, 16));
        // trim drops the one byte of the five that PUMP leaves unfilled, if it is a space or a
        // zero.
        assertEquals("PUMP", new String(module.read(SETTINGS + 28, 5), StandardCharsets.US_ASCII).trim());
        assertEquals(1, module.eeprom[SETTINGS + 44]);
        assertEquals(110000, getInt(module, 52));
    }

    @Test
    public void otherFirmwareStoresTheInputTypePlusSix() {
        module.firmware = "9300-265B";
        // 8 minus 6 is index 2, the same ±100 mV that 7 gives on the setup's firmware.
        module.eeprom[SETTINGS + 4] = 8;
        ActivityMain a = connect("");
        View page = page(a, 0);
        assertEquals("±100 mV", text(page, R.id.Input_Type_TextView));
        pick(a, page, R.id.Input_Type_Button, 0);
        assertEquals("Device status:  Configuration sent",
                status(a, () -> page.findViewById(R.id.Write_Config).performClick()));
        // Index 0 plus 6.
        assertEquals(6, module.eeprom[SETTINGS + 4]);
    }

    @Test
    public void carrierTabWritesTheSecondTripAlarm() {
        // -4.5 is written as -4500 thousandths.
        UbDriver.carrierTabWritesTheSecondTripAlarm(module, "-4.5", -4500);
    }

    @Test
    public void ubtaTabTakesTheRangePicked() {
        // 5 is the ±10 mV range on 9300-270 firmware.
        module.eeprom[SETTINGS + 4] = 5;
        // The helper picks choice 2, ±100 mV, so 100 fits and is written as 100000.
        UbDriver.ubtaTabTakesTheRangePicked(module, R.id.Input_Type_Button, 2, "100", 100000);
    }

    @Test
    public void offsetOutputHoldsTheLowCurrentToItsRange() {
        UbDriver.offsetOutputHoldsTheLowCurrentToItsRange(module);
    }

    @Test
    public void leavingDuringACalibrationStepDoesNotCrash() {
        UbDriver.leavingDuringACalibrationStepDoesNotCrash(2);
    }

    @Test
    public void calibrationStepsReportTheModulesAnswer() {
        UbDriver.calibrationStepsReportTheModulesAnswer(module, "±100 mV");
    }

    @Test
    public void diagnosticPollsGraphsLogsAndShares() throws Exception {
        // 123456 ten-thousandths is 12.3456 mV, shown to three decimals; a second reading of
        // 22.3456 follows in the graph and the log.
        UbDriver.diagnosticPollsGraphsLogsAndShares(module, 3, 123456, "12.346mV", 223456, 22.3456, "0.5,12.3456\n1.0,22.3456\n");
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        UbDriver.settingsReloadReadsTheModuleAgain(module);
    }

    @Test
    public void aCommaLocaleWritesTheScaleAsShown() throws Exception {
        inCommaLocale(() -> {
            ActivityMain a = connect("");
            View page = page(a, 0);
            assertEquals("-20,000", text(page, R.id.Input_Zero_Label));
            type(page, R.id.Input_Full_Label, "50,5");
            type(page, R.id.TagName_EditBox, "TANK1");
            assertEquals("Device status:  Configuration sent",
                    status(a, () -> page.findViewById(R.id.Write_Config).performClick()));

            // 50,5 is read as 50.5 mV; the zero was not edited and keeps -20000.
            assertEquals(50500, getInt(module, 12));
            assertEquals(-20000, getInt(module, 16));
        });
    }

    @Test
    public void aCommaLocaleLogsTheTimeWithAPoint() throws Exception {
        inCommaLocale(() -> {
            // Same readings: the page uses the comma, while the log keeps points.
            UbDriver.diagnosticPollsGraphsLogsAndShares(module, 3, 123456, "12,346mV", 223456, 22.3456, "0.5,12.3456\n1.0,22.3456\n");
        });
    }

    @Test
    public void aLogFileThatCannotBeOpenedLeavesPollingRunning() throws Exception {
        UbDriver.aLogFileThatCannotBeOpenedLeavesPollingRunning("Galtatec", 3);
    }
}
