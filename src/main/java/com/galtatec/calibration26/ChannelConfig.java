/*
 * Reads, converts and writes a device's channel, input-type, filter, scaling and output-limit
 * settings, using the ConnectionManager taken from the application context and its
 * deviceProperties map as the store shared between calls. readConfig fetches EEPROM blocks,
 * decodes little-endian fields starting at index 3 of each response, and puts volts,
 * thousandths-scaled outputs and raw flags into the map. writeConfig reads the same keys back,
 * converts them to raw shorts and sends six EEPROM writes. The scaleOutput variants and
 * readScaledInput compute from those map entries, so every key must be in the map before they run,
 * as readConfig leaves it. The scaleOutput variants also need the connection field already set by
 * readConfig, sendCommand, writeConfig or readScaledInput.
 */
package com.galtatec.calibration26;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Apart from the connection reference, all settings live in the connection's deviceProperties map,
 * so instances that fetch the same application context see the same values.
 */
public class ChannelConfig {

    /**
     * Reassigned from the application context by readConfig, sendCommand, writeConfig and
     * readScaledInput; the three scaleOutput methods read it without setting it and fail while it
     * is still null.
     */
    private ConnectionManager connection;


    // Scaling functions

    private double rawToScale(Byte cfgInputType, Short data) {
        // convert raw i16 value to volts for the input type
        double scale = 0.0;

        // Divides the signed count by counts per volt: 2500 for types 0 and 1, 5000 for 2 and 3,
        // 25000 for 4 and 5. For example, 12500 counts is 5.0 V for type 0, 2.5 V for type 2 and
        // 0.5 V for type 4. Any other type leaves 0.0, and a null type or value throws when
        // unboxed.
        switch (cfgInputType) {
            case 0:
                scale = data/2.5e3;
                break;
            case 1:
                scale = data/2.5e3;
                break;
            case 2:
                scale = data/(2.5e3*2);
                break;
            case 3:
                scale = data/(2.5e3*2);
                break;
            case 4:
                scale = data/(2.5e3*10);
                break;
            case 5:
                scale = data/(2.5e3*10);
                break;
        }
        return(scale);
    }

    /**
     * writeConfig passes it the Float volts that readConfig decoded, and float error stays far
     * below half a count, so a value left unchanged writes back the count it was read from.
     */
    private short scaleToRaw(Byte cfgInputType, double data) {
        // convert volts to raw i16 value for the input type
        short scale = 0;
        // This is the inverse of rawToScale. The offsets cancel, so case 0 reduces to data*2500,
        // case 2 to data*5000 and case 4 to data*25000. The result is rounded to the nearest count,
        // so 1.0003 V for type 0 gives 2501. It wraps outside ±32767 counts, which is above about
        // 13.1 V for type 0. Unknown types give 0.
        switch (cfgInputType) {
            case 0:
                scale = (short)Math.round((10.0 + data)*(2.5e3) + (-10.0*2.5e3) );
                break;
            // Types 1, 3 and 5 use the same factors as 0, 2 and 4 without the offset terms, so
            // paired types give the same counts up to floating-point rounding.
            case 1:
                scale = (short) Math.round(data * (2.5e3));
                break;
            case 2:
                scale = (short)Math.round((data-5.0)*(2.5e3*2) + (10.0*2.5e3));
                break;
            case 3:
                scale = (short)Math.round(data * (2.0*2.5e3));
                break;
            case 4:
                scale = (short)Math.round(((1 + data) * (10 * 2.5e3)) - (10 * 2.5e3));
                break;
            case 5:
                scale = (short)Math.round(data*(10 * 2.5e3));
                break;
        }
        return(scale);
    }

    // scaled output for scaling set 0 or 2 using scale min/max and scale_out min/max
    public double scaleOutput(int scaleNo, float inputVoltage) {

        float scaleMin, scaleMax, scaleOutMin, scaleOutMax;
        // scaleNo 0 picks the first scaling set, and any other value picks the second. Each key
        // must hold a Float, as readConfig stores it; a missing key throws when unboxed.
        if (scaleNo == 0) {
            scaleMin = (float) (connection.deviceProperties.get("SCALE_LOW"));
            scaleMax = (float) (connection.deviceProperties.get("SCALE_HIGH"));
            scaleOutMin = (float) (connection.deviceProperties.get("SCALE_OUT_LOW"));
            scaleOutMax = (float) (connection.deviceProperties.get("SCALE_OUT_HIGH"));
        } else {
            scaleMin = (float) (connection.deviceProperties.get("SCALE_LOW2"));
            scaleMax = (float) (connection.deviceProperties.get("SCALE_HIGH2"));
            scaleOutMin = (float) (connection.deviceProperties.get("SCALE_OUT_LOW2"));
            scaleOutMax = (float) (connection.deviceProperties.get("SCALE_OUT_HIGH2"));
        }

        // adjustment sign follows the scaling direction
        double adjFactor;

        // The sign is negative only when one range rises while the other falls; equal ends count
        // as the same direction and keep it positive. For example, SCALE_LOW 10, SCALE_HIGH 0,
        // SCALE_OUT_LOW 4 and SCALE_OUT_HIGH 20 give -13.107.
        if ((scaleMin > scaleMax) && (scaleOutMin < scaleOutMax))
            adjFactor = -13.107;
        else if((scaleMin < scaleMax) && (scaleOutMin > scaleOutMax))
            adjFactor = -13.107;
        else
            adjFactor = 13.107;

        // Only scaleMax and scaleOutMin enter the result, while the other two ends affect only the
        // sign. With SCALE_HIGH 10, SCALE_OUT_LOW 0 and both ranges rising, input 0.5 gives
        // (13.107 + 10) * 0.5 + 0 = 11.5535.
        return((adjFactor + scaleMax)*inputVoltage + scaleOutMin);
    }

    // find slope
    public float computeSlope(float scaleMin, float scaleMax, float scaleOutMin, float scaleOutMax ) {
        // Both differences are taken low minus high, which gives the same ratio as high minus low:
        // mapping 0..10 onto 4..20 gives (4 - 20) / (0 - 10) = 1.6. Equal scaleMin and scaleMax
        // divide by zero in float, giving infinity or NaN rather than an exception.
        float m =  (scaleOutMin - scaleOutMax)/(scaleMin - scaleMax);
        return(m);
    }

    // read
    public void readConfig() {

        float scaleMin, scaleMax, scaleOutMin, scaleOutMax;
        int addr;
        short data1, data2, data3, data4, data5, data6, data7, data8;

        // Fetched afresh on each call, which also sets the field that the scaleOutput variants
        // depend on.
        connection = (ConnectionManager)ActivityMain.getAppContext().getApplicationContext();

        // channel, input type, filter level
        ByteBuffer  inRx = connection.readEepromCommand(0x8080038,16);
        // EEPROM fields are little-endian, unlike the live input reading in readScaledInput.
        inRx.order(ByteOrder.LITTLE_ENDIAN);

        // index 3 = channel, index 4 = selected input type, index 5 = filter level
        inRx.position(3);
        byte setting = inRx.get();
        connection.deviceProperties.put("CHANNEL", setting);

        byte inputType = inRx.get();
        // INPUT_TYPE has to be in the map before the scaling block below, because each rawToScale
        // call reads the type back from the map.
        connection.deviceProperties.put("INPUT_TYPE", inputType);

        setting = inRx.get();
        connection.deviceProperties.put("FILTER_LEVEL", setting);

        // scaling (8 i16 elements)
        addr = 0x80800A0;
        // The pairs at indices 3 and 11 leave bytes 7 to 10 and 15 to 18 unread, and the four
        // shorts from index 19 run through byte 26.
        inRx = connection.readEepromCommand(addr,24);
        inRx.order(ByteOrder.LITTLE_ENDIAN);
        inRx.position(3);
        data1 = inRx.getShort();     // raw scale_max
        data2 = inRx.getShort();     // raw scale_min
        inRx.position(11);
        data3 = inRx.getShort();     // raw scale_max_2
        data4 = inRx.getShort();     // raw scale_min_2
        inRx.position(19);
        data5 = inRx.getShort();     // scale_out_min
        data6 = inRx.getShort();     // scale_out_max
        inRx.position(23);
        data7 = inRx.getShort();    // scale_out_min_2
        data8 = inRx.getShort();    // scale_out_max_2

        // convert raw input to voltage
        scaleMin = (float) rawToScale((byte)connection.deviceProperties.get("INPUT_TYPE"), data2);
        // Max comes from the first stored short and min from the second; writeConfig keeps this
        // layout by writing the max count before the min.
        scaleMax = (float) rawToScale((byte)connection.deviceProperties.get("INPUT_TYPE"), data1);
        float scaleMin2 = (float) rawToScale((byte)connection.deviceProperties.get("INPUT_TYPE"), data4);
        float scaleMax2 = (float) rawToScale((byte)connection.deviceProperties.get("INPUT_TYPE"), data3);

        //  Scale min/max UI to processing device properties hash
        connection.deviceProperties.put("SCALE_LOW", scaleMin);
        connection.deviceProperties.put("SCALE_HIGH", scaleMax);
        connection.deviceProperties.put("SCALE_LOW2", scaleMin2);
        connection.deviceProperties.put("SCALE_HIGH2", scaleMax2);

        // convert raw i16 scale_out min/max 1,2 to float
        scaleOutMin = (float)(data5/1000.0);
        // Stored values are thousandths, so a raw 20000 becomes 20.0 and -4000 becomes -4.0.
        scaleOutMax = (float)(data6/1000.0);
        float scaleOutMin2 = (float)(data7/1000.0);
        float scaleOutMax2 = (float)(data8/1000.0);

        //  Scale_out min/max UI to processing device properties hash
        connection.deviceProperties.put("SCALE_OUT_LOW", scaleOutMin);
        connection.deviceProperties.put("SCALE_OUT_HIGH", scaleOutMax);
        connection.deviceProperties.put("SCALE_OUT_LOW2", scaleOutMin2);
        connection.deviceProperties.put("SCALE_OUT_HIGH2", scaleOutMax2);

        // output limits (5 i16 elements)
        addr = 0x80800B8;
        // The five consecutive shorts from index 3 occupy bytes 3 to 12 of the response.
        inRx = connection.readEepromCommand(addr,10);
        inRx.order(ByteOrder.LITTLE_ENDIAN);
        inRx.position(3);

        data1 = inRx.getShort();     // raw en_out_limits
        data2 = inRx.getShort();     // raw out_min_1
        data3 = inRx.getShort();    // raw out_max_1
        data4 = inRx.getShort();    // raw out_min_2
        data5 = inRx.getShort();    // raw out_max_2

        // The enable flag is stored as its raw Short, which writeConfig casts straight back; the
        // four limits become thousandths like the scale outputs.
        connection.deviceProperties.put("EN_OUT_LIMITS", data1);
        connection.deviceProperties.put("OUT_MIN_1", (float)(data2/1000.0));
        connection.deviceProperties.put("OUT_MAX_1", (float)(data3/1000.0));
        connection.deviceProperties.put("OUT_MIN_2", (float)(data4/1000.0));
        connection.deviceProperties.put("OUT_MAX_2", (float)(data5/1000.0));

    }

    /**
     * Refreshes the connection field, then passes command and channelValue unchanged to
     * setOutputForCalCommand; calling it also readies the field for the scaleOutput variants.
     */
    public void sendCommand(int command, int channelValue) {
        connection = (ConnectionManager)ActivityMain.getAppContext().getApplicationContext();
        connection.setOutputForCalCommand(command, channelValue);
    }

    /**
     * Same set selection, direction test and formula as scaleOutput, with an adjustment of
     * magnitude 6.554. With SCALE_HIGH 10, SCALE_OUT_LOW 0, both ranges rising and input 0.5, it
     * gives (6.554 + 10) * 0.5 = 8.277.
     */
    public double scaleOutputCoarse(int scaleNo, float inputVoltage) {

        float scaleMin, scaleMax, scaleOutMin, scaleOutMax;
        if (scaleNo == 0) {
            scaleMin = (float) (connection.deviceProperties.get("SCALE_LOW"));
            scaleMax = (float) (connection.deviceProperties.get("SCALE_HIGH"));
            scaleOutMin = (float) (connection.deviceProperties.get("SCALE_OUT_LOW"));
            scaleOutMax = (float) (connection.deviceProperties.get("SCALE_OUT_HIGH"));
        } else {
            scaleMin = (float) (connection.deviceProperties.get("SCALE_LOW2"));
            scaleMax = (float) (connection.deviceProperties.get("SCALE_HIGH2"));
            scaleOutMin = (float) (connection.deviceProperties.get("SCALE_OUT_LOW2"));
            scaleOutMax = (float) (connection.deviceProperties.get("SCALE_OUT_HIGH2"));
        }

        // coarse adjustment, sign follows the scaling direction
        double adjFactor;

        if ((scaleMin > scaleMax) && (scaleOutMin < scaleOutMax))
            adjFactor = -6.554;
        else if((scaleMin < scaleMax) && (scaleOutMin > scaleOutMax))
            adjFactor = -6.554;
        else
            adjFactor = 6.554;

        return((adjFactor + scaleMax)*inputVoltage + scaleOutMin);
    }

    /**
     * Returns true only when all six responses hold 1 at byte index 2. Every write is sent even if
     * an earlier one fails, and each key read below must be present with the boxed type readConfig
     * stores.
     */
    public boolean writeConfig() {

        float scaleMin1, scaleMax1, scaleMin2, scaleMax2, scaleOutMin1, scaleOutMax1,
            scaleOutMin2, scaleOutMax2,
            lowLimit1, highLimit1, lowLimit2, highLimit2;
        short enableOutputLimits;
        byte inputFlag, inputType;
        connection = (ConnectionManager)ActivityMain.getAppContext().getApplicationContext();

        // buffers for the many writes to registers
        ByteBuffer  tx1 = ByteBuffer.allocate(8);
        ByteBuffer  tx2 = ByteBuffer.allocate(4);
        ByteBuffer  tx3 = ByteBuffer.allocate(10);

        ByteBuffer  rx1;
        ByteBuffer  rx2;
        ByteBuffer  rx3;
        ByteBuffer  rx4;
        ByteBuffer  rx5;
        ByteBuffer  rx6;

        // Scaling
        tx1.order(ByteOrder.LITTLE_ENDIAN);
        tx2.order(ByteOrder.LITTLE_ENDIAN);
        tx3.order(ByteOrder.LITTLE_ENDIAN);

        // UI Get Scaling
        scaleMin1 = (float) (connection.deviceProperties.get("SCALE_LOW"));
        scaleMax1 = (float) (connection.deviceProperties.get("SCALE_HIGH"));
        scaleMin2 = (float) (connection.deviceProperties.get("SCALE_LOW2"));
        scaleMax2 = (float) (connection.deviceProperties.get("SCALE_HIGH2"));
        scaleOutMin1 = (float) (connection.deviceProperties.get("SCALE_OUT_LOW"));
        scaleOutMax1 = (float) (connection.deviceProperties.get("SCALE_OUT_HIGH"));
        scaleOutMin2 = (float) (connection.deviceProperties.get("SCALE_OUT_LOW2"));
        scaleOutMax2 = (float) (connection.deviceProperties.get("SCALE_OUT_HIGH2"));

        // output limits
        enableOutputLimits = (short) (connection.deviceProperties.get("EN_OUT_LIMITS"));
        lowLimit1 = (float) (connection.deviceProperties.get("OUT_MIN_1"));
        highLimit1 = (float) (connection.deviceProperties.get("OUT_MAX_1"));
        lowLimit2 = (float) (connection.deviceProperties.get("OUT_MIN_2"));
        highLimit2 = (float) (connection.deviceProperties.get("OUT_MAX_2"));

        // flag (0 for input type 4 and above, else 1), input type and filter level
        inputFlag = ((byte) connection.deviceProperties.get("INPUT_TYPE")>= 4)? (byte)0 : (byte)1;
        inputType = (byte) connection.deviceProperties.get("INPUT_TYPE");
        tx1.clear();
        tx1.put(inputFlag);
        tx1.put(inputType);
        tx1.put((byte) connection.deviceProperties.get("FILTER_LEVEL"));
        // tx1 holds only three bytes, but its whole 8-byte capacity is copied, so five zero bytes
        // from ByteBuffer.allocate follow the filter level in the write to address 8.
        byte[] byteArray1 = new byte[tx1.capacity()];
        tx1.rewind();
        tx1.get(byteArray1, 0, byteArray1.length);
        rx1 = connection.writeEepromCommand(8, byteArray1);
        rx1.order(ByteOrder.LITTLE_ENDIAN);

        // conversions to raw formats
        short data1 = scaleToRaw((byte) connection.deviceProperties.get("INPUT_TYPE"), scaleMin1);
        short data2 = scaleToRaw((byte) connection.deviceProperties.get("INPUT_TYPE"), scaleMax1);
        short data3 = scaleToRaw((byte) connection.deviceProperties.get("INPUT_TYPE"), scaleMin2);
        short data4 = scaleToRaw((byte) connection.deviceProperties.get("INPUT_TYPE"), scaleMax2);
        // Output values are sent in thousandths, rounded to the nearest. They wrap above 32.767 or
        // below -32.768.
        short data5 = (short) Math.round(1.0e3 * scaleOutMin1);
        short data6 = (short) Math.round(1.0e3 * scaleOutMax1);
        short data7 = (short) Math.round(1.0e3 * scaleOutMin2);
        short data8 = (short) Math.round(1.0e3 * scaleOutMax2);


        // input ranges
        tx2.clear();
        // The max count goes first, mirroring the order readConfig decodes. For example, type 0
        // with SCALE_LOW 0 and SCALE_HIGH 10 sends 25000 and then 0.
        tx2.putShort(data2);
        tx2.putShort(data1);
        byte[] byteArray2 = new byte[tx2.capacity()];
        tx2.rewind();
        tx2.get(byteArray2, 0, byteArray2.length);
        rx2 = connection.writeEepromCommand(0x70,byteArray2);
        rx2.order(ByteOrder.LITTLE_ENDIAN);

        // tx2 is reused: clear resets the position, and two shorts fill its four bytes exactly, so
        // no stale bytes remain; each write gets its own array copy.
        tx2.clear();
        tx2.putShort(data4);
        tx2.putShort(data3);
        byte[] byteArray3 = new byte[tx2.capacity()];
        tx2.rewind();
        tx2.get(byteArray3, 0, byteArray3.length);
        rx3 = connection.writeEepromCommand(0x78,byteArray3);
        rx3.order(ByteOrder.LITTLE_ENDIAN);

        // output scale values
        tx2.clear();
        // Output values go min first, unlike the input pairs, matching the order readConfig reads
        // them.
        tx2.putShort(data5);
        tx2.putShort(data6);
        byte[] byteArray4 = new byte[tx2.capacity()];
        tx2.rewind();
        tx2.get(byteArray4, 0, byteArray4.length);
        rx4 = connection.writeEepromCommand(0x80,byteArray4);
        rx4.order(ByteOrder.LITTLE_ENDIAN);

        tx2.clear();
        tx2.putShort(data7);
        tx2.putShort(data8);
        byte[] byteArray5 = new byte[tx2.capacity()];
        tx2.rewind();
        tx2.get(byteArray5, 0, byteArray5.length);
        rx5 = connection.writeEepromCommand(0x84,byteArray5);
        rx5.order(ByteOrder.LITTLE_ENDIAN);

        // output limits
        tx3.clear();

        // enable output limits and limits
        tx3.putShort(enableOutputLimits);
        // Limits use thousandths like the scale outputs, so 20.5 becomes 20500; the five shorts
        // fill all ten bytes of tx3.
        tx3.putShort((short) Math.round(1.0e3 * lowLimit1));
        tx3.putShort((short) Math.round(1.0e3 * highLimit1));
        tx3.putShort((short) Math.round(1.0e3 * lowLimit2));
        tx3.putShort((short) Math.round(1.0e3 * highLimit2));
        byte[] byteArray6 = new byte[tx3.capacity()];
        tx3.rewind();
        tx3.get(byteArray6, 0, byteArray6.length);
        rx6 = connection.writeEepromCommand(0x8080088,byteArray6);
        rx6.order(ByteOrder.LITTLE_ENDIAN);

        // check message response for 1 at byte index 2, else return false:
        if ((rx1.get(2) == (byte) 1) &&
                (rx2.get(2) == (byte) 1) &&
                (rx3.get(2) == (byte) 1) &&
                (rx4.get(2) == (byte) 1) &&
                (rx5.get(2) == (byte) 1) &&
                (rx6.get(2) == (byte) 1)) {
            return (true);
        } else {
            return (false);
        }
    }

    /**
     * Same as scaleOutput with an adjustment magnitude of 1.25. With SCALE_HIGH 10, SCALE_OUT_LOW
     * 0, both ranges rising and input 0.5, it gives (1.25 + 10) * 0.5 = 5.625.
     */
    public double scaleOutputFine(int scaleNo, float inputVoltage) {

        float scaleMin, scaleMax, scaleOutMin, scaleOutMax;
        if (scaleNo == 0) {
            scaleMin = (float) (connection.deviceProperties.get("SCALE_LOW"));
            scaleMax = (float) (connection.deviceProperties.get("SCALE_HIGH"));
            scaleOutMin = (float) (connection.deviceProperties.get("SCALE_OUT_LOW"));
            scaleOutMax = (float) (connection.deviceProperties.get("SCALE_OUT_HIGH"));
        } else {
            scaleMin = (float) (connection.deviceProperties.get("SCALE_LOW2"));
            scaleMax = (float) (connection.deviceProperties.get("SCALE_HIGH2"));
            scaleOutMin = (float) (connection.deviceProperties.get("SCALE_OUT_LOW2"));
            scaleOutMax = (float) (connection.deviceProperties.get("SCALE_OUT_HIGH2"));
        }

        // fine adjustment, sign follows the scaling direction
        double adjFactor;

        if ((scaleMin > scaleMax) && (scaleOutMin < scaleOutMax))
            adjFactor = -1.25;
        else if((scaleMin < scaleMax) && (scaleOutMin > scaleOutMax))
            adjFactor = -1.25;
        else
            adjFactor = 1.25;

        return((adjFactor + scaleMax)*inputVoltage + scaleOutMin);
    }


    /**
     * Takes the short at index 3 of the live input response and converts it with the stored
     * INPUT_TYPE, so bytes 0x09 0xC4 (2500 counts) give 1.0 V for type 0 and 0.1 V for type 4.
     */
    public float readScaledInput() {
        // Refetched here so the reading works without an earlier readConfig, though INPUT_TYPE
        // must already be in the map.
        connection = (ConnectionManager)ActivityMain.getAppContext().getApplicationContext();
        ByteBuffer msg = connection.readInputsCommand();
        msg.order(ByteOrder.BIG_ENDIAN);  // input reading is big-endian
        msg.position(3);
        short data1 = msg.getShort();
        return((float)rawToScale((byte) connection.deviceProperties.get("INPUT_TYPE"), data1));
    }

}
