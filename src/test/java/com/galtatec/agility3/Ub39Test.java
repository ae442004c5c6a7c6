/*
 * Drives the uB39's configuration, calibration and diagnostic pages through the shared helpers,
 * which read and write the settings block at SETTINGS in the module's eeprom. Before each test,
 * plugIn attaches the module and presets a 0 to 5 V input scaled 0.5 to 4.5 V onto a 4 to 20 mA
 * output, all in thousandths, with the tag TANK1. Each test then connects an activity and checks
 * the page text and the bytes its writes leave. Tests that change the default locale depend on
 * restoreLocale to set back the default captured when the instance was built.
 */
package com.galtatec.agility3;

import static com.galtatec.AppDriver.*;
import static com.galtatec.UbDriver.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galtatec.AppDriver;
import com.galtatec.UbDriver;
import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.module.Module;
import com.jjoe64.graphview.GraphView;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** uB39: its three tabs against a stand-in module. */
@RunWith(RobolectricTestRunner.class)
public class Ub39Test {

    private Module module;
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Before
    public void plugIn() throws Exception {
        module = attach("uB39-B");
        // Input type 1 is 0 to 5 V, output type 1 is 4 to 20 mA.
        module.eeprom[SETTINGS + 4] = 1;
        module.eeprom[SETTINGS + 8] = 1;
        // putInt offsets count from SETTINGS: input full 4.5 V at 12, zero 0.5 V at 16, output
        // full 20 mA at 20 and zero 4 mA at 24, all in thousandths.
        putInt(module, 12, 4500);
        putInt(module, 16, 500);
        putInt(module, 20, 20000);
        putInt(module, 24, 4000);
        System.arraycopy("TANK1".getBytes(StandardCharsets.US_ASCII), 0, module.eeprom, SETTINGS + 28, 5);
    }

    @Test
    public void configureReadsPicksClampsAndWrites() {
        ActivityMain a = connect("");
        View page = page(a, 0);
        assertEquals("0 to 5 V", text(page, R.id.Input_Type_TextView));
        assertEquals("4 to 20 mA", text(page, R.id.Output_Range_TextView));
        assertEquals("0.500", text(page, R.id.Input_Zero_Label));
        assertEquals("4.000", text(page, R.id.Output_Zero_Label));
        assertEquals("TANK1", text(page, R.id.TagName_EditBox));
        // Entries are held to the range read plus 10 %, clamped when the box is left.
        type(page, R.id.Input_Full_Label, "5.8");
        // Typing into the tag moves focus off the full box, and only then is 5.8 held at 5 + 10 %
        // × 5 = 5.5.
        type(page, R.id.TagName_EditBox, "PUMP");
        assertEquals("5.500", text(page, R.id.Input_Full_Label));

        pick(a, page, R.id.Input_Type_Button, 0);
        pick(a, page, R.id.Output_Range_Button, 0);
        // The new types bring their own zeros, -5.000 for input type 0 and 0.000 for output range
        // 0, in place of the values read.
        assertEquals("-5.000", text(page, R.id.Input_Zero_Label));
        assertEquals("0.000", text(page, R.id.Output_Zero_Label));
        type(page, R.id.Input_Zero_Label, "-7");
        type(page, R.id.Input_Full_Label, "4.25");
        type(page, R.id.Output_Full_Label, "18.5");
        type(page, R.id.TagName_EditBox, "PUMP");
        // -7 is held at -5 − 10 % of the 10 V span = -6.
        assertEquals("-6.000", text(page, R.id.Input_Zero_Label));
        assertEquals("Device status:  Configuration sent",
                status(a, () -> page.findViewById(R.id.Write_Config).performClick()));

        assertEquals(0, module.eeprom[SETTINGS + 4]);
        assertEquals(0, module.eeprom[SETTINGS + 8]);
        assertEquals(4250, getInt(module, 12));
        assertEquals(-6000, getInt(module, 16));
        assertEquals(18500, getInt(module, 20));
        assertEquals(0, getInt(module, 24));
        // The 5-byte tag field holds the 4-letter PUMP plus one padding byte, which trim removes.
        assertEquals("PUMP", new String(module.read(SETTINGS + 28, 5), StandardCharsets.US_ASCII).trim());
    }

    @Test
    public void aCommaLocaleKeepsTheScaleNotEdited() {
        Locale.setDefault(Locale.GERMANY);
        ActivityMain a = connect("");
        View page = page(a, 0);
        // The full value is typed with a point under the German locale and still stored as 4250;
        // the other three scale values, never typed, must be written back as they were read.
        type(page, R.id.Input_Full_Label, "4.25");
        type(page, R.id.TagName_EditBox, "PUMP");
        assertEquals("Device status:  Configuration sent",
                status(a, () -> page.findViewById(R.id.Write_Config).performClick()));

        assertEquals(4250, getInt(module, 12));
        assertEquals(500, getInt(module, 16));
        assertEquals(20000, getInt(module, 20));
        assertEquals(4000, getInt(module, 24));
    }

    @Test
    public void calibrationStepsReportTheModulesAnswer() {
        ActivityMain a = connect("");
        View page = page(a, 1);
        assertEquals("±5 V", text(page, R.id.CalInputType));
        // Each of the four calibration buttons is pressed in turn, and each must report success.
        for (int button : new int[] {R.id.Cal_Input_Zero, R.id.Cal_Input_Full, R.id.Cal_Output_Zero, R.id.Cal_Output_Full}) {
            assertEquals("Device status:  Calibration successful",
                    status(a, () -> page.findViewById(button).performClick()));
        }
        // The last step, output full, went to output 0.
        assertEquals(0, module.calibratedOutput);
        module.failCalibration = true;
        assertEquals("Device status:  Calibration failed",
                status(a, () -> page.findViewById(R.id.Cal_Input_Full).performClick()));
        AppDriver.tap(page.findViewById(R.id.coarsePositive));
        assertEquals(25, ((SeekBar) page.findViewById(R.id.OutputSlider)).getProgress());
        // The level reaches the module asynchronously, so the test waits for it; the slider drives
        // channel 1.
        waitFor(() -> module.outputLevel == 25);
        assertEquals(25, module.outputLevel);
        assertEquals(1, module.outputChannel);
    }

    @Test
    public void diagnosticPollsGraphsLogsAndShares() throws Exception {
        module.inputs.putInt(0, 4250);
        ActivityMain a = connect("");
        View page = page(a, 2);
        LinearLayout area = page.findViewById(R.id.GraphArea);
        ((EditText) page.findViewById(R.id.pollFreq)).setText("500");
        page.findViewById(R.id.Start_Polling).performClick();
        // With the default indicator, the first child of the graph area is the text meter.
        TextView meter = (TextView) area.getChildAt(0);
        // Polling fills the meter asynchronously, so the test waits until it has text.
        poll(() -> meter.length() > 0);
        assertEquals("4.250V", meter.getText().toString());
        // The second click stops polling so the indicator can be changed.
        page.findViewById(R.id.Start_Polling).performClick();

        pick(a, page, R.id.Indicator_Button, 1);
        ((CheckBox) page.findViewById(R.id.record)).performClick();
        page.findViewById(R.id.Start_Polling).performClick();
        // Indicator 1 puts a GraphView in the same slot.
        GraphView graph = (GraphView) area.getChildAt(0);
        poll(() -> !graph.getSeries().get(0).isEmpty());
        module.inputs.putInt(0, -1500);
        // After the input goes to -1500, the test waits until a negative point reaches the series.
        poll(() -> graph.getSeries().get(0).getLowestValueY() < 0);
        assertEquals(-1.5, graph.getSeries().get(0).getLowestValueY(), 1e-4);
        page.findViewById(R.id.Clear_Data).performClick();
        // Exactly two rows are logged, half a second apart, in volts with trailing zeros dropped.
        assertEquals("0.5,4.25\n1.0,-1.5\n", sharedLog(a, page));
        emptyInterval(page);
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        UbDriver.settingsReloadReadsTheModuleAgain(module);
    }
}
