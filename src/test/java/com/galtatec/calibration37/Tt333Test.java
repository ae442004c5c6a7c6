package com.galtatec.calibration37;

import static org.junit.Assert.assertEquals;

import com.galtatec.AppDriver;
import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.module.Module;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** TT333 (package calibration37): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Tt333Test {

    private final Module module = Module.attach("TT333-0700");
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void typeKThermocoupleInCelsius() {
        module.eeprom[0x39] = 1;
        module.eeprom[0x3A] = 2;
        module.eeprom[0x3C] = 1;
        module.eeprom[0x3E] = 2;
        // Scale high, then low, in hundredths of a degree.
        eeprom.putInt(0xA0, 50000).putInt(0xA4, -7777);
    }

    @Test
    public void configureWritesTheScaleInHundredths() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("Type K Thermocouple", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("Medium", AppDriver.text(main, 0, R.id.Input_Filter_TextView));
        assertEquals("-77.77", AppDriver.text(main, 0, R.id.Input_Zero_Label));

        AppDriver.enter(main, 0, R.id.Input_Full_Label, "812.5");
        AppDriver.pick(main, 0, R.id.Input_Filter_Button, 3);
        assertEquals(81250, eeprom.getInt(0xA0));
        assertEquals(-7777, eeprom.getInt(0xA4));
        assertEquals(3, module.eeprom[0x3A]);

        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("812.50", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals("Device status:  Configuration read", AppDriver.footer(main));
    }

    @Test
    public void aScaleBeyondTheThermocoupleRangeIsHeldAtItsEdge() {
        ActivityMain main = AppDriver.connect().get();
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "2000");

        assertEquals("1372.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals(137200, eeprom.getInt(0xA0));
    }

    @Test
    public void everyCalibrationStepReportsTheModulesAnswer() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("Type K Thermocouple", AppDriver.text(main, 1, R.id.CalInputType));
        int[] steps = {R.id.Cal_Input_Zero, R.id.Cal_Input_Full, R.id.Cal_Input_CJC, R.id.Cal_Output_Zero, R.id.Cal_Output_Full};
        // Then the module fails each step: at once, or for the cold junction when its run ends.
        for (String answer : new String[] {"successful", "failed"}) {
            for (int step : steps) {
                ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
                AppDriver.click(main, 1, step);
                assertEquals("Device status:  Calibration " + answer, AppDriver.footer(main));
            }
            module.failCalibration = true;
        }
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        module.inputs.putInt(0, 2345);
        ActivityMain main = AppDriver.connect().get();

        assertEquals("23.45°C", AppDriver.poll(main, 2, 600));
        assertEquals("0.5,23.45\n1.0,23.45\n", AppDriver.recordAndShare(main, 2));
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        AppDriver.restoreDefaults(main);

        // Out of the box: type J, unit code 0 (Fahrenheit), so a scale of 0 °C shows as 32 °F.
        assertEquals("Type J Thermocouple", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
        assertEquals("32.00", AppDriver.text(main.get(), 0, R.id.Input_Full_Label));
    }
}
