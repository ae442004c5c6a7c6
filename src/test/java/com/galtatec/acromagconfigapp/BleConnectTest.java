/*
 * Drives a Bluetooth LE connection from ActivityConnect: pick the module in the device list, press
 * Connect, and answer the password prompt. The first test enters wrong passwords until the
 * lockout, waits it out, then logs in and checks the firmware string and the uB tab set. The
 * second test makes the module report another model and expects a refusal.
 */
package com.galtatec.acromagconfigapp;

import static com.galtatec.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.galtatec.AppDriver;
import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.module.Module;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BleConnectTest {

    @Test
    public void asksThePasswordLocksOutAfterFourMissesThenReadsTheFirmwareAndOpensTheTabs() {
        // The module's password is set before the app starts, so only "abcdefgh" is accepted.
        Module.attach("uB31-B").setPassword("abcdefgh");
        ActivityConnect connect = start().get();
        AppDriver.tap(connect.findViewById(R.id.Device_List));
        pick(connect, ActivityDeviceList.class, 0);
        connect.findViewById(R.id.Connect).performClick();
        // Idling lets the connection complete and the password prompt open before anything is
        // typed.
        idle(1000);
        enterPassword("wrong");
        assertEquals("Incorrect password.  Please try again.", ShadowToast.getTextOfLatestToast());
        enterPassword("wrong");
        enterPassword("wrong");
        enterPassword("wrong");
        // After the fourth miss, the app shows a lockout dialog instead of the toast.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("Try again in 30 seconds."));

        // Advancing 30 seconds ends the lockout; a Connect before then would not reach the prompt.
        idle(30000);
        connect.findViewById(R.id.Connect).performClick();
        idle(1000);
        enterPassword("abcdefgh");
        ActivityMain main = open(ActivityMain.class, next(connect));
        // After login, the firmware read from the module is kept in the application's
        // deviceProperties.
        assertEquals("9300-270C", ((ConnectionManager) main.getApplication()).deviceProperties.get("FIRMWARE"));
        assertEquals(Arrays.asList("Configuration", "uBTA Config", "Calibration", "Diagnostic Center"), tabs(main));
    }

    @Test
    public void aModuleAnsweringAnotherModelIsRefused() {
        // The module is listed as uB31-B but answers with another model number, so the name check
        // at connect fails.
        Module.attach("uB31-B").modelNumber = "TT339-0700";
        ActivityConnect connect = start().get();
        AppDriver.tap(connect.findViewById(R.id.Device_List));
        pick(connect, ActivityDeviceList.class, 0);
        connect.findViewById(R.id.Connect).performClick();
        idle(1000);
        assertEquals("Error: Model not found!", ShadowToast.getTextOfLatestToast());
    }
}
