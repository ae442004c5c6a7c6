/*
 * Converts between engineering values and the board's raw integer codes, and moves a two-channel
 * configuration between the board's EEPROM and the shared deviceProperties map held by the
 * application's ConnectionManager. readConfig fills that map from several EEPROM reads, converting
 * raw scale endpoints with convertRawToValue and dividing output values by 1000. writeConfig reads
 * the same keys back, packs them into little-endian buffers with convertValueToRaw and writes
 * them. readInputValue, writeConfig and the scaleOutput methods look up keys that readConfig
 * stores, so readConfig must run first. Every response is parsed starting at byte offset 3.
 */
package com.galtatec.calibration16;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Encapsulates the functionality needed to read and write card configurations,
 * convert sensor values to rawData and vice versa.
 */
public class ChannelConfig {
    /**
     * Reassigned from the application context at the start of readInputValue, readConfig,
     * sendCommand and writeConfig. The four scaleOutput methods only read it, so one of those
     * methods must already have run on the same instance.
     */
    private ConnectionManager connection;

    /**
     * Used by writeConfig() to convert different sensor types to rawData
     * @param inputType input type code of the channel
     * @param value voltage, current, etc
     * @return raw data to be stored on board
     */
    private short convertValueToRaw(Byte inputType, double value){
        // An input type with no case yields 0, and a null inputType throws NullPointerException
        // when the switch unboxes it. The result is rounded, and results beyond the short
        // range wrap instead of clamping.
        short output = 0;
        switch (inputType){
            case 2:
                // Inverse of case 2 in convertRawToValue: 4 gives 0 and 20 gives (20 - 4) * 1562.5
                // = 25000.
                output = (short) Math.round((value - 4) * 1562.5);
                break;
            case 1:
                // For example, 10 gives 12500. Values above about 26.2 exceed 32767 and wrap.
                output = (short) Math.round(value * 1250);
                break;
            case 3:
                output = (short) Math.round(value * 2238.137869);
                break;
            case 4:
                // Simplifies to value * 25000, so 0.5 gives 12500.
                output = (short) Math.round((value + 1.0) * 25000 + (-25000));
                break;
            case 6:
                output = (short) Math.round(value * 50.0);
                break;
            case 5:
                // Simplifies to value * 50, the same result as case 6.
                output = (short) Math.round((value + 500.0) * 50.0 + (-25000));
                break;
            case 0:
                // Simplifies to value * 1250, so 10 gives 12500, and convertRawToValue case 0
                // turns 12500 back into 10.
                output = (short) Math.round(((value + 20.0) * 1250) + (-25000));
                break;
        }

        return output;
    } //convertValueToRaw()

    /**
     * Converts sensor rawData to voltage or current values.
     * @param inputType input type code of the channel
     * @param value raw data read from the board
     * @return converted value
     */
    private double convertRawToValue(Byte inputType, int value){
        // Stays 0 for an input type with no case, so unknown types read as 0.0. A null inputType
        // throws NullPointerException at the switch.
        double output = 0;

        switch (inputType){
            case 2:
                // For example, raw 25000 gives 25000 / 1562.5 + 4 = 20.
                output = ((value) / 1562.5) + 4.0;
                break;
            case 1:
                output = (value) / 1250.0;
                break;
            case 3:
                output = (value) / 2238.137869;
                break;
            case 4:
                output = ((value) / 25000.0);
                break;
            case 6:
                output = (value) / 50.0;
                break;
            case 5:
                output = ((value) / 50.0);
                break;
            case 0:
                // Algebraically raw / 1250: 12500 gives (12500 - 25000) / 1250 + 20 = -10 + 20 =
                // 10.
                output = ((value) - 25000.0) / (1250.0) + 20.0;
                break;
        }

        return (output);
    } //convertRawToValue()

    /**
     * Reads the current input of a channel and converts it to a value.
     * @param channel 0 for the first channel, 1 for the second
     * @return converted input value, 0 for any other channel
     */
    public float readInputValue(byte channel){

        // The application context must be the ConnectionManager, or the cast throws
        // ClassCastException.
        connection = (ConnectionManager)ActivityMain.getAppContext().getApplicationContext();
        ByteBuffer response = connection.readInputsCommand();
        // The input reading is big-endian, unlike the little-endian EEPROM responses used
        // elsewhere in this class.
        response.order(ByteOrder.BIG_ENDIAN);
        // Skips the first three response bytes. Channel 0's 4-byte value sits at offsets 3 to 6,
        // and channel 1's at 7 to 10.
        response.position(3);
        double value = 0;
        if(channel == 0)
        {
            int rawValue = response.getInt();
            // INPUT_TYPE must already be stored by readConfig. Otherwise the lookup returns null
            // and the conversion throws.
            value = convertRawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE"), rawValue);
        }
        else if(channel == 1)
        {
            response.position(7);
            int rawValue = response.getInt();
            value = convertRawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE2"), rawValue);
        }

        return (float)value;
    }

    /**
     * Returns the slope of the line through (x1, y1) and (x2, y2). For example, x1 0, x2 10, y1 0,
     * y2 5 gives 0.5. Equal x values give infinity or NaN rather than an exception.
     */
    public float computeSlope(float x1, float x2, float y1, float y2)
    {
        return (y1 - y2) / (x1 - x2);
    }

    /**
     * Sends commands to the board to read the device settings from EEPROM and
     * stores them in the connection's device properties.
     */
    public void readConfig(){
        connection = (ConnectionManager)ActivityMain.getAppContext().getApplicationContext();
        // Reads 16 bytes. Channel number, input type and filter level are single bytes at offsets
        // 3, 4 and 5.
        ByteBuffer response = connection.readEepromCommand(0x8080038, 16);
        response.order(ByteOrder.LITTLE_ENDIAN);
        response.position(3);
        connection.deviceProperties.put("CHANNEL", response.get());
        Byte type = response.get();
        connection.deviceProperties.put("INPUT_TYPE", type);
        connection.deviceProperties.put("FILTER_LEVEL", response.get());
        // Jumps to offset 13 for the operating mode byte. The output-limit enable flag follows as
        // a little-endian short at offsets 14 and 15.
        response.position(13);
        Byte jumperSetting = response.get();
        connection.deviceProperties.put("OP_MODE", jumperSetting);
        short enOutputLimit = response.getShort();
        connection.deviceProperties.put("EN_OUT_LIMITS", enOutputLimit);

        // The raw scale high comes first at offset 3, then the raw scale low at offset 5.
        response = connection.readEepromCommand(0x80800A0, 24);
        response.order(ByteOrder.LITTLE_ENDIAN);
        response.position(3);
        short rawScaleHigh = response.getShort();
        short rawScaleLow = response.getShort();
        // The two getShort calls above already leave the position at 7, so output high and output
        // low follow at offsets 7 and 9.
        response.position(7);
        double scale1OutHi = response.getShort();
        double scale1OutLo = response.getShort();
        // Output values are stored in thousandths, so 5000 becomes 5.0. The shorts were widened to
        // double so this division keeps its fraction.
        connection.deviceProperties.put("SCALE_OUT_LOW", (float)(scale1OutLo / 1000));
        connection.deviceProperties.put("SCALE_OUT_HIGH", (float)(scale1OutHi / 1000));

        // Relies on INPUT_TYPE having been stored a few lines earlier, so this conversion must
        // stay after that put.
        double scaleLow = convertRawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE"), rawScaleLow);
        double scaleHigh = convertRawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE"), rawScaleHigh);

        connection.deviceProperties.put("SCALE_LOW", (float)scaleLow);
        connection.deviceProperties.put("SCALE_HIGH", (float)scaleHigh);

        // Output maximum is at offset 3, then output minimum at offset 5, both in thousandths.
        response = connection.readEepromCommand(0x80800A8, 4);
        response.order(ByteOrder.LITTLE_ENDIAN);
        response.position(3);
        short output1High = response.getShort();
        double output1Low = response.getShort() / 1000.0;
        connection.deviceProperties.put("OUT_MIN_1", (float) output1Low);
        connection.deviceProperties.put("OUT_MAX_1", (float)(output1High / 1000.0));

        // Only channel, input type and filter level are read for the second channel. The operating
        // mode and limit flag come from the first block.
        response = connection.readEepromCommand(0x80800C8, 16);
        response.order(ByteOrder.LITTLE_ENDIAN);
        response.position(3);
        connection.deviceProperties.put("CHANNEL2", response.get());
        Byte type2 = response.get();
        connection.deviceProperties.put("INPUT_TYPE2", type2);
        connection.deviceProperties.put("FILTER_LEVEL2", response.get());

        // Same layout as the first scale block: raw high at 3, raw low at 5, output high at 7,
        // output low at 9.
        ByteBuffer response2 = connection.readEepromCommand(0x8080130, 24);
        response2.order(ByteOrder.LITTLE_ENDIAN);
        response2.position(3);
        short rawScaleHigh2 = response2.getShort();
        short rawScaleLow2 = response2.getShort();
        double scaleLow2;
        double scaleHigh2;

        // in operating mode 2 the second scale uses the input type of the first channel
        if(jumperSetting == 2)
        {
            scaleLow2 = convertRawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE"), rawScaleLow2);
            scaleHigh2 = convertRawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE"), rawScaleHigh2);
        }
        else
        {
            scaleLow2 = convertRawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE2"), rawScaleLow2);
            scaleHigh2 = convertRawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE2"), rawScaleHigh2);
        }
        response2.position(7);
        double scale2OutHi = response2.getShort();
        double scale2OutLo = response2.getShort();


        // Stored under the second-channel keys that writeConfig and the scaleOutput methods read
        // when given channel 1.
        connection.deviceProperties.put("SCALE_LOW2", (float)scaleLow2);
        connection.deviceProperties.put("SCALE_HIGH2", (float)scaleHigh2);
        connection.deviceProperties.put("SCALE_OUT_LOW2", (float)(scale2OutLo / 1000));
        connection.deviceProperties.put("SCALE_OUT_HIGH2", (float)(scale2OutHi / 1000));

        // Same layout as the first output-limit block: maximum at offset 3, minimum at offset 5,
        // both divided by 1000.
        response2 = connection.readEepromCommand(0x8080138, 4);
        response2.order(ByteOrder.LITTLE_ENDIAN);
        response2.position(3);
        short output2High = response2.getShort();
        short output2Low = response2.getShort();
        connection.deviceProperties.put("OUT_MIN_2", (float) (output2Low / 1000.0));
        connection.deviceProperties.put("OUT_MAX_2", (float)(output2High / 1000.0));
    } //readConfig()

    /**
     * Refreshes the connection and forwards both arguments unchanged to setOutputForCalCommand.
     */
    public void sendCommand(int command, int data)
    {
        connection = (ConnectionManager)ActivityMain.getAppContext().getApplicationContext();
        connection.setOutputForCalCommand(command, data);
    }

    /**
     * Maps a sensor value linearly as (width - scaleLo) * sensorValue + scaleOutLow, with width at
     * ±25. Example: scaleLo 0, scaleHi 10, output 0 to 5 all run the same way, so width is 25 and
     * delta is 25; a sensorValue of 0.2 gives 5.0. Any channel other than 0 uses the
     * second-channel keys. scaleHi and scaleOutHigh only choose the sign of width. A missing key
     * throws NullPointerException on unboxing.
     */
    public double scaleOutput(int channel, float sensorValue){

        double delta = 0;
        double width = 0;
        float scaleLo;
        float scaleHi;
        float scaleOutLow;
        float scaleOutHigh;
        if(channel == 0) {
            scaleLo = (float) connection.deviceProperties.get("SCALE_LOW");
            scaleHi = (float) connection.deviceProperties.get("SCALE_HIGH");
            scaleOutLow = (float) connection.deviceProperties.get("SCALE_OUT_LOW");
            scaleOutHigh = (float) connection.deviceProperties.get("SCALE_OUT_HIGH");
        }
        else
        {
            scaleLo = (float) connection.deviceProperties.get("SCALE_LOW2");
            scaleHi = (float) connection.deviceProperties.get("SCALE_HIGH2");
            scaleOutLow = (float) connection.deviceProperties.get("SCALE_OUT_LOW2");
            scaleOutHigh = (float) connection.deviceProperties.get("SCALE_OUT_HIGH2");
        }

        // width is negative when input and output scales run in opposite directions
        if((scaleLo > scaleHi) && (scaleOutLow < scaleOutHigh))
        {
            // When the endpoints are equal, neither direction test holds and the positive width is
            // used.
            width = -25.0;
        }
        else if((scaleLo < scaleHi) && (scaleOutLow > scaleOutHigh))
        {
            width = -25.0;
        }
        else{
            width = 25.0;
        }

        // The low input endpoint is subtracted from the signed width, so the span depends on
        // scaleLo and not on scaleHi.
        delta = width - scaleLo;

        return (delta * sensorValue) + scaleOutLow;
    }

    /**
     * Same calculation as scaleOutput, but width is ±625. Example: scaleLo 25 with same-direction
     * scales gives delta 600, so a sensorValue of 0.5 returns 300 plus scaleOutLow.
     */
    public double scaleOutputWide(int channel, float sensorValue){

        double delta = 0;
        double width = 0;
        float scaleLo;
        float scaleHi;
        float scaleOutLow;
        float scaleOutHigh;
        if(channel == 0) {
            scaleLo = (float) connection.deviceProperties.get("SCALE_LOW");
            scaleHi = (float) connection.deviceProperties.get("SCALE_HIGH");
            scaleOutLow = (float) connection.deviceProperties.get("SCALE_OUT_LOW");
            scaleOutHigh = (float) connection.deviceProperties.get("SCALE_OUT_HIGH");
        }
        else
        {
            scaleLo = (float) connection.deviceProperties.get("SCALE_LOW2");
            scaleHi = (float) connection.deviceProperties.get("SCALE_HIGH2");
            scaleOutLow = (float) connection.deviceProperties.get("SCALE_OUT_LOW2");
            scaleOutHigh = (float) connection.deviceProperties.get("SCALE_OUT_HIGH2");
        }

        // width is negative when input and output scales run in opposite directions
        if((scaleLo > scaleHi) && (scaleOutLow < scaleOutHigh))
        {
            width = -625.0;
        }
        else if((scaleLo < scaleHi) && (scaleOutLow > scaleOutHigh))
        {
            width = -625.0;
        }
        else{
            width = 625.0;
        }

        delta = width - scaleLo;

        return (delta * sensorValue) + scaleOutLow;
    }

    /**
     * Uses the same ±25 width as scaleOutput, so the two return identical results for identical
     * inputs and stored properties.
     */
    public double scaleOutputNarrow(int channel, float sensorValue){

        double delta = 0;
        double width = 0;
        float scaleLo;
        float scaleHi;
        float scaleOutLow;
        float scaleOutHigh;
        if(channel == 0) {
            scaleLo = (float) connection.deviceProperties.get("SCALE_LOW");
            scaleHi = (float) connection.deviceProperties.get("SCALE_HIGH");
            scaleOutLow = (float) connection.deviceProperties.get("SCALE_OUT_LOW");
            scaleOutHigh = (float) connection.deviceProperties.get("SCALE_OUT_HIGH");
        }
        else
        {
            scaleLo = (float) connection.deviceProperties.get("SCALE_LOW2");
            scaleHi = (float) connection.deviceProperties.get("SCALE_HIGH2");
            scaleOutLow = (float) connection.deviceProperties.get("SCALE_OUT_LOW2");
            scaleOutHigh = (float) connection.deviceProperties.get("SCALE_OUT_HIGH2");
        }

        // width is negative when input and output scales run in opposite directions
        if((scaleLo > scaleHi) && (scaleOutLow < scaleOutHigh))
        {
            width = -25.0;
        }
        else if((scaleLo < scaleHi) && (scaleOutLow > scaleOutHigh))
        {
            width = -25.0;
        }
        else{
            width = 25.0;
        }

        delta = width - scaleLo;

        return (delta * sensorValue) + scaleOutLow;
    }

    /**
     * Same calculation as scaleOutput, but width is ±1.567. Example: scaleLo 0 with same-direction
     * scales returns 1.567 * sensorValue + scaleOutLow.
     */
    public double scaleOutputRadians(int channel, float sensorValue){

        double delta = 0;
        double width = 0;
        float scaleLo;
        float scaleHi;
        float scaleOutLow;
        float scaleOutHigh;
        if(channel == 0) {
            scaleLo = (float) connection.deviceProperties.get("SCALE_LOW");
            scaleHi = (float) connection.deviceProperties.get("SCALE_HIGH");
            scaleOutLow = (float) connection.deviceProperties.get("SCALE_OUT_LOW");
            scaleOutHigh = (float) connection.deviceProperties.get("SCALE_OUT_HIGH");
        }
        else
        {
            scaleLo = (float) connection.deviceProperties.get("SCALE_LOW2");
            scaleHi = (float) connection.deviceProperties.get("SCALE_HIGH2");
            scaleOutLow = (float) connection.deviceProperties.get("SCALE_OUT_LOW2");
            scaleOutHigh = (float) connection.deviceProperties.get("SCALE_OUT_HIGH2");
        }

        // width is negative when input and output scales run in opposite directions
        if((scaleLo > scaleHi) && (scaleOutLow < scaleOutHigh))
        {
            width = -1.567;
        }
        else if((scaleLo < scaleHi) && (scaleOutLow > scaleOutHigh))
        {
            width = -1.567;
        }
        else{
            width = 1.567;
        }

        delta = width - scaleLo;

        return (delta * sensorValue) + scaleOutLow;
    }




    /**
     * Sends commands to the card to store all configuration variables currently
     * in memory.  Also checks to make sure all write commands were successful
     */
    public boolean writeConfig(){

        // Writes four EEPROM blocks: config for channel 1, config for channel 2, then scale and
        // limits for each. It reports success only after all four writes have been issued.
        connection = (ConnectionManager)ActivityMain.getAppContext().getApplicationContext();

        // 16 bytes matches the config block readConfig reads, and 12 bytes holds six little-endian
        // shorts.
        ByteBuffer config1Buf = ByteBuffer.allocate(16);
        ByteBuffer scale1Buf = ByteBuffer.allocate(12);
        ByteBuffer output1Buf = ByteBuffer.allocate(4);

        config1Buf.order(ByteOrder.LITTLE_ENDIAN);
        scale1Buf.order(ByteOrder.LITTLE_ENDIAN);
        output1Buf.order(ByteOrder.LITTLE_ENDIAN);

        // Each key must hold a Float, as readConfig stores them. A missing key throws
        // NullPointerException, and another type throws ClassCastException.
        double scaleLo = ((float)connection.deviceProperties.get("SCALE_LOW"));
        double scaleHi = ((float)connection.deviceProperties.get("SCALE_HIGH"));
        double scaleLo2 = ((float)connection.deviceProperties.get("SCALE_LOW2"));
        double scaleHi2 = ((float)connection.deviceProperties.get("SCALE_HIGH2"));
        double scaleLoOut = ((float)connection.deviceProperties.get("SCALE_OUT_LOW"));
        double scaleHiOut = ((float)connection.deviceProperties.get("SCALE_OUT_HIGH"));
        double scaleLoOut2 = ((float)connection.deviceProperties.get("SCALE_OUT_LOW2"));
        double scaleHiOut2 = ((float)connection.deviceProperties.get("SCALE_OUT_HIGH2"));
        // Unboxed from the Short that readConfig stores for the output-limit flag.
        short enOutputLimit = (Short)connection.deviceProperties.get("EN_OUT_LIMITS");
        double minOutput = ((float)connection.deviceProperties.get("OUT_MIN_1"));
        double maxOutput = ((float)connection.deviceProperties.get("OUT_MAX_1"));
        double min2Output = ((float)connection.deviceProperties.get("OUT_MIN_2"));
        double max2Output = ((float)connection.deviceProperties.get("OUT_MAX_2"));


        // The sign byte is 1 for input types 5 and above and 0 for lower types.
        byte sign = (byte)(((Byte) connection.deviceProperties.get("INPUT_TYPE") >= 5)
                        ? 1 : 0);
        Byte rangeType = (Byte)(connection.deviceProperties.get("INPUT_TYPE"));
        Byte opMode = (Byte) connection.deviceProperties.get("OP_MODE");

        config1Buf.clear();

        // Layout: sign, range type, filter level, seven zero bytes, operating mode at index 10,
        // and the limit flag at index 11. Bytes 12 to 15 are never written, so they stay zero.
        config1Buf.put(sign);
        config1Buf.put(rangeType);
        config1Buf.put((Byte)(connection.deviceProperties.get("FILTER_LEVEL")));// filter
        config1Buf.put((byte)0);
        config1Buf.put((byte)0);
        config1Buf.put((byte) 0);
        config1Buf.put((byte)0);
        config1Buf.put((byte)0);
        config1Buf.put((byte)0);
        config1Buf.put((byte)0);
        config1Buf.put(opMode);
        // The cast keeps only the low byte of the short. For example, 0x0101 is written as 1.
        config1Buf.put((byte)(enOutputLimit));
        // Uses the capacity, not the position, so all 16 bytes are sent, including the unwritten
        // zero tail.
        byte[] c1array = new byte[config1Buf.capacity()];
        // Rewinding puts the position back at 0 so the bulk get copies from the start.
        config1Buf.rewind();
        config1Buf.get(c1array, 0, c1array.length);

        ByteBuffer response = connection.writeEepromCommand( 8, c1array);
        response.order(ByteOrder.LITTLE_ENDIAN);

        sign = (byte)(((Byte) connection.deviceProperties.get("INPUT_TYPE2") >= 5)
                ? 1 : 0);
        rangeType = (Byte)(connection.deviceProperties.get("INPUT_TYPE2"));

        // Resets the position so the second channel's config overwrites the same buffer from index
        // 0.
        config1Buf.clear();

        config1Buf.put(sign);
        config1Buf.put(rangeType);
        config1Buf.put((Byte)(connection.deviceProperties.get("FILTER_LEVEL2")));// filter
        config1Buf.put((byte)0);
        config1Buf.put((byte)0);
        config1Buf.put((byte) 0);
        config1Buf.put((byte)0);
        config1Buf.put((byte)0);
        config1Buf.put((byte)0);
        config1Buf.put((byte)0);
        // The second channel reuses the first channel's operating mode and writes 0 where the
        // first block has the limit flag.
        config1Buf.put(opMode);
        config1Buf.put((byte)0);
        byte[] c2array = new byte[config1Buf.capacity()];
        config1Buf.rewind();
        config1Buf.get(c2array, 0, c2array.length);

        ByteBuffer response2 = connection.writeEepromCommand( 152, c2array);
        response2.order(ByteOrder.LITTLE_ENDIAN);

        // The endpoint conversions choose input types the same way readConfig does, so reading and
        // then writing keeps the raw values when they stay within the short range.
        short rawScaleHi = convertValueToRaw((Byte) connection.deviceProperties.get("INPUT_TYPE"), scaleHi);
        short rawScaleLow = convertValueToRaw((Byte) connection.deviceProperties.get("INPUT_TYPE"), scaleLo);
        short rawScaleHi2;
        short rawScaleLow2;
        // in operating mode 2 the second scale uses the input type of the first channel
        if(opMode == 2)
        {
            rawScaleHi2 = convertValueToRaw((Byte) connection.deviceProperties.get("INPUT_TYPE"), scaleHi2);
            rawScaleLow2 = convertValueToRaw((Byte) connection.deviceProperties.get("INPUT_TYPE"), scaleLo2);
        }
        else
        {
            rawScaleHi2 = convertValueToRaw((Byte) connection.deviceProperties.get("INPUT_TYPE2"), scaleHi2);
            rawScaleLow2 = convertValueToRaw((Byte) connection.deviceProperties.get("INPUT_TYPE2"), scaleLo2);
        }

        // Output values are stored in thousandths, so 5.0 is written as 5000. The short
        // range limits them to -32.767..32.767, and larger values wrap.
        short rawLoOut = (short) Math.round(scaleLoOut * 1000);
        short rawHiOut = (short) Math.round(scaleHiOut * 1000);
        short rawLoOut2 = (short) Math.round(scaleLoOut2 * 1000);
        short rawHiOut2 = (short) Math.round(scaleHiOut2 * 1000);
        short minOut = (short) Math.round(minOutput * 1000);
        short maxOut = (short) Math.round(maxOutput * 1000);
        short min2Out = (short) Math.round(min2Output * 1000);
        short max2Out = (short) Math.round(max2Output * 1000);

        scale1Buf.clear();

        // Writes the raw scale high and low, the output high and low, then the output maximum and
        // minimum. This is the order readConfig reads them back.
        scale1Buf.putShort(rawScaleHi);
        scale1Buf.putShort(rawScaleLow);
        scale1Buf.putShort(rawHiOut);
        scale1Buf.putShort(rawLoOut);
        scale1Buf.putShort(maxOut);
        scale1Buf.putShort(minOut);
        byte[] array = new byte[scale1Buf.capacity()];
        scale1Buf.rewind();
        scale1Buf.get(array, 0, array.length);

        ByteBuffer response4 = connection.writeEepromCommand( 112, array);
        response4.order(ByteOrder.LITTLE_ENDIAN);

        scale1Buf.clear();

        scale1Buf.putShort(rawScaleHi2);
        scale1Buf.putShort(rawScaleLow2);
        scale1Buf.putShort(rawHiOut2);
        scale1Buf.putShort(rawLoOut2);
        scale1Buf.putShort(max2Out);
        scale1Buf.putShort(min2Out);
        // A fresh array receives the second channel's scale block.
        array = new byte[scale1Buf.capacity()];
        scale1Buf.rewind();
        scale1Buf.get(array, 0, array.length);

        ByteBuffer response6 = connection.writeEepromCommand( 256, array);
        response6.order(ByteOrder.LITTLE_ENDIAN);

        // Success requires byte 2 of every response to equal 1. The absolute get ignores buffer
        // position. A failed earlier write does not stop the later writes, because the check only
        // runs after all four are sent.
        if((response.get(2) == 1)
                && (response2.get(2) == 1)
                && (response4.get(2) == 1)
                && (response6.get(2) == 1))
            return(true);
        else
            return(false);
    } //writeConfig()

}
