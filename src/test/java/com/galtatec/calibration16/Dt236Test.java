package com.galtatec.calibration16;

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

/** DT236 (package calibration16): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Dt236Test {

    private final Module module = Module.attach("DT236-0600");
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void fourTo20MilliampsAndZeroTo20() {
        module.eeprom[0x39] = 2;
        module.eeprom[0xC9] = 1;
        eeprom.putShort(0xA0, (short) 25000).putShort(0xA2, (short) 2375).putShort(0xA8, (short) 19990);
    }

    @Test
    public void configureWritesTheScale() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("4 to 20 mA", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("20.00", AppDriver.text(main, 0, R.id.Input_Full_Label));

        AppDriver.enter(main, 0, R.id.Input_Full_Label, "16.5");
        AppDriver.click(main, 0, R.id.Write_Config);

        // (16.5 - 4) mA at 1562.5 counts a milliamp
        assertEquals(19531, eeprom.getShort(0xA0));
        // What was not edited is written back as it was.
        assertEquals(2375, eeprom.getShort(0xA2));
        assertEquals(19990, eeprom.getShort(0xA8));
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
    }

    @Test
    public void aScaleOutsideTheInputRangeIsHeldAtItsEdge() {
        ActivityMain main = AppDriver.connect().get();
        // 4 to 20 mA, with 10 % of the span allowed beyond each end
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "30");

        assertEquals("21.60", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals(27500, eeprom.getShort(0xA0));
    }

    @Test
    public void calibrationInstructsForTheChosenInputAndReportsTheAnswer() {
        ActivityMain main = AppDriver.connect().get();
        AppDriver.pick(main, 1, R.id.Input_Select_Button, 1);

        assertEquals("Connect a precise current of 20 milliamps to input channel 2 (TB3) before "
                + "starting calibration.", AppDriver.text(main, 1, R.id.Cal_Input_Full_TextView));
        AppDriver.click(main, 1, R.id.Cal_Input_Full);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));
        // Input channel 2 (1), full scale (1).
        assertEquals(1, module.calibratedInput[0]);
        assertEquals(1, module.calibratedInput[1]);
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
        module.inputs.putInt(0, 12500).putInt(4, 25000);
        ActivityMain main = AppDriver.connect().get();

        assertEquals("4 to 20 mA", AppDriver.text(main, 2, R.id.TestInputType));
        assertEquals("12.00mA", AppDriver.poll(main, 2, 600));
        String log = AppDriver.recordAndShare(main, 2);
        assertTrue(log, log.startsWith("0.5,12.0\n1.0,12.0\n"));
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        AppDriver.restoreDefaults(main);

        assertEquals("±20 mA", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
    }
}
