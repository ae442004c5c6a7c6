/*
 * Drives the app through AppDriver against a simulated uBSP carrying a uB34, then checks the uB
 * settings block and the screen. Each test starts from a Pt100 RTD input from −100 to 200 °C, with
 * scales in thousandths of a degree. When Fahrenheit is chosen the screen converts, but writes go
 * back in Celsius, and settings the user never edits go back as read. Tab 0 configures, tab 1 runs
 * calibration steps, and tab 2 polls, graphs and logs the input.
 */
package com.galtatec.calibration12;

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

/** uBSP with a uB34 or uB35 (package calibration12): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Ub34Test {

    /**
     * Attaches a simulated uBSP-uB34; its eeprom array backs the settings view below.
     */
    private final Module module = Module.attach("uBSP-uB34");
    /** The uB module's settings, read and written at 0x1F400. */
    private final ByteBuffer settings = ByteBuffer.wrap(module.eeprom, 0xF400, 200).slice().order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void rtdFromMinus100To200Celsius() {
        // Type byte 0 is the Pt100 −100 to 200 °C range; 200000 and −100000 are thousandths of a
        // degree.
        settings.put(4, (byte) 0).putInt(12, 200000).putInt(16, -100000);
    }

    @Test
    public void configureWritesWhatWasEntered() {
        settings.putInt(48, 80000).putInt(52, 1500); // alarm setpoint 80 °C, deadband 1.5 °C
        ActivityMain main = AppDriver.connect().get();
        assertEquals("Pt100 RTD, −100 to 200 °C", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("200.000", AppDriver.text(main, 0, R.id.Input_Full_Label));

        // In Fahrenheit the fields show the scale converted; the module keeps Celsius.
        AppDriver.pick(main, 0, R.id.Unit_Button, 1);
        // 200 °C × 9/5 + 32 = 392 °F on screen.
        assertEquals("392.000", AppDriver.text(main, 0, R.id.Input_Full_Label));
        AppDriver.enter(main, 0, R.id.TagName_EditBox, "LINE2");
        // 32 °F entered as zero is 0 °C.
        AppDriver.enter(main, 0, R.id.Input_Zero_Label, "32");
        AppDriver.click(main, 0, R.id.Write_Config);

        assertEquals(0, settings.get(4));
        // The full scale returns in Celsius as 200000, and the 32 °F zero as 0.
        assertEquals(200000, settings.getInt(12));
        assertEquals(0, settings.getInt(16));
        assertEquals("LINE2", new String(module.read(0xF400 + 28, 5)));
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
        // The alarm fields, never shown for editing, go back as seeded.
        assertEquals("80000 1500", settings.getInt(48) + " " + settings.getInt(52));
        // 100 °C set in the module; the Read shows 212 °F, since the unit stays Fahrenheit.
        settings.putInt(12, 100000);
        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("212.000", AppDriver.text(main, 0, R.id.Input_Full_Label));
        // A second write after the read keeps the alarm fields too.
        AppDriver.click(main, 0, R.id.Write_Config);
        assertEquals("80000 1500", settings.getInt(48) + " " + settings.getInt(52));
    }

    @Test
    public void aCommaDecimalPhoneWritesTheScaleAsEntered() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            assertEquals("200,000", AppDriver.text(main, 0, R.id.Input_Full_Label));
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "150,5");
            AppDriver.click(main, 0, R.id.Write_Config);

            assertEquals(150500, settings.getInt(12));
            // Only the full scale was edited; the zero keeps −100000.
            assertEquals(-100000, settings.getInt(16));
        });
    }

    @Test
    public void aWriteAfterTheReadKeepsTheTagAndOutputScaleAsRead() {
        // A non-ASCII tag, so a byte-for-byte compare catches any change of encoding.
        byte[] tag = "KESSEL-Ö".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(tag, 0, module.eeprom, 0xF400 + 28, tag.length);
        // Output 1's current scale is kept in half thousandths: 40001 is 20.0005 mA.
        settings.putInt(136, 40001);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ActivityMain main = AppDriver.connect().get();
        assertEquals("KESSEL-Ö", AppDriver.text(main, 0, R.id.TagName_EditBox));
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
        // Byte 1 is −200 to 850 °C, set after connecting so only the Read brings it.
        settings.put(4, (byte) 1);
        AppDriver.click(main, 0, R.id.Read_Config);
        // −200 to 850 °C; entries may go 10 % of the span beyond.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "500");
        AppDriver.click(main, 0, R.id.Write_Config);

        // 500 lies inside −200 to 850, so it is kept and written as 500000.
        assertEquals("500.000", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals(500000, settings.getInt(12));
    }

    @Test
    public void anInputBeyondTheRangeIsHeldAtItsEdge() {
        ActivityMain main = AppDriver.connect().get();
        // −100 to 200 °C; entries may go 10 % of the span beyond.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "500");
        // Span 300, margin 30, so 500 is held at 200 + 30 = 230.000.
        assertEquals("230.000", AppDriver.text(main, 0, R.id.Input_Full_Label));
        AppDriver.click(main, 0, R.id.Write_Config);
        assertEquals(230000, settings.getInt(12));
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
        // 21375 thousandths is 21.375 °C.
        module.inputs.putInt(0, 21375);
        ActivityMain main = AppDriver.connect().get();

        // The screen rounds to two decimals, 21.38, while the log below keeps 21.375.
        assertEquals("21.38°C", AppDriver.poll(main, 2, 600));
        String log = AppDriver.recordAndShare(main, 2);
        assertTrue(log, log.startsWith("0.5,21.375\n1.0,21.375\n"));
    }

    @Test
    public void aCommaDecimalPhoneLogsTheTimeWithAPoint() throws Exception {
        AppDriver.inCommaLocale(() -> {
            AppDriver.shareableStorage();
            module.inputs.putInt(0, 21375);
            ActivityMain main = AppDriver.connect().get();

            String log = AppDriver.recordAndShare(main, 2);
            // Time and reading keep points in a comma locale.
            assertTrue(log, log.startsWith("0.5,21.375\n1.0,21.375\n"));
        });
    }

    @Test
    public void aLogThatCannotBeCreatedLeavesPollingRunning() throws Exception {
        module.inputs.putInt(0, 21375);
        // With no log possible, 1100 ms pass on tab 2; the graph must still reach 1.0 s.
        ActivityMain main = AppDriver.recordWithoutALog("DataLogs", 2, 1100);
        android.view.ViewGroup area = (android.view.ViewGroup) AppDriver.on(main, 2, R.id.GraphArea);
        com.jjoe64.graphview.GraphView graph = (com.jjoe64.graphview.GraphView) area.getChildAt(0);
        assertEquals(1.0, graph.getSeries().get(0).getHighestValueX(), 1e-9);
    }

    @Test
    public void aLogThatCannotBeCreatedIsNotAskedForAgainAfterAnotherTab() throws Exception {
        AppDriver.aLogThatCannotBeCreatedIsNotAskedForAgainAfterAnotherTab("DataLogs", 2);
    }

    @Test
    public void diagnosticsShowTheReadingInTheChosenUnit() {
        // 100000 thousandths is 100 °C.
        module.inputs.putInt(0, 100000);
        ActivityMain main = AppDriver.connect().get();
        // The unit chosen on tab 0 also sets how tab 2 shows the reading.
        AppDriver.pick(main, 0, R.id.Unit_Button, 1);
        // 100 °C shows as 100 × 9/5 + 32 = 212.00 °F.
        assertEquals("212.00°F", AppDriver.poll(main, 2, 600));
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        AppDriver.restoreDefaults(main);
        // After the reload the full scale shows 0.000, not the 200.000 seeded above.
        assertEquals("0.000", AppDriver.text(main.get(), 0, R.id.Input_Full_Label));
    }
}
