/*
 * Checks startup. Launching goes through the splash screen to ActivityConnect, and the USB
 * device-attached intent is routed to ActivitySplash. The device filter that ActivitySplash names
 * in its metadata lists exactly the expected vendor ids, in order.
 */
package com.galtatec.acromagconfigapp;

import static com.galtatec.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import com.galtatec.acromagagilityconfigtool.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashHandsOverToTheConnectScreen() {
        // start() launches from the splash; getting an ActivityConnect that is not finishing shows
        // the hand-over happened.
        ActivityConnect connect = start().get();
        assertFalse(connect.isFinishing());
        assertEquals("Search for Devices", text(connect, R.id.Connect_Device_TextView));
    }

    @Test
    public void pluggingInAModuleStartsTheAppWithTheModulesVendorIds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        Intent attached = new Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED").setPackage(context.getPackageName());
        // setPackage limits resolution to this app's manifest, so the first match must be the
        // splash activity.
        assertEquals(ActivitySplash.class.getName(), pm.queryIntentActivities(attached, 0).get(0).activityInfo.name);
        ActivityInfo splash = pm.getActivityInfo(new ComponentName(context, ActivitySplash.class), PackageManager.GET_META_DATA);
        // The metadata value under the attach action is the resource id of the XML device filter,
        // which is then parsed.
        XmlResourceParser filter = context.getResources().getXml(
                splash.metaData.getInt("android.hardware.usb.action.USB_DEVICE_ATTACHED"));
        List<String> vendors = new ArrayList<String>();
        // Walks every parser event up to END_DOCUMENT and keeps vendor-id only from usb-device
        // start tags, in file order.
        for (int event = filter.next(); event != XmlResourceParser.END_DOCUMENT; event = filter.next()) {
            if (event == XmlResourceParser.START_TAG && filter.getName().equals("usb-device")) {
                vendors.add(filter.getAttributeValue(null, "vendor-id"));
            }
        }
        // The vendor ids are compared as the strings written in the XML, and in that order.
        assertEquals(Arrays.asList("9855", "2880"), vendors);
    }
}
