/*
 * Drives the uB47's pages through the shared helpers: a thermocouple input with an alarm, and the
 * trip alarms of an attached carrier. The helpers work on the settings block at SETTINGS. plugIn
 * presets a type K input scaled 0 to 1000 °C onto 0 to 5 V, the tag OVEN1 and an enabled alarm at
 * 500 °C. The module holds temperatures in Celsius: hundredths for the input scale at 12 and 16,
 * thousandths for setpoints and deadbands. The Unit pick changes only how they are shown. Pages
 * are 0 configuration, 1 carrier (uBTA), 2 calibration and 3 diagnostics.
 */
package com.galtatec.analogoutput;

import static com.galtatec.AppDriver.*;
import static com.galtatec.UbDriver.*;
import static org.junit.Assert.assertEquals;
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

/** uB47: its four tabs against a stand-in module. */
@RunWith(RobolectricTestRunner.class)
public class Ub47Test {

    private Module module;

    @Before
    public void plugIn() throws Exception {
        module = attach("uB47-B");
        // Input type 1 is the type K thermocouple, scaled 0 to 1000 °C (hundredths) onto 0 to 5 V.
        module.eeprom[SETTINGS + 4] = 1;
        module.eeprom[SETTINGS + 8] = 1;
        // The input full is in hundredths of a degree, while the output full of 5 V at 20 is in
        // thousandths.
        putInt(module, 12, 100000);
        putInt(module, 20, 5000);
        System.arraycopy("OVEN1".getBytes(StandardCharsets.US_ASCII), 0, module.eeprom, SETTINGS + 28, 5);
        // Alarm at 500 °C with a 10 °C deadband (thousandths).
        module.eeprom[SETTINGS + 44] = 1;
        // The alarm enable byte is at +44, the setpoint at 48 and the deadband at 52.
        putInt(module, 48, 500000);
        putInt(module, 52, 10000);
    }

    @Test
    public void configureReadsClampsAndWrites() {
        ActivityMain a = connect("");
        View page = page(a, 0);
        assertEquals("Type K Thermocouple", text(page, R.id.Input_Type_TextView));
        assertEquals("1000.000", text(page, R.id.Input_Full_Label));
        assertEquals("500.000", text(page, R.id.Setpoint_EditBox));
        assertEquals("OVEN1", text(page, R.id.TagName_EditBox));
        assertTrue(((Switch) page.findViewById(R.id.Alarm_Enable)).isChecked());

        // Entries are held to the range read plus 10 %, clamped when the box is left.
        type(page, R.id.Input_Full_Label, "2000");
        type(page, R.id.Setpoint_EditBox, "650");
        type(page, R.id.TagName_EditBox, "KILN");
        // 2000 is held when focus moves to the setpoint box; 1529.200 is the type's upper edge
        // plus 10 % of its span.
        assertEquals("1529.200", text(page, R.id.Input_Full_Label));
        pick(a, page, R.id.Output_Break_Button, 1);
        assertEquals("Device status:  Configuration sent",
                status(a, () -> page.findViewById(R.id.Write_Config).performClick()));

        // The held full is stored in hundredths (152920), while setpoint 650 uses thousandths
        // (650000); the deadband, not edited, stays 10000.
        assertEquals(152920, getInt(module, 12));
        assertEquals(650000, getInt(module, 48));
        assertEquals(10000, getInt(module, 52));
        // Output break pick 1 is stored in the byte at +56.
        assertEquals(1, module.eeprom[SETTINGS + 56]);
        assertEquals("KILN", new String(module.read(SETTINGS + 28, 5), StandardCharsets.US_ASCII).trim());

        // The excitation is sent by its own Write button, and 100 lands in the single byte checked
        // at array index 0xE800.
        type(page, R.id.Excitation_EditBox, "100");
        assertEquals("Device status:  Configuration sent",
                status(a, () -> page.findViewById(R.id.Write_Excitation).performClick()));
        // The excitation current is kept at 0x1E800.
        assertEquals(100, module.eeprom[0xE800]);
    }

    @Test
    public void fahrenheitShowsConvertedValuesAndWritesCelsius() {
        putTrips(module);
        ActivityMain a = connect("");
        View page = page(a, 0);
        pick(a, page, R.id.Unit_Button, 1);
        // °F = °C × 1.8 + 32, so 1000 → 1832 and 500 → 932, while the deadband is a difference and
        // takes only the factor, 10 → 18.
        assertEquals("1832.000", text(page, R.id.Input_Full_Label));
        assertEquals("932.000", text(page, R.id.Setpoint_EditBox));
        assertEquals("18.000", text(page, R.id.Deadband_EditBox));
        type(page, R.id.Setpoint_EditBox, "1112");
        assertEquals("Device status:  Configuration sent",
                status(a, () -> page.findViewById(R.id.Write_Config).performClick()));
        // 1112 °F is (1112 − 32) / 1.8 = 600 °C, written as 600000; the full, not edited, is
        // written back in Celsius as read.
        assertEquals(100000, getInt(module, 12));
        assertEquals(600000, getInt(module, 48));
        assertEquals(10000, getInt(module, 52));
        // The uBTA tab's values follow the unit picked here: written unchanged, shown in °F.
        assertTripsKept(module);
        // Page 1 also shows °F after the unit was picked on page 0: 212.000 is 100 °C.
        assertEquals("212.000", text(page(a, 1), R.id.Setpoint1Hi_EditBox));
    }

    @Test
    public void anInputTypePickedInFahrenheitWritesItsRangeInCelsius() {
        ActivityMain a = connect("");
        View page = page(a, 0);
        pick(a, page, R.id.Unit_Button, 1);
        // Picked while in °F, the new type's range is still written in Celsius hundredths.
        pick(a, page, R.id.Input_Type_Button, 0);
        assertEquals("Device status:  Configuration sent",
                status(a, () -> page.findViewById(R.id.Write_Config).performClick()));
        // Type J: -210 to 760 °C, in hundredths.
        assertEquals(76000, getInt(module, 12));
        assertEquals(-21000, getInt(module, 16));
    }

    @Test
    public void aCurrentBelowTheOffsetRangeIsHeldToIt() {
        // +80 = 1 marks the carrier as attached, as the carrier test's switch shows.
        module.eeprom[SETTINGS + 80] = 1;
        ActivityMain a = connect("");
        View page = page(a, 1);
        pick(a, page, R.id.Output_Range_Button, 2);
        type(page, R.id.Output_Zero_Current, "1");
        type(page, R.id.Output_Full_Current, "20");
        assertEquals("Device status:  Configuration sent",
                status(a, () -> page.findViewById(R.id.Write_Config).performClick()));
        // 4 to 20 mA is 1 to 5 V less 10 %: at least 2.4 mA, 0.6 V.
        assertEquals(600, getInt(module, 24));
        // Currents are stored as volts on a 1 to 5 V scale for 4 to 20 mA, so 20 mA → 5 V → 5000,
        // and 1 mA is held at 2.4 mA, which is 2.4 / 4 = 0.6 V → 600.
        assertEquals(5000, getInt(module, 20));
    }

    @Test
    public void carrierTabWritesTheTripAlarms() {
        module.eeprom[SETTINGS + 80] = 1;
        // Trip 1's high setpoint, 300 °C in thousandths.
        putInt(module, 84, 300000);
        ActivityMain a = connect("");
        View page = page(a, 1);
        assertTrue(((Switch) page.findViewById(R.id.Carrier_Attached)).isChecked());
        assertEquals("High Alarm", text(page, R.id.Alarm1_Enable_TextView));
        assertEquals("300.000", text(page, R.id.Setpoint1Hi_EditBox));

        pick(a, page, R.id.Alarm2_Enable_Button, 2);
        pick(a, page, R.id.Output_Range_Button, 2);
        type(page, R.id.Setpoint2Lo_EditBox, "2000");
        type(page, R.id.Deadband2Lo_EditBox, "5");
        ((Switch) page.findViewById(R.id.Alarm2_Break)).setChecked(true);
        assertEquals("Device status:  Configuration sent",
                status(a, () -> page.findViewById(R.id.Write_Config).performClick()));

        // The two picks and the break switch are written as the bytes at +81, +100 and +102.
        assertEquals(2, module.eeprom[SETTINGS + 81]);
        assertEquals(3, module.eeprom[SETTINGS + 100]);
        assertEquals(1, module.eeprom[SETTINGS + 102]);
        // Held to the range read plus 10 %.
        assertEquals(1529200, getInt(module, 108));
        // Deadband 5 becomes 5000 in thousandths, and trip 1 at 84, not edited, keeps 300000.
        assertEquals(5000, getInt(module, 116));
        assertEquals(300000, getInt(module, 84));
    }

    @Test
    public void carrierTabReadsTripAlarmsInFahrenheit() {
        // Trip 1 is set at 300 °C with a 10 °C deadband, and the configuration alarm at 80 °C with
        // a 1.5 deadband.
        module.eeprom[SETTINGS + 80] = 3;
        putInt(module, 84, 300000);
        putInt(module, 92, 10000);
        putInt(module, 48, 80000);
        putInt(module, 52, 1500);
        ActivityMain a = connect("");
        View page = page(a, 1);
        pick(a, page, R.id.Unit_Button, 1);
        // 300 °C × 1.8 + 32 = 572 °F.
        assertEquals("572.000", text(page, R.id.Setpoint1Hi_EditBox));
        // The Configuration tab's alarm (80 °C, deadband 1.5) follows the unit picked here.
        assertEquals("Device status:  Configuration sent",
                status(a, () -> page.findViewById(R.id.Write_Config).performClick()));
        // Writing while in °F gives back the Celsius values exactly, and page 0 shows 80 °C as 176
        // °F.
        assertEquals(80000, getInt(module, 48));
        assertEquals(1500, getInt(module, 52));
        assertEquals("176.000", text(page(a, 0), R.id.Setpoint_EditBox));
        // Reading again while in °F refills the trip fields converted, including the 10 °C
        // deadband as 18.
        assertEquals("Device status:  Configuration read",
                status(a, () -> page.findViewById(R.id.Read_Config).performClick()));
        assertEquals("572.000", text(page, R.id.Setpoint1Hi_EditBox));
        assertEquals("18.000", text(page, R.id.Deadband1Hi_EditBox));
        assertEquals("Device status:  Configuration sent",
                status(a, () -> page.findViewById(R.id.Write_Config).performClick()));
        // A second write after the read leaves the trip values where they started, so °F round
        // trips do not move them.
        assertEquals(300000, getInt(module, 84));
        assertEquals(10000, getInt(module, 92));
    }

    @Test
    public void ubtaTabTakesTheRangePicked() {
        UbDriver.ubtaTabTakesTheRangePicked(module, R.id.Unit_Button, 1, "2000", 1093333);
    }

    @Test
    public void calibrationStepsReportTheModulesAnswer() {
        ActivityMain a = connect("");
        View page = page(a, 2);
        // The calibration page names the input type read from the module.
        assertEquals("Type K Thermocouple", text(page, R.id.CalInputType));
        assertTrue(text(page, R.id.Cal_Input_Full_TextView).contains("52.410 millivolts"));
        for (int button : new int[] {R.id.Cal_Input_Zero, R.id.Cal_Input_Full, R.id.Cal_Output_Zero, R.id.Cal_Output_Full}) {
            assertEquals("Device status:  Calibration successful",
                    status(a, () -> page.findViewById(button).performClick()));
        }
        // The last step, output full, went to output 0.
        assertEquals(0, module.calibratedOutput);
        module.failCalibration = true;
        assertEquals("Device status:  Calibration failed",
                status(a, () -> page.findViewById(R.id.Cal_Input_Full).performClick()));
        AppDriver.tap(page.findViewById(R.id.coarsePositive));
        assertEquals(25, ((SeekBar) page.findViewById(R.id.OutputSlider)).getProgress());
        // The level reaches the module asynchronously, so the test waits for it; the slider drives
        // channel 1.
        waitFor(() -> module.outputLevel == 25);
        assertEquals(25, module.outputLevel);
        assertEquals(1, module.outputChannel);
    }

    @Test
    public void diagnosticPollsGraphsLogsAndShares() throws Exception {
        // Page 3 shows 345670 thousandths as 345.67°C, and the log holds the two readings as rows
        // half a second apart.
        UbDriver.diagnosticPollsGraphsLogsAndShares(module, 3, 345670, "345.67°C", 412500, 412.5, "0.5,345.67\n1.0,412.5\n");
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        UbDriver.settingsReloadReadsTheModuleAgain(module);
    }
}
