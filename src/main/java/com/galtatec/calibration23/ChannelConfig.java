/*
 * Moves calibration settings for two input channels between the device and the deviceProperties
 * map held by the application's ConnectionManager. loadSettings reads four EEPROM blocks, stores
 * type bytes as they are and turns raw scale counts into values with rawToValue. sendSettings
 * takes the same keys back out of the map, converts them with valueToRaw and the factor 2000, and
 * writes four blocks with matching layouts. readChannel turns a live input count into a value
 * using the stored input types. Both readChannel and sendSettings depend on keys that only
 * loadSettings puts in the map, so it has to run first.
 */
package com.galtatec.calibration23;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ChannelConfig {
    /**
     * Reassigned from the application context at the start of every public method, so no
     * constructor setup is needed. Its deviceProperties map is the state all methods share.
     */
    private ConnectionManager connection;

    // Converts a raw device count to a value using the scale factor of the input type
    private double rawToValue(Byte inputType, int raw) {
        // Types 0 and 1 share a divisor, as do 2 and 3, and 4 and 5. For example, a raw count of
        // 25000 gives about 150 for type 0, 75 for type 2 and 15 for type 4. Any type code outside
        // 0 to 5 leaves the result at 0.
        double value = 0;
        switch (inputType) {
            case 0:
                value = raw / 166.66667;
                break;
            case 1:
                value = raw / 166.66667;
                break;
            case 2:
                value = raw / 333.33333;
                break;
            case 3:
                value = raw / 333.33333;
                break;
            case 4:
                value = raw / 1666.66667;
                break;
            case 5:
                value = raw / 1666.66667;
                break;
        }
        return value;
    }

    // Converts a value back to a raw device count using the scale factor of the input type
    private short valueToRaw(Byte inputType, double value) {
        // The offsets in the even cases cancel almost exactly (150 × 166.66667 is 25000.0005), so
        // each even case rounds to the same count as its odd partner. Value 10 gives 26666.6672 −
        // 25000 = 1666.6672 for type 0 and 1666.6667 for type 1, both 1667. This keeps the method
        // the inverse of rawToValue for all six types; unknown types return 0.
        short raw = 0;
        switch (inputType) {
            case 0:
                // The short cast keeps only the low 16 bits, so a value above about 196.6 here
                // (98.3 for types 2 and 3, 19.7 for types 4 and 5) wraps to a negative count
                // instead of clamping.
                raw = (short)Math.round((150.0 + value) * 166.66667 - 25000.0);
                break;
            case 1:
                raw = (short)Math.round(value * 166.66667);
                break;
            case 2:
                raw = (short)Math.round((value - 75.0) * 333.33333 + 25000.0);
                break;
            case 3:
                raw = (short)Math.round(value * 333.33333);
                break;
            case 4:
                raw = (short)Math.round((15.0 + value) * 1666.66667 - 25000.0);
                break;
            case 5:
                raw = (short)Math.round(value * 1666.66667);
                break;
        }
        return raw;
    }

    /**
     * Returns 0 for any channel other than 0 or 1. The scaling type comes from the map, so
     * loadSettings must already have stored INPUT_TYPE and INPUT_TYPE2.
     */
    public float readChannel(byte channel) {
        // Read inputs from device
        connection = ((ConnectionManager) ActivityMain.getAppContext().getApplicationContext());
        ByteBuffer readData = connection.readInputsCommand();
        // The reply is read big-endian, unlike the little-endian EEPROM blocks. Channel 0's count
        // is the signed short at bytes 3–4 and channel 1's is at bytes 5–6.
        readData.order(ByteOrder.BIG_ENDIAN);

        // Position at input fields
        readData.position(3);

        double value = 0;
        short rawValue;

        if (channel==0) {
            rawValue = readData.getShort();
            value = rawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE"), rawValue);
        } else if (channel==1) {
            // Moves past channel 0's count, since no getShort has advanced the position in this
            // branch.
            readData.position(5);
            rawValue = readData.getShort();
            value = rawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE2"), rawValue);
        }

        return (float) value;
    }

    /**
     * Each reply carries its block's payload from index 3, so the positions here mirror the byte
     * offsets sendSettings writes: payload byte 0 at index 3, byte 8 at index 11, and the first
     * int at index 7 after two shorts. Each read address lies 0x08080030 above the address its
     * block is written to in sendSettings (0x38 against 8, 0xA0 against 0x70, 0xC8 against 0x98,
     * 0x130 against 0x100).
     */
    public void loadSettings() {
        // Read settings from device
        connection = ((ConnectionManager) ActivityMain.getAppContext().getApplicationContext());
        ByteBuffer readData = connection.readEepromCommand(0x08080038, 16);
        readData.order(ByteOrder.LITTLE_ENDIAN);

        // Position at input fields
        readData.position(3);

        // Store the readings to the device settings map
        connection.deviceProperties.put("CHANNEL", readData.get());
        byte rangeCh1 = readData.get();
        // INPUT_TYPE must be in the map before the scale conversion further down reads it back.
        connection.deviceProperties.put("INPUT_TYPE", rangeCh1);
        connection.deviceProperties.put("FILTER_LEVEL", readData.get());
        // skip unassigned bytes
        readData.position(11);
        byte iOutTypeCh1 = readData.get();
        connection.deviceProperties.put("IOUT_TYPE_CH1", iOutTypeCh1);
        byte vOutTypeCh1 = readData.get();
        connection.deviceProperties.put("VOUT_TYPE_CH1", vOutTypeCh1);
        // Only channel 1's block supplies OP_MODE. sendSettings writes this one value into both
        // channel blocks, and both methods use it to pick channel 2's scaling type.
        byte opMode = readData.get();
        connection.deviceProperties.put("OP_MODE", opMode);

        // Read high and low scaling values from device
        readData = connection.readEepromCommand(0x080800A0, 24);
        readData.order(ByteOrder.LITTLE_ENDIAN);

        // Position at fields
        readData.position(3);

        short scaleHigh = readData.getShort();
        short scaleLow = readData.getShort();
        // The two shorts already leave the position at 7, so this call only pins where the four
        // 32-bit scale values start.
        readData.position(7);
        // Output scales are held on the device as ints in units of 1/2000, so 40000 becomes 20.0.
        // sendSettings multiplies by 2000 to restore the count.
        double scaleIoutHigh = readData.getInt();
        double scaleIoutLow= readData.getInt();
        double scaleVoutHigh= readData.getInt();
        double scaleVoutLow= readData.getInt();

        connection.deviceProperties.put("SCALE_IOUT_LOW", (float) (scaleIoutLow/2000));
        connection.deviceProperties.put("SCALE_IOUT_HIGH", (float) (scaleIoutHigh/2000));
        connection.deviceProperties.put("SCALE_VOUT_LOW", (float) (scaleVoutLow/2000));
        connection.deviceProperties.put("SCALE_VOUT_HIGH", (float) (scaleVoutHigh/2000));

        // Store the readings to the device settings map
        double scaleVoltLow = rawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE"), scaleLow);
        // Converted with the INPUT_TYPE stored above; a count of 3333 with type 2 gives about
        // 10.0.
        double scaleVoltHigh = rawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE"), scaleHigh);

        connection.deviceProperties.put("SCALE_LOW", (float) scaleVoltLow);
        connection.deviceProperties.put("SCALE_HIGH", (float) scaleVoltHigh);

        // Channel 2 data
        readData = connection.readEepromCommand(0x080800C8, 16);
        readData.order(ByteOrder.LITTLE_ENDIAN);

        // Position at input fields
        readData.position(3);

        // Store the readings to the device settings map
        connection.deviceProperties.put("CHANNEL2", readData.get());
        byte rangeCh2 = readData.get();
        connection.deviceProperties.put("INPUT_TYPE2", rangeCh2);
        connection.deviceProperties.put("FILTER_LEVEL2", readData.get());
        // skip unassigned bytes
        readData.position(11);
        byte iOutTypeCh2 = readData.get();
        connection.deviceProperties.put("IOUT_TYPE_CH2", iOutTypeCh2);
        // Payload byte 10 of this block, the op mode slot, is not read; channel 1's value governs
        // both channels.
        byte vOutTypeCh2 = readData.get();
        connection.deviceProperties.put("VOUT_TYPE_CH2", vOutTypeCh2);

        // Read high and low scaling values from device
        readData = connection.readEepromCommand(0x08080130, 24);
        readData.order(ByteOrder.LITTLE_ENDIAN);

        // Position at fields
        readData.position(3);

        scaleHigh = readData.getShort();
        scaleLow = readData.getShort();

        // Op mode 2 scales channel 2 with the channel 1 input type
        if (opMode==2){
            scaleVoltLow = rawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE"), scaleLow);
            scaleVoltHigh = rawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE"), scaleHigh);
        } else {
            scaleVoltLow = rawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE2"), scaleLow);
            scaleVoltHigh = rawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE2"), scaleHigh);
        }
        connection.deviceProperties.put("SCALE_LOW2", (float) scaleVoltLow);
        connection.deviceProperties.put("SCALE_HIGH2", (float) scaleVoltHigh);

        readData.position(7);
        scaleIoutHigh = readData.getInt();
        scaleIoutLow= readData.getInt();
        scaleVoutHigh= readData.getInt();
        scaleVoutLow= readData.getInt();
        connection.deviceProperties.put("SCALE_IOUT_LOW2", (float) (scaleIoutLow/2000));
        connection.deviceProperties.put("SCALE_IOUT_HIGH2", (float) (scaleIoutHigh/2000));
        connection.deviceProperties.put("SCALE_VOUT_LOW2", (float) (scaleVoutLow/2000));
        connection.deviceProperties.put("SCALE_VOUT_HIGH2", (float) (scaleVoutHigh/2000));
    }


    /**
     * Passes the address and value straight to setOutputForCalCommand. Unlike the other methods,
     * it reads and writes nothing in the settings map.
     */
    public void writeRegister(int address, int value) {
        connection = ((ConnectionManager) ActivityMain.getAppContext().getApplicationContext());
        connection.setOutputForCalCommand(address, value);
    }


    /**
     * Writes four blocks in order: channel 1 settings, channel 2 settings, channel 1 scales,
     * channel 2 scales. Replies are checked only at the end, so a failed write does not stop the
     * later ones. Returns true only when byte 2 of every reply equals 1. The map must already hold
     * every key loadSettings stores, since each one is unboxed below.
     */
    public boolean sendSettings() {
        // Channel1 Settings
        // Channel2 Settings

        connection = ((ConnectionManager) ActivityMain.getAppContext().getApplicationContext());
        ByteBuffer cmdBuf = ByteBuffer.allocate(12);
        ByteBuffer outBuf = ByteBuffer.allocate(20);
        ByteBuffer scaleBuf = ByteBuffer.allocate(10);
        cmdBuf.order(ByteOrder.LITTLE_ENDIAN);
        outBuf.order(ByteOrder.LITTLE_ENDIAN);
        scaleBuf.order(ByteOrder.LITTLE_ENDIAN);

        double inputScaleLow = (Float) connection.deviceProperties.get("SCALE_LOW");
        double inputScaleHigh = (Float) connection.deviceProperties.get("SCALE_HIGH");
        double inputScaleLow2 = (Float) connection.deviceProperties.get("SCALE_LOW2");
        double inputScaleHigh2 = (Float) connection.deviceProperties.get("SCALE_HIGH2");
        byte IoutTypeCh1 = (Byte) connection.deviceProperties.get("IOUT_TYPE_CH1");
        byte VoutTypeCh1 = (Byte) connection.deviceProperties.get("VOUT_TYPE_CH1");
        double IoutLow = (Float) connection.deviceProperties.get("SCALE_IOUT_LOW");
        double IoutHigh = (Float) connection.deviceProperties.get("SCALE_IOUT_HIGH");
        double VoutLow = (Float) connection.deviceProperties.get("SCALE_VOUT_LOW");
        double VoutHigh = (Float) connection.deviceProperties.get("SCALE_VOUT_HIGH");
        byte IoutTypeCh2 = (Byte) connection.deviceProperties.get("IOUT_TYPE_CH2");
        byte VoutTypeCh2 = (Byte) connection.deviceProperties.get("VOUT_TYPE_CH2");
        double IoutLow2 = (Float) connection.deviceProperties.get("SCALE_IOUT_LOW2");
        double IoutHigh2 = (Float) connection.deviceProperties.get("SCALE_IOUT_HIGH2");
        double VoutLow2 = (Float) connection.deviceProperties.get("SCALE_VOUT_LOW2");
        double VoutHigh2 = (Float) connection.deviceProperties.get("SCALE_VOUT_HIGH2");
        // Types 4 and 5 give 0 and types 0 to 3 give 1. This value takes payload byte 0, the slot
        // loadSettings stores as CHANNEL, which is never written back.
        byte voltOrCurrent = (byte) (  (((Byte) connection.deviceProperties.get("INPUT_TYPE")) >= 4 ) ? 0 : 1  );
        byte inputType = (Byte) connection.deviceProperties.get("INPUT_TYPE");
        byte opMode = (Byte) connection.deviceProperties.get("OP_MODE");
        // Payload byte 4 is always written as zero, whatever the device held there.
        byte zeroMode = (byte) 0x00;

        // Setup settings1 data
        cmdBuf.clear();
        cmdBuf.put(voltOrCurrent);
        cmdBuf.put(inputType);
        cmdBuf.put(((Byte) connection.deviceProperties.get("FILTER_LEVEL")).byteValue());
        cmdBuf.put((byte) 0); //unassigned byte
        cmdBuf.put(zeroMode);
        cmdBuf.put((byte) 0); //unassigned byte
        cmdBuf.put((byte) 0); //unassigned byte
        cmdBuf.put((byte) 0); //unassigned byte
        cmdBuf.put(IoutTypeCh1);
        cmdBuf.put(VoutTypeCh1);
        cmdBuf.put(opMode);
        cmdBuf.put((byte) 0); //unassigned byte
        // cmdBuf was filled to its full 12-byte capacity, so rewinding and copying capacity bytes
        // takes exactly the settings just put.
        byte[] settings = new byte[cmdBuf.capacity()];
        cmdBuf.rewind();
        cmdBuf.get(settings, 0, settings.length);
        // Send the command to send settings to device
        ByteBuffer rt1 = connection.writeEepromCommand(8, settings);
        rt1.order(ByteOrder.LITTLE_ENDIAN);

        // Setup settings2 data
        voltOrCurrent = (byte) (  (((Byte) connection.deviceProperties.get("INPUT_TYPE2")) >= 4 ) ? 0 : 1  );
        inputType = (Byte) connection.deviceProperties.get("INPUT_TYPE2");

        // clear resets only the position; each of the 12 bytes is overwritten below, so nothing
        // from channel 1 carries over.
        cmdBuf.clear();
        cmdBuf.put(voltOrCurrent);
        cmdBuf.put(inputType);
        cmdBuf.put(((Byte) connection.deviceProperties.get("FILTER_LEVEL2")).byteValue());
        cmdBuf.put((byte) 0); //unassigned byte
        cmdBuf.put(zeroMode);
        cmdBuf.put((byte) 0); //unassigned byte
        cmdBuf.put((byte) 0); //unassigned byte
        cmdBuf.put((byte) 0); //unassigned byte
        cmdBuf.put(IoutTypeCh2);
        cmdBuf.put(VoutTypeCh2);
        // Channel 1's OP_MODE is written into the channel 2 block too.
        cmdBuf.put(opMode);
        cmdBuf.put((byte) 0); //unassigned byte
        byte[] settings2 = new byte[cmdBuf.capacity()];
        cmdBuf.rewind();
        cmdBuf.get(settings2, 0, settings2.length);

        // Send the command to send settings to device
        ByteBuffer rt2 = connection.writeEepromCommand(0x0098, settings2);
        rt2.order(ByteOrder.LITTLE_ENDIAN);

        //scale calibration ch1
        // Setup settings3 data
        double scaleLow  = valueToRaw((Byte) connection.deviceProperties.get("INPUT_TYPE"), inputScaleLow);
        // Held as a double but carries a short count, and is cast back to short when packed.
        double scaleHigh = valueToRaw((Byte) connection.deviceProperties.get("INPUT_TYPE"), inputScaleHigh);

        //scale calibration ch2
        //  op mode 2 uses the channel 1 input type
        double scaleLow2;
        double scaleHigh2;
        if (opMode==2){
            scaleLow2 = valueToRaw((Byte) connection.deviceProperties.get("INPUT_TYPE"), inputScaleLow2);
            scaleHigh2 = valueToRaw((Byte) connection.deviceProperties.get("INPUT_TYPE"), inputScaleHigh2);
        } else {
            scaleLow2 = valueToRaw((Byte) connection.deviceProperties.get("INPUT_TYPE2"), inputScaleLow2);
            scaleHigh2 = valueToRaw((Byte) connection.deviceProperties.get("INPUT_TYPE2"), inputScaleHigh2);
        }

        // convert IOUt and Vout values
        int scaleIoutLow = (int) Math.round(IoutLow * 2000);
        int scaleIoutHigh = (int) Math.round(IoutHigh * 2000);
        int scaleVoutLow = (int) Math.round(VoutLow * 2000);
        int scaleVoutHigh = (int) Math.round(VoutHigh * 2000);
        int scaleIoutLow2 = (int) Math.round(IoutLow2 * 2000);
        int scaleIoutHigh2 = (int) Math.round(IoutHigh2 * 2000);
        int scaleVoutLow2 = (int) Math.round(VoutLow2 * 2000);
        int scaleVoutHigh2 = (int) Math.round(VoutHigh2 * 2000);

        // Layout is high then low short, then Iout high, Iout low, Vout high and Vout low ints, 20
        // bytes in all. This fills outBuf and matches what loadSettings reads from index 3.
        outBuf.clear();

        outBuf.putShort((short) scaleHigh);
        outBuf.putShort((short) scaleLow);
        outBuf.putInt(scaleIoutHigh);
        outBuf.putInt(scaleIoutLow);
        outBuf.putInt(scaleVoutHigh);
        outBuf.putInt(scaleVoutLow);


        byte[] scalesettings = new byte[outBuf.capacity()];
        outBuf.rewind();
        outBuf.get(scalesettings, 0, scalesettings.length);

        ByteBuffer rt3 = connection.writeEepromCommand(0x0070, scalesettings);
        rt3.order(ByteOrder.LITTLE_ENDIAN);

        // Setup settings4 data
        outBuf.clear();

        // outBuf is reused; clear plus the same six puts overwrite all 20 bytes.
        outBuf.putShort((short) scaleHigh2);
        outBuf.putShort((short) scaleLow2);
        outBuf.putInt(scaleIoutHigh2);
        outBuf.putInt(scaleIoutLow2);
        outBuf.putInt(scaleVoutHigh2);
        outBuf.putInt(scaleVoutLow2);


        byte[] scalesettings2 = new byte[outBuf.capacity()];
        outBuf.rewind();
        outBuf.get(scalesettings2, 0, scalesettings2.length);

        ByteBuffer rt4 = connection.writeEepromCommand(0x0100, scalesettings2);
        rt4.order(ByteOrder.LITTLE_ENDIAN);

        // Return the result
        return ((int) rt1.get(2)) == 1 && ((int) rt2.get(2)) == 1 && ((int) rt3.get(2)) == 1 && ((int) rt4.get(2)) == 1;
    }

}
