/*
 * Runs the uB37 screens in Robolectric against a module attached as "uB37-B", whose EEPROM
 * settings block is preset before every test. plugIn writes input type 1, a byte at offset 8, ints
 * at offsets 12, 16 and 20, and the tag TANK1 at offset 28. The configuration test drives the
 * first tab itself and then reads the bytes the app wrote back. The other tests pass the module
 * and this model's expected values to shared UbDriver and AppDriver routines, so they rely on the
 * same presets.
 */
package com.galtatec.accessory3;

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

/** uB37: its four tabs against a stand-in module. */
@RunWith(RobolectricTestRunner.class)
public class Ub37Test {

    private Module module;

    @Before
    public void plugIn() throws Exception {
        // A new module is attached for each test because @Before runs before every test method, so
        // no test sees EEPROM changes made by another.
        module = attach("uB37-B");
        // Input type 1 is the type K thermocouple.
        module.eeprom[SETTINGS + 4] = 1;
        module.eeprom[SETTINGS + 8] = 1;
        putInt(module, 12, 40000);
        // The ints at offsets 12 and 16 are thousandths. Offset 16 = 0 shows as "0.000" on the
        // zero label, and after type J is picked the test expects 42919 and -8095 there.
        putInt(module, 16, 0);
        putInt(module, 20, 5000);
        // The tag takes five ASCII bytes starting at offset 28, matching the five-byte read used
        // later for the written tag.
        System.arraycopy("TANK1".getBytes(StandardCharsets.US_ASCII), 0, module.eeprom, SETTINGS + 28, 5);
    }

    @Test
    public void configurePicksTheRangeClampsTheDeadbandAndWrites() {
        ActivityMain a = connect("");
        View page = page(a, 0);
        assertEquals("Type K Thermocouple", text(page, R.id.Input_Type_TextView));
        assertEquals("0.000", text(page, R.id.Input_Zero_Label));
        assertEquals("TANK1", text(page, R.id.TagName_EditBox));

        // Row 0 of the input type list is type J; picking it recomputes the zero label from the
        // new range.
        pick(a, page, R.id.Input_Type_Button, 0);
        assertEquals("Type J Thermocouple", text(page, R.id.Input_Type_TextView));
        assertEquals("-8.095", text(page, R.id.Input_Zero_Label));
        type(page, R.id.Deadband_EditBox, "500");
        // Typing the tag moves input away from the deadband box, and that is what runs the clamp
        // checked next.
        type(page, R.id.TagName_EditBox, "PUMP");
        // Leaving the deadband box clamps it to the span plus 10 %.
        assertEquals("56.115", text(page, R.id.Deadband_EditBox));
        ((Switch) page.findViewById(R.id.Alarm_Enable)).setChecked(true);
        // status runs the click and returns the footer text afterwards, so this checks the module
        // accepted the write.
        assertEquals("Device status:  Configuration sent",
                status(a, () -> page.findViewById(R.id.Write_Config).performClick()));

        assertEquals(0, module.eeprom[SETTINGS + 4]);
        assertEquals(42919, getInt(module, 12));
        assertEquals(-8095, getInt(module, 16));
        // trim() removes spaces and NUL bytes alike, so the four-letter PUMP compares equal
        // however the fifth byte is padded.
        assertEquals("PUMP", new String(module.read(SETTINGS + 28, 5), StandardCharsets.US_ASCII).trim());
        assertEquals(1, module.eeprom[SETTINGS + 44]);
        // The clamped deadband is stored in thousandths as well: 56.115 becomes 56115 at offset
        // 52, and the alarm switch sets the byte at offset 44.
        assertEquals(56115, getInt(module, 52));
    }

    @Test
    public void carrierTabWritesTheSecondTripAlarm() {
        UbDriver.carrierTabWritesTheSecondTripAlarm(module, "-4.5", -4500);
    }

    @Test
    public void ubtaTabTakesTheRangePicked() {
        UbDriver.ubtaTabTakesTheRangePicked(module, R.id.Input_Type_Button, 5, "69", 69000);
    }

    @Test
    public void calibrationStepsReportTheModulesAnswer() {
        UbDriver.calibrationStepsReportTheModulesAnswer(module, "Type K Thermocouple");
    }

    @Test
    public void diagnosticPollsGraphsLogsAndShares() throws Exception {
        UbDriver.diagnosticPollsGraphsLogsAndShares(module, 3, 123456, "12.346mV", 223456, 22.3456, "0.5,12.3456\n1.0,22.3456\n");
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        UbDriver.settingsReloadReadsTheModuleAgain(module);
    }

    @Test
    public void commaLocaleWritesTheValuesShown() throws Exception {
        UbDriver.commaLocaleWritesTheValuesShown(module, 40000, 0);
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
        UbDriver.leavingDuringACalibrationStepDoesNotCrash(2);
    }

    @Test
    public void recordingWhenTheLogCannotBeOpenedKeepsPolling() throws Exception {
        aLogFileThatCannotBeOpenedLeavesPollingRunning("Galtatec", 3);
    }
}
