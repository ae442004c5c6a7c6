/*
 * Drives the app's pages for a TT351 and checks the little-endian bytes it leaves in the attached
 * module's eeprom, which the eeprom buffer views in place. Pages are picked by index: 0
 * configuration, 1 bridge, 2 scaling and table, 3 calibration, 4 diagnostics, 5 shunt calibration
 * and 6 load-cell calibration. Many entries and picks write as soon as they are made, without a
 * Write click, so the assertions follow them directly. Tests that set a comma-decimal locale rely
 * on restoreLocale to put the saved default back, and the scaling tests start from the bridge
 * values set by tenVoltsAtTwoMillivoltsAVolt.
 */
package com.galtatec.agility2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.AppDriver;
import com.galtatec.UbDriver;
import com.galtatec.module.Module;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * TT351 (package agility2): configuration, bridge setup, scaling, calibration, diagnostics, shunt
 * and load-cell calibration, and reload. The module keeps the general block at 0x30, the bridge
 * block at 0x40, the scale at 0xA0 and the table at 0xD0, in thousandths.
 */
@RunWith(RobolectricTestRunner.class)
public class Tt351Test {

    private final Module module = Module.attach("TT351-0700");
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);
    /**
     * Read when each test's instance is built, before any test changes the default, so
     * restoreLocale can put it back.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void configureWritesTheCurrentOutputAndDisablesTheVoltageOutput() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("0 to 5 V", AppDriver.text(main, 0, R.id.vOUT_Range_TextView));

        // Picking range 1 writes at once; no Write click comes before the checks.
        AppDriver.pick(main, 0, R.id.iOUT_Range_Button, 1);

        assertEquals(1, module.eeprom[0x34]);
        assertEquals(4, module.eeprom[0x35]);
        // 4 to 20 mA in 1/2000 steps
        assertEquals(40000, eeprom.getInt(0xA8));
        // The low end, 4 mA × 2000 = 8000, sits after the high end at 0xA8.
        assertEquals(8000, eeprom.getInt(0xAC));
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
        // Reading back confirms the voltage output now reads as Disabled alongside the new current
        // range.
        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("4 to 20 mA", AppDriver.text(main, 0, R.id.iOUT_Range_TextView));
        assertEquals("Disabled", AppDriver.text(main, 0, R.id.vOUT_Range_TextView));
    }

    @Test
    public void bridgeSetupWritesTheBridge() {
        // 0x32 is set first to show that the bridge edits leave this neighbouring byte as it was.
        module.eeprom[0x32] = 2;
        ActivityMain main = AppDriver.connect().get();
        AppDriver.pick(main, 1, R.id.Bridge_Type_Button, 1);
        AppDriver.pick(main, 1, R.id.Exc_Type_Button, 1);
        AppDriver.enter(main, 1, R.id.GRO_Label, "2.5");
        AppDriver.enter(main, 1, R.id.Gauge_Factor_Label, "2.05");

        // Each pick and entry was written as it was made: bridge type at 0x40, excitation type at
        // 0x33, and the ratio and gauge factor in thousandths at 0x42 and 0x52.
        assertEquals(1, module.eeprom[0x40]);
        assertEquals(1, module.eeprom[0x33]);
        assertEquals(2, module.eeprom[0x32]);
        assertEquals(2500, eeprom.getInt(0x42));
        assertEquals(2050, eeprom.getInt(0x52));
        assertEquals("External", AppDriver.text(main, 1, R.id.Exc_Type_TextView));
        assertEquals("Quarter Bridge I", AppDriver.text(main, 1, R.id.Bridge_Type_TextView));
    }

    @Test
    public void anExcitationAbove11VoltsIsHeldAtIt() {
        ActivityMain main = AppDriver.connect().get();
        AppDriver.enter(main, 1, R.id.Volt_Exc_Label, "12");

        // 12 is held at the 11 V limit both on screen and in the int at 0x46.
        assertEquals("11.000", AppDriver.text(main, 1, R.id.Volt_Exc_Label));
        assertEquals(11000, eeprom.getInt(0x46));
    }

    @Test
    public void scalingWritesTheInputAndOutputScale() {
        // 2 mV/V at 10 V excitation gives an input range of 2 × 10 = ±20 mV.
        tenVoltsAtTwoMillivoltsAVolt();
        // The test never enters a value for 0xA4, so this one must come back unchanged after the
        // write.
        eeprom.putInt(0xA4, -7777);
        ActivityMain main = AppDriver.connect().get();
        assertEquals("±20.000 mV", AppDriver.text(main, 2, R.id.InputRange));

        AppDriver.enter(main, 2, R.id.Input_Full_Label, "15.5");
        AppDriver.enter(main, 2, R.id.Output_Full_Label, "4.5");
        AppDriver.click(main, 2, R.id.Write_Config);

        assertEquals(15500, eeprom.getInt(0xA0));
        // The output full of 4.5 mA is stored in 1/2000 mA: 4.5 × 2000 = 9000.
        assertEquals(9000, eeprom.getInt(0xB0));
        assertEquals(-7777, eeprom.getInt(0xA4));
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
        // Only the module changes here, so -12.000 after the read shows Read_Config refills the
        // zero from the module.
        eeprom.putInt(0xA4, -12000);
        AppDriver.click(main, 2, R.id.Read_Config);
        assertEquals("-12.000", AppDriver.text(main, 2, R.id.Input_Zero_Label));
    }

    @Test
    public void aScaleBeyondTheBridgeRangeIsHeldAtItsEdge() {
        tenVoltsAtTwoMillivoltsAVolt();
        ActivityMain main = AppDriver.connect().get();
        AppDriver.enter(main, 2, R.id.Input_Full_Label, "30");

        // This scale stops at the ±20 mV bridge range itself, with no 10 % margin, and the held
        // value is written without a Write click.
        assertEquals("20.000", AppDriver.text(main, 2, R.id.Input_Full_Label));
        assertEquals(20000, eeprom.getInt(0xA0));
    }

    @Test
    public void aReadOfAWiderBridgeTakesItsRange() {
        tenVoltsAtTwoMillivoltsAVolt();
        ActivityMain main = AppDriver.connect().get();
        // The ratio is raised to 3 mV/V in the module after connecting, so after the read the
        // range is 3 × 10 = ±30 mV and 25 is kept instead of being held at 20.
        eeprom.putInt(0x42, 3000);
        AppDriver.click(main, 2, R.id.Read_Config);
        AppDriver.enter(main, 2, R.id.Input_Full_Label, "25");

        assertEquals(25000, eeprom.getInt(0xA0));
    }

    @Test
    public void aCommaLocaleKeepsTheBridgeValuesNotEdited() {
        // The gauge factor is preset so the test can show that an entry in another field leaves it
        // at 2050.
        eeprom.putInt(0x52, 2050);
        Locale.setDefault(Locale.GERMANY);
        ActivityMain main = AppDriver.connect().get();
        // The ratio is typed with a comma decimal and must be read as 2.5.
        AppDriver.enter(main, 1, R.id.GRO_Label, "2,5");

        assertEquals(2500, eeprom.getInt(0x42));
        assertEquals(2050, eeprom.getInt(0x52));
    }

    @Test
    public void aCommaLocaleKeepsTheScaleNotEdited() {
        tenVoltsAtTwoMillivoltsAVolt();
        // The input full is preset and left alone; only the output full is typed, with a comma.
        eeprom.putInt(0xA0, 15500);
        Locale.setDefault(Locale.GERMANY);
        ActivityMain main = AppDriver.connect().get();
        AppDriver.enter(main, 2, R.id.Output_Full_Label, "4,5");
        AppDriver.click(main, 2, R.id.Write_Config);

        // 15500 survives a write under the German locale, and 4,5 mA becomes 9000 in 1/2000 mA.
        assertEquals(15500, eeprom.getInt(0xA0));
        assertEquals(9000, eeprom.getInt(0xB0));
    }

    @Test
    public void scalingWritesTheTable() {
        // The byte at 0x3D and the first table int are preset to show that the table write keeps
        // what was not edited.
        module.eeprom[0x3D] = 5;
        eeprom.putInt(0xD0, 8013);
        ActivityMain main = AppDriver.connect().get();
        AppDriver.enter(main, 2, R.id.Temp_BP2, "1.5");
        AppDriver.enter(main, 2, R.id.Res_BP2, "2.25");
        AppDriver.click(main, 2, R.id.Write_Table);

        // Breakpoints are pairs of ints 8 bytes apart from 0xD0, so BP2 lies at 0xD8 and 0xDC, and
        // BP3 starts at 0xE0.
        assertEquals(1500, eeprom.getInt(0xD8));
        assertEquals(2250, eeprom.getInt(0xDC));
        assertEquals(8013, eeprom.getInt(0xD0));
        assertEquals(5, module.eeprom[0x3D]);
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
        // Only the module's 0xE0 changes after the write, so 3.000 on screen proves Read_Table
        // reloads from it.
        eeprom.putInt(0xE0, 3000);
        AppDriver.click(main, 2, R.id.Read_Table);
        assertEquals("3.000", AppDriver.text(main, 2, R.id.Temp_BP3));
    }

    @Test
    public void calibrationStepsReportTheModulesAnswer() {
        // An input of 13661 is shown in hundred-thousandths as the divider ratio 0.13661.
        module.inputs.putInt(0, 13661);
        ActivityMain main = AppDriver.connect().get();
        assertEquals("0.13661", AppDriver.text(main, 3, R.id.DivRatio));

        AppDriver.enter(main, 3, R.id.Min_Vex_Label, "4.5");
        AppDriver.click(main, 3, R.id.Cal_Vexc_Min);
        // The entered 4.5 is shown back with four decimals once the calibration step is sent.
        assertEquals("4.5000", AppDriver.text(main, 3, R.id.Min_Vex_Label));
        assertTrue(AppDriver.footer(main).endsWith("Write successful"));
        // Register 2 gets the minimum excitation in hundred-thousandths, most significant byte first.
        assertEquals(2, module.calibratedInput[0]);
        assertEquals(450000, java.nio.ByteBuffer.wrap(module.calibratedInput, 1, 4).getInt());
        AppDriver.click(main, 3, R.id.Cal_Output_Full);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));
        // The slider's position, moved by its coarse and fine buttons, drives output 0 as it is.
        AppDriver.tap(AppDriver.on(main, 3, R.id.coarsePositive));
        // One coarse step up and one fine step down leave the level at 24.
        AppDriver.tap(AppDriver.on(main, 3, R.id.fineNegative));
        assertEquals(0, module.outputChannel);
        assertEquals(24, module.outputLevel);

        // With failure set, the excitation step reports a failed write and the output step a
        // failed calibration, each in its own wording.
        module.failCalibration = true;
        AppDriver.click(main, 3, R.id.Cal_Vexc_Min);
        assertTrue(AppDriver.footer(main).endsWith("Write failed"));
        AppDriver.click(main, 3, R.id.Cal_Output_Full);
        assertTrue(AppDriver.footer(main).endsWith("Calibration failed"));
    }

    @Test
    public void anExcitationLimitStillBeingTypedIsCalibratedAsTyped() {
        ActivityMain main = AppDriver.connect().get();
        // Focus stays in the box and no focus change follows setText, so the click must take the
        // text as it stands.
        TextView min = (TextView) AppDriver.on(main, 3, R.id.Min_Vex_Label);
        min.requestFocus();
        min.setText("4.1");
        AppDriver.click(main, 3, R.id.Cal_Vexc_Min);

        assertEquals(2, module.calibratedInput[0]);
        // 4.1 V in hundred-thousandths is 410000, read big-endian because a freshly wrapped
        // ByteBuffer defaults to that order.
        assertEquals(410000, ByteBuffer.wrap(module.calibratedInput, 1, 4).getInt());
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        // 12345 in thousandths of a millivolt shows as 12.345mV.
        module.inputs.putInt(0, 12345);
        ActivityMain main = AppDriver.connect().get();

        assertEquals("12.345mV", AppDriver.poll(main, 4, 600));
        String log = AppDriver.recordAndShare(main, 4);
        assertTrue(log, log.startsWith("0.5,12.345\n1.0,12.345\n"));
    }

    @Test
    public void aCommaLocaleLogsWithADecimalPoint() throws Exception {
        AppDriver.shareableStorage();
        module.inputs.putInt(0, 12345);
        // Under a comma-decimal locale the log must still use a point, which keeps the comma free
        // to separate time and reading.
        Locale.setDefault(Locale.GERMANY);
        ActivityMain main = AppDriver.connect().get();

        String log = AppDriver.recordAndShare(main, 4);
        assertTrue(log, log.startsWith("0.5,12.345\n1.0,12.345\n"));
    }

    @Test
    public void aRecordingLeftAndTakenUpAgainGoesToANewLog() throws Exception {
        AppDriver.shareableStorage();
        module.inputs.putInt(0, 12345);
        ActivityController<ActivityMain> controller = AppDriver.connect();
        ActivityMain main = controller.get();
        // The indicator pick and the record box are set before polling starts every 500 ms.
        AppDriver.pick(main, 4, R.id.Indicator_Button, 1);
        AppDriver.click(main, 4, R.id.record);
        ((TextView) AppDriver.on(main, 4, R.id.pollFreq)).setText("500");
        AppDriver.click(main, 4, R.id.Start_Polling);
        AppDriver.idle(600);
        // The user leaves the screen, comes back and starts again.
        controller.pause().resume();
        // A new reading after the return lets the log show a row taken after resuming.
        module.inputs.putInt(0, 23456);
        AppDriver.click(main, 4, R.id.Start_Polling);
        AppDriver.idle(600);
        // The second click on Start_Polling stops the polling before the data is cleared.
        AppDriver.click(main, 4, R.id.Start_Polling);
        AppDriver.click(main, 4, R.id.Clear_Data);

        String log = UbDriver.sharedLog(main, AppDriver.page(main, 4));
        // 23456 appears as ,23.456 in a row, so the recording picked up again after the pause and
        // resume.
        assertTrue(log, log.contains(",23.456\n"));
    }

    @Test
    public void aLogFileThatCannotBeOpenedStopsTheRecordingNotTheApp() throws Exception {
        // Records on page 4 for 600 ms without a log file it can open.
        ActivityMain main = AppDriver.recordWithoutALog("Galtatec", 4, 600);
        // The indicator list covers the page, which pauses it; then polling again.
        AppDriver.pick(main, 4, R.id.Indicator_Button, 1);
        AppDriver.click(main, 4, R.id.Start_Polling);
        AppDriver.idle(600);
        // The failed log must leave the record box unticked while polling runs again.
        assertFalse(((CheckBox) AppDriver.on(main, 4, R.id.record)).isChecked());
    }

    @Test
    public void shuntCalibrationGivesTheShuntForTheStrain() {
        // quarter bridge I, 350 ohms, gauge factor 2
        module.eeprom[0x40] = 1;
        // 350 Ω in thousandths at 0x4A and gauge factor 2.000 at 0x52.
        eeprom.putInt(0x4A, 350000).putInt(0x52, 2000);
        ActivityMain main = AppDriver.connect().get();
        AppDriver.enter(main, 5, R.id.Sim_Strain_Label, "1000");
        AppDriver.click(main, 5, R.id.Calc_Shunt_Res);

        // The shunt is R / (GF × strain) − R: 350 / (2 × 0.001) − 350 = 175000 − 350 = 174650 Ω,
        // with 1000 taken as microstrain.
        assertEquals("174650.000", AppDriver.text(main, 5, R.id.Shunt_Res_Label));
        AppDriver.enter(main, 5, R.id.SW_Gain_Label, "1.25");
        // Entering the gain writes it at 0x5A in thousandths.
        assertEquals(1250, eeprom.getInt(0x5A));
    }

    @Test
    public void loadCellCalibrationSetsTheGainFromTheReferenceLoad() {
        module.eeprom[0x31] = 1;
        // The measured load of 80000 reads as 80 in thousandths, so the gain is 100 / 80 = 1.25.
        module.inputs.putInt(0, 80000);
        ActivityMain main = AppDriver.connect().get();
        AppDriver.enter(main, 6, R.id.Ref_Load_Label, "100");
        AppDriver.click(main, 6, R.id.Meas_Load);
        AppDriver.click(main, 6, R.id.Calc_Gain);

        assertEquals("1.250", AppDriver.text(main, 6, R.id.SW_Gain_Label));
        // The user leaves the gain field, which writes it.
        View gain = AppDriver.on(main, 6, R.id.SW_Gain_Label);
        gain.requestFocus();
        // The gain is written only once focus leaves the box, which this request and clear bring
        // about.
        gain.clearFocus();
        assertEquals(1250, eeprom.getInt(0x5A));
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        // Input type byte 1 shows as Millivolt before the reload.
        module.eeprom[0x31] = 1;
        ActivityController<ActivityMain> main = AppDriver.connect();
        assertEquals("Millivolt", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
        AppDriver.restoreDefaults(main);

        // After restoreDefaults the input type shows Bridge, no longer the Millivolt set before
        // connecting.
        assertEquals("Bridge", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
    }

    private void tenVoltsAtTwoMillivoltsAVolt() {
        // The bridge ratio at 0x42 is in thousandths of mV/V and the excitation at 0x46 in
        // thousandths of a volt; together they give ±20 mV.
        eeprom.putInt(0x42, 2000).putInt(0x46, 10000);
    }
}
