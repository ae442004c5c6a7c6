package com.galtatec.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.module.Module;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** DT233 (package calibration): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Dt233Test {

    private final Module module = Module.attach("DT233-0600");
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void typeKThermocoupleInCelsius() {
        module.eeprom[0x39] = 1;
        module.eeprom[0x3C] = 1;
        eeprom.putInt(0xA0, 100000).putInt(0xA4, -5000);
    }

    @Test
    public void configureWritesTheScaleInHundredthsOfADegree() {
        ActivityMain main = DtApp.connect().get();
        assertEquals("Type K Thermocouple", DtApp.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("1000.00", DtApp.text(main, 0, R.id.Input_Full_Label));

        DtApp.enter(main, 0, R.id.Input_Full_Label, "900.5");
        DtApp.click(main, 0, R.id.Write_Config);

        assertEquals(90050, eeprom.getInt(0xA0));
        assertTrue(DtApp.footer(main).endsWith("Configuration sent"));
        DtApp.click(main, 0, R.id.Read_Config);
        assertEquals("900.50", DtApp.text(main, 0, R.id.Input_Full_Label));
    }

    @Test
    public void aScaleOutsideTheThermocoupleRangeIsHeldAtItsEdge() {
        ActivityMain main = DtApp.connect().get();
        // Type K spans -200 to 1372 °C; entries may go 10 % of that span beyond.
        DtApp.enter(main, 0, R.id.Input_Zero_Label, "-500");

        assertEquals("-357.20", DtApp.text(main, 0, R.id.Input_Zero_Label));
        assertEquals(-35720, eeprom.getInt(0xA4));
    }

    @Test
    public void calibrationStepsReportTheModulesAnswer() {
        ActivityMain main = DtApp.connect().get();
        DtApp.click(main, 1, R.id.Cal_Input_Zero);
        assertTrue(DtApp.footer(main).endsWith("Calibration successful"));

        // The cold-junction step runs on the module until a later request finds it done.
        DtApp.click(main, 1, R.id.Cal_Input_CJC);
        assertTrue(DtApp.footer(main).endsWith("Calibration successful"));
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        DtApp.shareableStorage();
        module.inputs.putInt(0, 2345).putInt(4, -1000);
        ActivityMain main = DtApp.connect().get();

        assertEquals("23.45°C", DtApp.poll(main, 2, 600));
        String log = DtApp.recordAndShare(main, 2);
        assertTrue(log, log.startsWith("0.5,23.45\n1.0,23.45\n"));
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = DtApp.connect();
        DtApp.restoreDefaults(main);

        assertEquals("Type J Thermocouple", DtApp.text(main.get(), 0, R.id.Input_Type_TextView));
    }
}
