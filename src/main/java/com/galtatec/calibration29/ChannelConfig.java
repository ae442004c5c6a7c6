/*
 * Reads a device's channel configuration and scale registers from EEPROM through the application's
 * ConnectionManager, stores them as boxed Byte and Float entries in its deviceProperties map, and
 * writes them back as three little-endian packets. loadConfig fills the map. writeConfig reads the
 * same keys back and throws if any is missing, so loadConfig, or the same puts, must run first.
 * rawToValue and valueToRaw convert between register counts and engineering values for each input
 * type, and readInput reuses rawToValue for a live reading. Each public method fetches the
 * ConnectionManager again before using it.
 */
package com.galtatec.calibration29;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Keeps no settings of its own; every value lives in the ConnectionManager's deviceProperties map
 * under the string keys used below.
 */
public class ChannelConfig {

    /**
     * Assigned at the start of every public method from the application context, so it is null
     * until one of them runs. The private converters never use it.
     */
    private ConnectionManager connectionManager;

    /**
     * Converts a raw reading to its engineering value.
     * The conversion factor depends on the input type.
     *
     * @param inputType required to determine equation to use
     * @param raw        input to be converted to values
     * @return converted value, or 0 for an unknown input type
     */
    private double rawToValue(Byte inputType, int raw) {
        // Stays 0 when inputType matches no case, so an unknown type converts to 0 rather than
        // failing. A null inputType throws when the switch unboxes it.
        double value = 0;

        switch (inputType) {
            case 0:
                // The constants cancel to raw / 1250, the same as case 1: raw 25000 gives (0 /
                // 1250) + 20 = 20.0.
                value = ((double) raw - 25000.0f) / 1250.0f + 20.0f;
                break;
            case 1:
                value = (double) raw / 1250.0f;
                break;
            case 2:
                // Raw 25000 gives 16 + 4 = 20.0, and raw 0 gives 4.0.
                value = (double) raw / 1562.5f + 4.0f;
                break;
            case 3:
                value = (double) raw / 2238.137869;
                break;
            case 4:
                // Raw 25000 gives 1.0. The float constants are widened to double because the left
                // operand is already a double.
                value = (double) raw / 25000.0f;
                break;
            case 5:
                // Cases 5 and 6 share this factor, so raw 25000 gives 500.0 for either.
                value = (double) raw / 50.0f;
                break;
            case 6:
                value = (double) raw / 50.0f;
                break;
        }

        return value;
    }
    /**
     * <p>Converts value to 16-bit raw value.
     * <p>Try to keep this function aligned with rawToValue
     *
     * @param inputType input type to determine conversion factor
     * @param value     value to be converted
     * @return 16-bit raw value, or 0 for an unknown input type
     */
    private short valueToRaw(Byte inputType, double value) {
        // Stays 0 when inputType matches no case, and a null inputType throws when the switch
        // unboxes it.
        short raw = 0;

        switch (inputType) {
            case 0:
                // The constants cancel, so this equals value * 1250, the inverse of rawToValue
                // case 0. For example, 20.0 gives 25000. The result is rounded, and the cast to
                // short keeps the low 16 bits, so results beyond -32768..32767 wrap.
                raw = (short) Math.round((20 + value) * 1250 + (-25000));
                break;
            case 1:
                raw = (short) Math.round(value * 1250);
                break;
            case 2:
                // Inverse of rawToValue case 2: 20.0 gives 16 * 1562.5 = 25000.
                raw = (short) Math.round((value - 4) * 1562.5);
                break;
            case 3:
                raw = (short) Math.round(value * 2238.137869);
                break;
            case 4:
                // Reduces to value * 25000, so 1.0 gives 25000, the inverse of rawToValue case 4.
                raw = (short) Math.round((1 + value) * 25000 + (-25000));
                break;
            case 5:
                // Reduces to value * 50, so cases 5 and 6 give the same count: 500.0 gives 25000.
                raw = (short) Math.round((500 + value) * 50 + (-25000));
                break;
            case 6:
                raw = (short) Math.round(value * 50);
                break;
        }

        return raw;
    }

    //==============================================================================================
    // implemented using connection manager.
    //==============================================================================================
    public void loadConfig() {

        // pointer to connection manager
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        //==========================================================================================
        // channel configuration register is read here...
        //==========================================================================================
        ByteBuffer buffer = connectionManager.readEepromCommand(0x8080038, 16);

        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).position(3);
        // Reply bytes 3, 4 and 5 line up with offsets 0, 1 and 2 of packet1 in writeConfig, the
        // same layout shifted by three bytes.
        connectionManager.deviceProperties.put("CHANNEL", buffer.get());
        // Stored as a boxed Byte because the converters and writeConfig read it back through a
        // Byte cast.
        Byte inputType = buffer.get();
        connectionManager.deviceProperties.put("INPUT_TYPE", inputType);
        connectionManager.deviceProperties.put("FILTER_LEVEL", buffer.get());

        // output types of both channels
        ((Buffer) buffer).position(11);
        // Bytes 11 to 14 line up with packet1 offsets 8 to 11, so the skipped bytes 6 to 10 match
        // the five zero bytes that writeConfig sends.
        Byte ioutCh1 = buffer.get();
        connectionManager.deviceProperties.put("IOUT_TYPE_CH1", ioutCh1);
        Byte voutCh1 = buffer.get();
        connectionManager.deviceProperties.put("VOUT_TYPE_CH1", voutCh1);
        Byte ioutCh2 = buffer.get();
        connectionManager.deviceProperties.put("IOUT_TYPE_CH2", ioutCh2);
        Byte voutCh2 = buffer.get();
        connectionManager.deviceProperties.put("VOUT_TYPE_CH2", voutCh2);

        //==========================================================================================
        // SCALE register is read and converted from raw values here....
        //==========================================================================================
        buffer = connectionManager.readEepromCommand(0x80800A0, 24);

        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).position(3);
        // High comes before low, the same order writeConfig puts them in. Each is a signed 16-bit
        // count that widens to int for rawToValue.
        short rawHigh = buffer.getShort();
        short rawLow = buffer.getShort();
        ((Buffer) buffer).position(7);
        // The two shorts already ended at byte 7, so the four ints occupy bytes 7 to 22 of the
        // 24-byte reply.
        double ioutHigh = buffer.getInt();
        double ioutLow = buffer.getInt();
        double voutHigh = buffer.getInt();
        double voutLow = buffer.getInt();
        // Counts are divided by 2000, so 40000 becomes 20.0. Each is stored as a Float because
        // writeConfig unboxes these keys with a float cast.
        connectionManager.deviceProperties.put("SCALE_IOUT_LOW", (float) (ioutLow / 2000.0));
        connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", (float) (ioutHigh / 2000.0));
        connectionManager.deviceProperties.put("SCALE_VOUT_LOW", (float) (voutLow / 2000.0));
        connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", (float) (voutHigh / 2000.0));
        // INPUT_TYPE was put into the map earlier in this same load, so both channels convert with
        // the freshly read type.
        double scaleLow = rawToValue((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), rawLow);
        double scaleHigh = rawToValue((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), rawHigh);
        connectionManager.deviceProperties.put("SCALE_LOW", (float) scaleLow);
        connectionManager.deviceProperties.put("SCALE_HIGH", (float) scaleHigh);

        //==========================================================================================
        // CHANNEL 2 SCALE register is read and converted from raw values here....
        //==========================================================================================
        buffer = connectionManager.readEepromCommand(0x80800C8, 24);

        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).position(3);
        short rawHigh2 = buffer.getShort();
        short rawLow2 = buffer.getShort();
        // The map holds a single INPUT_TYPE, and it converts channel 2 as well as channel 1.
        double scaleLow2 = rawToValue((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), rawLow2);
        double scaleHigh2 = rawToValue((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), rawHigh2);
        connectionManager.deviceProperties.put("SCALE_LOW2", (float) scaleLow2);
        connectionManager.deviceProperties.put("SCALE_HIGH2", (float) scaleHigh2);

        ((Buffer) buffer).position(7);
        // Here the shorts are converted before the ints are read; position(7) sets the offset
        // outright, so the order does not change the values.
        double ioutHigh2 = buffer.getInt();
        double ioutLow2 = buffer.getInt();
        double voutHigh2 = buffer.getInt();
        double voutLow2 = buffer.getInt();
        connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", (float) (ioutLow2 / 2000.0));
        connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", (float) (ioutHigh2 / 2000.0));
        connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", (float) (voutLow2 / 2000.0));
        connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", (float) (voutHigh2 / 2000.0));


    }


    /**
     * Passes the address and data through unchanged, with no conversion and no reply check.
     */
    public void writeRegister(int addr, int data) {

        // to include the Android context we use the following pointer.
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        connectionManager.setOutputForCalCommand(addr,data);

    }

    /**
     * Returns true only when all three writes answer with 1 in reply byte 2. All three packets are
     * sent before any reply is checked, so a failed first write does not stop the scale writes.
     */
    public boolean writeConfig() {

        // to include the Android context we use the following pointer.
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        // Sizes match the layouts filled below: 12 bytes of configuration, and 20 bytes of scale
        // made of two shorts and four ints.
        ByteBuffer packet1 = ByteBuffer.allocate(12);
        ByteBuffer packet2 = ByteBuffer.allocate(20);
        ByteBuffer packet3 = ByteBuffer.allocate(10);

        packet1.order(ByteOrder.LITTLE_ENDIAN);
        packet2.order(ByteOrder.LITTLE_ENDIAN);
        packet3.order(ByteOrder.LITTLE_ENDIAN);

        // CONFIGURATION =====================================
        double scaleLow = (float) connectionManager.deviceProperties.get("SCALE_LOW");
        // Like the line above, each float cast here unboxes a Float that loadConfig stored. A
        // missing key or another boxed type throws before any packet is sent.
        double scaleHigh = (float) connectionManager.deviceProperties.get("SCALE_HIGH");
        double scaleLow2 = (float) connectionManager.deviceProperties.get("SCALE_LOW2");
        double scaleHigh2 = (float) connectionManager.deviceProperties.get("SCALE_HIGH2");

        Byte iout1 = (Byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
        Byte vout1 = (Byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH1");

        double scaleIoutLow = (float) connectionManager.deviceProperties.get("SCALE_IOUT_LOW");
        double scaleIoutHigh = (float) connectionManager.deviceProperties.get("SCALE_IOUT_HIGH");
        double scaleVoutLow = (float) connectionManager.deviceProperties.get("SCALE_VOUT_LOW");
        double scaleVoutHigh = (float) connectionManager.deviceProperties.get("SCALE_VOUT_HIGH");

        Byte iout2 = (Byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
        Byte vout2 = (Byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH2");

        double scaleIoutLow2 = (float) connectionManager.deviceProperties.get("SCALE_IOUT_LOW2");
        double scaleIoutHigh2 = (float) connectionManager.deviceProperties.get("SCALE_IOUT_HIGH2");
        double scaleVoutLow2 = (float) connectionManager.deviceProperties.get("SCALE_VOUT_LOW2");
        double scaleVoutHigh2 = (float) connectionManager.deviceProperties.get("SCALE_VOUT_HIGH2");

        // input types 5 and above set the range flag
        byte inputRange = (byte) (((byte) connectionManager.deviceProperties.get("INPUT_TYPE") >= 5) ? 1 : 0);
        // The comparison is on a signed byte, so type 4 gives a flag of 0, type 5 or 6 gives 1,
        // and a negative byte gives 0.
        byte inputType = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        // ==============================================================================================

        ((Buffer) packet1).clear();
        // Layout: offset 0 range flag, 1 input type, 2 filter level, 3 to 7 zero, 8 to 11 output
        // types, which fills all 12 bytes.
        packet1.put(inputRange);
        packet1.put(inputType);
        packet1.put((byte) (Byte) connectionManager.deviceProperties.get("FILTER_LEVEL"));

        // reserved bytes
        packet1.put((byte) 0);
        packet1.put((byte) 0);
        packet1.put((byte) 0);
        packet1.put((byte) 0);
        packet1.put((byte) 0);

        packet1.put((byte) iout1);
        packet1.put((byte) vout1);
        packet1.put((byte) iout2);
        packet1.put((byte) vout2);

        // rewind puts the position back to 0 so get copies all 12 bytes into b. Without it no
        // bytes would remain and get would throw.
        byte b[] = new byte[packet1.capacity()];
        ((Buffer) packet1).rewind();
        packet1.get(b, 0, b.length);
        // Address 8 receives the configuration packet. Its reply is checked only at the end, after
        // the scale writes.
        ByteBuffer receive = connectionManager.writeEepromCommand(8, b);
        receive.order(ByteOrder.LITTLE_ENDIAN);



        // CONFIGURATION ====================================================
        short rawScaleLow = valueToRaw((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), scaleLow);
        // Scale values are re-encoded with the current INPUT_TYPE, so changing INPUT_TYPE after
        // loading encodes the same engineering values under the new type's factor.
        short rawScaleHigh = valueToRaw((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), scaleHigh);

        // CH 2 =================================
        short rawScaleLow2 = valueToRaw((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), scaleLow2);
        short rawScaleHigh2 = valueToRaw((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), scaleHigh2);

        // Math.round returns a long, which the cast narrows to int. For example, 20.0 gives 40000.
        int rawIoutLow2 = (int) Math.round(scaleIoutLow2 * 2000);
        int rawIoutHigh2 = (int) Math.round(scaleIoutHigh2 * 2000);
        int rawVoutLow2 = (int) Math.round(scaleVoutLow2 * 2000);
        int rawVoutHigh2 = (int) Math.round(scaleVoutHigh2 * 2000);

        // Scale ===========================================
        ((Buffer) packet2).clear();

        // Field order mirrors what loadConfig reads from reply offset 3: two shorts and then four
        // ints, 20 bytes that fill the buffer exactly.
        packet2.putShort(rawScaleHigh); // scale high
        packet2.putShort(rawScaleLow); // scale low
        // CURRENT scale factor = value to counts
        packet2.putInt((int) Math.round(scaleIoutHigh * 2000.0)); // iout scale high
        // The result is rounded, so a float that lands just under a whole count keeps that
        // count.
        packet2.putInt((int) Math.round(scaleIoutLow * 2000.0)); // iout scale low
        packet2.putInt((int) Math.round(scaleVoutHigh * 2000.0)); // vout scale high
        packet2.putInt((int) Math.round(scaleVoutLow * 2000.0)); // vout scale low

        byte mp2Data[] = new byte[packet2.capacity()];
        ((Buffer) packet2).rewind();
        packet2.get(mp2Data, 0, mp2Data.length);
        // Address 112 receives the channel 1 scale block.
        ByteBuffer scaleReply1 = connectionManager.writeEepromCommand(112, mp2Data);
        scaleReply1.order(ByteOrder.LITTLE_ENDIAN);

        ((Buffer) packet2).clear();

        // SCALE for second channel
        packet2.putShort(rawScaleHigh2); // scale high
        // The clear above reset the position, so this block overwrites all 20 bytes of the channel
        // 1 data in the reused buffer.
        packet2.putShort(rawScaleLow2); // scale low
        packet2.putInt(rawIoutHigh2); // iout scale high
        packet2.putInt(rawIoutLow2); // iout scale low
        packet2.putInt(rawVoutHigh2); // vout scale high
        packet2.putInt(rawVoutLow2); // vout scale low
        byte mp3Data[] = new byte[packet2.capacity()];
        ((Buffer) packet2).rewind();
        packet2.get(mp3Data, 0, mp3Data.length);
        // Address 152 receives the channel 2 scale block.
        ByteBuffer scaleReply2 = connectionManager.writeEepromCommand(152, mp3Data);
        scaleReply2.order(ByteOrder.LITTLE_ENDIAN);

        // get(2) reads by absolute index, so each buffer's position and byte order do not affect
        // the check.
        if ((receive.get(2) == (byte) 1) && (scaleReply1.get(2) == (byte) 1) && (scaleReply2.get(2) == (byte) 1))
            return true;
        else
            return false;
    }

    public float readInput() {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        // Unlike the little-endian EEPROM reads, the live reading is a big-endian 4-byte int at
        // offset 3 rather than a 16-bit short.
        ByteBuffer buffer = connectionManager.readInputsCommand();
        buffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).position(3);
        int raw = buffer.getInt();
        // Needs INPUT_TYPE in the map, or the switch throws when it unboxes null. For example,
        // type 1 with raw 25000 returns 20.0f.
        return (float) rawToValue((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), raw);
    }
}
