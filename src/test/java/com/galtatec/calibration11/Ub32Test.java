/*
 * Drives the app through AppDriver against a simulated uBSP carrying a uB32, then checks the uB
 * settings block and the screen. Each test starts from a 4 to 20 mA input. The test either
 * configures and reads on tab 0, runs calibration steps on tab 1, or polls, graphs and logs on tab
 * 2. Scales are thousandths of a mA, little-endian, with the tag 28 bytes into the block. An entry
 * outside the input's range is held at the edge plus 10 % of the span.
 */
package com.galtatec.calibration11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.AppDriver;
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

/** uBSP with a uB32 (package calibration11): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Ub32Test {

    /**
     * Attaches a simulated uBSP-uB32; its eeprom array backs the settings view below.
     */
    private final Module module = Module.attach("uBSP-uB32");
    /** The uB module's settings, read and written at 0x1F400. */
    private final ByteBuffer settings = ByteBuffer.wrap(module.eeprom, 0xF400, 200).slice().order(ByteOrder.LITTLE_ENDIAN);

    /**
     * Type byte 1 is shown as 4 to 20 mA; full 20000 and zero 4000 are thousandths of a mA.
     */
    @Before
    public void fourToTwentyMilliampInput() {
        settings.put(4, (byte) 1).putInt(12, 20000).putInt(16, 4000);
    }

    @Test
    public void configureWritesWhatWasEntered() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("4 to 20 mA", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        // 4000 thousandths shows as 4.000.
        assertEquals("4.000", AppDriver.text(main, 0, R.id.Input_Zero_Label));

        // A new input type brings its full range; the user then narrows it.
        AppDriver.pick(main, 0, R.id.Input_Type_Button, 0);
        AppDriver.enter(main, 0, R.id.TagName_EditBox, "LINE2");
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "16");
        AppDriver.click(main, 0, R.id.Write_Config);

        // Index 0 is written as byte 0 on this model, with no offset.
        assertEquals(0, settings.get(4));
        // 16 mA entered becomes 16000.
        assertEquals(16000, settings.getInt(12));
        // The zero comes from the new type's range, 0 mA, not from the 4 mA read.
        assertEquals(0, settings.getInt(16));
        assertEquals("LINE2", new String(module.read(0xF400 + 28, 5)));
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
        // Set in the module after the write, so the Read must fetch it to show 18.000.
        settings.putInt(12, 18000);
        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("18.000", AppDriver.text(main, 0, R.id.Input_Full_Label));
    }

    @Test
    public void aCommaDecimalPhoneWritesTheScaleAsEntered() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            // The comma locale formats the read zero as "4,000".
            assertEquals("4,000", AppDriver.text(main, 0, R.id.Input_Zero_Label));
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "16,5");
            AppDriver.click(main, 0, R.id.Write_Config);

            assertEquals(16500, settings.getInt(12));
            // The zero scale keeps its seeded 4000.
            assertEquals(4000, settings.getInt(16));
        });
    }

    @Test
    public void aWriteAfterTheReadKeepsTheTagAndOutputScaleAsRead() {
        // A non-ASCII tag, so a byte-for-byte compare catches any change of encoding.
        byte[] tag = "LINIE-Ü".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(tag, 0, module.eeprom, 0xF400 + 28, tag.length);
        // Output 1's current scale is kept in half thousandths: 40001 is 20.0005 mA.
        settings.putInt(136, 40001);
        // Touch mode leaves no field focused before the write.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ActivityMain main = AppDriver.connect().get();
        assertEquals("LINIE-Ü", AppDriver.text(main, 0, R.id.TagName_EditBox));
        AppDriver.click(main, 0, R.id.Write_Config);

        // The tag's exact UTF-8 bytes must survive the read and the write.
        assertEquals(Arrays.toString(tag), Arrays.toString(module.read(0xF400 + 28, tag.length)));
        // The output scale, never edited, goes back as 40001.
        assertEquals(40001, settings.getInt(136));
    }

    @Test
    public void aReadOfAnotherInputTypeBringsItsRange() {
        // A phone in touch mode: no field holds the focus when Read is tapped.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ActivityMain main = AppDriver.connect().get();
        // Byte 0 is 0 to 20 mA, set after connecting so only the Read brings it.
        settings.put(4, (byte) 0);
        AppDriver.click(main, 0, R.id.Read_Config);
        // 0 to 20 mA; entries may go 10 % of the span beyond.
        AppDriver.enter(main, 0, R.id.Input_Zero_Label, "1");
        AppDriver.click(main, 0, R.id.Write_Config);

        // 1 mA lies inside 0 to 20 mA, so it is kept as 1.000 and written as 1000.
        assertEquals("1.000", AppDriver.text(main, 0, R.id.Input_Zero_Label));
        assertEquals(1000, settings.getInt(16));
    }

    @Test
    public void anInputBeyondTheRangeIsHeldAtItsEdge() {
        ActivityMain main = AppDriver.connect().get();
        // 4 to 20 mA; entries may go 10 % of the span beyond.
        AppDriver.enter(main, 0, R.id.Input_Zero_Label, "0");
        // Span 16 mA, margin 1.6, so 0 is held at 4 − 1.6 = 2.400.
        assertEquals("2.400", AppDriver.text(main, 0, R.id.Input_Zero_Label));
        AppDriver.click(main, 0, R.id.Write_Config);
        // The held zero is written as 2400.
        assertEquals(2400, settings.getInt(16));
    }

    @Test
    public void calibrationStepsReportTheModulesAnswer() {
        ActivityMain main = AppDriver.connect().get();
        AppDriver.click(main, 1, R.id.Cal_Input_Full);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));

        // The uB module's own output: the slider sets it as output 4, the step calibrates output 2.
        AppDriver.pick(main, 1, R.id.Output_Select_Button, 2);
        AppDriver.tap(AppDriver.on(main, 1, R.id.coarsePositive));
        // One coarse step up from the slider's start sends level 25 to output 4.
        assertEquals(4, module.outputChannel);
        assertEquals(25, module.outputLevel);

        // Failure is switched on after the input step passed, so only the output step reports it.
        module.failCalibration = true;
        AppDriver.click(main, 1, R.id.Cal_Output_Zero);
        assertTrue(AppDriver.footer(main).endsWith("Calibration failed"));
        // The failed step was sent for output 2.
        assertEquals(2, module.calibratedOutput);
    }

    @Test
    public void theSliderSendsWhereItIsLetGo() {
        AppDriver.theSliderSendsWhereItIsLetGo(module);
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        // 12500 thousandths is 12.500 mA.
        module.inputs.putInt(0, 12500);
        ActivityMain main = AppDriver.connect().get();

        // The screen keeps three decimals and the unit.
        assertEquals("12.500mA", AppDriver.poll(main, 2, 600));
        String log = AppDriver.recordAndShare(main, 2);
        // The log drops trailing zeros, 12.5, though the screen shows 12.500.
        assertTrue(log, log.startsWith("0.5,12.5\n1.0,12.5\n"));
    }

    @Test
    public void aLogThatCannotBeCreatedLeavesPollingRunning() throws Exception {
        module.inputs.putInt(0, 12500);
        // With no log possible, 1100 ms pass on tab 2; the graph must still reach 1.0 s.
        ActivityMain main = AppDriver.recordWithoutALog("Galtatec", 2, 1100);
        android.view.ViewGroup area = (android.view.ViewGroup) AppDriver.on(main, 2, R.id.GraphArea);
        com.jjoe64.graphview.GraphView graph = (com.jjoe64.graphview.GraphView) area.getChildAt(0);
        assertEquals(1.0, graph.getSeries().get(0).getHighestValueX(), 1e-9);
    }

    @Test
    public void aLogThatCannotBeCreatedIsNotAskedForAgainAfterAnotherTab() throws Exception {
        AppDriver.aLogThatCannotBeCreatedIsNotAskedForAgainAfterAnotherTab("Galtatec", 2);
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        AppDriver.restoreDefaults(main);
        // After the reload the full scale shows 0.000, not the 20.000 seeded above.
        assertEquals("0.000", AppDriver.text(main.get(), 0, R.id.Input_Full_Label));
    }
}
