package com.galtatec.calibration18;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.calibration.DtApp;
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
        eeprom.putShort(0xA0, (short) 25000);
    }

    @Test
    public void configureWritesTheScale() {
        ActivityMain main = DtApp.connect().get();
        assertEquals("0 to 150 V", DtApp.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("150.00", DtApp.text(main, 0, R.id.Input_Full_Label));

        DtApp.enter(main, 0, R.id.Input_Full_Label, "120.5");
        DtApp.click(main, 0, R.id.Write_Config);

        assertEquals(20083, eeprom.getShort(0xA0));
        assertTrue(DtApp.footer(main).endsWith("Configuration sent"));
    }

    @Test
    public void aScaleOutsideTheInputRangeIsHeldAtItsEdge() {
        ActivityMain main = DtApp.connect().get();
        // 10 % of the span is allowed beyond each end
        DtApp.enter(main, 0, R.id.Input_Full_Label, "300");

        assertEquals("165.00", DtApp.text(main, 0, R.id.Input_Full_Label));
        assertEquals(27500, eeprom.getShort(0xA0));
    }

    @Test
    public void calibrationInstructsForTheChosenInputAndReportsTheAnswer() {
        ActivityMain main = DtApp.connect().get();
        DtApp.pick(main, 1, R.id.Input_Select_Button, 1);

        assertEquals("Connect a precise voltage of 75 Volts to input channel 2 (TB3) before starting "
                + "calibration.", DtApp.text(main, 1, R.id.Cal_Input_Full_TextView));
        DtApp.click(main, 1, R.id.Cal_Input_Full);
        assertTrue(DtApp.footer(main).endsWith("Calibration successful"));
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        DtApp.shareableStorage();
        module.inputs.putShort(0, (short) 12500).putShort(2, (short) 5000);
        ActivityMain main = DtApp.connect().get();

        assertEquals("75.00V", DtApp.poll(main, 2, 600));
        String log = DtApp.recordAndShare(main, 2);
        assertTrue(log, log.startsWith("0.5,75.0\n1.0,75.0\n"));
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = DtApp.connect();
        DtApp.restoreDefaults(main);

        assertEquals("±150 V", DtApp.text(main.get(), 0, R.id.Input_Type_TextView));
    }
}
