package com.galtatec.calibration18;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class is responsible for sending register read and write commands to the
 * ConnectionManager class. It calculates PLC scaling values based on the
 * desired measuring range and converts these values as needed for changing the
 * configuration of the PLC registers.
 */

public class ChannelConfig {

    /**
     * Reference to the ConnectionManager instance for reading/writing data to
     * and from the PLC
     */
    private ConnectionManager connection;

    /**
     * Decodes each input type's PLC value
     *
     * @param type  (byte) The chosen input type from the user
     * @param input (int) The raw reading value from the device
     * @return A new input value as a double
     */
    private double decodeRaw(Byte type, int input) {
        // Types 0 and 1 divide by 166.66667 counts, 2 and 3 by 333.33333, 4 and 5 by 1666.66667.
        // Any other type returns 0, and a null type throws NullPointerException on unboxing.
        // Example: type 3 with raw 25000 gives 75.0.
        double output = 0;
        switch (type) {
            case 0:
                output = (input / 166.66667);
                break;
            case 1:
                output = (input / 166.66667);
                break;
            case 2:
                output = (input / 333.33333);
                break;
            case 3:
                output = (input / 333.33333);
                break;
            case 4:
                output = (input / 1666.66667);
                break;
            case 5:
                output = (input / 1666.66667);
                break;
        }
        return output;
    }

    /**
     * Encodes each input type's PLC value
     *
     * @param type  (byte) The chosen input type from the user
     * @param input (double) The value to be encoded for the device
     * @return A new input value as a short
     */
    private short encodeRaw(Byte type, double input) {
        // The offsets cancel: -25000 + 166.66667 * 150 is about 0, so type 0 encodes like type 1,
        // and types 2/3 and 4/5 pair the same way. This makes the method the inverse of decodeRaw.
        // Example: type 5 with 15 gives 25000.
        short output = 0;
        switch (type) {
            case 0:
                // The short cast wraps instead of clamping: type 1 with 200 gives 33333, which
                // becomes -32203.
                output = (short) Math.round(-25000 + (166.66667 * (input + 150)));
                break;
            case 1:
                output = (short) Math.round(166.66667 * input);
                break;
            case 2:
                output = (short) Math.round(25000 + (333.33333 * (input - 75)));
                break;
            case 3:
                output = (short) Math.round(333.33333 * input);
                break;
            case 4:
                output = (short) Math.round(1666.66667 * (input + 15) - 25000);
                break;
            case 5:
                output = (short) Math.round(1666.66667 * input);
                break;
        }
        return output;
    }

    /**
     * Parses and scales measured values to match the chosen measuring range.
     *
     * @param channel (int) The channel for which the client PC wants to read a value
     *                from
     * @return A scaled PLC analog value as a double
     */
    public double scaleInput(int channel, float raw) {
        // Uses the connection field without setting it, so readInput, loadConfig, writeValue or
        // writeConfig must have run first. The scale keys are only stored by loadConfig.
        float leftIL = 0;
        float rightIL = 0;
        float leftOL = 0;
        float rightOL = 0;

        if (channel == 0) {
            leftIL = (float) connection.deviceProperties.get("SCALE_LOW");
            rightIL = (float) connection.deviceProperties.get("SCALE_HIGH");
            leftOL = (float) connection.deviceProperties.get("SCALE_OUT_LOW");
            rightOL = (float) connection.deviceProperties.get("SCALE_OUT_HIGH");
        } else {
            leftIL = (float) connection.deviceProperties.get("SCALE_LOW2");
            rightIL = (float) connection.deviceProperties.get("SCALE_HIGH2");
            leftOL = (float) connection.deviceProperties.get("SCALE_OUT_LOW2");
            rightOL = (float) connection.deviceProperties.get("SCALE_OUT_HIGH2");
        }
        // adjust for scaling values that have input range minimum greater than maximum
        double res = 196.6;

        // res is negated only when exactly one of the two ranges runs high to low. Both reversed,
        // neither reversed, or equal ends keep it positive. 196.6 is about 32767 / 166.66667, the
        // largest decoded value for types 0 and 1.
        if (leftIL > rightIL && leftOL < rightOL) {
            res = -196.6;
        } else if (leftIL < rightIL && leftOL > rightOL) {
            res = -196.6;
        }

        // calculates output value based on PLC scaling
        return (res - leftIL) * raw + leftOL;
    }

    /**
     * Reads a single analog value for the selected channel from the device's
     * input block, beginning at index 3 of the read array.
     *
     * @param channel 0 for channel 1, 1 for channel 2
     * @return a single analog reading value for the selected channel
     */
    public float readInput(byte channel) {

        float mValue = 0;
        // Refreshes the connection field, which the scaleInput methods then rely on.
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        // retrieve the input block from the ConnectionManager
        ByteBuffer read = connection.readInputsCommand();
        // The input block is big-endian, unlike the little-endian EEPROM replies. Channel 1 is
        // bytes 3-4 and channel 2 is bytes 5-6. Any channel other than 0 or 1 returns 0.
        read.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) read).position(3);

        // return a single analog reading for the currently selected channel
        if (channel == 0) {
            short value1 = read.getShort();
            mValue = (float) decodeRaw((Byte) connection.deviceProperties.get("INPUT_TYPE"), value1);
        } else if (channel == 1) {
            ((Buffer) read).position(5);
            short value2 = read.getShort();
            mValue = (float) decodeRaw((Byte) connection.deviceProperties.get("INPUT_TYPE2"), value2);
        }
        return mValue;
    }

    /**
     * Calculates the scaling factor between the input and output ranges.
     *
     * @return The scaling factor as a float
     */
    public float slope(float leftIL, float rightIL, float leftOL, float rightOL) {
        //calculation of the scaling factor based on the user's input values
        float factor = (leftOL - rightOL) / (leftIL - rightIL);
        // Example: input 4..20 to output 0..100 gives (0 - 100) / (4 - 20) = 6.25. Equal input
        // ends divide by zero and give an infinite or NaN float.
        return factor;
    }

    /**
     * Reads the EEPROM configuration values of the PLC and stores them in the
     * connection's device properties.
     */
    public void loadConfig() {

        // Every reply's data starts at byte 3. INPUT_TYPE and INPUT_TYPE2 must be stored before
        // the decodeRaw calls that read them back from the map.
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        // read EEPROM table values into local ByteBuffer
        ByteBuffer ranges = connection.readEepromCommand(0x08080038, 16);
        ranges.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) ranges).position(3);

        // Bytes 3, 4 and 5 are record offsets 0, 1 and 2, the same slots writeConfig fills with
        // range, input type and filter level.
        connection.deviceProperties.put("CHANNEL", ranges.get());
        byte INPUT_TYPE = ranges.get();
        connection.deviceProperties.put("INPUT_TYPE", INPUT_TYPE);
        connection.deviceProperties.put("FILTER_LEVEL", ranges.get());

        ((Buffer) ranges).position(13);
        // Byte 13 is record offset 10, where writeConfig puts OP_MODE. The short that follows
        // spans offsets 11-12.
        byte OP_MODE = ranges.get();
        connection.deviceProperties.put("OP_MODE", OP_MODE);
        short EN_OUT_LIMITS = ranges.getShort();
        connection.deviceProperties.put("EN_OUT_LIMITS", EN_OUT_LIMITS);

        // read the scaling values for channel 1
        ByteBuffer range1 = connection.readEepromCommand(0x080800A0, 24);
        range1.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) range1).position(3);
        // the high input value is stored ahead of the low one
        int varLow;
        int varHigh;
        // The high value comes before the low one, matching the order writeConfig puts them in.
        varHigh = range1.getShort();
        varLow = range1.getShort();

        ((Buffer) range1).position(7);
        // output scaling values are stored multiplied by 1000
        double varOutHigh;
        double varOutLow;
        // Dividing as double keeps the fraction: a stored 4500 becomes 4.5.
        varOutHigh = range1.getShort();
        varOutLow = range1.getShort();

        connection.deviceProperties.put("SCALE_OUT_LOW", (float) (varOutLow / 1000));
        connection.deviceProperties.put("SCALE_OUT_HIGH", (float) (varOutHigh / 1000));

        double decodedLow = decodeRaw((Byte) connection.deviceProperties.get("INPUT_TYPE"), varLow);
        double decodedHigh = decodeRaw((Byte) connection.deviceProperties.get("INPUT_TYPE"), varHigh);

        connection.deviceProperties.put("SCALE_LOW", (float) decodedLow);
        connection.deviceProperties.put("SCALE_HIGH", (float) decodedHigh);

        // read values for min/max output range
        ByteBuffer range4 = connection.readEepromCommand(0x080800A8, 4);
        range4.order(ByteOrder.LITTLE_ENDIAN);
        // the maximum is stored ahead of the minimum
        ((Buffer) range4).position(3);

        // The maximum comes first. Both are stored times 1000, so a stored 20000 becomes 20.0.
        short varOutMax = range4.getShort();
        double varOutMin = range4.getShort() / 1000.0;
        // store output range values
        connection.deviceProperties.put("OUT_MIN_1", (float) varOutMin);
        connection.deviceProperties.put("OUT_MAX_1", (float) (varOutMax / 1000.0));

        // read EEPROM table values into local ByteBuffer
        ByteBuffer ranges2 = connection.readEepromCommand(0x080800C8, 16);
        ranges2.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) ranges2).position(3);

        connection.deviceProperties.put("CHANNEL2", ranges2.get());
        byte INPUT_TYPE2 = ranges2.get();
        connection.deviceProperties.put("INPUT_TYPE2", INPUT_TYPE2);
        connection.deviceProperties.put("FILTER_LEVEL2", ranges2.get());

        // read the scaling values for channel 2
        ByteBuffer range2 = connection.readEepromCommand(0x08080130, 24);
        range2.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) range2).position(3);

        // the high input value is stored ahead of the low one
        int varLow2 = 0;
        int varHigh2 = 0;
        varHigh2 = range2.getShort();
        varLow2 = range2.getShort();

        double decodedLow2 = 0;
        double decodedHigh2 = 0;
        // In OP_MODE 2, channel 2 scaling is decoded with channel 1's input type. writeConfig
        // encodes the same way, and the two must stay matched or values change on each save and
        // load.
        if (OP_MODE == 2) {
            decodedLow2 = decodeRaw((Byte) connection.deviceProperties.get("INPUT_TYPE"), varLow2);
            decodedHigh2 = decodeRaw((Byte) connection.deviceProperties.get("INPUT_TYPE"), varHigh2);
        } else {
            decodedLow2 = decodeRaw((Byte) connection.deviceProperties.get("INPUT_TYPE2"), varLow2);
            decodedHigh2 = decodeRaw((Byte) connection.deviceProperties.get("INPUT_TYPE2"), varHigh2);
        }

        connection.deviceProperties.put("SCALE_LOW2", (float) decodedLow2);
        connection.deviceProperties.put("SCALE_HIGH2", (float) decodedHigh2);

        ((Buffer) range2).position(7);
        double varOutHigh2;
        double varOutLow2;
        varOutHigh2 = range2.getShort();
        varOutLow2 = range2.getShort();

        connection.deviceProperties.put("SCALE_OUT_LOW2", (float) (varOutLow2 / 1000));
        connection.deviceProperties.put("SCALE_OUT_HIGH2", (float) (varOutHigh2 / 1000));

        // read values for min/max output range
        ByteBuffer range5 = connection.readEepromCommand(0x08080138, 4);
        range5.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) range5).position(3);

        short varOutMax2 = range5.getShort();
        double varOutMin2 = range5.getShort() / 1000.0;
        // store output range values
        connection.deviceProperties.put("OUT_MIN_2", (float) varOutMin2);
        connection.deviceProperties.put("OUT_MAX_2", (float) (varOutMax2 / 1000.0));
    }

    /**
     * Writes a value to a PLC register through the ConnectionManager.
     *
     * @param register The address of the desired PLC register
     * @param value    The value to be written to the register
     */
    public void writeValue(int register, int value) {
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        // Refreshes the connection field before the write, as the other command methods do.
        connection.setOutputForCalCommand(register, value);
    }

    /**
     * Same as scaleInput but with 98.304, which is 32768 / 333.33333, the decoded short limit for
     * types 2 and 3.
     */
    public double scaleInputHalf(int channel, float raw) {
        float leftIL = 0;
        float rightIL = 0;
        float leftOL = 0;
        float rightOL = 0;
        if (channel == 0) {
            leftIL = (float) connection.deviceProperties.get("SCALE_LOW");
            rightIL = (float) connection.deviceProperties.get("SCALE_HIGH");
            leftOL = (float) connection.deviceProperties.get("SCALE_OUT_LOW");
            rightOL = (float) connection.deviceProperties.get("SCALE_OUT_HIGH");
        } else {
            leftIL = (float) connection.deviceProperties.get("SCALE_LOW2");
            rightIL = (float) connection.deviceProperties.get("SCALE_HIGH2");
            leftOL = (float) connection.deviceProperties.get("SCALE_OUT_LOW2");
            rightOL = (float) connection.deviceProperties.get("SCALE_OUT_HIGH2");
        }
        // adjust for scaling values that have input range minimum greater than maximum
        double res = 98.304;

        if (leftIL > rightIL && leftOL < rightOL) {
            res = -98.304;
        } else if (leftIL < rightIL && leftOL > rightOL) {
            res = -98.304;
        }

        // calculates output value based on PLC scaling
        return (res - leftIL) * raw + leftOL;
    }

    // writes the configuration to the PLC's EEPROM
    public boolean writeConfig() {

        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        // create buffers for the configuration and scaling records
        ByteBuffer config = ByteBuffer.allocate(14);
        ByteBuffer scaling = ByteBuffer.allocate(12);
        ByteBuffer current = ByteBuffer.allocate(4);

        config.order(ByteOrder.LITTLE_ENDIAN);
        scaling.order(ByteOrder.LITTLE_ENDIAN);
        current.order(ByteOrder.LITTLE_ENDIAN);

        // pull values from connection that were stored in the EEPROM
        double scale_in_low = (float) connection.deviceProperties.get("SCALE_LOW");
        double scale_in_high = (float) connection.deviceProperties.get("SCALE_HIGH");
        double scale_in_low2 = (float) connection.deviceProperties.get("SCALE_LOW2");
        double scale_in_high2 = (float) connection.deviceProperties.get("SCALE_HIGH2");

        double scale_out_low = (float) connection.deviceProperties.get("SCALE_OUT_LOW");
        double scale_out_high = (float) connection.deviceProperties.get("SCALE_OUT_HIGH");
        double scale_out_low2 = (float) connection.deviceProperties.get("SCALE_OUT_LOW2");
        double scale_out_high2 = (float) connection.deviceProperties.get("SCALE_OUT_HIGH2");

        short output_limit = (short) connection.deviceProperties.get("EN_OUT_LIMITS");
        double output_low1 = (float) connection.deviceProperties.get("OUT_MIN_1");
        double output_high1 = (float) connection.deviceProperties.get("OUT_MAX_1");
        double output_low2 = (float) connection.deviceProperties.get("OUT_MIN_2");
        double output_high2 = (float) connection.deviceProperties.get("OUT_MAX_2");

        // store the range select convention for channel 1
        byte range = 1;
        // range is 1 for input types 0 to 3 and 0 for 4 and up.
        if ((byte) connection.deviceProperties.get("INPUT_TYPE") >= 4) {
            range = 0;
        }
        byte input_type = (byte) connection.deviceProperties.get("INPUT_TYPE");
        byte OP_MODE = (byte) connection.deviceProperties.get("OP_MODE");
        // clear previous config and store the new values in a byte[]
        config.clear();
        config.put(range);
        config.put(input_type);
        config.put((byte) connection.deviceProperties.get("FILTER_LEVEL"));
        config.put((byte) 0);
        config.put((byte) 0);
        config.put((byte) 0);
        config.put((byte) 0);
        config.put((byte) 0);
        config.put((byte) 0);
        config.put((byte) 0);
        config.put(OP_MODE);
        // Only the low byte of EN_OUT_LIMITS is written. Offset 12 stays zero, so loadConfig reads
        // back values 0 to 255 only.
        config.put((byte) output_limit);

        byte[] data = new byte[config.capacity()];
        config.rewind();
        config.get(data, 0, data.length);

        // write the channel 1 configuration
        ByteBuffer log = connection.writeEepromCommand(0x00000008, data);
        log.order(ByteOrder.LITTLE_ENDIAN);

        // store the range select convention for channel 2
        range = 1;
        if ((byte) connection.deviceProperties.get("INPUT_TYPE2") >= 4) {
            range = 0;
        }
        input_type = (byte) connection.deviceProperties.get("INPUT_TYPE2");
        // clear previous config and store the new values in a byte[]
        config.clear();
        config.put(range);
        config.put(input_type);
        config.put((byte) connection.deviceProperties.get("FILTER_LEVEL2"));
        config.put((byte) 0);
        config.put((byte) 0);
        config.put((byte) 0);
        config.put((byte) 0);
        config.put((byte) 0);
        config.put((byte) 0);
        config.put((byte) 0);
        config.put(OP_MODE);
        // the output limit enable byte is only stored for channel 1
        config.put((byte) 0);

        data = new byte[config.capacity()];
        config.rewind();
        config.get(data, 0, data.length);

        // write the channel 2 configuration
        ByteBuffer log2 = connection.writeEepromCommand(0x00000098, data);
        log2.order(ByteOrder.LITTLE_ENDIAN);

        // encodes the min/max input ranges into PLC scaling values
        short m_scale_in_low = encodeRaw((byte) connection.deviceProperties.get("INPUT_TYPE"), scale_in_low);
        short m_scale_in_high = encodeRaw((byte) connection.deviceProperties.get("INPUT_TYPE"), scale_in_high);

        short m_scale_in_low2 = 0;
        short m_scale_in_high2 = 0;
        // Mirrors loadConfig: in OP_MODE 2 channel 2 encodes with channel 1's input type.
        if (OP_MODE == 2) {
            m_scale_in_low2 = encodeRaw((byte) connection.deviceProperties.get("INPUT_TYPE"), scale_in_low2);
            m_scale_in_high2 = encodeRaw((byte) connection.deviceProperties.get("INPUT_TYPE"), scale_in_high2);
        } else {
            m_scale_in_low2 = encodeRaw((byte) connection.deviceProperties.get("INPUT_TYPE2"), scale_in_low2);
            m_scale_in_high2 = encodeRaw((byte) connection.deviceProperties.get("INPUT_TYPE2"), scale_in_high2);
        }

        // converts the min/max output ranges into shorts scaled by 1000
        short m_scale_out_low = (short) Math.round(scale_out_low * 1000);
        short m_scale_out_high = (short) Math.round(scale_out_high * 1000);
        short m_scale_out_low2 = (short) Math.round(scale_out_low2 * 1000);
        short m_scale_out_high2 = (short) Math.round(scale_out_high2 * 1000);
        short m_output_high1 = (short) Math.round(output_high1 * 1000);
        short m_output_low1 = (short) Math.round(output_low1 * 1000);
        short m_output_high2 = (short) Math.round(output_high2 * 1000);
        short m_output_low2 = (short) Math.round(output_low2 * 1000);

        // fill the command buffer with the short values converted to byte[]
        scaling.clear();
        // High comes before low, and the output limits follow the scaling pair, matching the
        // offsets loadConfig reads.
        scaling.putShort(m_scale_in_high);
        scaling.putShort(m_scale_in_low);
        scaling.putShort(m_scale_out_high);
        scaling.putShort(m_scale_out_low);
        scaling.putShort(m_output_high1);
        scaling.putShort(m_output_low1);

        byte[] data2 = new byte[scaling.capacity()];
        scaling.rewind();
        scaling.get(data2, 0, data2.length);

        // write the channel 1 scaling values
        ByteBuffer log3 = connection.writeEepromCommand(0x0000070, data2);
        log3.order(ByteOrder.LITTLE_ENDIAN);

        // fill the command buffer with the second group of values converted to
        // byte[]
        scaling.clear();
        scaling.putShort(m_scale_in_high2);
        scaling.putShort(m_scale_in_low2);
        scaling.putShort(m_scale_out_high2);
        scaling.putShort(m_scale_out_low2);
        scaling.putShort(m_output_high2);
        scaling.putShort(m_output_low2);

        byte[] data3 = new byte[scaling.capacity()];
        scaling.rewind();
        scaling.get(data3, 0, data3.length);

        // write the channel 2 scaling values
        ByteBuffer log4 = connection.writeEepromCommand(0x0000100, data3);
        log4.order(ByteOrder.LITTLE_ENDIAN);

        // All four writes are sent even if an earlier one failed. The result is true only when
        // byte 2 of every reply equals 1.
        boolean res = false;

        if (log.get(2) == 1 && log2.get(2) == 1 && log3.get(2) == 1 && log4.get(2) == 1) {
            res = true;
        }

        return res;
    }

    /**
     * Parses and scales measured values to match the chosen measuring range.
     *
     * @param channel (int) The channel for which the client PC wants to read a value
     *                from
     * @return A scaled PLC analog value as a double
     */
    public double scaleInputTenth(int channel, float raw) {
        float leftIL = 0;
        float rightIL = 0;
        float leftOL = 0;
        float rightOL = 0;

        if (channel == 0) {
            leftIL = (float) connection.deviceProperties.get("SCALE_LOW");
            rightIL = (float) connection.deviceProperties.get("SCALE_HIGH");
            leftOL = (float) connection.deviceProperties.get("SCALE_OUT_LOW");
            rightOL = (float) connection.deviceProperties.get("SCALE_OUT_HIGH");
        } else {
            leftIL = (float) connection.deviceProperties.get("SCALE_LOW2");
            rightIL = (float) connection.deviceProperties.get("SCALE_HIGH2");
            leftOL = (float) connection.deviceProperties.get("SCALE_OUT_LOW2");
            rightOL = (float) connection.deviceProperties.get("SCALE_OUT_HIGH2");
        }
        // adjust for scaling values that have input range minimum greater than maximum
        double res = 19.661;

        // 19.661 is about 32768 / 1666.66667, the decoded short limit for types 4 and 5.
        if (leftIL > rightIL && leftOL < rightOL) {
            res = -19.661;
        } else if (leftIL < rightIL && leftOL > rightOL) {
            res = -19.661;
        }

        // calculates output value based on PLC scaling
        return (res - leftIL) * raw + leftOL;
    }
}
