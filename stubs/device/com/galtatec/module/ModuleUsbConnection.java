/*
 * Stand-in for the USB link to a module (Robolectric shadow of android.hardware.usb.UsbDeviceConnection,
 * built on ShadowUsbDeviceConnection): for a device that Module.attach plugged in, it gives the
 * module's device and string descriptors and hands back the transfer ModuleUsbRequest completed.
 * Other devices keep ShadowUsbDeviceConnection's behaviour.
 */
package com.galtatec.module;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbRequest;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ModuleUsbConnection extends ShadowUsbDeviceConnection {

    @RealObject private UsbDeviceConnection connection;
    /** The module's answer to the last OUT transfer, for the next IN transfer. */
    byte[] reply;
    /** The transfer that requestWait hands back. */
    UsbRequest done;

    Module module() {
        UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
        return device == null ? null : Module.attached.get(device.getDeviceName());
    }

    /** The device descriptor: string indices 1, 2 and 3 at bytes 14 to 16. */
    @Implementation
    protected byte[] getRawDescriptors() {
        Module module = module();
        if (module == null) {
            return null;
        }
        return new byte[] {18, 1, 0x00, 0x02, 0, 0, 0, 64,
                (byte) Module.VENDOR_ID, (byte) (Module.VENDOR_ID >> 8), 1, 0, 0x00, 0x01, 1, 2, 3, 1};
    }

    /** GET_DESCRIPTOR for a string: [length, 3, UTF-16LE text]. */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
            int length, int timeout) {
        Module module = module();
        if (module == null || requestType != 0x80 || request != 0x06 || (value >> 8) != 3) {
            return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
        }
        byte[] text = module.usbString(value & 0xFF).getBytes(StandardCharsets.UTF_16LE);
        int count = Math.min(length, 2 + text.length);
        byte[] descriptor = new byte[2 + text.length];
        descriptor[0] = (byte) descriptor.length;
        descriptor[1] = 3;
        System.arraycopy(text, 0, descriptor, 2, text.length);
        System.arraycopy(descriptor, 0, buffer, 0, count);
        return count;
    }

    @Implementation
    protected UsbRequest requestWait() {
        if (module() == null) {
            return super.requestWait();
        }
        UsbRequest request = done;
        done = null;
        return request;
    }
}
