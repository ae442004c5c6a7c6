/*
 * Connects modules over USB from ActivityConnect. A plain model opens its tabs directly. A uBSP
 * carrier is refused until a uB module is plugged in, and after a reboot from Settings it is
 * refused again until the uB module has had time to start.
 */
package com.galtatec.acromagconfigapp;

import static com.galtatec.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.module.Module;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UsbConnectTest {

    @Test
    public void connectsAUsbModuleAndOpensItsTabs() {
        Module.attach("TT339-0700");
        ActivityConnect connect = start().get();
        // With a single USB module present, the label is filled without using the device list.
        assertEquals("TT339-0700", text(connect, R.id.Connect_Device_TextView));
        connect.findViewById(R.id.Connect).performClick();
        ActivityMain main = open(ActivityMain.class, next(connect));
        assertEquals(" TT339-0700", main.getTitle().toString());
        assertEquals(Arrays.asList("Configuration", "Calibration", "Diagnostic Center"), tabs(main));
    }

    @Test
    public void aUbspOpensOnlyWithItsUbModulePluggedInAndStarted() {
        // "uBSP-" is a carrier with no uB model plugged in.
        Module carrier = Module.attach("uBSP-");
        ActivityConnect connect = start().get();
        connect.findViewById(R.id.Connect).performClick();
        assertEquals("No uB module detected. Please plug-in a module.", ShadowToast.getTextOfLatestToast());
        // The refusal starts no activity at all, not only shows the toast.
        assertNull(shadowOf(connect).getNextStartedActivity());

        // Setting ubModel plugs a uB31 into the carrier, and the title becomes the carrier name
        // plus the uB model.
        carrier.ubModel = "uB31";
        connect.findViewById(R.id.Connect).performClick();
        ActivityMain main = open(ActivityMain.class, next(connect));
        assertEquals(" uBSP-uB31", main.getTitle().toString());
        assertEquals(Arrays.asList("Configuration", "Calibration", "Diagnostic Center"), tabs(main));

        // Rebooted from Settings, the carrier starts its uB module again for a while.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        open(ActivitySettings.class, next(main)).findViewById(R.id.Reboot_Button).performClick();
        connect.findViewById(R.id.Connect).performClick();
        // Right after the reboot, Connect is refused with this message instead of opening the main
        // screen.
        assertEquals("Module initialization in process. Please try again.", ShadowToast.getTextOfLatestToast());
        // After two seconds the uB module counts as started and Connect goes through.
        idle(2000);
        connect.findViewById(R.id.Connect).performClick();
        assertEquals(ActivityMain.class.getName(), next(connect).getComponent().getClassName());
    }
}
