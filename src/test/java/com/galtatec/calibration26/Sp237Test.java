/*
 * Runs the app against a simulated SP237 module with a 0 to 10 V input and two 4 to 20 mA outputs,
 * and checks configuration, calibration, diagnostics and reload. The input scale is a short at
 * 0xA0, 25000 counts for 10 V. Outputs are shorts in thousandths of a milliamp: output 1's zero
 * and full at 0xB0 and 0xB2, and output 2's at 0xB4 and 0xB6. Each test sets module bytes,
 * connects through AppDriver, works a page by index and checks the shown text, the footer or the
 * bytes.
 */
package com.galtatec.calibration26;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.AppDriver;
import com.galtatec.module.Module;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** SP237 (package calibration26): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Sp237Test {

    /**
     * Each test object gets its own module, so EEPROM edits stay within one test.
     */
    private final Module module = Module.attach("SP237-0600");
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void zeroTo10VoltsOnBothOutputs() {
        // Type byte 1 shows as 0 to 10 V on this model, and 25000 at 0xA0 reads as 10.00.
        module.eeprom[0x39] = 1;
        eeprom.putShort(0xA0, (short) 25000).putShort(0xA8, (short) 25000);
        eeprom.putShort(0xB0, (short) 4000).putShort(0xB2, (short) 20000);
        eeprom.putShort(0xB4, (short) 4000).putShort(0xB6, (short) 20000);
    }

    @Test
    public void configureWritesTheScaleAndReadsItBack() {
        // The zero 1025 is 1025 / 2500 = 0.41 V; these are set before connecting so the app loads
        // them.
        eeprom.putShort(0xA2, (short) 1025).putShort(0xB2, (short) 19990);
        ActivityMain main = AppDriver.connect().get();
        assertEquals("0 to 10 V", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("10.00", AppDriver.text(main, 0, R.id.Input_Full_Label));

        AppDriver.enter(main, 0, R.id.Input_Full_Label, "8");
        // Output_Full_Label2 is output 2's full scale, so 12 mA lands at 0xB6 as 12000.
        AppDriver.enter(main, 0, R.id.Output_Full_Label2, "12");
        AppDriver.click(main, 0, R.id.Write_Config);

        // 2500 counts a volt; outputs in thousandths of a milliamp
        assertEquals(20000, eeprom.getShort(0xA0));
        assertEquals(12000, eeprom.getShort(0xB6));
        // the zero, 0.41 V, and output 1's full scale, 19.99 mA, were not edited: they are
        // written back as they were
        assertEquals(1025, eeprom.getShort(0xA2));
        assertEquals(19990, eeprom.getShort(0xB2));
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
        AppDriver.click(main, 0, R.id.Read_Config);
        // 20000 / 2500 reads back as 8.00, and 0xB6's 12000 as 12.00.
        assertEquals("8.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals("12.00", AppDriver.text(main, 0, R.id.Output_Full_Label2));
    }

    @Test
    public void aScaleOutsideTheInputRangeIsHeldAtItsEdge() {
        ActivityMain main = AppDriver.connect().get();
        // 0 to 10 V, with 10 % of the span allowed beyond each end
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "30");

        // The span is 10 V, so the edge is 10 + 1 = 11 V, and 11 × 2500 = 27500.
        assertEquals("11.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals(27500, eeprom.getShort(0xA0));
    }

    @Test
    public void calibrationStepsReportTheModulesAnswer() {
        ActivityMain main = AppDriver.connect().get();
        // The zero step asks for 0 V on TB2.
        assertEquals("Connect a precise voltage of 0 Volts to TB2 before starting calibration.",
                AppDriver.text(main, 1, R.id.Cal_Input_Zero_TextView));
        AppDriver.click(main, 1, R.id.Cal_Input_Zero);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));

        AppDriver.pick(main, 1, R.id.Output_Select_Button, 1);
        // Choice 1 is labelled Output 2, while the module records output 1 for it.
        assertEquals("Output 2", AppDriver.text(main, 1, R.id.Output_Select_TextView));
        AppDriver.click(main, 1, R.id.Cal_Output_Full);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));
        assertEquals(1, module.calibratedOutput);
        AppDriver.tap(AppDriver.on(main, 1, R.id.coarsePositive));
        assertEquals(1, module.outputChannel);
        assertEquals(25, module.outputLevel);

        module.failCalibration = true;
        AppDriver.click(main, 1, R.id.Cal_Input_Zero);
        assertTrue(AppDriver.footer(main).endsWith("Calibration failed"));
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        module.inputs.putShort(0, (short) 12500);
        ActivityMain main = AppDriver.connect().get();

        assertEquals("0 to 10 V", AppDriver.text(main, 2, R.id.TestInputType));
        // The input short 12500 is 12500 / 2500 = 5 V.
        assertEquals("5.00V", AppDriver.poll(main, 2, 600));
        String log = AppDriver.recordAndShare(main, 2);
        assertTrue(log, log.startsWith("0.5,5.0\n1.0,5.0\n"));
    }

    @Test
    public void aCommaLocaleWritesTheScalesShown() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            // There is no Write_Config click: entering the value alone must bring 20000 to 0xA0,
            // while output 1's full scale stays at 20000.
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "8");

            assertEquals(20000, eeprom.getShort(0xA0));
            assertEquals(20000, eeprom.getShort(0xB2));
        });
    }

    @Test
    public void aStepAtTheEndOfTheSliderLeavesTheSliderWorking() {
        // The slider checks are shared in AppDriver and run with this module and its two values.
        AppDriver.aStepAtTheSliderStartLeavesTheSliderWorking(module, 200, 40);
    }

    @Test
    public void aLogFileThatCannotBeOpenedLeavesPollingRunning() throws Exception {
        ActivityMain main = AppDriver.recordWithoutALog("Galtatec", 2, 1100);
        // After the log fails to open, the window must not keep the keep-screen-on flag set.
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        // After the reload the type shows ±10 V, not the 0 to 10 V read at connect.
        ActivityController<ActivityMain> main = AppDriver.connect();
        AppDriver.restoreDefaults(main);

        assertEquals("±10 V", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
    }
}
