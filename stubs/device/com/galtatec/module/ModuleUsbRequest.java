/*
 * Stand-in for a USB transfer to a module (Robolectric shadow of android.hardware.usb.UsbRequest,
 * built on ShadowUsbRequest): an OUT transfer hands its bytes to the attached Module, an IN transfer
 * receives the module's answer, as a 64-byte interrupt transfer does. Transfers on other devices
 * keep ShadowUsbRequest's behaviour.
 */
package com.galtatec.module;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbRequest;

@Implements(UsbRequest.class)
public class ModuleUsbRequest extends ShadowUsbRequest {

    @RealObject private UsbRequest request;
    private ModuleUsbConnection connection;
    private UsbEndpoint endpoint;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = Shadow.extract(connection);
        this.endpoint = endpoint;
        return this.connection.module() != null || super.initialize(connection, endpoint);
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        Module module = connection.module();
        if (module == null) {
            return super.queue(buffer, length);
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            // Like the platform, this sends the first length bytes of the buffer's array.
            connection.reply = module.usb(Arrays.copyOf(buffer.array(), length));
        } else if (connection.reply != null) {
            buffer.put(connection.reply, 0, Math.min(length, Math.min(buffer.remaining(), connection.reply.length)));
            connection.reply = null;
        }
        connection.done = request;
        return true;
    }
}
