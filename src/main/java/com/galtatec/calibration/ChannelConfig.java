/*
 * Reads and writes the setup of a two-channel device through the ConnectionManager, which is taken
 * from the Android application context, and keeps that setup as boxed values in the manager's
 * shared deviceProperties map. loadConfig reads EEPROM blocks and decodes their little-endian
 * integers and thousandths fixed-point numbers into the map. saveConfig reads the map back,
 * re-encodes the values and writes four blocks. readChannel reads live inputs and turns raw counts
 * into readings through rawToValue, whose temperature branch looks up TEMPERATURE_UNIT, so the map
 * must be filled (loadConfig does this) before readings, scaling or saves. Every map cast expects
 * an exact boxed type: Byte, Short or Float.
 */
package com.galtatec.calibration;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ChannelConfig {

    /**
     * Stays null until writeValue, readChannel, loadConfig or saveConfig assigns it. rawToValue,
     * valueToRaw, scaleReading and scaleOutput use it without fetching it, so one of those must
     * have run first.
     */
    private ConnectionManager connectionManager = null;

    /**
     * Fetches the manager again on each call and passes the address and value straight to
     * setOutputForCalCommand. It also sets the field, which the conversion helpers rely on.
     */
    public void writeValue(int address, int val) {
        connectionManager = (ConnectionManager)ActivityMain.getAppContext().getApplicationContext();
        connectionManager.setOutputForCalCommand(address, val);
    }

    public ChannelConfig() {
    }

    /**
     * Types 0 to 7 are temperatures counted in hundredths of a degree in a 20-bit signed field.
     * Type 8 divides by 250, type 9 divides by 25, and any other type gives 0. Example: raw
     * 1048476 is above 524288, so it becomes -100, which gives -1.00; with TEMPERATURE_UNIT 0 this
     * becomes 30.2.
     */
    private double rawToValue(Byte senseType, int raw) {
        double value = 0;
        switch (senseType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // handle negative numbers for temperature (20-bit signed value)
                if (raw > 524288) raw -= 1048576;
                value = (double) raw / 100.0;

                // The map must hold a Byte here, or the cast fails. Unit 0 means the Celsius count
                // is shown in Fahrenheit.
                byte tempUnit = (Byte)connectionManager.deviceProperties.get("TEMPERATURE_UNIT");
                if (tempUnit == 0) {
                    value = celsiusToFahrenheit(value);
                }
                break;
            case 8:
                // Example: raw 1000 gives 4.0.
                value = (double) raw / 250.0;
                break;
            case 9:
                // Example: raw 500 gives 20.0.
                value = (double) raw / 25.0;
                break;
        }
        return value;
    }

    /**
     * This is the inverse of rawToValue, and temperatures given in Fahrenheit go back to Celsius
     * first. The product is rounded to the nearest count, so 25.7 becomes 2570. Type 8
     * reduces to value times 250: 4.0 gives 1000, which rawToValue turns back into 4.0.
     */
    private int valueToRaw(Byte senseType, double value) {
        // Any type outside 0 to 9 encodes as 0.
        int raw = 0;
        switch (senseType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // The conversion happens before scaling, so the stored count is always hundredths
                // of a Celsius degree. Example: 77.0 with unit 0 becomes 25.0, which gives 2500.
                byte tunit = (Byte)connectionManager.deviceProperties.get("TEMPERATURE_UNIT");
                if (tunit == 0) {
                    value = fahrenheitToCelsius(value);
                }
                // Math.round on a double returns a long, so the cast to int is required.
                raw = (int) Math.round(value * 100);
                break;
            case 8:
                raw = (int) Math.round((100.0 + value) * 250.0 - 25000.0);
                break;
            case 9:
                // Example: 20.0 gives 500.
                raw = (int) Math.round(value * 25.0);
                break;
        }
        return raw;
    }

    public double fahrenheitToCelsius(double f) {
        return (5.0 / 9.0) * (f - 32);
    }

    /**
     * Unit code 0 is Fahrenheit and 1 is Celsius. The same unit, or any unknown code, returns the
     * input unchanged. Example: 212 converted from 0 to 1 gives 100.
     */
    public double convertTemperature(double temperature, int unitFrom, int unitToConvertTo) {
        switch (unitFrom) {
            case 0:        // Fahrenheit
                switch (unitToConvertTo) {
                    case 1:        // To Celsius
                        temperature = (temperature - 32) * (5.0 / 9.0);
                        break;
                }
                break;
            case 1:        // Celsius
                switch (unitToConvertTo) {
                    case 0:        // To Fahrenheit
                        temperature = (temperature * 1.8) + 32;
                        break;
                }
        }
        return temperature;
    }

    /* scale onto the current output scale */
    public double scaleReading(int channel, float value) {
        // get input range
        float low, high, newLow, newHigh;
        // Channel 0 uses the first set of keys, and every other channel number uses the second
        // set. The casts need Float entries, which loadConfig stores.
        if (channel == 0) {
            low = (float) connectionManager.deviceProperties.get("SCALE_LOW");
            high = (float) connectionManager.deviceProperties.get("SCALE_HIGH");
            newLow = (float) connectionManager.deviceProperties.get("SCALE_OUT_LOW");
            newHigh = (float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
        }
        else {
            low = (float) connectionManager.deviceProperties.get("SCALE_LOW2");
            high = (float) connectionManager.deviceProperties.get("SCALE_HIGH2");
            newLow = (float) connectionManager.deviceProperties.get("SCALE_OUT_LOW2");
            newHigh = (float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH2");
        }

        boolean upscale;
        double scale;

        // The direction flips only when the input range and the output range run opposite ways.
        // Example: input 0 to 100 with output 20 to 4 gives false.
        if ((low > high) && (newLow < newHigh))
            upscale = false;
        else if ((low < high) && (newLow > newHigh))
            upscale = false;
        else
            upscale = true;

        if (upscale) scale = 131.0;
        else scale = -131.0;

        // The result is (±131 − low) × value + newLow. Example: upscale, low 0, value 0.5 and
        // newLow 4 give 131 × 0.5 + 4 = 69.5.
        scale -= low;
        scale *= value;
        scale += newLow;

        return scale;
    }

    // get
    public float readChannel(byte chan){

        // Fetches the manager again so this method works even if nothing else has set the field.
        connectionManager = (ConnectionManager)ActivityMain.getAppContext().getApplicationContext();
        ByteBuffer bb = connectionManager.readInputsCommand();
        bb.order(ByteOrder.BIG_ENDIAN); // switched to big endian for bank 0..

        // Reading starts after the first three reply bytes, as every other reply here does.
        // Channel 0 is the big-endian int in bytes 3 to 6, and channel 1 is the one in bytes 7 to
        // 10.
        bb.position(3);

        double from;

        // Any channel other than 0 or 1 gives 0 without decoding anything.
        if (chan == 0) {
            // get b0c1 unscaled
            int raw1 = bb.getInt();
            from = rawToValue((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), raw1);
        }
        else if (chan == 1){
            // get b0c3
            bb.position(7);
            int raw3 = bb.getInt();
            // Channel 1 is decoded with the second channel's input type.
            from = rawToValue((Byte)connectionManager.deviceProperties.get("INPUT_TYPE2"), raw3);
        }
        else {
            from = 0;
        }

        return (float)from;
    }

    public double celsiusToFahrenheit(double c) {
        return (c * 1.8) + 32.0;
    }

    /**
     * Has the same range and direction logic as scaleReading, with a factor of ±1250. Example:
     * going up, oldRangeLow 0, value 0.01 and newRangeLow 4 give 1250 × 0.01 + 4 = 16.5.
     */
    public double scaleOutput(int channel, float value){
        float oldRangeLow, oldRangeHigh, newRangeLow, newRangeHigh;
        if (channel == 0) { // channel 1
            oldRangeLow = (float) connectionManager.deviceProperties.get("SCALE_LOW");
            oldRangeHigh = (float) connectionManager.deviceProperties.get("SCALE_HIGH");
            newRangeLow = (float) connectionManager.deviceProperties.get("SCALE_OUT_LOW");
            newRangeHigh = (float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
        }
        else { // channel 2
            oldRangeLow = (float) connectionManager.deviceProperties.get("SCALE_LOW2");
            oldRangeHigh = (float) connectionManager.deviceProperties.get("SCALE_HIGH2");
            newRangeLow = (float) connectionManager.deviceProperties.get("SCALE_OUT_LOW2");
            newRangeHigh = (float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH2");
        }

        boolean up;

        if ((oldRangeLow > oldRangeHigh) && (newRangeLow < newRangeHigh))
            up = false;
        else if ((oldRangeLow < oldRangeHigh) && (newRangeLow > newRangeHigh))
            up = false;
        else
            up = true;

        double ret;

        if (up) ret = 1250.0 - oldRangeLow;
        else ret = -1250.0 - oldRangeLow;

        ret *= value;
        ret += newRangeLow;

        return ret;
    }

    public float slope(float x1, float x2, float y1, float y2) {
        // Example: the points (0, 4) and (100, 20) give 0.16. Equal x values divide by zero, which
        // gives infinity or NaN in float arithmetic.
        return (y1 - y2) / (x1 - x2);
    }

    public void loadConfig() {

        connectionManager = (ConnectionManager)ActivityMain.getAppContext().getApplicationContext();
        // From byte 3 the fields come in this order: channel, input type, filter, break direction,
        // temperature unit, CJC. Bytes 9 to 12 are then skipped.
        ByteBuffer bb = connectionManager.readEepromCommand(134742072, 16);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.position(3);

        // Channel 1 config
        connectionManager.deviceProperties.put("CHANNEL", bb.get());
        byte inputType = bb.get();
        connectionManager.deviceProperties.put("INPUT_TYPE", inputType);
        connectionManager.deviceProperties.put("FILTER_LEVEL", bb.get());
        connectionManager.deviceProperties.put("BREAK_DIRECTION", bb.get());
        // TEMPERATURE_UNIT and INPUT_TYPE are stored here, before the scale values are decoded,
        // because rawToValue reads both from the map.
        connectionManager.deviceProperties.put("TEMPERATURE_UNIT", bb.get());
        connectionManager.deviceProperties.put("CJC_CONTROL", bb.get());

        bb.position(13);
        byte configMode = bb.get();
        connectionManager.deviceProperties.put("OP_MODE", configMode);
        // Reads two bytes, 14 and 15, as one little-endian short.
        short enOutLims = bb.getShort();
        connectionManager.deviceProperties.put("EN_OUT_LIMITS", enOutLims);

        // Channel 1 scaling
        ByteBuffer scaleBb = connectionManager.readEepromCommand(134742176, 24);
        scaleBb.order(ByteOrder.LITTLE_ENDIAN);
        scaleBb.position(3);

        // The high value comes before the low value. Both are 32-bit raw counts.
        int scaleHigh = scaleBb.getInt();
        int scaleLow = scaleBb.getInt();

        // After the two ints the position is already 11, so no bytes are skipped.
        scaleBb.position(11);

        double scaleOutHigh = scaleBb.getShort();
        double scaleOutLow = scaleBb.getShort();

        // Output scales are stored in thousandths. Example: a short of 20000 becomes 20.0.
        connectionManager.deviceProperties.put("SCALE_OUT_LOW", (float)(scaleOutLow / 1000));
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH", (float)(scaleOutHigh / 1000));

        double scaleLowValue = rawToValue((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"), scaleLow);
        double scaleHighValue = rawToValue((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"), scaleHigh);

        connectionManager.deviceProperties.put("SCALE_LOW", (float)scaleLowValue);
        connectionManager.deviceProperties.put("SCALE_HIGH", (float)scaleHighValue);

        // Channel 1 limits
        ByteBuffer limBb = connectionManager.readEepromCommand(134742188, 4);
        limBb.order(ByteOrder.LITTLE_ENDIAN);
        limBb.position(3);

        // Maximum comes before minimum, both in thousandths. Example: 4000 gives 4.0.
        int maxLimit = limBb.getShort();
        double minLimit = limBb.getShort() / 1000.0;

        connectionManager.deviceProperties.put("OUT_MIN_1", (float)minLimit);
        connectionManager.deviceProperties.put("OUT_MAX_1", (float)(maxLimit / 1000.0));

        // The channel 2 block has the same layout as channel 1, except its temperature-unit byte
        // is ignored. TEMPERATURE_UNIT is shared by both channels.
        ByteBuffer bbc2 = connectionManager.readEepromCommand(134742220, 16);
        bbc2.order(ByteOrder.LITTLE_ENDIAN);
        bbc2.position(3);

        // channel 2 config
        connectionManager.deviceProperties.put("CHANNEL2", bbc2.get());
        byte inputType2 = bbc2.get();
        connectionManager.deviceProperties.put("INPUT_TYPE2", inputType2);
        connectionManager.deviceProperties.put("FILTER_LEVEL2", bbc2.get());
        connectionManager.deviceProperties.put("BREAK_DIRECTION2", bbc2.get());
        bbc2.get(); // reserved
        connectionManager.deviceProperties.put("CJC_CONTROL2", bbc2.get());

        // Channel 2 scaling
        ByteBuffer scaleBbc2 = connectionManager.readEepromCommand(134742324, 24);
        scaleBbc2.order(ByteOrder.LITTLE_ENDIAN);
        scaleBbc2.position(3);

        int scaleHigh2 = scaleBbc2.getInt();
        int scaleLow2 = scaleBbc2.getInt();

        // translate into actual values
        double scaleHighValue2, scaleLowValue2;
        // In OP_MODE 2, channel 2's scale is decoded with channel 1's input type. saveConfig
        // encodes it the same way.
        if (configMode == 2) {
            scaleHighValue2 = rawToValue((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"), scaleHigh2);
            scaleLowValue2 = rawToValue((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"), scaleLow2);
        }
        else {
            scaleHighValue2 = rawToValue((Byte)connectionManager.deviceProperties.get("INPUT_TYPE2"), scaleHigh2);
            scaleLowValue2 = rawToValue((Byte)connectionManager.deviceProperties.get("INPUT_TYPE2"), scaleLow2);
        }

        connectionManager.deviceProperties.put("SCALE_LOW2", (float)scaleLowValue2);
        connectionManager.deviceProperties.put("SCALE_HIGH2", (float)scaleHighValue2);

        // The position is already 11 at this point.
        scaleBbc2.position(11);

        double scaleOutHigh2 = scaleBbc2.getShort();
        double scaleOutLow2 = scaleBbc2.getShort();

        connectionManager.deviceProperties.put("SCALE_OUT_LOW2", (float)(scaleOutLow2 / 1000.0));
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH2", (float)(scaleOutHigh2 / 1000.0));

        // Channel 2 limits
        ByteBuffer limbbc2 = connectionManager.readEepromCommand(134742336, 4);
        limbbc2.order(ByteOrder.LITTLE_ENDIAN);
        limbbc2.position(3);

        // translate from fixed point 3 to float
        int maxLimit2 = limbbc2.getShort();
        double minLimit2 = limbbc2.getShort() / 1000.0;

        connectionManager.deviceProperties.put("OUT_MIN_2", (float)minLimit2);
        connectionManager.deviceProperties.put("OUT_MAX_2", (float)(maxLimit2 / 1000.0));
    }

    public boolean saveConfig() {

        connectionManager = (ConnectionManager)ActivityMain.getAppContext().getApplicationContext();

        ByteBuffer configBlock, scaleBlock, b16s, configReply1, scaleReply1, configReply2, scaleReply2;
        // Both channels reuse these buffers. Each put sequence starts at 0 after clear and fills
        // exactly the buffer's capacity, so one more put would throw BufferOverflowException.
        configBlock = ByteBuffer.allocate(12);
        scaleBlock = ByteBuffer.allocate(16);
        b16s = ByteBuffer.allocate(4);

        configBlock.order(ByteOrder.LITTLE_ENDIAN);
        scaleBlock.order(ByteOrder.LITTLE_ENDIAN);
        b16s.order(ByteOrder.LITTLE_ENDIAN);

        // A missing key, or one whose value has a different boxed type, throws during unboxing.
        // Floats widen to doubles for the encoding arithmetic.
        byte configMode = (Byte)connectionManager.deviceProperties.get("OP_MODE");
        double ch1ScaleLow = (float)connectionManager.deviceProperties.get("SCALE_LOW");
        double ch1ScaleHigh = (float)connectionManager.deviceProperties.get("SCALE_HIGH");
        double ch2ScaleLow = (float)connectionManager.deviceProperties.get("SCALE_LOW2");
        double ch2ScaleHigh = (float)connectionManager.deviceProperties.get("SCALE_HIGH2");
        double ch1OutScaleLow = (float)connectionManager.deviceProperties.get("SCALE_OUT_LOW");
        double ch1OutScaleHigh = (float)connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
        double ch2OutScaleLow = (float)connectionManager.deviceProperties.get("SCALE_OUT_LOW2");
        double ch2OutScaleHigh = (float)connectionManager.deviceProperties.get("SCALE_OUT_HIGH2");
        short enOutLimits = (Short)connectionManager.deviceProperties.get("EN_OUT_LIMITS");
        double ch1LimitMin = (float)connectionManager.deviceProperties.get("OUT_MIN_1");
        double ch1LimitMax = (float)connectionManager.deviceProperties.get("OUT_MAX_1");
        double ch2LimitMin = (float)connectionManager.deviceProperties.get("OUT_MIN_2");
        double ch2LimitMax = (float)connectionManager.deviceProperties.get("OUT_MAX_2");

        byte inputType = (Byte)connectionManager.deviceProperties.get("INPUT_TYPE");

        configBlock.clear();
        // The first byte is always written as 0, not the CHANNEL value that was loaded.
        configBlock.put((byte)0);
        configBlock.put(inputType);
        configBlock.put((Byte)connectionManager.deviceProperties.get("FILTER_LEVEL"));
        configBlock.put((Byte)connectionManager.deviceProperties.get("BREAK_DIRECTION"));
        configBlock.put((Byte)connectionManager.deviceProperties.get("TEMPERATURE_UNIT"));
        configBlock.put((byte)1); // cjc temperature type (fixed), CJC_CONTROL
        configBlock.put((byte)0);
        configBlock.put((byte)0);
        configBlock.put((byte)0);
        configBlock.put((byte)0); // reserved
        configBlock.put(configMode);
        // Only the low byte of EN_OUT_LIMITS fits into the twelfth byte of the block.
        configBlock.put((byte)enOutLimits);

        // rewind moves back to position 0 so that all 12 bytes are copied out.
        byte[] bytes = new byte[configBlock.capacity()];
        configBlock.rewind();
        configBlock.get(bytes, 0, bytes.length);

        configReply1 = connectionManager.writeEepromCommand(8, bytes);
        configReply1.order(ByteOrder.LITTLE_ENDIAN);

        int scaleLow1, scaleHigh1, scaleLow2, scaleHigh2;
        // valueToRaw reverses the unit conversion, so Fahrenheit values are written as Celsius
        // hundredths.
        scaleLow1 = valueToRaw((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"), ch1ScaleLow);
        scaleHigh1 = valueToRaw((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"), ch1ScaleHigh);
        if (configMode == 2) {
            scaleLow2 = valueToRaw((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"), ch2ScaleLow);
            scaleHigh2 = valueToRaw((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"), ch2ScaleHigh);
        }
        else {
            scaleLow2 = valueToRaw((Byte)connectionManager.deviceProperties.get("INPUT_TYPE2"), ch2ScaleLow);
            scaleHigh2 = valueToRaw((Byte)connectionManager.deviceProperties.get("INPUT_TYPE2"), ch2ScaleHigh);
        }
        // Values are scaled to thousandths and rounded. Example: 20.0 becomes 20000. Anything
        // beyond ±32.767 wraps when cast to short.
        short limitMinScaled1 = (short)Math.round(ch1OutScaleLow * 1000);
        short limitMaxScaled1 = (short)Math.round(ch1OutScaleHigh * 1000);
        short limitMinScaled2 = (short)Math.round(ch2OutScaleLow * 1000);
        short limitMaxScaled2 = (short)Math.round(ch2OutScaleHigh * 1000);
        short outMin1 = (short)Math.round(ch1LimitMin * 1000);
        short outMax1 = (short)Math.round(ch1LimitMax * 1000);
        short outMin2 = (short)Math.round(ch2LimitMin * 1000);
        short outMax2 = (short)Math.round(ch2LimitMax * 1000);

        scaleBlock.clear();
        // The fields are written in the same order loadConfig reads them: scale high, scale low,
        // output high, output low, maximum, minimum.
        scaleBlock.putInt(scaleHigh1); // scale values
        scaleBlock.putInt(scaleLow1);
        scaleBlock.putShort(limitMaxScaled1); // scaling for operational limits
        scaleBlock.putShort(limitMinScaled1);
        scaleBlock.putShort(outMax1); // operational limits
        scaleBlock.putShort(outMin1);

        bytes = new byte[scaleBlock.capacity()];
        scaleBlock.rewind();
        scaleBlock.get(bytes, 0, bytes.length);

        scaleReply1 = connectionManager.writeEepromCommand(112, bytes);
        scaleReply1.order(ByteOrder.LITTLE_ENDIAN);

        // CHANNEL2 and FILTER2
        byte inputType2 = (Byte)connectionManager.deviceProperties.get("INPUT_TYPE2");

        // The channel 2 block writes 0 in the temperature-unit byte and in the last two bytes,
        // which hold the mode and limits byte for channel 1.
        configBlock.clear();
        configBlock.put((byte)0);
        configBlock.put(inputType2);
        configBlock.put((Byte)connectionManager.deviceProperties.get("FILTER_LEVEL2"));
        configBlock.put((Byte)connectionManager.deviceProperties.get("BREAK_DIRECTION2"));
        configBlock.put((byte)0); // reserved
        configBlock.put((byte)1); // cjc temperature type (fixed), CJC_CONTROL2
        configBlock.put((byte)0);
        configBlock.put((byte)0);
        configBlock.put((byte)0);
        configBlock.put((byte)0); // reserved
        configBlock.put((byte)0);
        configBlock.put((byte)0); // reserved

        bytes = new byte[configBlock.capacity()];
        configBlock.rewind();
        configBlock.get(bytes, 0, bytes.length);

        configReply2 = connectionManager.writeEepromCommand(156, bytes);
        configReply2.order(ByteOrder.LITTLE_ENDIAN);

        scaleBlock.clear();
        scaleBlock.putInt(scaleHigh2); // scale values
        scaleBlock.putInt(scaleLow2);
        scaleBlock.putShort(limitMaxScaled2); // scaling for operational limits
        scaleBlock.putShort(limitMinScaled2);
        scaleBlock.putShort(outMax2); // operational limits
        scaleBlock.putShort(outMin2);

        bytes = new byte[scaleBlock.capacity()];
        scaleBlock.rewind();
        scaleBlock.get(bytes, 0, bytes.length);

        scaleReply2 = connectionManager.writeEepromCommand(260, bytes);
        scaleReply2.order(ByteOrder.LITTLE_ENDIAN);

        // get(2) reads the third byte of each reply, so the result does not depend on byte order.
        // All four writes are sent before any reply is checked. A single reply whose byte is not 1
        // makes the result false.
        boolean ret = (configReply1.get(2) == 0x01) && (scaleReply1.get(2) == 0x01)
                && (configReply2.get(2) == 0x01) && (scaleReply2.get(2) == 0x01);

        return ret;
    }
}
