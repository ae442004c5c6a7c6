package com.galtatec.accessory3;

import static com.galtatec.AppDriver.*;
import static com.galtatec.UbDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galtatec.AppDriver;
import com.galtatec.UbDriver;
import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.module.Module;

import com.jjoe64.graphview.GraphView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** uB37: its four tabs against a stand-in module. */
@RunWith(RobolectricTestRunner.class)
public class Ub37Test {

    private Module module;

    @Before
    public void plugIn() throws Exception {
        module = attach("uB37-B");
        // Input type 1 is the type K thermocouple.
        module.eeprom[SETTINGS + 4] = 1;
        module.eeprom[SETTINGS + 8] = 1;
        putInt(module, 12, 40000);
        putInt(module, 16, 0);
        putInt(module, 20, 5000);
        System.arraycopy("TANK1".getBytes(StandardCharsets.US_ASCII), 0, module.eeprom, SETTINGS + 28, 5);
    }

    @Test
    public void configurePicksTheRangeClampsTheDeadbandAndWrites() {
        ActivityMain a = connect("");
        View page = page(a, 0);
        assertEquals("Type K Thermocouple", text(page, R.id.Input_Type_TextView));
        assertEquals("0.000", text(page, R.id.Input_Zero_Label));
        assertEquals("TANK1", text(page, R.id.TagName_EditBox));

        pick(a, page, R.id.Input_Type_Button, 0);
        assertEquals("Type J Thermocouple", text(page, R.id.Input_Type_TextView));
        assertEquals("-8.095", text(page, R.id.Input_Zero_Label));
        type(page, R.id.Deadband_EditBox, "500");
        type(page, R.id.TagName_EditBox, "PUMP");
        // Leaving the deadband box clamps it to the span plus 10 %.
        assertEquals("56.115", text(page, R.id.Deadband_EditBox));
        ((Switch) page.findViewById(R.id.Alarm_Enable)).setChecked(true);
        assertEquals("Device status:  Configuration sent",
                status(a, () -> page.findViewById(R.id.Write_Config).performClick()));

        assertEquals(0, module.eeprom[SETTINGS + 4]);
        assertEquals(42919, getInt(module, 12));
        assertEquals(-8095, getInt(module, 16));
        assertEquals("PUMP", new String(module.read(SETTINGS + 28, 5), StandardCharsets.US_ASCII).trim());
        assertEquals(1, module.eeprom[SETTINGS + 44]);
        assertEquals(56115, getInt(module, 52));
    }

    @Test
    public void carrierTabWritesTheSecondTripAlarm() {
        UbDriver.carrierTabWritesTheSecondTripAlarm(module, "-4.5", -4500);
    }

    @Test
    public void ubtaTabTakesTheRangePicked() {
        UbDriver.ubtaTabTakesTheRangePicked(module, R.id.Input_Type_Button, 5, "69", 69000);
    }

    @Test
    public void calibrationStepsReportTheModulesAnswer() {
        UbDriver.calibrationStepsReportTheModulesAnswer(module, "Type K Thermocouple");
    }

    @Test
    public void diagnosticPollsGraphsLogsAndShares() throws Exception {
        UbDriver.diagnosticPollsGraphsLogsAndShares(module, 3, 123456, "12.346mV", 223456, 22.3456, "0.5,12.3456\n1.0,22.3456\n");
    }

    @Test
    public void settingsReloadReadsTheModuleAgain() {
        UbDriver.settingsReloadReadsTheModuleAgain(module);
    }

    @Test
    public void commaLocaleWritesTheValuesShown() {
        module.eeprom[SETTINGS + 80] = 3;
        putInt(module, 84, 7000);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            ActivityMain a = connect("");
            View page = page(a, 0);
            type(page, R.id.TagName_EditBox, "PUMP");
            status(a, () -> page.findViewById(R.id.Write_Config).performClick());
            assertEquals(40000, getInt(module, 12));
            assertEquals(0, getInt(module, 16));
            View carrier = page(a, 1);
            type(carrier, R.id.TagName_EditBox, "PUMP");
            status(a, () -> carrier.findViewById(R.id.Write_Config).performClick());
            assertEquals(7000, getInt(module, 84));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void readAfterTheCarrierIsRemovedWritesNoTripAlarm() {
        putTrips(module);
        ActivityMain a = connect("");
        View carrier = page(a, 1);
        module.eeprom[SETTINGS + 80] = 0;
        module.eeprom[SETTINGS + 100] = 0;
        status(a, () -> carrier.findViewById(R.id.Read_Config).performClick());
        status(a, () -> carrier.findViewById(R.id.Write_Config).performClick());
        assertEquals(0, module.eeprom[SETTINGS + 80]);
        assertEquals(0, module.eeprom[SETTINGS + 100]);
    }

    @Test
    public void offsetOutputHoldsTheLowCurrentToItsRange() {
        ActivityMain a = connect("");
        View carrier = page(a, 1);
        pick(a, carrier, R.id.Output_Range_Button, 2);
        type(carrier, R.id.Output_Zero_Current, "1");
        status(a, () -> carrier.findViewById(R.id.Write_Config).performClick());
        assertEquals(600, getInt(module, 24));
    }

    @Test
    public void calibrationSliderSendsItsLastPosition() {
        ActivityMain a = connect("");
        SeekBar slider = page(a, 2).findViewById(R.id.OutputSlider);
        slider.setProgress(30);
        slider.setProgress(60);
        AppDriver.idle(100);
        waitFor(() -> module.outputLevel == 60);
        assertEquals(60, module.outputLevel);
    }

    @Test
    public void leavingDuringACalibrationStepDoesNotCrash() {
        ActivityMain a = connect("");
        page(a, 2).findViewById(R.id.Cal_Input_Zero).performClick();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(a);
        instrumentation.callActivityOnStop(a);
        instrumentation.callActivityOnDestroy(a);
        AppDriver.idle(1500);
    }

    @Test
    public void recordingWhenTheLogCannotBeOpenedKeepsPolling() {
        ActivityMain a = connect("");
        View page = page(a, 3);
        // The log cannot be opened: each name the page may give it in the next minute is a folder.
        File logs = Environment.getExternalStoragePublicDirectory("Galtatec");
        Calendar now = Calendar.getInstance();
        File[] taken = new File[60];
        for (int i = 0; i < taken.length; i++, now.add(Calendar.SECOND, 1)) {
            taken[i] = new File(logs, "TANK1_" + new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(now.getTime()) + "Z.csv");
            taken[i].mkdirs();
        }
        try {
            pick(a, page, R.id.Indicator_Button, 1);
            ((CheckBox) page.findViewById(R.id.record)).performClick();
            ((EditText) page.findViewById(R.id.pollFreq)).setText("500");
            page.findViewById(R.id.Start_Polling).performClick();
            GraphView graph = (GraphView) ((LinearLayout) page.findViewById(R.id.GraphArea)).getChildAt(0);
            poll(() -> !graph.getSeries().get(0).isEmpty());
            assertFalse(((CheckBox) page.findViewById(R.id.record)).isChecked());
            assertFalse(graph.getSeries().get(0).isEmpty());
        } finally {
            for (File folder : taken) {
                folder.delete();
            }
        }
    }
}
