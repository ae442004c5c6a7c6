/*
 * Checks the four tabs of an RTD-input module. Its settings sit from SETTINGS in the EEPROM: the
 * input type byte at +4, holding the choice's index itself, a tag at +28, and the alarm enable
 * byte at +44. putInt and getInt carry ints in thousandths of a degree Celsius. The setup leaves
 * the -200 to 850 °C Pt100 type with a 0 to 100 scale. Several tests switch the Unit button to
 * Fahrenheit and check that pages show F = C × 1.8 + 32, scale a deadband by 1.8 alone, and still
 * write Celsius.
 */
package com.galtatec.calibration7;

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

/** uB34 (and uB35, same pages): its four tabs against a stand-in module. */
@RunWith(RobolectricTestRunner.class)
public class Ub34Test {

    private Module module;

    @Before
    public void plugIn() throws Exception {
        module = attach("uB34-B");
        // Input type 1 is the Pt100 RTD at -200 to 850 °C.
        module.eeprom[SETTINGS + 4] = 1;
        module.eeprom[SETTINGS + 8] = 1;
        putInt(module, 12, 100000);
        putInt(module, 16, 0);
        putInt(module, 20, 5000);
        System.arraycopy("TANK1".getBytes(StandardCharsets.US_ASCII), 0, module.eeprom, SETTINGS + 28, 5);
    }

    @Test
    public void configurePicksTheRangeClampsTheDeadbandAndWrites() {
        ActivityMain a = connect("");
        View page = page(a, 0);
        assertEquals("Pt100 RTD, −200 to 850 °C", text(page, R.id.Input_Type_TextView));
        assertEquals("0.000", text(page, R.id.Input_Zero_Label));
        assertEquals("TANK1", text(page, R.id.TagName_EditBox));

        // Choice 0 is -100 to 200 °C, and the scale resets to it.
        pick(a, page, R.id.Input_Type_Button, 0);
        assertEquals("Pt100 RTD, −100 to 200 °C", text(page, R.id.Input_Type_TextView));
        assertEquals("-100.000", text(page, R.id.Input_Zero_Label));
        // The new span of 300 plus 10 % gives the 330 the entry is held at.
        type(page, R.id.Deadband_EditBox, "500");
        type(page, R.id.TagName_EditBox, "PUMP");
        // Leaving the deadband box clamps it to the span plus 10 %.
        assertEquals("330.000", text(page, R.id.Deadband_EditBox));
        ((Switch) page.findViewById(R.id.Alarm_Enable)).setChecked(true);
        assertEquals("Device status:  Configuration sent",
                status(a, () -> page.findViewById(R.id.Write_Config).performClick()));

        assertEquals(0, module.eeprom[SETTINGS + 4]);
        // 200 °C and -100 °C in thousandths.
        assertEquals(200000, getInt(module, 12));
        assertEquals(-100000, getInt(module, 16));
        assertEquals("PUMP", new String(module.read(SETTINGS + 28, 5), StandardCharsets.US_ASCII).trim());
        assertEquals(1, module.eeprom[SETTINGS + 44]);
        // 330 degrees in thousandths.
        assertEquals(330000, getInt(module, 52));
    }

    @Test
    public void fahrenheitShowsConvertedScalesAndWritesCelsius() {
        // A setpoint of 50 °C and a deadband of 10 °C.
        putInt(module, 48, 50000);
        putInt(module, 52, 10000);
        putTrips(module);
        ActivityMain a = connect("");
        View page = page(a, 0);
        pick(a, page, R.id.Unit_Button, 1);
        // 0 °C × 1.8 + 32 = 32 °F, and 100 °C gives 212.
        assertEquals("32.000", text(page, R.id.Input_Zero_Label));
        assertEquals("212.000", text(page, R.id.Input_Full_Label));
        // 50 × 1.8 + 32 = 122.
        assertEquals("122.000", text(page, R.id.Setpoint_EditBox));
        // The deadband is a difference: scaled, not offset.
        assertEquals("18.000", text(page, R.id.Deadband_EditBox));
        assertEquals("Device status:  Configuration sent",
                status(a, () -> page.findViewById(R.id.Write_Config).performClick()));

        // Converted back on write, each value returns to the Celsius it was read as.
        assertEquals(0, getInt(module, 16));
        assertEquals(100000, getInt(module, 12));
        assertEquals(50000, getInt(module, 48));
        assertEquals(10000, getInt(module, 52));
        // The uBTA tab's values were converted with the unit too.
        assertTripsKept(module);
        // The uBTA tab shows its high setpoint in Fahrenheit as well.
        assertEquals("212.000", text(page(a, 1), R.id.Setpoint1Hi_EditBox));
    }

    @Test
    public void anInputTypePickedInFahrenheitKeepsItsRange() {
        // Tabs 0 and 1 both carry the Unit and input type buttons; each test checks one of them.
        inputTypePickedInFahrenheit(0);
    }

    @Test
    public void anInputTypePickedInFahrenheitOnTheUbtaTabKeepsItsRange() {
        inputTypePickedInFahrenheit(1);
    }

    private void inputTypePickedInFahrenheit(int tab) {
        ActivityMain a = connect("");
        View page = page(a, tab);
        pick(a, page, R.id.Unit_Button, 1);
        pick(a, page, R.id.Input_Type_Button, 0);
        // -100 × 1.8 + 32 = -148.
        assertEquals("-148.000", text(page, R.id.Input_Zero_Label));
        assertEquals("Device status:  Configuration sent",
                status(a, () -> page.findViewById(R.id.Write_Config).performClick()));

        // Written in Celsius despite the Fahrenheit display.
        assertEquals(-100000, getInt(module, 16));
        assertEquals(200000, getInt(module, 12));
    }

    @Test
    public void offsetOutputHoldsTheLowCurrentToItsRange() {
        UbDriver.offsetOutputHoldsTheLowCurrentToItsRange(module);
    }

    @Test
    public void fahrenheitOnTheUbtaTabConvertsTheAlarmToo() {
        // A setpoint of 80 °C and a deadband of 1.5 °C.
        putInt(module, 48, 80000);
        putInt(module, 52, 1500);
        ActivityMain a = connect("");
        View page = page(a, 1);
        // The unit chosen on tab 1 also applies to tab 0.
        pick(a, page, R.id.Unit_Button, 1);
        assertEquals("Device status:  Configuration sent",
                status(a, () -> page.findViewById(R.id.Write_Config).performClick()));

        assertEquals(80000, getInt(module, 48));
        assertEquals(1500, getInt(module, 52));
        // 80 × 1.8 + 32 = 176.
        assertEquals("176.000", text(page(a, 0), R.id.Setpoint_EditBox));
    }

    @Test
    public void entriesAreHeldToTheRangeRead() {
        // The 1050 span plus 10 % extends the range by 105 on each side: -200 - 105 = -305 and 850
        // + 105 = 955.
        UbDriver.entriesAreHeldToTheRangeRead("-500", "-305.000", "2000", "955.000");
    }

    @Test
    public void carrierTabWritesTheSecondTripAlarm() {
        // -4.5 becomes -4500 thousandths.
        UbDriver.carrierTabWritesTheSecondTripAlarm(module, "-4.5", -4500);
    }

    @Test
    public void ubtaTabTakesTheRangePicked() {
        // In Fahrenheit, 1500 is (1500 - 32) / 1.8 = 815.5556 °C, written as 815556 thousandths.
        UbDriver.ubtaTabTakesTheRangePicked(module, R.id.Unit_Button, 1, "1500", 815556);
    }

    @Test
    public void calibrationStepsReportTheModulesAnswer() {
        UbDriver.calibrationStepsReportTheModulesAnswer(module, "Pt100 RTD, −200 to 850 °C");
    }

    @Test
    public void diagnosticPollsGraphsLogsAndShares() throws Exception {
        // 25500 thousandths shows as 25.50°C; a second reading of 30.25 follows, and the log drops
        // the trailing zero.
        UbDriver.diagnosticPollsGraphsLogsAndShares(module, 3, 25500, "25.50°C", 30250, 30.25, "0.5,25.5\n1.0,30.25\n");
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
            assertEquals("100,000", text(page, R.id.Input_Full_Label));
            // -50,5 is read as -50.5; the full scale was not edited and keeps 100000.
            type(page, R.id.Input_Zero_Label, "-50,5");
            type(page, R.id.TagName_EditBox, "TANK1");
            assertEquals("Device status:  Configuration sent",
                    status(a, () -> page.findViewById(R.id.Write_Config).performClick()));

            assertEquals(-50500, getInt(module, 16));
            assertEquals(100000, getInt(module, 12));
        });
    }

    @Test
    public void aCommaLocaleLogsTheTimeWithAPoint() throws Exception {
        inCommaLocale(() -> {
            // The page shows a comma, while the log keeps points.
            UbDriver.diagnosticPollsGraphsLogsAndShares(module, 3, 25500, "25,50°C", 30250, 30.25, "0.5,25.5\n1.0,30.25\n");
        });
    }

    @Test
    public void aLogFileThatCannotBeOpenedLeavesPollingRunning() throws Exception {
        UbDriver.aLogFileThatCannotBeOpenedLeavesPollingRunning("Galtatec", 3);
    }
}
