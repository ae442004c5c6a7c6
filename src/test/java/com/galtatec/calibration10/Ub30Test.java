/*
 * Drives the app through AppDriver against a simulated uBSP carrying a uB30, then checks the uB
 * settings block and what the screen shows. Each test starts from a ±50 mV input with full scale
 * 50.000 and zero −50.000 mV, then configures on tab 0, calibrates on tab 1 or polls and logs on
 * tab 2. Scales are kept in thousandths, little-endian. The input-type byte sits a fixed amount
 * above the app's list index, and that amount depends on the firmware. The tag begins 28 bytes
 * into the block, and fields the user never edits must go back as read.
 */
package com.galtatec.calibration10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galtatec.AppDriver;
import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityConnect;
import com.galtatec.acromagconfigapp.ActivityDeviceList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.module.Module;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** uBSP with a uB30 (package calibration10): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Ub30Test {

    /**
     * Attaches a simulated uBSP-uB30; its eeprom array backs the settings view below, so writes by
     * the app show there directly.
     */
    private final Module module = Module.attach("uBSP-uB30");
    /** The uB module's settings, read and written at 0x1F400. */
    private final ByteBuffer settings = ByteBuffer.wrap(module.eeprom, 0xF400, 200).slice().order(ByteOrder.LITTLE_ENDIAN);

    /**
     * Byte 4 is the input type; ints 12 and 16 are full and zero scale in thousandths, so 50000
     * and −50000 are ±50.000 mV.
     */
    @Before
    public void fiftyMillivoltInput() {
        // Its 9300-270 firmware keeps the input type 5 above the app's list index.
        settings.put(4, (byte) 6).putInt(12, 50000).putInt(16, -50000);
    }

    @Test
    public void configureWritesWhatWasEntered() {
        ActivityMain main = AppDriver.connect().get();
        // Type byte 6 minus 5 is list index 1, shown as ±50 mV.
        assertEquals("±50 mV", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("50.000", AppDriver.text(main, 0, R.id.Input_Full_Label));

        AppDriver.enter(main, 0, R.id.TagName_EditBox, "PUMP7");
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "25.5");
        AppDriver.click(main, 0, R.id.Write_Config);

        // 25.5 mV entered is written as 25500 thousandths.
        assertEquals(25500, settings.getInt(12));
        // The tag is read straight from the module at offset 28 of the block.
        assertEquals("PUMP7", new String(module.read(0xF400 + 28, 5)));
        // The type byte goes back unchanged, still 5 above index 1.
        assertEquals(6, settings.get(4));
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
        // Changed in the module after the write, so the Read below must fetch it: 40000 shows as
        // 40.000.
        settings.putInt(12, 40000);
        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("40.000", AppDriver.text(main, 0, R.id.Input_Full_Label));
    }

    @Test
    public void aCommaDecimalPhoneWritesTheScaleAsEntered() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            // A comma locale formats three decimals with a comma.
            assertEquals("50,000", AppDriver.text(main, 0, R.id.Input_Full_Label));
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "25,5");
            AppDriver.click(main, 0, R.id.Write_Config);

            assertEquals(25500, settings.getInt(12));
            // Only the full scale was edited; the zero keeps −50000.
            assertEquals(-50000, settings.getInt(16));
        });
    }

    @Test
    public void aWriteAfterTheReadKeepsTheTagAndOutputScaleAsRead() {
        // A tag with a non-ASCII letter: its UTF-8 bytes outnumber its characters, so a
        // byte-for-byte compare catches any change of encoding.
        byte[] tag = "PUMPE-Ü".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(tag, 0, module.eeprom, 0xF400 + 28, tag.length);
        // Output 1's current scale is kept in half thousandths: 40001 is 20.0005 mA.
        settings.putInt(136, 40001);
        // Touch mode leaves no field focused, so nothing is edited before the write.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ActivityMain main = AppDriver.connect().get();
        assertEquals("PUMPE-Ü", AppDriver.text(main, 0, R.id.TagName_EditBox));
        AppDriver.click(main, 0, R.id.Write_Config);

        // Compared as byte arrays, so the exact UTF-8 bytes must survive the read and the write.
        assertEquals(Arrays.toString(tag), Arrays.toString(module.read(0xF400 + 28, tag.length)));
        // The output scale, never edited, goes back as 40001, its half-thousandth intact.
        assertEquals(40001, settings.getInt(136));
    }

    @Test
    public void aReadOfAnotherInputTypeBringsItsRange() {
        // A phone in touch mode: no field holds the focus when Read is tapped.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ActivityMain main = AppDriver.connect().get();
        // Byte 5 is list index 0, ±10 mV, set after connecting so only the Read brings it.
        settings.put(4, (byte) 5);
        AppDriver.click(main, 0, R.id.Read_Config);
        // ±10 mV; entries may go 10 % of the span beyond.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "30");
        AppDriver.click(main, 0, R.id.Write_Config);

        // Span 20 mV, margin 2, so 30 is held at 10 + 2 = 12.000 and written as 12000.
        assertEquals("12.000", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals(12000, settings.getInt(12));
    }

    @Test
    public void theDemoModelWritesItsConfiguration() {
        // Eight taps on home, then the uBSP-uB30 demo: no module answers, so no firmware is known.
        ActivityConnect connect = AppDriver.start().get();
        for (int i = 0; i < 8; i++) {
            shadowOf(connect).clickMenuItem(android.R.id.home);
        }
        AppDriver.tap(connect.findViewById(R.id.Device_List));
        // Item 46 in the device list is the uBSP-uB30 demo model.
        AppDriver.pick(connect, ActivityDeviceList.class, 46);
        connect.findViewById(R.id.Connect).performClick();
        ActivityMain main = AppDriver.open(ActivityMain.class, AppDriver.next(connect));
        AppDriver.click(main, 0, R.id.Write_Config);

        // The whole footer is compared, prefix included, showing the write reports success with no
        // module answering.
        assertEquals("Device status:  Configuration sent", AppDriver.footer(main));
    }

    @Test
    public void otherFirmwareKeepsTheInputTypeSixAbove() {
        // With firmware 9300-240A the type byte sits 6 above the list index, so byte 8 is index 2,
        // ±100 mV.
        module.ubFirmware = "9300-240A";
        settings.put(4, (byte) 8);
        ActivityMain main = AppDriver.connect().get();
        assertEquals("±100 mV", AppDriver.text(main, 0, R.id.Input_Type_TextView));

        AppDriver.pick(main, 0, R.id.Input_Type_Button, 0);
        AppDriver.click(main, 0, R.id.Write_Config);
        // Index 0 is written as 0 + 6 = 6, and the full scale changes to that type's 10.000 mV.
        assertEquals(6, settings.get(4));
        assertEquals(10000, settings.getInt(12));
    }

    @Test
    public void anInputBeyondTheRangeIsHeldAtItsEdge() {
        ActivityMain main = AppDriver.connect().get();
        // ±50 mV; entries may go 10 % of the span beyond.
        AppDriver.enter(main, 0, R.id.Input_Zero_Label, "-80");
        // ±50 mV spans 100 mV, margin 10, so −80 is held at −60.000.
        assertEquals("-60.000", AppDriver.text(main, 0, R.id.Input_Zero_Label));
        AppDriver.click(main, 0, R.id.Write_Config);
        assertEquals(-60000, settings.getInt(16));
    }

    @Test
    public void calibrationStepsReportTheModulesAnswer() {
        ActivityMain main = AppDriver.connect().get();
        AppDriver.click(main, 1, R.id.Cal_Input_Zero);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));

        // The uB module's own output: the slider sets it as output 4, the step calibrates output 2.
        AppDriver.pick(main, 1, R.id.Output_Select_Button, 2);
        // One coarse step up from the slider's start sends level 25 to output 4.
        AppDriver.tap(AppDriver.on(main, 1, R.id.coarsePositive));
        assertEquals(4, module.outputChannel);
        assertEquals(25, module.outputLevel);

        // Failure is switched on only now, after the input step passed, so only the output step
        // reports it.
        module.failCalibration = true;
        AppDriver.click(main, 1, R.id.Cal_Output_Full);
        assertTrue(AppDriver.footer(main).endsWith("Calibration failed"));
        // The failed step was still sent for output 2.
        assertEquals(2, module.calibratedOutput);
    }

    @Test
    public void theSliderSendsWhereItIsLetGo() {
        AppDriver.theSliderSendsWhereItIsLetGo(module);
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        // 12345 thousandths is 12.345 mV.
        module.inputs.putInt(0, 12345);
        ActivityMain main = AppDriver.connect().get();

        // Tab 2 polled for 600 ms shows the reading with three decimals and its unit.
        assertEquals("12.345mV", AppDriver.poll(main, 2, 600));
        String log = AppDriver.recordAndShare(main, 2);
        // Rows are seconds since start and the reading, the first two at 0.5 and 1.0.
        assertTrue(log, log.startsWith("0.5,12.345\n1.0,12.345\n"));
    }

    @Test
    public void aCommaDecimalPhoneLogsTheTimeWithAPoint() throws Exception {
        AppDriver.inCommaLocale(() -> {
            AppDriver.shareableStorage();
            module.inputs.putInt(0, 12345);
            ActivityMain main = AppDriver.connect().get();

            String log = AppDriver.recordAndShare(main, 2);
            // Time and reading keep points in a comma locale, so the rows match the other locale.
            assertTrue(log, log.startsWith("0.5,12.345\n1.0,12.345\n"));
        });
    }

    @Test
    public void aLogThatCannotBeCreatedLeavesPollingRunning() throws Exception {
        module.inputs.putInt(0, 12345);
        // With no log possible, 1100 ms pass on tab 2; the graph must still reach 1.0 s.
        ActivityMain main = AppDriver.recordWithoutALog("ExampleCo", 2, 1100);
        android.view.ViewGroup area = (android.view.ViewGroup) AppDriver.on(main, 2, R.id.GraphArea);
        com.jjoe64.graphview.GraphView graph = (com.jjoe64.graphview.GraphView) area.getChildAt(0);
        assertEquals(1.0, graph.getSeries().get(0).getHighestValueX(), 1e-9);
    }

    @Test
    public void aLogThatCannotBeCreatedIsNotAskedForAgainAfterAnotherTab() throws Exception {
        AppDriver.aLogThatCannotBeCreatedIsNotAskedForAgainAfterAnotherTab("ExampleCo", 2);
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        // 30000 is saved as the factory copy, then the live value becomes 50000, so 30.000 can
        // only come from restoring that copy.
        settings.putInt(12, 30000);
        module.saveFactory();
        settings.putInt(12, 50000);
        ActivityController<ActivityMain> main = AppDriver.connect();
        AppDriver.restoreDefaults(main);
        // Reload read the restored 30000 back from the module.
        assertEquals("30.000", AppDriver.text(main.get(), 0, R.id.Input_Full_Label));
    }
}
