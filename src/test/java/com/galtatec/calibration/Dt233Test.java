/*
 * Drives the app through AppDriver against a simulated DT233 module, then checks the module's
 * EEPROM bytes, the screen text, the footer, the polled readings, the graph and the log. Each test
 * starts from a Type K, Celsius module set up before it runs. It then connects and works on tab 0
 * (configuration), tab 1 (calibration) or tab 2 (diagnostics). Scales are kept in hundredths of a
 * degree, little-endian. An entry outside a thermocouple's range is held at the range edge plus a
 * margin of 10 % of the span.
 */
package com.galtatec.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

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

/** DT233 (package calibration): configuration, calibration, diagnostics and reload. */
@RunWith(RobolectricTestRunner.class)
public class Dt233Test {

    /**
     * Attaches the simulated module by model name; its eeprom array is what the app reads and
     * writes once connected.
     */
    private final Module module = Module.attach("DT233-0600");
    /**
     * ByteBuffer.wrap shares the module's own array rather than copying it, so every get here sees
     * the app's latest write; little-endian matches how the ints and shorts are laid out below.
     */
    private final ByteBuffer eeprom = ByteBuffer.wrap(module.eeprom).order(ByteOrder.LITTLE_ENDIAN);

    /**
     * Runs before each test, so every test sees the same seeded bytes even when an earlier test
     * wrote others.
     */
    @Before
    public void typeKThermocoupleInCelsius() {
        // Offset 0x39 holds the input type; 1 is read and shown as Type K Thermocouple.
        module.eeprom[0x39] = 1;
        // Offset 0x3C at 1 keeps the module in Celsius; a test that sets it to 0 gets Fahrenheit.
        module.eeprom[0x3C] = 1;
        // Full scale 1000.00 at 0xA0, zero -77.77 at 0xA4, and 19990 in the short at 0xA8, all in
        // hundredths, so a test can tell which fields a write leaves alone.
        eeprom.putInt(0xA0, 100000).putInt(0xA4, -7777).putShort(0xA8, (short) 19990);
    }

    @Test
    public void configureWritesTheScaleInHundredthsOfADegree() {
        ActivityMain main = AppDriver.connect().get();
        assertEquals("Type K Thermocouple", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        // 100000 hundredths reads back as 1000.00, shown with two decimals.
        assertEquals("1000.00", AppDriver.text(main, 0, R.id.Input_Full_Label));

        AppDriver.enter(main, 0, R.id.Input_Full_Label, "900.5");
        AppDriver.click(main, 0, R.id.Write_Config);

        // 900.5 entered becomes 900.5 × 100 = 90050 hundredths.
        assertEquals(90050, eeprom.getInt(0xA0));
        // Fields left as they were keep their counts.
        assertEquals(-7777, eeprom.getInt(0xA4));
        assertEquals(19990, eeprom.getShort(0xA8));
        assertTrue(AppDriver.footer(main).endsWith("Configuration sent"));
        // Reading again shows the written 90050 as 900.50.
        AppDriver.click(main, 0, R.id.Read_Config);
        assertEquals("900.50", AppDriver.text(main, 0, R.id.Input_Full_Label));
    }

    @Test
    public void aScaleOutsideTheThermocoupleRangeIsHeldAtItsEdge() {
        ActivityMain main = AppDriver.connect().get();
        // Type K spans -200 to 1372 °C; entries may go 10 % of that span beyond.
        AppDriver.enter(main, 0, R.id.Input_Zero_Label, "-500");

        // The span is 1372 − (−200) = 1572, so the margin is 157.2 and the lowest entry is −200 −
        // 157.2 = −357.2; −500 is replaced by it.
        assertEquals("-357.20", AppDriver.text(main, 0, R.id.Input_Zero_Label));
        // The held value is already in the EEPROM, in hundredths, although Write was never
        // clicked.
        assertEquals(-35720, eeprom.getInt(0xA4));
    }

    @Test
    public void calibrationStepsReportTheModulesAnswer() {
        ActivityMain main = AppDriver.connect().get();
        // Tab 1 holds the calibration steps; the footer carries the module's answer to each one.
        AppDriver.click(main, 1, R.id.Cal_Input_Zero);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));

        // The cold-junction step runs on the module until a later request finds it done.
        AppDriver.click(main, 1, R.id.Cal_Input_CJC);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));
    }

    @Test
    public void theColdJunctionStepCanTakeBothInputs() {
        ActivityMain main = AppDriver.connect().get();
        // Choice 2 of the cold-junction selector is Both Inputs.
        AppDriver.pick(main, 1, R.id.TREF_Select_Button, 2);
        assertEquals("Both Inputs", AppDriver.text(main, 1, R.id.TREF_Select_TextView));

        AppDriver.click(main, 1, R.id.Cal_Input_CJC);
        assertTrue(AppDriver.footer(main).endsWith("Calibration successful"));
        // With Both Inputs the module records −1 as the input it calibrated, not an input number.
        assertEquals(-1, module.calibratedInput[0]);
    }

    @Test
    public void failedCalibrationStepsAreReported() {
        // Set before connecting, so the module answers the calibration steps with failure.
        module.failCalibration = true;
        ActivityMain main = AppDriver.connect().get();
        AppDriver.click(main, 1, R.id.Cal_Input_Zero);
        assertTrue(AppDriver.footer(main).endsWith("Calibration failed"));

        // The module takes the cold-junction step and reports its failure when it ends.
        ((TextView) main.findViewById(R.id.footer)).setText("");
        AppDriver.click(main, 1, R.id.Cal_Input_CJC);
        assertTrue(AppDriver.footer(main).endsWith("Calibration failed"));
    }

    @Test
    public void aCommaDecimalPhoneWritesTheScaleAsEntered() throws Exception {
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = AppDriver.connect().get();
            // In a comma-decimal locale the read scale is formatted with a comma.
            assertEquals("1000,00", AppDriver.text(main, 0, R.id.Input_Full_Label));
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "900,5");
            AppDriver.click(main, 0, R.id.Write_Config);

            // "900,5" is parsed as 900.5, giving 90050; the zero scale keeps its seeded −7777.
            assertEquals(90050, eeprom.getInt(0xA0));
            assertEquals(-7777, eeprom.getInt(0xA4));
        });
    }

    @Test
    public void aNewInputTypeInFahrenheitTakesItsRangeInFahrenheit() {
        // 0 at 0x3C puts the module in Fahrenheit for this test only.
        module.eeprom[0x3C] = 0;
        ActivityMain main = AppDriver.connect().get();
        // Type J spans -210 to 760 °C, shown as -346 to 1400 °F; the module keeps Celsius.
        AppDriver.pick(main, 0, R.id.Input_Type_Button, 0);
        // The new type's full scale, 760 °C, is 760 × 9/5 + 32 = 1400 °F on screen.
        assertEquals("1400.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        AppDriver.click(main, 0, R.id.Write_Config);

        // Written back in Celsius hundredths: 760 °C is 76000 and −210 °C is −21000.
        assertEquals(76000, eeprom.getInt(0xA0));
        assertEquals(-21000, eeprom.getInt(0xA4));
    }

    @Test
    public void aReadOfAnotherInputTypeBringsItsRange() {
        // A phone in touch mode: no field holds the focus when Read is tapped.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ActivityMain main = AppDriver.connect().get();
        // Changed after connecting, so only the Read click brings type 8 to the screen.
        module.eeprom[0x39] = 8;
        AppDriver.click(main, 0, R.id.Read_Config);
        // Type 8 spans -100 to 100; entries may go 10 % of the span beyond.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "150");

        // Span 200, margin 20, so 150 is held at 100 + 20 = 120.00.
        assertEquals("120.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
        assertEquals(30000, eeprom.getInt(0xA0));
    }

    @Test
    public void anArrowAtTheEndOfTheSliderLeavesTheSliderWorking() {
        AppDriver.aStepAtTheSliderStartLeavesTheSliderWorking(module, 200, 40);
    }

    @Test
    public void theSliderSendsWhereItIsLetGo() {
        AppDriver.theSliderSendsWhereItIsLetGo(module);
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        // Input readings are in hundredths: 2345 at offset 0 is 23.45 °C on input 1; input 2 at
        // offset 4 holds −1000.
        module.inputs.putInt(0, 2345).putInt(4, -1000);
        ActivityMain main = AppDriver.connect().get();

        // Tab 2 polled for 600 ms shows input 1 with two decimals and its unit.
        assertEquals("23.45°C", AppDriver.poll(main, 2, 600));
        String log = AppDriver.recordAndShare(main, 2);
        // Each log row is seconds since start, a comma, then the reading; at the 500 ms interval
        // the first two rows fall at 0.5 and 1.0.
        assertTrue(log, log.startsWith("0.5,23.45\n1.0,23.45\n"));
    }

    @Test
    public void aCommaDecimalPhoneLogsTheTimeWithAPoint() throws Exception {
        AppDriver.inCommaLocale(() -> {
            AppDriver.shareableStorage();
            module.inputs.putInt(0, 2345).putInt(4, -1000);
            ActivityMain main = AppDriver.connect().get();

            String log = AppDriver.recordAndShare(main, 2);
            // Even in a comma locale the time and the reading keep points, so the rows match the
            // default-locale test.
            assertTrue(log, log.startsWith("0.5,23.45\n1.0,23.45\n"));
        });
    }

    @Test
    public void aLogThatCannotBeCreatedLeavesPollingRunning() throws Exception {
        module.inputs.putInt(0, 2345).putInt(4, -1000);
        // The log cannot be created, then 1100 ms pass on tab 2 while polling.
        ActivityMain main = AppDriver.recordWithoutALog("ExampleVendor", 2, 1100);
        android.view.ViewGroup area = (android.view.ViewGroup) AppDriver.on(main, 2, R.id.GraphArea);
        com.jjoe64.graphview.GraphView graph = (com.jjoe64.graphview.GraphView) area.getChildAt(0);
        // A point at 1.0 s shows polling carried on after the log failed.
        assertEquals(1.0, graph.getSeries().get(0).getHighestValueX(), 1e-9);
    }

    @Test
    public void graphModeDrawsThePolledReadings() {
        module.inputs.putInt(0, 2345).putInt(4, -1000);
        ActivityMain main = AppDriver.connect().get();
        // Indicator choice 1 switches tab 2 from the number display to the graph.
        AppDriver.pick(main, 2, R.id.Indicator_Button, 1);
        AppDriver.click(main, 2, R.id.Start_Polling);
        // 1100 ms of main-looper time yields polls at 0.5 s and 1.0 s.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);

        android.view.ViewGroup area = (android.view.ViewGroup) AppDriver.on(main, 2, R.id.GraphArea);
        com.jjoe64.graphview.GraphView graph = (com.jjoe64.graphview.GraphView) area.getChildAt(0);
        assertEquals("DT233-0600 Channel 1 Input Polling Graph", graph.getTitle());
        // Ten polls wide: at a 500 ms interval the viewport spans 5 seconds, scrolled with the data.
        assertEquals(5.0, graph.getViewport().getMaxX(false) - graph.getViewport().getMinX(false), 1e-9);
        com.jjoe64.graphview.series.Series<?> series = graph.getSeries().get(0);
        // The first point sits at 0.5 s, one interval after start, not at 0.
        assertEquals(0.5, series.getLowestValueX(), 1e-9);
        assertEquals(1.0, series.getHighestValueX(), 1e-9);
        // The highest Y is input 1's reading, 23.45.
        assertEquals(23.45, series.getHighestValueY(), 1e-6);
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        ActivityController<ActivityMain> main = AppDriver.connect();
        // Restoring defaults reloads from the module, which then shows Type J instead of the Type
        // K seeded above.
        AppDriver.restoreDefaults(main);

        assertEquals("Type J Thermocouple", AppDriver.text(main.get(), 0, R.id.Input_Type_TextView));
    }
}
