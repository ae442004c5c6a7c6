/*
 * Drives the app's pages for a uB31 on a uBSP and checks what lands in the attached module's
 * memory, and what the module's memory shows back on screen. The settings buffer and the module
 * share one byte array. A value put there before connecting is what the app reads, and a value the
 * app writes is what the assertions see. Each test opens its own activity after the @Before input
 * setup. Pages are picked by index: 0 for configuration, 1 for calibration and 2 for diagnostics.
 */
package com.galtatec.agility.diagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.AppDriver;
import com.galtatec.module.Module;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** uBSP with a uB31 (package agility.diagnostic): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Ub31Test {

    /**
     * The settings buffer below is a window on this module's eeprom array, so puts and gets on it
     * act on the module's own bytes. order() comes after slice() because a slice starts big-endian
     * whatever its parent's order.
     */
    private final Module module = Module.attach("uBSP-uB31");
    /** The uB module's settings, read and written at 0x1F400. */
    private final ByteBuffer settings = ByteBuffer.wrap(module.eeprom, 0xF400, 200).slice().order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void tenVoltInput() {
        // Input type 3 shows as ±10 V; full and zero are in thousandths, so 10000 reads as 10.000
        // V and -10000 as -10.000 V.
        settings.put(4, (byte) 3).putInt(12, 10000).putInt(16, -10000);
    }

    @Test
    public void configureWritesWhatWasEntered() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("±10 V", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("10.000", AppDriver.text(main, 0, R.id.Input_Full_Label));

        // A new input type brings its full range; the user then narrows it.
        AppDriver.pick(main, 0, R.id.Input_Type_Button, 2);
        AppDriver.enter(main, 0, R.id.TagName_EditBox, "LINE2");
        AppDriver.enter(main, 0, R.id.Input_Zero_Label, "-5");
        AppDriver.click(main, 0, R.id.Write_Config);

        // Picking type 2 replaced the full value with 20000, while the zero entered after the pick
        // was kept as -5 V = -5000.
        assertEquals(2, settings.get(4));
        assertEquals(20000, settings.getInt(12));
        assertEquals(-5000, settings.getInt(16));
        // The tag is read as 5 bytes at offset 28 of the settings, straight from the module's
        // memory.
        assertEquals("LINE2", new String(module.read(0xF400 + 28, 5)));
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
        // The module's bytes are changed after the write, so 15.000 after the read shows the page
        // refills from the module, not from what it last sent.
        settings.putInt(12, 15000);
        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("15.000", AppDriver.text(main, 0, R.id.Input_Full_Label));
    }

    @Test
    public void aCommaDecimalPhoneKeepsTheOtherScaleValues() {
        // Locale.setDefault is JVM-wide, so the previous default is put back in finally for the
        // tests that follow.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            ActivityMain main = AppDriver.connect().get();
            AppDriver.enter(main, 0, R.id.Input_Zero_Label, "-5");
            AppDriver.click(main, 0, R.id.Write_Config);
            // Only the zero was edited, so under a comma-decimal locale the full value must still
            // come back as 10000.
            assertEquals(10000, settings.getInt(12));
            assertEquals(-5000, settings.getInt(16));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void writingBackKeepsAnOddOutputScale() {
        // Channel 1 current output high: 20.0005 mA, kept in 1/2000 mA.
        settings.putInt(136, 40001);
        // 40001 in 1/2000 mA has a fourth decimal in mA, so a write of unchanged values must keep
        // the stored count rather than a rounded one.
        ActivityMain main = AppDriver.connect().get();
        AppDriver.click(main, 0, R.id.Write_Config);
        assertEquals(40001, settings.getInt(136));
    }

    @Test
    public void anInputBeyondTheRangeIsHeldAtItsEdge() {
        ActivityMain main = AppDriver.connect().get();
        // ±10 V; entries may go 10 % of the span beyond.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "30");
        // The span is 20 V, and 10 % of it is 2 V, so 30 is held at 10 + 2 = 12.
        assertEquals("12.000", AppDriver.text(main, 0, R.id.Input_Full_Label));
        AppDriver.click(main, 0, R.id.Write_Config);
        assertEquals(12000, settings.getInt(12));
    }

    @Test
    public void aReadOfAnotherInputTypeTakesItsRange() {
        ActivityMain main = AppDriver.connect().get();
        // The module's input type is changed after connecting, so only the Read click makes the
        // page learn the wider range; with the old ±10 V range, 50 would be held at 12.
        settings.put(4, (byte) 0);
        AppDriver.click(main, 0, R.id.Read_Config);
        // ±60 V now: 50 is within the range read.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "50");
        AppDriver.click(main, 0, R.id.Write_Config);
        assertEquals(50000, settings.getInt(12));
    }

    @Test
    public void calibrationStepsReportTheModulesAnswer() {
        ActivityMain main = AppDriver.connect().get();
        AppDriver.click(main, 1, R.id.Cal_Input_Full);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));

        // The uB module's own output: the slider sets it as output 4, the step calibrates output 2.
        AppDriver.pick(main, 1, R.id.Output_Select_Button, 2);
        // Output index 2 is picked, yet the slider drives channel 4, and one coarse step lands at
        // level 25.
        AppDriver.tap(AppDriver.on(main, 1, R.id.coarsePositive));
        assertEquals(4, module.outputChannel);
        assertEquals(25, module.outputLevel);

        module.failCalibration = true;
        AppDriver.click(main, 1, R.id.Cal_Output_Zero);
        assertTrue(AppDriver.footer(main).endsWith("Calibration failed"));
        // The refused step was still sent for output 2.
        assertEquals(2, module.calibratedOutput);
    }

    @Test
    public void theSliderSendsWhereItIsLetGo() {
        AppDriver.theSliderSendsWhereItIsLetGo(module);
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        // -4250 in thousandths of a volt is shown as -4.250V after polling page 2 for 600 ms.
        module.inputs.putInt(0, -4250);
        ActivityMain main = AppDriver.connect().get();

        assertEquals("-4.250V", AppDriver.poll(main, 2, 600));
        String log = AppDriver.recordAndShare(main, 2);
        // Each log row is the seconds since the start and the reading in volts, half a second
        // apart, with trailing zeros dropped.
        assertTrue(log, log.startsWith("0.5,-4.25\n1.0,-4.25\n"));
    }

    @Test
    public void aLogFileThatCannotBeOpenedStopsTheRecordingNotTheApp() throws Exception {
        // Records on page 2 for 600 ms with no log file it can open.
        ActivityMain main = AppDriver.recordWithoutALog("Galtatec", 2, 600);
        // Another tab and back, then polling again.
        AppDriver.page(main, 0);
        // After a visit to page 0, polling on page 2 starts again, and the record box must stay
        // unticked while the app keeps running.
        AppDriver.click(main, 2, R.id.Start_Polling);
        AppDriver.idle(600);
        assertFalse(((CheckBox) AppDriver.on(main, 2, R.id.record)).isChecked());
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        // The page no longer shows the 10.000 put in before connecting, so the reload filled it
        // from the module again.
        AppDriver.restoreDefaults(main);
        assertEquals("0.000", AppDriver.text(main.get(), 0, R.id.Input_Full_Label));
    }
}
