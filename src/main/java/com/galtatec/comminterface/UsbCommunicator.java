/*
 * Wraps Android's USB host API to find, open and exchange fixed-size reports with devices whose
 * vendor ID matches one of two configured values. setUsbManager must be called before
 * enumerateDevices or openDevice, and setPermissionIntent supplies the intent used when permission
 * has to be requested. openDevice stores the device, its connection, interface 0 and that
 * interface's interrupt endpoints in fields that sendAndReceive, the descriptor readers and
 * closeDevice then share, so one device is open at a time. enumerateDevices opens each permitted
 * matching device in turn to build its display name, then reopens whichever device was connected
 * before.
 */
package com.galtatec.comminterface;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import com.galtatec.acromagconfigapp.ConnectionManager;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

@TargetApi(14)
public class UsbCommunicator {

    /**
     * Chooses which string index readDescriptorString takes from the device descriptor;
     * DEVICE_MANUFACTURER falls to the default branch.
     */
    public enum StringDescriptor {
        DEVICE_MANUFACTURER,
        DEVICE_NAME,
        DEVICE_ID
    }

    /**
     * openDevice only opens, and enumerateDevices only lists, devices whose vendor ID equals this
     * or vendorIdSecondary.
     */
    private int vendorIdPrimary = 9855;
    private int vendorIdSecondary = 2880;
    private int status = 0;
    private UsbDevice device = null;
    private UsbManager usbManager = null;
    private UsbDeviceConnection connection = null;
    private UsbInterface usbInterface  = null;
    private UsbEndpoint inEndpoint = null;
    private UsbEndpoint outEndpoint = null;
    private PendingIntent permissionIntent = null;
    private final String logTag = this.getClass().getName();

    /**
     * Looks up a string index in the raw device descriptor, then fetches that string with a
     * standard GET_DESCRIPTOR control transfer. Returns null when no connection is open, when the
     * transfer fails, or when it yields only a header.
     */
    private String readDescriptorString(StringDescriptor descriptorType) {
        String result = null;

        if (connection != null) {
            byte[] rawDescriptor = null;
            // A 64-byte buffer leaves room for at most 31 UTF-16 characters after the 2-byte
            // header.
            byte[] descriptor = new byte[64];
            int rawIdx = 0;

            rawDescriptor = connection.getRawDescriptors();

            // String descriptor indices from the device descriptor
            switch (descriptorType) {
                // In the standard device descriptor, bytes 14, 15 and 16 are the manufacturer,
                // product and serial-number string indices.
                case DEVICE_NAME:
                    rawIdx = rawDescriptor[15];
                    break;
                case DEVICE_ID:
                    rawIdx = rawDescriptor[16];
                    break;
                default:
                    rawIdx = rawDescriptor[14];
                    break;
            }

            // GET_DESCRIPTOR request for a string descriptor
            int typeAndIndex = 0x300 | rawIdx;
            // 0x80 is a device-to-host standard request and 0x06 is GET_DESCRIPTOR; the high byte
            // 3 of the value selects the string type, so index 2 gives 0x302. The language ID
            // passed is 0. len is the byte count read, or negative on failure.
            int len = connection.controlTransfer(0x80, 0x06, typeAndIndex, 0, descriptor, descriptor.length, 0);
            try {
                // Skips the length and type bytes and decodes the rest as UTF-16LE; for example,
                // len 12 leaves 10 bytes, which is 5 characters.
                result = len < 2 ? null : new String(descriptor, 2, len - 2, "UTF-16LE");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(logTag, "Could not open connection.");
        }

        return result;
    }




    /**
     * Queues out on the interrupt OUT endpoint and waits for that request, then queues a read on
     * the IN endpoint and waits again. Each failure is only logged, and the 64-byte buffer is
     * still returned, zero-filled if nothing arrived. out must fit in 64 bytes, or put throws
     * BufferOverflowException.
     */
    public ByteBuffer sendAndReceive(byte [] out){

        ByteBuffer data = ByteBuffer.allocate(64);
        ByteBuffer buffer = ByteBuffer.allocate(64);
        ((Buffer) data).clear();
        ((Buffer) buffer).clear();

        Log.i("Send via USB", Arrays.toString(out));

        if (connection != null && device != null) {
            UsbRequest request = new UsbRequest();
            request.initialize(connection, outEndpoint);
            data.put(out);

            // The length queued is the endpoint's max packet size, not out.length.
            if (request.queue(data, outEndpoint.getMaxPacketSize())) {
                if(connection.requestWait() == request){
                    UsbRequest requestIn = new UsbRequest();
                    requestIn.initialize(connection, inEndpoint);
                    if (requestIn.queue(buffer, inEndpoint.getMaxPacketSize())) {
                        // Any completed request counts as success here, unlike the OUT step, which
                        // checks that requestWait returned its own request.
                        if (connection.requestWait() != null) {
                            Log.i("Rec'd via USB", Arrays.toString(buffer.array()));
                        } else {
                            Log.d(logTag, "In Request Error.");
                        }
                    } else {
                        Log.d(logTag, "Input Message Delivery Failed.");
                    }
                    requestIn.close();
                }  else {
                    Log.d(logTag, "Out Request Error.");
                }
            } else {
                Log.d(logTag, "Output Message Delivery Failed.");
            }
            request.close();
        } else {
            Log.d(logTag, "No Device Connected.");
        }
        Log.i("Received via USB", Arrays.toString(buffer.array()));
        // Callers read the result through array(), so the buffer's position does not matter.
        return buffer;
    }

    /**
     * Returns a map from display name to device. Every matching device without permission is keyed
     * "No Device Permission", so later ones replace earlier ones in the map. A permitted device
     * whose product string reads as null is left out.
     */
    public HashMap<String, UsbDevice> enumerateDevices() {

        HashMap<String, UsbDevice> devices = new HashMap<String, UsbDevice>();

        String deviceName;

        boolean wasConnected = false;
        // openDevice and closeDevice overwrite the device field, so the caller's current device is
        // saved here and reopened at the end.
        UsbDevice priorDevice = device;

        if (connection != null) {
            wasConnected = true;
        }

        /* For each device with a supported vendor ID, map its name to the device. */

        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device != null &&
                    (device.getVendorId() == vendorIdPrimary || device.getVendorId() == vendorIdSecondary)) {
                deviceName = "No Device Permission";

                if (usbManager.hasPermission(device)) {
                    // openDevice closes any connection already open before opening this one.
                    openDevice(device);
                    deviceName = this.getDeviceName();

                    // Names starting with "uBSP" are listed as read, with no EEPROM query sent.
                    if(deviceName != null && !deviceName.startsWith("uBSP")) {
                        // When the manufacturer string starts with "TT233", its first 18
                        // characters replace the product name.
                        if(this.getManufacturer().startsWith("TT233")) {
                            deviceName = this.getManufacturer().substring(0,18);
                        }
                        // Characters 2 to 4 select the query; for example, a name like "XT235Q"
                        // gives "235".
                        String deviceModel = deviceName.substring(2, 5);
                        if(!deviceName.startsWith("DT")) {
                            ByteBuffer reply;
                            // TT233 devices get an empty 64-byte reply, and nothing is sent to
                            // them.
                            if(deviceName.substring(0,5).equals("TT233")){
                                reply = ByteBuffer.allocate(64);
                            } else if(deviceModel.equals("234") || deviceModel.equals("235") || deviceModel.equals("239")
                                    || deviceModel.equals("334") || deviceModel.equals("335") || deviceModel.equals("339")) {
                                // The READ_EEPROM request differs only in its third byte: 16 for
                                // the listed models and -128 for the rest.
                                reply = sendAndReceive(new byte[]{1,
                                                    (byte) ConnectionManager.CommandCode.READ_EEPROM.getValue(),
                                                    16, 0x00,
                                                    7});

                            } else {
                                reply = sendAndReceive(new byte[]{1,
                                                (byte) ConnectionManager.CommandCode.READ_EEPROM.getValue(),
                                                -128, 0x00,
                                                7});
                            }
                            String fWVer = "";
                            fWVer = new String(reply.array());

                        }else {
                            ByteBuffer reply = sendAndReceive(new byte[]{1,
                                    (byte) ConnectionManager.CommandCode.READ_EEPROM.getValue(),
                                    16, 0x00,
                                    7});
                            // For DT devices, reply characters 3 to 9, decoded with the platform
                            // charset, are appended after a hyphen.
                            deviceName = deviceName + "-" + new String(reply.array()).substring(3,10);
                        }

                        try {
                            Log.i("Device", Arrays.toString(deviceName.getBytes("UTF-8")));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    // Each probed device is closed, so the next iteration and the final restore
                    // start with no connection.
                    closeDevice();
                }

                if (deviceName != null) {
                    devices.put(deviceName, device);
                }
            }
        }

        // The prior device is reopened only if a connection existed on entry, not merely if device
        // was set.
        if (wasConnected) {
            openDevice(priorDevice);
        }

        return devices;
    }

    public void setPermissionIntent(PendingIntent permissionIntent) {
        this.permissionIntent = permissionIntent;
    }

    /**
     * Requests permission if it is missing, but the grant arrives later through permissionIntent.
     * Until then the second hasPermission check fails and only logs a denial, so the caller must
     * call again once permission is granted.
     */
    public void openDevice(UsbDevice device) {

        Log.i("In open device function", String.valueOf(device));

        if (device != null) {

            // closeDevice clears this.device, which is assigned again just below.
            if (connection != null) {
                closeDevice();
                Log.i("Mark", "1");
            }

            this.device = device;

            if (this.device.getVendorId() == vendorIdPrimary || this.device.getVendorId() == vendorIdSecondary) {
                int y = 0;
                Log.i("Mark", "2");

                if (!usbManager.hasPermission(this.device)) {
                    Log.i("Mark", "3");
                    usbManager.requestPermission(this.device, permissionIntent);
                }

                if (usbManager.hasPermission(this.device)) {
                    Log.i("Mark", "4");
                    connection = usbManager.openDevice(this.device);

                    if (connection != null) {
                        Log.i("Mark", "5");

                        inEndpoint = null;
                        outEndpoint = null;

                        // Only interface 0 is claimed and searched for endpoints; the loop below
                        // just logs every interface and endpoint.
                        usbInterface = this.device.getInterface(0);

                        Log.i("interface", String.format("%d",device.getInterfaceCount()));
                        for (int i =0 ; i <device.getInterfaceCount(); i++){
                            Log.i("Interface",  String.format("%d",i));
                            Log.i("Interface", device.getInterface(i).toString());
                            Log.i("endpoints", String.format("%d",usbInterface.getEndpointCount()));
                            for (int x = 0; x < device.getInterface(i).getEndpointCount(); x++){
                                Log.i("endpoint",  device.getInterface(i).getEndpoint(x).toString());
                                Log.i("Type", String.format("%d",device.getInterface(i).getEndpoint(x).getType()));
                                Log.i("Direction", String.format("%d",device.getInterface(i).getEndpoint(x).getDirection()));
                            }

                        }
                        // Keeps interrupt endpoints only: an IN one becomes inEndpoint and any
                        // other becomes outEndpoint. If there are several, the last one of each
                        // direction wins, and if there are none, both stay null.
                        for (; y < usbInterface.getEndpointCount(); y++) {
                            Log.i("Mark", "6");
                            if (usbInterface.getEndpoint(y).getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                if (usbInterface.getEndpoint(y).getDirection() == UsbConstants.USB_DIR_IN) {
                                    Log.i("Mark", "7");
                                    inEndpoint = usbInterface.getEndpoint(y);
                                } else {
                                    Log.i("Mark", "8");
                                    outEndpoint = usbInterface.getEndpoint(y);
                                }
                            }
                        }

                        Log.i("Mark", "9");

                        // force true lets Android detach a kernel driver bound to the interface. A
                        // failed claim is only logged, and the connection stays open.
                        if (connection.claimInterface(usbInterface, true)) {
                            Log.d(logTag, "Interface claimed.");
                            Log.i("Interface", usbInterface.toString());
                        } else {
                            Log.d(logTag, "Could not claim interface.");
                        }
                    } else {
                        Log.d(logTag, "Could not open connection.");
                    }
                } else {
                    Log.d(logTag, "Permission denied for device " + this.device);
                }
            } else {
                Log.d(logTag, "Device VID invalid");
            }
        } else {
            Log.d(logTag, "Device null");
        }
    }

    public void setUsbManager(UsbManager manager) {
        this.usbManager = manager;
    }

    /**
     * Clears device even when nothing is open, and releases the interface before closing the
     * connection. usbInterface and the endpoints keep their old values until the next openDevice.
     */
    public void closeDevice() {
        device = null;
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }

    /**
     * Returns null if no connection is open.
     */
    public String getManufacturer() {
        return readDescriptorString(StringDescriptor.DEVICE_MANUFACTURER);
    }

    public String getDeviceName() {
        return readDescriptorString(StringDescriptor.DEVICE_NAME);
    }


    /**
     * Returns null after closeDevice, including during enumerateDevices until the prior device is
     * reopened.
     */
    public UsbDevice getDevice() {
        return device;
    }

}
