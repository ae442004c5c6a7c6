/*
 * Runs the shared uB page checks from UbDriver against a uB31-B module, and checks the
 * configuration tab's own write here. plugIn fills the module's settings block before each test,
 * so every connect reads input type 3, full 8.000, zero -2.000 and tag TANK1. The tabs are indexed
 * 0 configuration, 1 carrier, 2 calibration and 3 diagnostic.
 */
package com.galtatec.accessory;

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

/** uB31 (and uB41, same pages): its four tabs against a stand-in module. */
@RunWith(RobolectricTestRunner.class)
public class Ub31Test {

    private Module module;

    @Before
    public void plugIn() throws Exception {
        // These bytes are set before any test connects, so the first configuration read finds
        // them.
        module = attach("uB31-B");
        // Input type 3 is the ±10 V range.
        module.eeprom[SETTINGS + 4] = 3;
        module.eeprom[SETTINGS + 8] = 1;
        // Full and zero are kept in thousandths: 8000 and -2000 show as 8.000 and -2.000.
        putInt(module, 12, 8000);
        putInt(module, 16, -2000);
        putInt(module, 20, 5000);
        // Five ASCII bytes with no terminator, shown on the page as TANK1.
        System.arraycopy("TANK1".getBytes(StandardCharsets.US_ASCII), 0, module.eeprom, SETTINGS + 28, 5);
    }

    @Test
    public void configurePicksTheRangeClampsTheDeadbandAndWrites() {
        ActivityMain a = connect("");
        View page = page(a, 0);
        assertEquals("±10 V", text(page, R.id.Input_Type_TextView));
        assertEquals("-2.000", text(page, R.id.Input_Zero_Label));
        assertEquals("TANK1", text(page, R.id.TagName_EditBox));

        // Entry 4 is ±5 V; the zero box follows to -5.000, and full becomes 5.000, written below
        // as 5000.
        pick(a, page, R.id.Input_Type_Button, 4);
        assertEquals("±5 V", text(page, R.id.Input_Type_TextView));
        assertEquals("-5.000", text(page, R.id.Input_Zero_Label));
        // 500 is far above the limit: span 5 - (-5) = 10, plus a tenth, gives 11.000 once typing
        // the tag takes the focus away.
        type(page, R.id.Deadband_EditBox, "500");
        type(page, R.id.TagName_EditBox, "PUMP");
        // Leaving the deadband box clamps it to the span plus 10 %.
        assertEquals("11.000", text(page, R.id.Deadband_EditBox));
        ((Switch) page.findViewById(R.id.Alarm_Enable)).setChecked(true);
        assertEquals("Device status:  Configuration sent",
                status(a, () -> page.findViewById(R.id.Write_Config).performClick()));

        // Offset 4 holds the type index, 44 the alarm enable as 1, and 52 the deadband in
        // thousandths.
        assertEquals(4, module.eeprom[SETTINGS + 4]);
        assertEquals(5000, getInt(module, 12));
        assertEquals(-5000, getInt(module, 16));
        assertEquals("PUMP", new String(module.read(SETTINGS + 28, 5), StandardCharsets.US_ASCII).trim());
        assertEquals(1, module.eeprom[SETTINGS + 44]);
        assertEquals(11000, getInt(module, 52));
    }

    @Test
    public void entriesAreHeldToTheRangeRead() {
        // The ±10 V range read is widened by 2, a tenth of its 20 V span, so -30 is held to
        // -12.000 and 50 to 12.000.
        UbDriver.entriesAreHeldToTheRangeRead("-30", "-12.000", "50", "12.000");
    }

    @Test
    public void carrierTabWritesTheSecondTripAlarm() {
        // -4.5 typed is stored as -4500 thousandths.
        UbDriver.carrierTabWritesTheSecondTripAlarm(module, "-4.5", -4500);
    }

    @Test
    public void ubtaTabTakesTheRangePicked() {
        // After entry 0 is picked, 50 goes out as 50000 rather than being held to the 12 edge of
        // the ±10 V range.
        UbDriver.ubtaTabTakesTheRangePicked(module, R.id.Input_Type_Button, 0, "50", 50000);
    }

    @Test
    public void calibrationStepsReportTheModulesAnswer() {
        UbDriver.calibrationStepsReportTheModulesAnswer(module, "±10 V");
    }

    @Test
    public void diagnosticPollsGraphsLogsAndShares() throws Exception {
        // Raw readings are thousandths, so 7500 shows as 7.500V, and 9250 gives the graph a peak
        // of 9.25.
        UbDriver.diagnosticPollsGraphsLogsAndShares(module, 3, 7500, "7.500V", 9250, 9.25, "0.5,7.5\n1.0,9.25\n");
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        UbDriver.settingsReloadReadsTheModuleAgain(module);
    }

    @Test
    public void commaLocaleWritesTheValuesShown() throws Exception {
        // 8000 and -2000 are the full and zero from plugIn; a comma-decimal write must leave them
        // as they are.
        UbDriver.commaLocaleWritesTheValuesShown(module, 8000, -2000);
    }

    @Test
    public void readAfterTheCarrierIsRemovedWritesNoTripAlarm() {
        UbDriver.readAfterTheCarrierIsRemovedWritesNoTripAlarm(module);
    }

    @Test
    public void offsetOutputHoldsTheLowCurrentToItsRange() {
        UbDriver.offsetOutputHoldsTheLowCurrentToItsRange(module);
    }

    @Test
    public void calibrationSliderSendsItsLastPosition() {
        UbDriver.calibrationSliderSendsItsLastPosition(module);
    }

    @Test
    public void leavingDuringACalibrationStepDoesNotCrash() {
        // Tab 2 is calibration, where the input zero step is pressed.
        UbDriver.leavingDuringACalibrationStepDoesNotCrash(2);
    }

    @Test
    public void commaLocaleLogsPointDecimals() throws Exception {
        // The meter follows the locale with 7,500V, while the shared log keeps the same point
        // decimals as the point-locale test.
        inCommaLocale(() -> UbDriver.diagnosticPollsGraphsLogsAndShares(module, 3, 7500, "7,500V", 9250, 9.25, "0.5,7.5\n1.0,9.25\n"));
    }

    @Test
    public void recordingWhenTheLogCannotBeOpenedKeepsPolling() throws Exception {
        // Tab 3 is the diagnostic page; unwritableLog blocks the Galtatec folder first.
        aLogFileThatCannotBeOpenedLeavesPollingRunning("Galtatec", 3);
    }
}
