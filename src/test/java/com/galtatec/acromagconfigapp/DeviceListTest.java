/*
 * Attaches a USB carrier (uBSP-uB31) and a BLE module (uB31-B) and opens the device list from the
 * connect screen. It checks that both are listed, USB first, and that picking a row hands its name
 * back to the connect screen's label.
 */
package com.galtatec.acromagconfigapp;

import static com.galtatec.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.galtatec.AppDriver;
import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.module.Module;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    @Test
    public void listsUsbAndBleModulesAndPickingOneSetsTheLabel() {
        Module.attach("uBSP-uB31");
        Module.attach("uB31-B");
        ActivityConnect connect = start().get();
        AppDriver.tap(connect.findViewById(R.id.Device_List));
        // The request intent is kept because receiveResult below must match it to deliver the
        // list's answer.
        Intent request = next(connect);
        ActivityDeviceList list = open(ActivityDeviceList.class, request);
        // The BLE scan runs while the list is open.
        idle(2000);
        ListView rows = list.findViewById(R.id.mainListView);
        assertEquals(Arrays.asList("uBSP-uB31", "uB31-B"),
                Arrays.asList(rows.getAdapter().getItem(0), rows.getAdapter().getItem(1)));
        // Row 1 is the BLE module, so the label must change away from the USB carrier.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        // Robolectric does not pass a finished activity's result to its caller by itself, so the
        // list's result intent is handed to the connect screen here.
        shadowOf(connect).receiveResult(request, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals("uB31-B", text(connect, R.id.Connect_Device_TextView));
    }
}
