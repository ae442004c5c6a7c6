/*
 * Converts a two-channel device's raw EEPROM settings and input readings to and from engineering
 * units, and keeps the decoded configuration in the deviceProperties map of the application's
 * ConnectionManager. loadConfig reads four EEPROM blocks into that map. saveConfig reads the same
 * keys back, re-encodes them and writes four blocks, so loadConfig, or code that fills the same
 * keys, must run first. rawToValue and valueToRaw are inverse linear scales selected by input
 * type, and both the stored scale limits and live readings use them. Each public method fetches
 * the ConnectionManager from the application context before it uses it.
 */
package com.galtatec.calibration21;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ChannelConfig {

    /**
     * Reassigned from the application context at the start of every public method, so no method
     * relies on a value left by an earlier call.
     */
    private ConnectionManager connection;

    // Convert raw reading to actual measurement value
    private double rawToValue(Byte sensorType, int rawData) {
        // Each input type is a linear scale. An unknown type leaves 0.0, and a null type throws
        // NullPointerException when the Byte is unboxed for the switch.
        double sensorValue = 0.0;

        switch (sensorType) {
            case 0:
                // Example: raw 30000 gives 20 + 5000 / 1250 = 24.0, and raw 25000 is the 20.0
                // point.
                sensorValue = 20 + ((rawData - 25000.0) / 1250.0);
                break;
            case 1:
                sensorValue = rawData / 1250.0;
                break;
            case 2:
                // Example: raw 3125 gives 4 + 2 = 6.0.
                sensorValue = 4 + (rawData / 1562.5);
                break;
            case 3:
                sensorValue = rawData / 2238.137869;
                break;
            case 4:
                sensorValue = rawData / 25000.0;
                break;
            case 5:
                sensorValue = rawData / 50.0;
                break;
            case 6:
                sensorValue = rawData / 50.0;
                break;
        }
        return sensorValue;
    }

    // Convert measurement value to raw data
    private short valueToRaw(Byte sensorType, double sensorValue) {
        // Each case is the inverse of the matching rawToValue case, rounded to the nearest count.
        // Types outside 0..6 give 0.
        short rawData = 0;

        switch (sensorType) {
            case 0:
                // Simplifies to 1250 * sensorValue. For example, 24.0 gives 30000, which
                // rawToValue maps back to 24.0.
                rawData = (short) Math.round((-25000) + 1250.0 * (20 + sensorValue));
                break;
            case 1:
                // The cast to short keeps only the low 16 bits, so results past 32767 wrap. For
                // example, 30.0 gives 37500, which becomes -28036.
                rawData = (short) Math.round(sensorValue * 1250.0);
                break;
            case 2:
                rawData = (short) Math.round(1562.5 * (sensorValue - 4));
                break;
            case 3:
                rawData = (short) Math.round(sensorValue * 2238.137869);
                break;
            case 4:
                // Simplifies to 25000 * sensorValue, so 0.5 becomes 12500.
                rawData = (short) Math.round(25000 * (1 + sensorValue) - 25000);
                break;
            case 5:
                // Simplifies to 50 * sensorValue, the same as case 6. For example, -10.0 becomes
                // -500.
                rawData = (short) Math.round(50 * (500 + sensorValue) - 25000);
                break;
            case 6:
                rawData = (short) Math.round(50 * sensorValue);
                break;
        }
        return rawData;
    }

    public float readChannelValue(byte channel) {
        // Sends a fresh inputs request on each call. Channel 0 decodes the int at offset 3 and
        // channel 1 the int at offset 7, each scaled by that channel's stored input type. Any
        // other channel returns 0. INPUT_TYPE and INPUT_TYPE2 must already be in the map, as
        // loadConfig puts them.
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        // Read analog inputs from the device and store response message in responseBuffer
        ByteBuffer responseBuffer = connection.readInputsCommand();
        // Unlike the EEPROM blocks, this response is decoded big-endian.
        responseBuffer.order(ByteOrder.BIG_ENDIAN);
        responseBuffer.position(3);

        double value = 0.0;
        if (channel == 0) {
            // Example: input type 1 and raw 6250 give 6250 / 1250 = 5.0.
            int rawValue = responseBuffer.getInt();

            value = rawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE"), rawValue);
        } else if (channel == 1) {
            responseBuffer.position(7);
            int rawValue = responseBuffer.getInt();

            value = rawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE2"), rawValue);
        }

        return (float) value;
    }

    public void loadConfig() {
        // Reads four blocks in this order: channel 1 settings, channel 1 scales, channel 2
        // settings, channel 2 scales. Each response is decoded little-endian, and its fields start
        // at offset 3.
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        // Read the 918s current configuration and store response in responseBuffer
        ByteBuffer responseBuffer = connection.readEepromCommand(134742072, 16);
        responseBuffer.order(ByteOrder.LITTLE_ENDIAN);

        responseBuffer.position(3);
        //--------------------------CHANNEL 1 CONFIGURATION--------------------------
        // Save CHANNEL 1 general properties
        connection.deviceProperties.put("CHANNEL", responseBuffer.get());
        byte inputType = responseBuffer.get();
        connection.deviceProperties.put("INPUT_TYPE", inputType);
        connection.deviceProperties.put("FILTER_LEVEL", responseBuffer.get());

        // Skips the five bytes after the filter level. The next three bytes are the current output
        // type, the voltage output type and the op mode.
        responseBuffer.position(11);
        byte outputType = responseBuffer.get();
        connection.deviceProperties.put("IOUT_TYPE_CH1", outputType);
        outputType = responseBuffer.get();
        connection.deviceProperties.put("VOUT_TYPE_CH1", outputType);

        // Kept in a local because the channel 2 scale conversion below depends on it.
        byte opMode = responseBuffer.get();
        connection.deviceProperties.put("OP_MODE", opMode);

        responseBuffer = connection.readEepromCommand(134742176, 24);
        responseBuffer.order(ByteOrder.LITTLE_ENDIAN);

        responseBuffer.position(3);
        // The shorts at offsets 3 and 5 are the raw high and low input limits. The second getShort
        // already leaves the position at 7, so the position(7) call that follows doesn't move it.
        short highVoltscale = responseBuffer.getShort();
        short lowVoltscale = responseBuffer.getShort();

        responseBuffer.position(7);

        // Four ints at offsets 7, 11, 15 and 19 hold the current output high and low, then the
        // voltage output high and low, each in units of 1/2000.
        double ioutHigh = responseBuffer.getInt();
        double ioutLow = responseBuffer.getInt();
        double voutHigh = responseBuffer.getInt();
        double voutLow = responseBuffer.getInt();

        connection.deviceProperties.put("SCALE_IOUT_LOW", (float) (ioutLow / 2000.0));
        // The first int in this block is the one saveConfig writes as IOUT_HIGH, so it lands in
        // the HIGH key. The same holds for VOUT below. Example: a stored 40000 becomes 20.0.
        connection.deviceProperties.put("SCALE_IOUT_HIGH", (float) (ioutHigh / 2000.0));

        // Example: a stored 8000 becomes 4.0.
        connection.deviceProperties.put("SCALE_VOUT_LOW", (float) (voutLow / 2000.0));
        connection.deviceProperties.put("SCALE_VOUT_HIGH", (float) (voutHigh / 2000.0));

        // Uses channel 1's input type, which must be put into the map before this point. Example:
        // type 0 and raw 25000 give 20.0.
        double low = rawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE"), lowVoltscale);
        double high = rawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE"), highVoltscale);

        // Save the new CHANNEL 1 scale values
        connection.deviceProperties.put("SCALE_LOW", (float) low);
        connection.deviceProperties.put("SCALE_HIGH", (float) high);

        //--------------------------CHANNEL 2 CONFIGURATION--------------------------
        // Read the 918s current configuration and store response in responseBuffer
        responseBuffer = connection.readEepromCommand(134742216, 16);
        responseBuffer.order(ByteOrder.LITTLE_ENDIAN);

        responseBuffer.position(3);
        // Save CHANNEL 2 general properties
        connection.deviceProperties.put("CHANNEL2", responseBuffer.get());
        byte inputType2 = responseBuffer.get();
        connection.deviceProperties.put("INPUT_TYPE2", inputType2);
        connection.deviceProperties.put("FILTER_LEVEL2", responseBuffer.get());

        // Same layout as channel 1, except that no op mode is read here. saveConfig writes channel
        // 1's op mode into both blocks.
        responseBuffer.position(11);
        outputType = responseBuffer.get();
        connection.deviceProperties.put("IOUT_TYPE_CH2", outputType);
        outputType = responseBuffer.get();
        connection.deviceProperties.put("VOUT_TYPE_CH2", outputType);

        // Get the scaling values
        responseBuffer = connection.readEepromCommand(134742320, 24);
        responseBuffer.order(ByteOrder.LITTLE_ENDIAN);

        responseBuffer.position(3);
        // Same layout as channel 1's scale block. These shorts must be read before the branch
        // below converts them.
        highVoltscale = responseBuffer.getShort();
        lowVoltscale = responseBuffer.getShort();

        // In op mode 2, channel 2 is scaled with channel 1's input type
        if (opMode == 0x02) {
            low = rawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE"), lowVoltscale);
            high = rawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE"), highVoltscale);
        } else {
            low = rawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE2"), lowVoltscale);
            high = rawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE2"), highVoltscale);
        }
        // Save the new CHANNEL 2 scale values
        connection.deviceProperties.put("SCALE_LOW2", (float) low);
        connection.deviceProperties.put("SCALE_HIGH2", (float) high);

        responseBuffer.position(7);
        ioutHigh = responseBuffer.getInt();
        ioutLow = responseBuffer.getInt();
        voutHigh = responseBuffer.getInt();
        voutLow = responseBuffer.getInt();

        connection.deviceProperties.put("SCALE_IOUT_LOW2", (float) (ioutLow / 2000.0));
        connection.deviceProperties.put("SCALE_IOUT_HIGH2", (float) (ioutHigh / 2000.0));

        connection.deviceProperties.put("SCALE_VOUT_LOW2", (float) (voutLow / 2000.0));
        connection.deviceProperties.put("SCALE_VOUT_HIGH2", (float) (voutHigh / 2000.0));
    }

    public void writeRegister(int regAddr, int data) {
        // Passes the address and data straight to setOutputForCalCommand. Nothing is returned or
        // checked.
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        connection.setOutputForCalCommand(regAddr, data);
    }

    // returns true if the device acknowledged the settings update
    public boolean saveConfig() {
        // Every key read below must be present. A missing key makes the unboxing cast throw
        // NullPointerException, and a value stored as another boxed type throws
        // ClassCastException.
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        ByteBuffer writeBuffer = ByteBuffer.allocate(12); //this is a max size of 12B
        ByteBuffer writeBuffer2 = ByteBuffer.allocate(20); //this is a max size of 20B
        ByteBuffer writeBuffer3 = ByteBuffer.allocate(10);
        writeBuffer.order(ByteOrder.LITTLE_ENDIAN);
        writeBuffer2.order(ByteOrder.LITTLE_ENDIAN);
        writeBuffer3.order(ByteOrder.LITTLE_ENDIAN);

        short lowRaw, highRaw; //value to write

        // The floats are widened to double before valueToRaw and the *2000 scaling.
        double low = (float) connection.deviceProperties.get("SCALE_LOW");
        double high = (float) connection.deviceProperties.get("SCALE_HIGH");
        double low2 = (float) connection.deviceProperties.get("SCALE_LOW2");
        double high2 = (float) connection.deviceProperties.get("SCALE_HIGH2");

        byte ioutType1 = (byte) connection.deviceProperties.get("IOUT_TYPE_CH1");
        byte voutType1 = (byte) connection.deviceProperties.get("VOUT_TYPE_CH1");
        double lowIout1 = (float) connection.deviceProperties.get("SCALE_IOUT_LOW");
        double highIout1 = (float) connection.deviceProperties.get("SCALE_IOUT_HIGH");
        double lowVout1 = (float) connection.deviceProperties.get("SCALE_VOUT_LOW");
        double highVout1 = (float) connection.deviceProperties.get("SCALE_VOUT_HIGH");

        byte ioutType2 = (byte) connection.deviceProperties.get("IOUT_TYPE_CH2");
        byte voutType2 = (byte) connection.deviceProperties.get("VOUT_TYPE_CH2");
        double lowIout2 = (float) connection.deviceProperties.get("SCALE_IOUT_LOW2");
        double highIout2 = (float) connection.deviceProperties.get("SCALE_IOUT_HIGH2");
        double lowVout2 = (float) connection.deviceProperties.get("SCALE_VOUT_LOW2");
        double highVout2 = (float) connection.deviceProperties.get("SCALE_VOUT_HIGH2");

        // Input types 5 and above set the bipolar flag to 1, and all others set it to 0. Channel 2
        // uses the same rule below.
        byte bipolar = (byte) (((byte) connection.deviceProperties.get("INPUT_TYPE") >= 0x05) ? 0x01 : 0x00);
        byte inputType = (byte) connection.deviceProperties.get("INPUT_TYPE");
        byte diffMode = (byte) connection.deviceProperties.get("OP_MODE");

        //--------------------------CHANNEL 1 CONFIGURATION--------------------------
        writeBuffer.clear();

        // Exactly 12 bytes are put, which fills the capacity, so the copy below takes the whole
        // block. Adding a field needs a larger allocation, or put throws BufferOverflowException.
        writeBuffer.put(bipolar);     //bipolar
        writeBuffer.put(inputType);     //inputType
        writeBuffer.put((byte) connection.deviceProperties.get("FILTER_LEVEL"));     //filter level
        writeBuffer.put((byte) (0x00));
        writeBuffer.put((byte) (0x00));
        writeBuffer.put((byte) (0x00));
        writeBuffer.put((byte) (0x00));
        writeBuffer.put((byte) (0x00));
        writeBuffer.put(ioutType1);       //ch1_iout_type
        writeBuffer.put(voutType1);       //ch1_vout_type
        writeBuffer.put(diffMode); //opMode
        writeBuffer.put((byte) (0x00));

        // rewind resets the position to 0 so that get copies from the first byte.
        byte[] dst1 = new byte[writeBuffer.capacity()];
        writeBuffer.rewind();
        writeBuffer.get(dst1, 0, dst1.length);

        // Save the new settings to the device!
        ByteBuffer responseBuffer = connection.writeEepromCommand(0x08, dst1);
        responseBuffer.order(ByteOrder.LITTLE_ENDIAN);

        //--------------------------CHANNEL 2 CONFIGURATION--------------------------
        bipolar = (byte) (((byte) connection.deviceProperties.get("INPUT_TYPE2") >= 0x05) ? 0x01 : 0x00);
        inputType = (byte) connection.deviceProperties.get("INPUT_TYPE2");

        writeBuffer.clear();

        writeBuffer.put(bipolar);     //bipolar
        writeBuffer.put(inputType);     //inputType
        writeBuffer.put((byte) connection.deviceProperties.get("FILTER_LEVEL2"));     //filter level
        writeBuffer.put((byte) (0x00));
        writeBuffer.put((byte) (0x00));
        writeBuffer.put((byte) (0x00));
        writeBuffer.put((byte) (0x00));
        writeBuffer.put((byte) (0x00));
        writeBuffer.put(ioutType2);       //ch2_iout_type
        writeBuffer.put(voutType2);       //ch2_vout_type
        // Channel 2's block gets the same op mode as channel 1.
        writeBuffer.put(diffMode); //opMode
        writeBuffer.put((byte) (0x00));

        byte[] dst2 = new byte[writeBuffer.capacity()];
        writeBuffer.rewind();
        writeBuffer.get(dst2, 0, dst2.length);

        // Save the new settings to the device!
        ByteBuffer responseBuffer2 = connection.writeEepromCommand(0x98, dst2);
        responseBuffer2.order(ByteOrder.LITTLE_ENDIAN);

        /*----------------------------------------------------------------------------------------------*/
        // Convert measurement values to raw register values
        lowRaw = valueToRaw((Byte) connection.deviceProperties.get("INPUT_TYPE"), low);
        // Channel 1 limits are always encoded with INPUT_TYPE. For example, type 0 and a low of
        // 24.0 give raw 30000.
        highRaw = valueToRaw((Byte) connection.deviceProperties.get("INPUT_TYPE"), high);

        short lowRaw2, highRaw2; //value to write

        // In op mode 2, channel 2 limits are encoded with channel 1's input type, as loadConfig
        // decodes them, so a value read and saved unchanged keeps its raw count.
        if (diffMode == 0x02) {
            lowRaw2 = valueToRaw((Byte) connection.deviceProperties.get("INPUT_TYPE"), low2);
            highRaw2 = valueToRaw((Byte) connection.deviceProperties.get("INPUT_TYPE"), high2);
        } else {
            lowRaw2 = valueToRaw((Byte) connection.deviceProperties.get("INPUT_TYPE2"), low2);
            highRaw2 = valueToRaw((Byte) connection.deviceProperties.get("INPUT_TYPE2"), high2);
        }

        // The result is rounded, so a float just under a whole step, such as 3999.9996, is
        // written as 4000.
        int high_IoutScale = (int) Math.round(highIout1 * 2000);
        // Example: 4.0 becomes 8000, the inverse of the /2000 in loadConfig.
        int low_IoutScale = (int) Math.round(lowIout1 * 2000);
        int high_VoutScale = (int) Math.round(highVout1 * 2000);
        int low_VoutScale = (int) Math.round(lowVout1 * 2000);

        int high_IoutScale2 = (int) Math.round(highIout2 * 2000);
        int low_IoutScale2 = (int) Math.round(lowIout2 * 2000);
        int high_VoutScale2 = (int) Math.round(highVout2 * 2000);
        int low_VoutScale2 = (int) Math.round(lowVout2 * 2000);

        writeBuffer2.clear();

        // 2 + 2 + 4 * 4 = 20 bytes fill writeBuffer2 exactly. The field order matches the order
        // loadConfig reads from offset 3.
        writeBuffer2.putShort(highRaw);    //ch1_SCALE_HIGH
        writeBuffer2.putShort(lowRaw);     //ch1_SCALE_LOW
        writeBuffer2.putInt(high_IoutScale); //ch1_IOUT_HIGH
        writeBuffer2.putInt(low_IoutScale);   //ch1_IOUT_LOW
        writeBuffer2.putInt(high_VoutScale);    //ch1_VOUT_HIGH
        writeBuffer2.putInt(low_VoutScale);     //ch1_VOUT_LOW

        byte[] dst3 = new byte[writeBuffer2.capacity()];
        writeBuffer2.rewind();
        writeBuffer2.get(dst3, 0, dst3.length);

        // Save the new settings to the device!
        ByteBuffer responseBuffer3 = connection.writeEepromCommand(0x70, dst3);
        responseBuffer3.order(ByteOrder.LITTLE_ENDIAN);

        /*----------------------------------------------------------------------------------------------*/
        writeBuffer2.clear();

        // clear resets only the position, but all 20 bytes are overwritten, so no channel 1 data
        // carries into this block.
        writeBuffer2.putShort(highRaw2);    //ch2_SCALE_HIGH
        writeBuffer2.putShort(lowRaw2);     //ch2_SCALE_LOW
        writeBuffer2.putInt(high_IoutScale2); //ch2_IOUT_HIGH
        writeBuffer2.putInt(low_IoutScale2);   //ch2_IOUT_LOW
        writeBuffer2.putInt(high_VoutScale2);    //ch2_VOUT_HIGH
        writeBuffer2.putInt(low_VoutScale2);     //ch2_VOUT_LOW

        byte[] dst4 = new byte[writeBuffer2.capacity()];
        writeBuffer2.rewind();
        writeBuffer2.get(dst4, 0, dst4.length);

        // Save the new settings to the device!
        ByteBuffer responseBuffer4 = connection.writeEepromCommand(0x100, dst4);
        responseBuffer4.order(ByteOrder.LITTLE_ENDIAN);

        // All four writes have already been sent before this check, so a rejected first write does
        // not stop the others. The method returns true only if byte 2 of every response equals 1.
        return responseBuffer.get(2) == 0x01 &&
                responseBuffer2.get(2) == 0x01 &&
                responseBuffer3.get(2) == 0x01 &&
                responseBuffer4.get(2) == 0x01;
    }
}
