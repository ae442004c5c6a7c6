package com.galtatec.calibration18;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** DT238 (package calibration18): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Dt238Test {

    private final Module module = Module.attach("DT238-0600");
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void zeroTo150VoltsAndZeroTo75() {
        module.eeprom[0x39] = 1;
        module.eeprom[0xC9] = 3;
        eeprom.putShort(0xA0, (short) 25000).putShort(0xA2, (short) 2025).putShort(0xA8, (short) 19990);
    }

    @Test
    public void configureWritesTheScale() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("0 to 150 V", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("150.00", AppDriver.text(main, 0, R.id.Input_Full_Label));

        AppDriver.enter(main, 0, R.id.Input_Full_Label, "120.5");
        AppDriver.click(main, 0, R.id.Write_Config);

        assertEquals(20083, eeprom.getShort(0xA0));
        // What was not edited is written back as it was.
        assertEquals(2025, eeprom.getShort(0xA2));
        assertEquals(19990, eeprom.getShort(0xA8));
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
    }

    @Test
    public void aScaleOutsideTheInputRangeIsHeldAtItsEdge() {
        ActivityMain main = AppDriver.connect().get();
        // 10 % of the span is allowed beyond each end
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "300");

        assertEquals("165.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals(27500, eeprom.getShort(0xA0));
    }

    @Test
    public void calibrationInstructsForTheChosenInputAndReportsTheAnswer() {
        ActivityMain main = AppDriver.connect().get();
        AppDriver.pick(main, 1, R.id.Input_Select_Button, 1);

        assertEquals("Connect a precise voltage of 75 Volts to input channel 2 (TB3) before starting "
                + "calibration.", AppDriver.text(main, 1, R.id.Cal_Input_Full_TextView));
        AppDriver.click(main, 1, R.id.Cal_Input_Full);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));
        AppDriver.pick(main, 1, R.id.Output_Select_Button, 1);
        AppDriver.tap(AppDriver.on(main, 1, R.id.coarsePositive));
        assertEquals(1, module.outputChannel);
        assertEquals(25, module.outputLevel);

        module.failCalibration = true;
        AppDriver.click(main, 1, R.id.Cal_Input_Full);
        assertTrue(AppDriver.footer(main).endsWith("Calibration failed"));
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        module.inputs.putShort(0, (short) 12500).putShort(2, (short) 5000);
        ActivityMain main = AppDriver.connect().get();

        assertEquals("75.00V", AppDriver.poll(main, 2, 600));
        String log = AppDriver.recordAndShare(main, 2);
        assertTrue(log, log.startsWith("0.5,75.0\n1.0,75.0\n"));
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        AppDriver.restoreDefaults(main);

        assertEquals("±150 V", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
    }
}
