/*
 * Stand-in for a signal-conditioning module, the device the app configures: TT, SP, DT and uBSP
 * modules on USB (64-byte interrupt transfers), uB modules on Bluetooth LE (a UART service, 20-byte
 * packets). No module can be had here, so this one answers the app's requests from its own state:
 * an EEPROM that READ_EEPROM reads and WRITE_EEPROM writes (blank but for the serial number and a uB
 * model id), its firmware number, a password (empty at first), input readings a run sets from
 * outside, its output level, and the TT233's SPI registers. attach(model) plugs one in through
 * Robolectric's USB or Bluetooth shadows (ModuleUsbConnection, ModuleUsbRequest, ModuleGatt).
 * A USB module is attached with its permission granted: on a phone Android grants it when the
 * module is plugged in, through the USB_DEVICE_ATTACHED filter on ActivitySplash
 * (res/xml/device_filter.xml lists the vendor ids the app accepts).
 *
 * Request: [0x01, command, ...]. Answer: [0x02, 0x55 + command, ...], then a status (1 done,
 * 2 failed, 3 running) and data, or for READ_EEPROM the byte count and the bytes.
 */
package com.galtatec.module;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class Module {

    static final UUID UART_SERVICE = UUID.fromString("ddcc788a-ee34-47ac-88cf-8180f871bf11");
    static final UUID UART_DATA = UUID.fromString("6d69c780-b879-11e4-9f5c-0800200c9a66");
    static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int VENDOR_ID = 9855;
    static final int LOCK_SECONDS = 30;
    static final int BOOT_MILLIS = 2000;

    /** Attached modules, by USB device name or Bluetooth address. */
    static final Map<String, Module> attached = new HashMap<String, Module>();
    private static int count = 0;

    public final String name;
    public final String serial;
    /** The EEPROM, 16-bit addresses. */
    public final byte[] eeprom = new byte[0x10000];
    /** Input readings, big-endian, as READ_INPUT answers them from byte 3 on: set them from outside. */
    public final ByteBuffer inputs = ByteBuffer.allocate(17);
    public String firmware = "9300-270C";
    /** BLE only: the model number the module answers, its name unless set before connecting. */
    public String modelNumber;
    /** uBSP only: the uB module plugged into it (model id, null when none is) and its firmware. */
    public String ubModel;
    public String ubFirmware = "9300-270C";
    /** Set it to make calibration steps fail: at once, or at the end of a run they start. */
    public boolean failCalibration;
    /**
     * The output, as the last WRITE_OUTPUT or SET_OUTPUT_FOR_CAL set it: byte 2 (WRITE_OUTPUT's
     * enable, SET_OUTPUT_FOR_CAL's channel) and the 16-bit level.
     */
    public int outputChannel;
    public int outputLevel;
    /** The channel the last CAL_OUTPUT calibrated, -1 before any. */
    public int calibratedOutput = -1;
    /** What the last CAL_INPUT or CAL_DT_INPUTS sent after its command byte (channel or register, value). */
    public byte[] calibratedInput;

    private final boolean ble;
    private final int writeBase;
    private final byte[] factory;
    private final byte[] password = new byte[16];
    private int wrongPasswords = 0;
    private long lockedUntil = 0;
    private long bootedAt = -BOOT_MILLIS;
    private boolean referenceCalRunning = false;
    private boolean offsetCalRunning = false;
    private byte[] pending = null;
    private int pendingLength;
    private final short[] spiRegisters = new short[128];
    private int spiCommand = 0;
    private int spiPhase = 0;

    public Module(String name) {
        this.name = name;
        this.modelNumber = name;
        this.serial = String.format("%07d", ++count);
        ble = name.startsWith("uB") && !name.startsWith("uBSP");
        // WRITE_EEPROM addresses count from the start of the user settings; READ_EEPROM's are
        // absolute. The settings start at 0x20 on the TT234/235/239/334/335, 0x28 on the TT339,
        // 0x30 on the other USB models, and uB settings are read where they are written.
        String family = name.length() >= 5 ? name.substring(0, 5) : name;
        if (name.startsWith("uB")) {
            writeBase = 0;
        } else if (Arrays.asList("TT234", "TT235", "TT239", "TT334", "TT335").contains(family)) {
            writeBase = 0x20;
        } else if (family.equals("TT339")) {
            writeBase = 0x28;
        } else {
            writeBase = 0x30;
        }
        System.arraycopy(serial.getBytes(StandardCharsets.US_ASCII), 0, eeprom, 16, 7);
        if (name.startsWith("uBSP") && name.length() > 5) {
            ubModel = name.substring(5);
        }
        if (name.startsWith("uB")) {
            // A uB module's settings (at 0x1F400) start with its model id.
            String unit = ubModel != null ? ubModel : name.substring(0, 4);
            System.arraycopy(unit.getBytes(StandardCharsets.US_ASCII), 0, eeprom, 0xF400, unit.length());
        }
        factory = eeprom.clone();
    }

    /**
     * Plugs in a module of the given model: uB models over Bluetooth LE, the others (TT, SP, DT,
     * uBSP) over USB. Call it before the app lists or scans for devices.
     */
    public static Module attach(String model) {
        Module module = new Module(model);
        if (module.ble) {
            module.attachBle();
        } else {
            module.attachUsb();
        }
        return module;
    }

    /** Sets the password the module holds, as SET_PASSWORD does (at most 16 characters). */
    public synchronized void setPassword(String text) {
        Arrays.fill(password, (byte) 0);
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, password, 0, Math.min(16, bytes.length));
    }

    /** Takes the EEPROM as it is now as the factory image that RESTORE_OUT_OF_BOX restores. */
    public synchronized void saveFactory() {
        System.arraycopy(eeprom, 0, factory, 0, eeprom.length);
    }

    /** Reads the EEPROM as READ_EEPROM does (16-bit address). */
    public byte[] read(int address, int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = eeprom[(address + i) & 0xFFFF];
        }
        return data;
    }

    private void attachUsb() {
        UsbEndpoint in = new UsbEndpoint(0x81, 3, 64, 1);
        UsbEndpoint out = new UsbEndpoint(0x01, 3, 64, 1);
        UsbInterface usbInterface = new UsbInterface(0, 0, name, 3, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, name, 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        String path = String.format("/dev/bus/usb/001/%03d", count);
        UsbDevice device = new UsbDevice.Builder(path, VENDOR_ID, count, 0, 0, 0, usbString(1),
                usbString(2), "1.0", new UsbConfiguration[] {configuration}, serial,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        attached.put(path, this);
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
    }

    private void attachBle() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        final String address = String.format("0C:1A:00:00:00:%02X", count & 0xFF);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            BluetoothGattService info = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic model = new BluetoothGattCharacteristic(MODEL_NUMBER,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            model.setValue(modelNumber.getBytes(StandardCharsets.US_ASCII));
            info.addCharacteristic(model);
            BluetoothGattService uart = new BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(UART_DATA,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            data.setValue(new byte[0]);
            data.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            uart.addCharacteristic(data);
            shadowGatt.addDiscoverableService(info);
            shadowGatt.addDiscoverableService(uart);
            // The link comes up after connectGatt has returned, as on a phone.
            new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(address));
        });
        attached.put(address, this);
        // Advertising record: flags, complete name, and the two-byte manufacturer data.
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer record = ByteBuffer.allocate(9 + nameBytes.length);
        record.put(new byte[] {2, 0x01, 0x06, (byte) (nameBytes.length + 1), 0x09}).put(nameBytes);
        record.put(new byte[] {3, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, 0);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
    }

    /** The USB string descriptors: 1 manufacturer, 2 product (the model), 3 serial number. */
    String usbString(int index) {
        switch (index) {
            case 1:
                // The TT233 names itself in its manufacturer string, behind a USB-to-SPI bridge.
                return name.startsWith("TT233") ? name + "-" + serial : "Signal Conditioning";
            case 2:
                return name;
            case 3:
                return serial;
            default:
                return "";
        }
    }

    /** Answers one 64-byte USB transfer with a 64-byte frame. */
    synchronized byte[] usb(byte[] frame) {
        byte[] request = assemble(frame, 64, 1);
        byte[] answer = request != null ? answer(request) : header((byte) 1, 1);
        return Arrays.copyOf(answer, 64);
    }

    /** Takes one 20-byte BLE write and returns the notification packets that answer it. */
    synchronized List<byte[]> ble(byte[] chunk) {
        List<byte[]> packets = new ArrayList<byte[]>();
        byte[] request = assemble(chunk, 20, 0);
        if (request == null) {
            return packets;
        }
        byte[] answer;
        if (request.length > 20) {
            // Longer requests end with a CRC-16 of the rest, most significant byte first.
            int length = request.length - 2;
            int sent = ((request[length] & 0xFF) << 8) | (request[length + 1] & 0xFF);
            answer = crc16(request, length) == sent ? answer(Arrays.copyOf(request, length)) : header(request[1], 2);
        } else {
            answer = answer(request);
        }
        if (answer.length > 20) {
            int crc = crc16(answer, answer.length);
            answer = Arrays.copyOf(answer, answer.length + 2);
            answer[answer.length - 2] = (byte) (crc >> 8);
            answer[answer.length - 1] = (byte) crc;
        }
        for (int i = 0; i < answer.length; i += 20) {
            packets.add(Arrays.copyOfRange(answer, i, Math.min(answer.length, i + 20)));
        }
        return packets;
    }

    /**
     * Collects a request that spans several transfers: WRITE_EEPROM longer than one transfer. Its
     * later transfers carry data from byte skip on; a BLE one also carries a two-byte CRC.
     * Returns the whole request, or null while parts are missing.
     */
    private byte[] assemble(byte[] part, int size, int skip) {
        if (pending == null) {
            int length = part.length;
            if (part.length >= 5 && part[0] == 1 && part[1] == 1) {
                length = 5 + (part[4] & 0xFF);
            }
            if (length <= size) {
                return part;
            }
            pendingLength = size == 20 ? length + 2 : length;
            pending = part.clone();
        } else {
            int at = pending.length;
            pending = Arrays.copyOf(pending, at + part.length - skip);
            System.arraycopy(part, skip, pending, at, part.length - skip);
        }
        if (pending.length < pendingLength) {
            return null;
        }
        byte[] request = Arrays.copyOf(pending, pendingLength);
        pending = null;
        return request;
    }

    private byte[] header(byte command, int status) {
        return new byte[] {2, (byte) (0x55 + command), (byte) status};
    }

    /** The answer to one whole request. */
    byte[] answer(byte[] q) {
        if ((q[0] & 0xFF) == 0xAF) {
            return spi(q);
        }
        if (q[0] != 1) {
            // The USB-to-SPI bridge's set-up and chip-select commands.
            return new byte[] {q[0], 0};
        }
        int command = q[1] & 0xFF;
        ByteBuffer a = ByteBuffer.allocate(3 + 255);
        a.put((byte) 2).put((byte) (0x55 + command));
        boolean booting = SystemClock.uptimeMillis() - bootedAt < BOOT_MILLIS;
        if (name.startsWith("uBSP") && (booting || ubModel == null)) {
            // The uBSP reports in byte 1 that its uB module is starting (3) or missing (5).
            a.put(1, (byte) (booting ? 3 : 5));
            return Arrays.copyOf(a.array(), 2);
        }
        switch (command) {
            case 0x00: { // READ_EEPROM
                int length = q[4] & 0xFF;
                a.put((byte) length);
                a.put(read(address(q), Math.min(length, a.remaining())));
                break;
            }
            case 0x01: { // WRITE_EEPROM
                int length = q[4] & 0xFF;
                for (int i = 0; i < length && 5 + i < q.length; i++) {
                    eeprom[(writeBase + address(q) + i) & 0xFFFF] = q[5 + i];
                }
                a.put((byte) 1);
                break;
            }
            case 0x02: // READ_INPUT
                a.put((byte) 1).put(inputs.array());
                break;
            case 0x04: // WRITE_OUTPUT
            case 0x11: // SET_OUTPUT_FOR_CAL
                outputChannel = q[2] & 0xFF;
                outputLevel = (q[3] & 0xFF) | ((q[4] & 0xFF) << 8);
                a.put((byte) 1);
                break;
            case 0x06: // CAL_OUTPUT
                calibratedOutput = q[2];
                a.put((byte) (failCalibration ? 2 : 1));
                break;
            case 0x05: // CAL_INPUT
            case 0x1A: // CAL_DT_INPUTS
                calibratedInput = Arrays.copyOfRange(q, 2, q.length);
                a.put((byte) calibrateInput(q.length > 2 && q[2] < 0));
                break;
            case 0x07: // RESET_DEVICE
                bootedAt = SystemClock.uptimeMillis();
                a.put((byte) 1);
                break;
            case 0x0C: // RESTORE_OUT_OF_BOX
                System.arraycopy(factory, 0, eeprom, 0, eeprom.length);
                a.put((byte) 1);
                break;
            case 0x10: { // READ_FIRMWARE_NUMBER
                byte[] number = Arrays.copyOf(firmware.getBytes(StandardCharsets.US_ASCII), 9);
                if (ble) {
                    // A uB module gives the number from byte 2 and 1 (bridge present) in byte 11.
                    a.put(number).put((byte) 1);
                } else {
                    a.put((byte) 1).put(number);
                    if (name.startsWith("uBSP")) {
                        a.put(Arrays.copyOf(ubFirmware.getBytes(StandardCharsets.US_ASCII), 9));
                    }
                }
                break;
            }
            case 0x12: // SET_PASSWORD
                System.arraycopy(q, 2, password, 0, Math.min(16, q.length - 2));
                a.put((byte) 1);
                break;
            case 0x13: // VERIFY_PASSWORD
                a.put(verifyPassword(Arrays.copyOfRange(q, 2, Math.min(q.length, 18))));
                break;
            case 0x19: { // READ_MODEL_ID: the unit from byte 2
                String unit = ubModel != null ? ubModel : name;
                a.put(Arrays.copyOf(unit.getBytes(StandardCharsets.US_ASCII), 4));
                break;
            }
            default: // output read, calibration steps, serial, status, factory calibration, IDAC, offsets
                a.put((byte) 1);
                break;
        }
        return Arrays.copyOf(a.array(), a.position());
    }

    private static int address(byte[] q) {
        return (q[2] & 0xFF) | ((q[3] & 0xFF) << 8);
    }

    /**
     * Input calibration. A reference (cold-junction) calibration, sent on a negative channel,
     * runs until the next request for it, which reports it passed; a DT module answers the first
     * request with 3 (running), the others with 1 (accepted). Other channels calibrate at once.
     * A step that fails answers 2.
     */
    private int calibrateInput(boolean reference) {
        if (!reference) {
            return failCalibration ? 2 : 1;
        }
        if (referenceCalRunning) {
            referenceCalRunning = false;
            return failCalibration ? 2 : 1;
        }
        referenceCalRunning = true;
        return name.startsWith("DT") ? 3 : 1;
    }

    /** [status, seconds]: 1 when it matches; else 2, and after four misses a lock-out in seconds. */
    private byte[] verifyPassword(byte[] entered) {
        long now = SystemClock.uptimeMillis();
        if (now < lockedUntil) {
            return new byte[] {2, (byte) ((lockedUntil - now + 999) / 1000)};
        }
        if (Arrays.equals(Arrays.copyOf(entered, 16), password)) {
            wrongPasswords = 0;
            return new byte[] {1, 0};
        }
        if (++wrongPasswords < 4) {
            return new byte[] {2, 0};
        }
        wrongPasswords = 0;
        lockedUntil = now + LOCK_SECONDS * 1000L;
        return new byte[] {2, LOCK_SECONDS};
    }

    /**
     * The TT233 behind its USB-to-SPI bridge: request [0xAF, count, bytes...], answer [0xAF, 0,
     * bytes clocked back...]. Each transfer is one step: a two-letter command; for W (write
     * register) and C (calibrate), two data bytes and then a check byte answered with 0x0D (a
     * failing calibration step answers 0); for R (read register, RI the input) and CS (offset
     * calibration status), the answer bytes ending in 0x0D. CT starts an offset calibration: the
     * first CS after it finds it running (0), the next finds it done (1 passed, 69 failed).
     */
    private byte[] spi(byte[] q) {
        int length = Math.min(q[1] & 0xFF, q.length - 2);
        byte[] miso = new byte[length];
        if (spiPhase == 0) {
            spiCommand = ((q[2] & 0xFF) << 8) | (q[3] & 0xFF);
            spiPhase = (q[2] == 'R' || spiCommand == ('C' << 8 | 'S')) ? 3 : 1;
        } else if (spiPhase == 1) {
            if ((spiCommand >> 8) == 'W') {
                spiRegisters[spiCommand & 0x7F] = (short) (((q[2] & 0xFF) << 8) | (q[3] & 0xFF));
            }
            spiPhase = 2;
        } else {
            byte[] answer;
            if (spiPhase == 2) {
                boolean offsetCal = spiCommand == ('C' << 8 | 'T');
                offsetCalRunning |= offsetCal;
                boolean failed = failCalibration && (spiCommand >> 8) == 'C' && !offsetCal;
                answer = new byte[] {(byte) (failed ? 0 : 0x0D)};
            } else if ((spiCommand >> 8) == 'C') {
                answer = new byte[] {(byte) (offsetCalRunning ? 0 : failCalibration ? 69 : 1), 0x0D};
                offsetCalRunning = false;
            } else {
                short value = (spiCommand & 0xFF) == 'I' ? inputs.getShort(0) : spiRegisters[spiCommand & 0x7F];
                answer = new byte[] {(byte) (value >> 8), (byte) value, 0x0D};
            }
            System.arraycopy(answer, 0, miso, 0, Math.min(length, answer.length));
            spiPhase = 0;
        }
        byte[] a = new byte[2 + length];
        a[0] = q[0];
        System.arraycopy(miso, 0, a, 2, length);
        return a;
    }

    /** CRC-16, reflected polynomial 0xA001, initial value 0xFFFF. */
    static int crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }
}
