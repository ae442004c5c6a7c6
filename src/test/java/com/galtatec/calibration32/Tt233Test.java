/*
 * Runs the TT233 pages of ActivityMain under Robolectric against a simulated module from
 * Module.attach, whose fields the tests set before connecting to shape what it reports. The app
 * answers from threads of its own, so results are awaited through Tt23xApp.awaitStatus. That
 * helper idles the main looper until the footer ends with the expected status, then blanks the
 * footer, so a later wait for the same text can only pass on a new status. Every test starts from
 * connect(), which waits out the configuration read made on opening. The tests address
 * configuration as page 0, calibration as 1 and diagnostics as 2.
 */
package com.galtatec.calibration32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.AppDriver;
import com.galtatec.module.Module;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * TT233 (package calibration32), which talks to its module through a USB-to-SPI bridge from
 * threads of its own: configuration and reload, calibration and diagnostics.
 */
@RunWith(RobolectricTestRunner.class)
public class Tt233Test {

    /**
     * JUnit makes a new instance for each test method, so every test gets a module of its own;
     * tests set failCalibration or inputs on it before calling connect().
     */
    private final Module module = Module.attach("TT233-0600");

    /** Connects and lets the configuration page read the module, as it does on opening. */
    private static ActivityController<ActivityMain> connect() throws InterruptedException {
        ActivityController<ActivityMain> main = AppDriver.connect();
        // Runs the main-looper tasks falling due in the first 100 ms, so work posted while opening
        // is not left queued; awaitStatus then idles with a step of 0.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Consuming this status here matters: awaitStatus blanks the footer on a match, so a
        // test's own later wait for "Configuration read" only passes on a fresh read.
        Tt23xApp.awaitStatus(main.get(), "Configuration read");
        return main;
    }

    @Test
    public void configureWritesTheRegistersAndTheReloadReadsThemBack() throws Exception {
        ActivityController<ActivityMain> controller = connect();
        ActivityMain main = controller.get();
        // The attached module reads as a type J thermocouple; type index 1, picked below, must
        // come back as type K.
        assertEquals("Type J Thermocouple", AppDriver.text(main, 0, R.id.Input_Type_TextView));

        AppDriver.pick(main, 0, R.id.Input_Type_Button, 1);
        AppDriver.enter(main, 0, R.id.Input_Zero_Label, "-199.9");
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "1000");
        AppDriver.click(main, 0, R.id.Write_Config);
        Tt23xApp.awaitStatus(main, "Configuration sent");

        // Restoring defaults makes the page read the module again; the asserts then expect the
        // values as written, shown with two decimals, so -199.9 comes back as -199.90.
        AppDriver.restoreDefaults(controller);
        Tt23xApp.awaitStatus(main, "Configuration read");
        assertEquals("Type K Thermocouple", AppDriver.text(main, 0, R.id.Input_Type_TextView));
        assertEquals("-199.90", AppDriver.text(main, 0, R.id.Input_Zero_Label));
        assertEquals("1000.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
    }

    @Test
    public void aScaleOutsideTheThermocoupleRangeIsHeldAtItsEdge() throws Exception {
        ActivityMain main = connect().get();
        // A full scale of 900 is beyond the type J range and is expected as 760.00 straight after
        // entry, with no write or status to await.
        AppDriver.enter(main, 0, R.id.Input_Full_Label, "900");

        assertEquals("760.00", AppDriver.text(main, 0, R.id.Input_Full_Label));
    }

    @Test
    public void calibrationStepsReportTheModulesAnswer() throws Exception {
        ActivityMain main = connect().get();
        // The second wait cannot pass on this step's status, because the first wait blanks the
        // footer once it matches.
        AppDriver.click(main, 1, R.id.Cal_Input_Zero);
        Tt23xApp.awaitStatus(main, "Calibration successful");
        AppDriver.click(main, 1, R.id.Cal_Output_Full);
        Tt23xApp.awaitStatus(main, "Calibration successful");
    }

    @Test
    public void cjcCalibrationRunsUntilTheModuleReportsItDone() throws Exception {
        ActivityMain main = connect().get();
        AppDriver.click(main, 1, R.id.Cal_Input_CJC);
        // The page waits a second between its steps, then polls the module until the run ends.
        Tt23xApp.awaitStatus(main, "Calibration successful", 200);
    }

    @Test
    public void leavingDuringACalibrationStepDoesNotCrash() throws Exception {
        ActivityMain main = connect().get();
        // A bare performClick with no status awaited leaves the step running while the activity is
        // paused, stopped and destroyed in that order; with no assertion, the test fails only if
        // something throws while idling.
        AppDriver.on(main, 1, R.id.Cal_Input_Zero).performClick();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnDestroy(main);
        AppDriver.idle(5000);
    }

    @Test
    public void failedCalibrationStepsAreReported() throws Exception {
        // Set before connecting, so every calibration step in this test is refused; the CJC run is
        // still awaited with a 200 ms clock step, since it paces itself on the main looper as in
        // the passing case.
        module.failCalibration = true;
        ActivityMain main = connect().get();
        AppDriver.click(main, 1, R.id.Cal_Output_Zero);
        Tt23xApp.awaitStatus(main, "Calibration failed");
        AppDriver.click(main, 1, R.id.Cal_Input_CJC);
        Tt23xApp.awaitStatus(main, "Calibration failed", 200);
    }

    @Test
    public void diagnosticsShowAndLogTheReadings() throws Exception {
        AppDriver.shareableStorage();
        // A raw first input of 250 is expected to show as 25.00°C, a tenth of a degree per count.
        module.inputs.putShort(0, (short) 250);
        ActivityMain main = connect().get();

        assertEquals("25.00°C", AppDriver.poll(main, 2, 600));
        String log = AppDriver.recordAndShare(main, 2);
        // Each log line holds the elapsed seconds and the reading, comma-separated, with samples
        // half a second apart starting at 0.5.
        assertTrue(log, log.startsWith("0.5,25.0\n1.0,25.0\n"));
    }

    @Test
    public void aCommaDecimalLocaleKeepsTheScales() throws Exception {
        // With a comma as the decimal mark, entries are typed with commas; after a write and a
        // read they must come back as -100,50 and 700,50, so what was sent matched what was typed.
        AppDriver.inCommaLocale(() -> {
            ActivityMain main = connect().get();
            AppDriver.enter(main, 0, R.id.Input_Zero_Label, "-100,5");
            AppDriver.enter(main, 0, R.id.Input_Full_Label, "700,5");
            AppDriver.click(main, 0, R.id.Write_Config);
            Tt23xApp.awaitStatus(main, "Configuration sent");
            AppDriver.click(main, 0, R.id.Read_Config);
            Tt23xApp.awaitStatus(main, "Configuration read");

            assertEquals("-100,50", AppDriver.text(main, 0, R.id.Input_Zero_Label));
            assertEquals("700,50", AppDriver.text(main, 0, R.id.Input_Full_Label));
        });
    }

    @Test
    public void aLogThatCannotBeOpenedLeavesPollingRunning() throws Exception {
        AppDriver.shareableStorage();
        // the log folder lies on storage that takes no new files
        AppDriver.unwritableLog("Galtatec");
        module.inputs.putShort(0, (short) 250);
        ActivityMain main = connect().get();
        AppDriver.pick(main, 2, R.id.Indicator_Button, 1);
        AppDriver.click(main, 2, R.id.record);
        ((TextView) AppDriver.on(main, 2, R.id.pollFreq)).setText("500");
        // Polling runs every 500 ms with recording ticked; 1100 ms of looper time covers two
        // polls.
        AppDriver.click(main, 2, R.id.Start_Polling);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);

        // Recording is expected to be switched off once no log can be opened, while the button
        // still reads STOP POLLING, so polling itself carries on.
        assertFalse(((CheckBox) AppDriver.on(main, 2, R.id.record)).isChecked());
        assertEquals("STOP POLLING", AppDriver.text(main, 2, R.id.Start_Polling));
    }

    @Test
    public void aRecordingStartedAgainAfterAPauseIsSaved() throws Exception {
        AppDriver.shareableStorage();
        module.inputs.putShort(0, (short) 250);
        ActivityMain main = connect().get();
        AppDriver.pick(main, 2, R.id.Indicator_Button, 1);
        AppDriver.click(main, 2, R.id.record);
        ((TextView) AppDriver.on(main, 2, R.id.pollFreq)).setText("500");
        AppDriver.click(main, 2, R.id.Start_Polling);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // the indicator list covers the page, which pauses it and saves the log
        AppDriver.pick(main, 2, R.id.Indicator_Button, 1);
        AppDriver.click(main, 2, R.id.Start_Polling);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        AppDriver.click(main, 2, R.id.Start_Polling);
        // Clearing the data before sharing must not lose the file: the assertion below still
        // expects the restarted run's samples in it.
        AppDriver.click(main, 2, R.id.Clear_Data);
        AppDriver.click(main, 2, R.id.shareButton);

        Uri shared = AppDriver.sharedFile(main);
        // The shared Uri's path begins with /external/; the rest, resolved under external storage,
        // names the log file on disk.
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                shared.getPath().substring("/external/".length())).toPath()));
        // The file starts at 1.5 s, the first sample after the restart, so the elapsed time
        // carries on across the pause rather than going back to 0.5.
        assertTrue(log, log.startsWith("1.5,25.0\n2.0,25.0\n"));
    }
}
