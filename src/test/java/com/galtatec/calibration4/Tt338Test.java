/*
 * Checks a voltage-input module's pages against its EEPROM, where the mode byte at 0x38, the type
 * byte at 0x39 and the scale as little-endian shorts, high at 0xA0 and low at 0xA2, hold the
 * configuration. Scale counts depend on the range: 25000 counts are 150 V on the 0 to 150 V type,
 * about 166.67 a volt, and 15 V on the ±15 V and 0 to 15 V types, about 1666.67 a volt. The setup
 * fills these bytes before each test connects. In the tests here, an entry beyond a range is held
 * at its edge plus 10 % of its span.
 */
package com.galtatec.calibration4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galtatec.AppDriver;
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

/** TT338 (package calibration4): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Tt338Test {

    private final Module module = Module.attach("TT338-0700");
    /**
     * Shares the module's array, so the shorts written here are what the app reads.
     */
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void zeroToOneHundredFiftyVoltsIn() {
        // Mode 1 (the types below 4), type 1 (0 to 150 V), output 4 to 20 mA; scale high 25000
        // (150 V), then low 0.
        module.eeprom[0x38] = 1;
        module.eeprom[0x39] = 1;
        module.eeprom[0x3E] = 2;
        eeprom.putShort(0xA0, (short) 25000).putShort(0xA2, (short) 0);
    }

    @Test
    public void configureWritesModeTypeAndScale() {
        // 5 counts at 166.67 a volt is 0.03 V.
        eeprom.putShort(0xA2, (short) 5);
        ActivityMain main = AppDriver.connect().get();
        assertEquals("0 to 150 V", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("150.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        // A write with no edit keeps the low end of 0.03 V.
        AppDriver.click(main, 0, R.id.Write_Config);
        assertEquals(5, eeprom.getShort(0xA2));

        AppDriver.pick(main, 0, R.id.Input_Type_Button, 4);
        // ±15 V: mode 0 for the types from 4 on, then the type; the scale resets to ±15 V.
        assertEquals(0, module.eeprom[0x38]);
        assertEquals(4, module.eeprom[0x39]);
        // -25000 counts is -15 V at about 1666.67 a volt.
        assertEquals(-25000, eeprom.getShort(0xA2));
        // Beyond ±15 V and its 10 % margin, an entry is held at 18 V.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "20");
        // 15 V plus 10 % of the 30 V span gives 18 V, and 18 × 1666.67 = 30000.
        assertEquals(30000, eeprom.getShort(0xA0));

        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("±15 V", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("18.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
    }

    @Test
    public void aCommaDecimalPhoneWritesTheScaleAsEntered() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            assertEquals("150,00", AppDriver.text(main, 0, R.id.Input_Full_Label));
            // With the comma as separator, 75,5 is 75.5 V, and 75.5 × 166.67 = 12583.3, stored as
            // 12583.
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "75,5");

            // 166.67 counts a volt.
            assertEquals(12583, eeprom.getShort(0xA0));
        });
    }

    @Test
    public void aReadOfAnotherInputTypeBringsItsRange() {
        // A phone in touch mode: no field holds the focus when Read is tapped.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ActivityMain main = AppDriver.connect().get();
        // Mode 0, type 5: 0 to 15 V; entries may go 10 % of the span beyond.
        module.eeprom[0x38] = 0;
        module.eeprom[0x39] = 5;
        AppDriver.click(main, 0, R.id.Read_Config);
        // 0 to 15 V plus 10 % of 15 V allows up to 16.5 V, so 20 is held there.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "20");

        assertEquals("16.50", AppDriver.text(main, 0, R.id.Input_Full_Label));
        // 16.5 × 1666.67 = 27500 counts.
        assertEquals(27500, eeprom.getShort(0xA0));
    }

    @Test
    public void calibrationReportsTheModulesAnswer() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("0 to 150 V", AppDriver.text(main, 1, R.id.CalInputType));
        AppDriver.click(main, 1, R.id.Cal_Input_Full);
        assertEquals("Device status:  Calibration successful", AppDriver.footer(main));

        module.failCalibration = true;
        // The same step, now answered with a failure.
        AppDriver.click(main, 1, R.id.Cal_Input_Full);
        assertEquals("Device status:  Calibration failed", AppDriver.footer(main));
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        // 12500 counts / 166.67 = 75 V.
        module.inputs.putShort(0, (short) 12500);
        ActivityMain main = AppDriver.connect().get();

        assertEquals("75.00V", AppDriver.poll(main, 2, 600));
        // The log writes the reading with one decimal, the page with two.
        assertEquals("0.5,75.0\n1.0,75.0\n", AppDriver.recordAndShare(main, 2));
    }

    @Test
    public void aLogThatCannotBeCreatedLeavesPollingRunning() throws Exception {
        module.inputs.putShort(0, (short) 12500);
        ActivityMain main = AppDriver.recordWithoutALog("Galtatec", 2, 1100);
        android.view.ViewGroup area = (android.view.ViewGroup) AppDriver.on(main, 2, R.id.GraphArea);
        com.jjoe64.graphview.GraphView graph = (com.jjoe64.graphview.GraphView) area.getChildAt(0);
        // Samples at 0.5 and 1.0 s reached the graph, so polling ran its full 1100 ms with no log
        // file.
        assertEquals(1.0, graph.getSeries().get(0).getHighestValueX(), 1e-9);
    }

    @Test
    public void aLogThatCannotBeCreatedIsNotAskedForAgainAfterAnotherTab() throws Exception {
        AppDriver.aLogThatCannotBeCreatedIsNotAskedForAgainAfterAnotherTab("Galtatec", 2);
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        // After the restore the page shows ±150 V and a 0.00 full scale instead of the setup's 0
        // to 150 V and 150.00.
        AppDriver.restoreDefaults(main);

        assertEquals("±150 V", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
        assertEquals("0.00", AppDriver.text(main.get(), 0, R.id.Input_Full_Label));
    }
}
