/*
 * Reads and writes the configuration of a two-channel device through the app's ConnectionManager
 * and caches the decoded values in its shared deviceProperties map. loadConfig pulls EEPROM
 * records for each channel, reads little-endian fields starting at offset 3 of each response, and
 * turns raw scale counts into input units with rawToValue. writeConfig reads the same keys back,
 * turns them into counts with valueToRaw and into thousandths, then writes four EEPROM blocks.
 * readInput decodes live readings. The scaleOutput variants map a reading with the cached scale
 * keys, so connection must be set and the map filled before they are called.
 */
package com.galtatec.calibration17;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//********************************************************************
// ChannelConfigurator Class
//********************************************************************
//
// This class reads and writes the configuration of both input
// channels and keeps the values in the global device properties.
//
//********************************************************************
public class ChannelConfigurator {
    /**
     * Fetched from the application context at the start of readInput, loadConfig, writeConfig and
     * sendCommand. The three scaleOutput methods use it without fetching it, so one of those
     * methods must run first or they throw a NullPointerException.
     */
    private ConnectionManager connection; // device connection

    /**
     * Converts a signed raw count to input units by dividing by a per-type count: types 0 and 1 by
     * 2500, 2 and 3 by 5000, 4 and 5 by 25000. For example, type 2 with 25000 gives 5.0. The
     * switch unboxes the Byte, so a null type throws.
     */
    private double rawToValue(Byte inputType, int raw){
        double value = 0;

        switch(inputType){
            case 0:
                value = (double)raw/2500;
                break;
            case 1:
                value = (double)raw/2500;
                break;
            case 2:
                value = (double)raw/5000;
                break;
            case 3:
                value = (double)raw/5000;
                break;
            case 4:
                value = (double)raw/25000;
                break;
            case 5:
                value = (double)raw/25000;
                break;
            // Unknown input types leave value at 0, so callers get 0 instead of an error.
            default:
                break;
        }

        return value;

    }

    /**
     * Inverse of rawToValue for the same input type. The result is rounded and
     * wraps past the short range: type 4 with 2.0 gives 50000, which is stored as -15536.
     */
    private short valueToRaw(Byte inputType, double value){
        // Each case reduces to value times the divisor rawToValue uses; for example, case 0
        // expands to value*2500 + 25000 - 25000. Unknown types return 0.
        short raw = 0;

        switch(inputType){
            case 0:
                raw = (short) Math.round((10 + value)*2500 + (-25000));
                break;
            case 1:
                raw = (short) Math.round(value*2500);
                break;
            case 2:
                raw = (short) Math.round((value - 5)*5000 + 25000);
                break;
            case 3:
                raw = (short) Math.round(value*5000);
                break;
            case 4:
                raw = (short) Math.round((1 + value)*25000 + (-25000));
                break;
            case 5:
                raw = (short) Math.round(value*25000);
                break;
            default:
                break;
        }

        return raw;

    }

    /**
     * Maps a reading as (offset + SCALE_HIGH) * reading + SCALE_OUT_LOW, with an offset of 13.107
     * here. Channel 0 uses the plain keys, and any other number uses the keys ending in 2.
     * Example: SCALE_LOW 0, SCALE_HIGH 10, SCALE_OUT_LOW 0, SCALE_OUT_HIGH 5 and reading 1 give
     * 23.107, because both ranges rise.
     */
    public double scaleOutputFine(int channel, float reading){

        float m;
        float x1;
        float y1;
        float b;

        // The local names do not match the keys: x1 holds SCALE_LOW, y1 SCALE_HIGH, m
        // SCALE_OUT_LOW and b SCALE_OUT_HIGH. Each value is unboxed as a Float, so a missing key
        // throws.
        if (channel == 0){
            x1 = (float)connection.deviceProperties.get("SCALE_LOW");
            y1 = (float)connection.deviceProperties.get("SCALE_HIGH");
            m = (float)connection.deviceProperties.get("SCALE_OUT_LOW");
            b = (float)connection.deviceProperties.get("SCALE_OUT_HIGH");
        }
        else{
            x1 = (float)connection.deviceProperties.get("SCALE_LOW2");
            y1 = (float)connection.deviceProperties.get("SCALE_HIGH2");
            m = (float)connection.deviceProperties.get("SCALE_OUT_LOW2");
            b = (float)connection.deviceProperties.get("SCALE_OUT_HIGH2");

        }

        double val;

        // The offset is negative when the input and output ranges run in opposite directions
        if ((x1 > y1) && (m < b)){
            val = (-13.107 + y1)*reading + m;

        }
        else if((x1 < y1) && (m > b)){
            val = (-13.107 + y1)*reading + m;
        }
        else{
            // Equal ends on either range, or two ranges running the same way, take the positive
            // offset.
            val = (13.107 + y1)*reading + m;
        }

        return val;

    }

    /**
     * Same mapping as scaleOutputFine with an offset of 6.554. With the same example ranges, a
     * reading of 2 gives (6.554 + 10) * 2 + 0 = 33.108.
     */
    public double scaleOutputAlt(int channel, float reading){
        float x1;
        float y1;
        float m;
        float b;

        if (channel == 0){
            x1 = (float)connection.deviceProperties.get("SCALE_LOW");
            y1 = (float)connection.deviceProperties.get("SCALE_HIGH");
            m = (float)connection.deviceProperties.get("SCALE_OUT_LOW");
            b = (float)connection.deviceProperties.get("SCALE_OUT_HIGH");
        }
        else{
            x1 = (float)connection.deviceProperties.get("SCALE_LOW2");
            y1 = (float)connection.deviceProperties.get("SCALE_HIGH2");
            m = (float)connection.deviceProperties.get("SCALE_OUT_LOW2");
            b = (float)connection.deviceProperties.get("SCALE_OUT_HIGH2");

        }

        double val;

        // The offset is negative when the input and output ranges run in opposite directions
        if ((x1 > y1) && (m < b)){
            val = (-6.554 + y1)*reading + m;

        }
        else if((x1 < y1) && (m > b)){
            val = (-6.554 + y1)*reading + m;
        }
        else{
            val = (6.554 + y1)*reading + m;
        }

        return val;

    }

    /**
     * Same mapping with an offset of 1.25. An input range falling from 10 to 0 against an output
     * rising from 0 to 5 takes the negative branch, so a reading of 1 gives (-1.25 + 0) * 1 + 0 =
     * -1.25.
     */
    public double scaleOutput(int channel, float reading){
        float x1;
        float y1;
        float m;
        float b;

        if (channel == 0){
            x1 = (float)connection.deviceProperties.get("SCALE_LOW");
            y1 = (float)connection.deviceProperties.get("SCALE_HIGH");
            m = (float)connection.deviceProperties.get("SCALE_OUT_LOW");
            b = (float)connection.deviceProperties.get("SCALE_OUT_HIGH");
        }
        else{
            x1 = (float)connection.deviceProperties.get("SCALE_LOW2");
            y1 = (float)connection.deviceProperties.get("SCALE_HIGH2");
            m = (float)connection.deviceProperties.get("SCALE_OUT_LOW2");
            b = (float)connection.deviceProperties.get("SCALE_OUT_HIGH2");
        }

        double val;

        // The offset is negative when the input and output ranges run in opposite directions
        if ((x1 > y1) && (m < b)){
            val = (-1.25 + y1)*reading + m;

        }
        else if((x1 < y1) && (m > b)){
            val = (-1.25 + y1)*reading + m;
        }
        else{
            val = (1.25 + y1)*reading + m;
        }

        return val;

    }

    /**
     * Returns the live reading of channel 0 or 1 in input units, and 0 for any other channel
     * number. Unlike the EEPROM responses, this response is decoded big-endian.
     */
    public float readInput(byte channel){
        connection = (ConnectionManager)ActivityMain.getAppContext().getApplicationContext();
        ByteBuffer readBytes = connection.readInputsCommand();

        readBytes.order(ByteOrder.BIG_ENDIAN);
        // Channel 0's count is the signed short in bytes 3 and 4. For example, 0x09 0xC4 is 2500,
        // which input type 0 turns into 1.0.
        readBytes.position(3);

        double inputValue = 0;

        if (channel == 0){

            short singleEnded = readBytes.getShort();
            inputValue = rawToValue((Byte)connection.deviceProperties.get("INPUT_TYPE"), singleEnded);

        }

        else if(channel == 1){
            // Channel 1's count follows in bytes 5 and 6 and is scaled with INPUT_TYPE2.
            readBytes.position(5);

            short singleEnded = readBytes.getShort();
            inputValue = rawToValue((Byte)connection.deviceProperties.get("INPUT_TYPE2"), singleEnded);

        }

        return (float)inputValue;
    }

    /**
     * Gives the slope between two points as the change in channel value over the change in
     * reading; r1 2, r2 1, ch1Val 10 and ch2Val 5 give 5. Equal readings divide by zero, which in
     * float arithmetic yields infinity or NaN instead of throwing.
     */
    public float computeSlope(float r1, float r2, float ch1Val, float ch2Val){
        return (ch1Val - ch2Val)/(r1 - r2);
    }

    /**
     * Stores each decoded field in deviceProperties as a Byte, Short or Float, the boxed types
     * that writeConfig casts them back to. Each response is skipped to offset 3 before its data is
     * read.
     */
    public void loadConfig(){
        connection = (ConnectionManager)ActivityMain.getAppContext().getApplicationContext();

        // Channel 1 EEPROM value
        ByteBuffer readBytes = connection.readEepromCommand(134742072, 16);

        // Configure ByteBuffer
        readBytes.order(ByteOrder.LITTLE_ENDIAN);
        readBytes.position(3);

        // Get channel information

        byte hopChannel = readBytes.get();
        // The hop channel came from byte 3. Byte 4 is the input type and byte 5 the filter level.
        connection.deviceProperties.put("CHANNEL", hopChannel);

        byte inputType = readBytes.get();
        connection.deviceProperties.put("INPUT_TYPE", inputType);

        byte filterLevel = readBytes.get();
        connection.deviceProperties.put("FILTER_LEVEL", filterLevel);

        // Bytes 6 to 12 are skipped. Byte 13 is the operating mode and bytes 14-15 the output
        // limit enable value.
        readBytes.position(13);

        byte opMode = readBytes.get();
        connection.deviceProperties.put("OP_MODE", opMode);

        // Kept as a Short because writeConfig casts EN_OUT_LIMITS back to short before narrowing
        // it to one byte.
        short enOutLimits = readBytes.getShort();
        connection.deviceProperties.put("EN_OUT_LIMITS", enOutLimits);

         // Scaling factors

        // Channel1 EEPROM scale value
        ByteBuffer readBytes2 = connection.readEepromCommand(134742176, 24);

        // Configure ByteBuffer
        readBytes2.order(ByteOrder.LITTLE_ENDIAN);
        readBytes2.position(3);

        // The scale block starts with the raw input high count in bytes 3-4 and the low count in
        // bytes 5-6.
        short scaleHigh1 = readBytes2.getShort();
        short scaleLow1 = readBytes2.getShort();

        // After two shorts the position is already 7, so this only fixes where the output scale
        // values are read.
        readBytes2.position(7);

        // Put desired max and min voltage values into global device properties
        double scldhigh = (double)readBytes2.getShort();
        double scldlow = (double)readBytes2.getShort();


        // Output scale values are held in thousandths, so a raw 5000 becomes 5.0 and -2500 becomes
        // -2.5.
        connection.deviceProperties.put("SCALE_OUT_LOW", (float)(scldlow/1000));
        connection.deviceProperties.put("SCALE_OUT_HIGH", (float)(scldhigh/1000));

        // Back into input values using current filter settings
        double input_low1 = rawToValue((byte)connection.deviceProperties.get("INPUT_TYPE"), scaleLow1);
        // Uses the channel 1 input type stored above, so that put must come before this
        // conversion.
        double input_high1 = rawToValue((byte)connection.deviceProperties.get("INPUT_TYPE"), scaleHigh1);

        connection.deviceProperties.put("SCALE_LOW", (float)input_low1);
        connection.deviceProperties.put("SCALE_HIGH", (float)input_high1);

        // Channel1 EEPROM min-max value
        ByteBuffer readBytes3 = connection.readEepromCommand(134742184, 4);

        // Configure ByteBuffer
        readBytes3.order(ByteOrder.LITTLE_ENDIAN);
        readBytes3.position(3);

        // The limit block holds the maximum and then the minimum, both in thousandths like the
        // output scale.
        short max_limit = readBytes3.getShort();
        double min_limit = (double)readBytes3.getShort();

        // Put desired max and min voltage values into global device properties
        connection.deviceProperties.put("OUT_MIN_1", (float)(min_limit/1000));
        connection.deviceProperties.put("OUT_MAX_1", (float)((double)max_limit/1000));

        // Channel 2 EEPROM value
        readBytes = connection.readEepromCommand(134742216, 16);

        // Configure ByteBuffer
        readBytes.order(ByteOrder.LITTLE_ENDIAN);
        // Channel 2's record uses the same layout for its first three bytes. Its operating mode
        // and limit enable are not decoded, so opMode from channel 1 decides how channel 2 is
        // scaled.
        readBytes.position(3);

        // Get channel information

        byte hopChannel2 = readBytes.get();
        connection.deviceProperties.put("CHANNEL2", hopChannel2);

        byte inputType2 = readBytes.get();
        connection.deviceProperties.put("INPUT_TYPE2", inputType2);

        byte filterLevel2 = readBytes.get();
        connection.deviceProperties.put("FILTER_LEVEL2", filterLevel2);

        // Channel 2 EEPROM scale value
        readBytes2 = connection.readEepromCommand(134742320, 24);

        // Configure ByteBuffer
        readBytes2.order(ByteOrder.LITTLE_ENDIAN);
        readBytes2.position(3);

        short scaleHigh2 = readBytes2.getShort();
        short scaleLow2 = readBytes2.getShort();

        double input_low2;
        double input_high2;

        // Operating mode 2 scales channel 2 with the channel 1 input type
        if(opMode == 2){
            input_low2 = rawToValue((byte)connection.deviceProperties.get("INPUT_TYPE"), scaleLow2);
            input_high2 = rawToValue((byte)connection.deviceProperties.get("INPUT_TYPE"), scaleHigh2);
        }
        else{
            input_low2 = rawToValue((byte)connection.deviceProperties.get("INPUT_TYPE2"), scaleLow2);
            input_high2 = rawToValue((byte)connection.deviceProperties.get("INPUT_TYPE2"), scaleHigh2);

        }

        connection.deviceProperties.put("SCALE_LOW2", (float)input_low2);
        connection.deviceProperties.put("SCALE_HIGH2", (float)input_high2);

        // As for channel 1, the output scale follows the two raw counts, in bytes 7-8 and 9-10.
        readBytes2.position(7);

        // Put desired max and min voltage values into global device properties
        scldhigh = (double)readBytes2.getShort();
        scldlow = (double)readBytes2.getShort();

        connection.deviceProperties.put("SCALE_OUT_LOW2", (float)(scldlow/1000));
        connection.deviceProperties.put("SCALE_OUT_HIGH2", (float)(scldhigh/1000));


        // Channel 2 EEPROM min-max value
        readBytes3 = connection.readEepromCommand(134742328, 4);

        // Configure ByteBuffer
        readBytes3.order(ByteOrder.LITTLE_ENDIAN);
        readBytes3.position(3);

        max_limit = readBytes3.getShort();
        min_limit = (double)readBytes3.getShort();

        // Put desired max and min voltage values into global device properties
        connection.deviceProperties.put("OUT_MIN_2", (float)(min_limit/1000));
        connection.deviceProperties.put("OUT_MAX_2", (float)((double)max_limit/1000));



    }

    /**
     * Returns true only when every one of the four write responses has 1 at byte 2. All four
     * writes are sent even if an earlier one fails. Every key read below must be present with the
     * boxed type loadConfig stores, or the casts throw.
     */
    public boolean writeConfig(){
        connection = (ConnectionManager)ActivityMain.getAppContext().getApplicationContext();
        // Form new channel and scale values

        // Define three data buffers
        ByteBuffer db = ByteBuffer.allocate(14);
        // Holds six little-endian shorts per channel: input high, input low, output high, output
        // low, max limit and min limit, in the order loadConfig reads them.
        ByteBuffer dbs = ByteBuffer.allocate(12);
        ByteBuffer dbm = ByteBuffer.allocate(4);

        db.order(ByteOrder.LITTLE_ENDIAN);
        dbs.order(ByteOrder.LITTLE_ENDIAN);
        dbm.order(ByteOrder.LITTLE_ENDIAN);

        double in1setting1 = (double)(float)connection.deviceProperties.get("SCALE_LOW");
        double in1setting2 = (double)(float)connection.deviceProperties.get("SCALE_HIGH");
        double in2setting1 = (double)(float)connection.deviceProperties.get("SCALE_LOW2");
        double in2setting2 = (double)(float)connection.deviceProperties.get("SCALE_HIGH2");

        double out1set = (double)(float)connection.deviceProperties.get("SCALE_OUT_LOW");
        double out2set = (double)(float)connection.deviceProperties.get("SCALE_OUT_HIGH");
        double out3set = (double)(float)connection.deviceProperties.get("SCALE_OUT_LOW2");
        double out4set = (double)(float)connection.deviceProperties.get("SCALE_OUT_HIGH2");

        short en_outlimit = (short)connection.deviceProperties.get("EN_OUT_LIMITS");

        double min_lim1 = (double)(float)connection.deviceProperties.get("OUT_MIN_1");
        double max_lim1 = (double)(float)connection.deviceProperties.get("OUT_MAX_1");
        double min_lim2 = (double)(float)connection.deviceProperties.get("OUT_MIN_2");
        double max_lim2 = (double)(float)connection.deviceProperties.get("OUT_MAX_2");

        byte enable_differ_set;

        // Input types 4 and above write 0 in the first record byte, and lower types write 1;
        // channel 2 gets the same test below.
        if((byte)connection.deviceProperties.get("INPUT_TYPE") >= 4){
            enable_differ_set = 0;
        }
        else{
            enable_differ_set = 1;
        }

        byte input_type = (byte)connection.deviceProperties.get("INPUT_TYPE");
        byte op_mode = (byte)connection.deviceProperties.get("OP_MODE");

        // Define the data buffers
        db.clear();

        db.put(enable_differ_set);
        db.put(input_type);
        db.put((byte)connection.deviceProperties.get("FILTER_LEVEL"));
        // Bytes 3 to 9 are zero-filled, making 12 bytes with the op mode and limit enable. Bytes
        // 12 and 13 of the 14-byte buffer are never written and stay zero from allocation.
        db.put((byte)0);
        db.put((byte)0);
        db.put((byte)0);
        db.put((byte)0);
        db.put((byte)0);
        db.put((byte)0);
        db.put((byte)0);
        db.put(op_mode); // Operating Mode
        // Only the low 8 bits of the Short enable value are written.
        db.put((byte)en_outlimit);



            // The whole capacity is copied, not just the 12 bytes written, so the device receives
            // 14 bytes.
            byte[] output = new byte[db.capacity()];
            db.rewind();
            db.get(output, 0, output.length);

            // Channel 1's record goes to offset 8, and the response is kept for the final status
            // check.
            ByteBuffer outs = connection.writeEepromCommand(8, output);
            outs.order(ByteOrder.LITTLE_ENDIAN);




        if((byte)connection.deviceProperties.get("INPUT_TYPE2") >= 4){
            enable_differ_set = 0;
        }
        else{
            enable_differ_set = 1;
        }
        byte input_type2 = (byte)connection.deviceProperties.get("INPUT_TYPE2");

        // clear only resets the position, so the bytes are overwritten in place. Channel 2 writes
        // 0 in the limit enable slot.
        db.clear();

        db.put(enable_differ_set);
        db.put(input_type2);
        db.put((byte)connection.deviceProperties.get("FILTER_LEVEL2"));
        db.put((byte)0);
        db.put((byte)0);
        db.put((byte)0);
        db.put((byte)0);
        db.put((byte)0);
        db.put((byte)0);
        db.put((byte)0);
        db.put(op_mode); // Operating Mode
        db.put((byte)0);


            byte[] output2 = new byte[db.capacity()];
            db.rewind();
            db.get(output2, 0, output2.length);

            // Channel 2's record goes to offset 152.
            ByteBuffer outs2 = connection.writeEepromCommand(152, output2);
            outs2.order(ByteOrder.LITTLE_ENDIAN);




        // Convert volt reading back into decimal reading

        short scl_low1 = valueToRaw((byte)connection.deviceProperties.get("INPUT_TYPE"), in1setting1);
        // Uses the same input type that rawToValue used when loading, so an unchanged value and
        // type give back the loaded count; for example, type 1 with 4.0 gives 10000.
        short scl_high1= valueToRaw((byte)connection.deviceProperties.get("INPUT_TYPE"), in1setting2);

        short scl_low2;
        short scl_high2;

        // Operating mode 2 scales channel 2 with the channel 1 input type
        if(op_mode == 2){
            scl_low2=valueToRaw((byte)connection.deviceProperties.get("INPUT_TYPE"), in2setting1);
            scl_high2=valueToRaw((byte)connection.deviceProperties.get("INPUT_TYPE"), in2setting2);
        }
        else{
            scl_low2=valueToRaw((byte)connection.deviceProperties.get("INPUT_TYPE2"), in2setting1);
            scl_high2=valueToRaw((byte)connection.deviceProperties.get("INPUT_TYPE2"), in2setting2);
        }

        // Scaling by 1000 rounds, so 4.9999 becomes 5000. Values above 32.767 wrap.
        short scldlow1 = (short) Math.round(1000*out1set);
        // Example: an output of -2.5 is written as -2500.
        short scldhigh1 = (short) Math.round(1000*out2set);
        short scldlow2 = (short) Math.round(1000*out3set);
        short scldhigh2 = (short) Math.round(1000*out4set);

        short min_lims1 = (short) Math.round(1000 * min_lim1);
        short max_lims1 = (short) Math.round(1000 * max_lim1);
        short min_lims2 = (short) Math.round(1000 * min_lim2);
        short max_lims2 = (short) Math.round(1000 * max_lim2);


        dbs.clear();

        dbs.putShort(scl_high1);
        dbs.putShort(scl_low1);
        dbs.putShort(scldhigh1);
        dbs.putShort(scldlow1);
        dbs.putShort(max_lims1);
        dbs.putShort(min_lims1);



            // Channel 1's scale and limit block goes to offset 112, and channel 2's goes to 256.
            byte[] output3 = new byte[dbs.capacity()];
            dbs.rewind();
            dbs.get(output3, 0, output3.length);

            ByteBuffer outs3 = connection.writeEepromCommand(112, output3);
            outs3.order(ByteOrder.LITTLE_ENDIAN);




        // dbs can be reused because all 12 of its bytes are rewritten for channel 2.
        dbs.clear();

        dbs.putShort(scl_high2);
        dbs.putShort(scl_low2);
        dbs.putShort(scldhigh2);
        dbs.putShort(scldlow2);
        dbs.putShort(max_lims2);
        dbs.putShort(min_lims2);



            byte[] output4 = new byte[dbs.capacity()];
            dbs.rewind();
            dbs.get(output4, 0, output4.length);

            ByteBuffer outs4 = connection.writeEepromCommand(256, output4);
            outs4.order(ByteOrder.LITTLE_ENDIAN);




    // get(2) reads by absolute index, so it finds the status byte wherever the response buffer's
    // position is left.
    return((outs.get(2) == (byte)1) && (outs2.get(2) == (byte)1) && (outs3.get(2) == (byte)1) && (outs4.get(2) == (byte)1));
    }

    /**
     * Refreshes connection and passes the command code and value unchanged to
     * setOutputForCalCommand; no response is checked.
     */
    public void sendCommand(int commandCode, int value){
        connection = (ConnectionManager)ActivityMain.getAppContext().getApplicationContext();

        connection.setOutputForCalCommand(commandCode, value);

    }

}
