/*
 * Checks that losing the module brings back the connect screen and empties
 * ConnectionManager.deviceProperties. It covers both a USB detach broadcast and a BLE GATT
 * disconnect.
 */
package com.galtatec.acromagconfigapp;

import static com.galtatec.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.galtatec.AppDriver;
import com.galtatec.module.Module;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnplugTest {

    @Test
    public void unpluggingTheUsbModuleBringsBackTheConnectScreen() {
        Module.attach("TT339-0700");
        ActivityMain main = AppDriver.connect().get();
        UsbManager usb = (UsbManager) main.getSystemService(Context.USB_SERVICE);
        // The only USB device present is the attached module, so the first entry is the one to
        // unplug.
        UsbDevice device = usb.getDeviceList().values().iterator().next();
        // The device is removed from UsbManager before the broadcast, so the app cannot find it
        // again when it reacts.
        shadowOf(usb).removeUsbDevice(device);
        main.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle(0);
        assertEquals("android.intent.action.ConnectActivity", next(main).getAction());
        assertTrue(((ConnectionManager) main.getApplication()).deviceProperties.isEmpty());
    }

    @Test
    public void aBleModuleDroppingTheLinkBringsBackTheConnectScreen() {
        Module.attach("uB31-B");
        ActivityMain main = connectBle("");
        ConnectionManager manager = (ConnectionManager) main.getApplication();
        // Once connected over BLE, deviceProperties holds the BluetoothDevice under the module's
        // name.
        BluetoothDevice device = (BluetoothDevice) manager.deviceProperties.get("uB31-B");
        // Status 0 with STATE_DISCONNECTED reports the link dropping as the GATT callback would.
        shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        idle(0);
        assertEquals("android.intent.action.ConnectActivity", next(main).getAction());
        assertTrue(manager.deviceProperties.isEmpty());
    }
}
