/*
 * Converts between device raw counts and volts, and moves input and scale settings between device
 * EEPROM and the shared deviceProperties map. loadScaleSettings fills CHANNEL, INPUT_TYPE,
 * FILTER_LEVEL, OUTPUT_TYPE, SCALE_LOW and SCALE_HIGH. saveScaleSettings and readValue then depend
 * on INPUT_TYPE being present, and saveScaleSettings also needs FILTER_LEVEL and both scale
 * values. Each public method fetches the ConnectionManager from the application context itself, so
 * no setup call is required first.
 */
package com.galtatec.diagnostic3;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ScaleConverter {
    private ConnectionManager connection;

    /**
     * Divides by counts per volt: types 0 and 1 use 166.66667, types 2 and 3 use 333.33333, and
     * types 4 and 5 use 1666.66667. Any other type returns 0. Example: type 2 with raw 3333 gives
     * about 10.0 V.
     */
    private double rawToVolts(Byte inputType, Short raw) {
        double volts = 0;
        switch (inputType) {
            case 0:
                volts = (double) raw / 166.66667;
                break;
            case 1:
                volts = (double) raw / 166.66667;
                break;
            case 2:
                volts = (double) raw / 333.33333;
                break;
            case 3:
                volts = (double) raw / 333.33333;
                break;
            case 4:
                volts = (double) raw / 1666.66667;
                break;
            case 5:
                volts = (double) raw / 1666.66667;
                break;
        }
        return volts;
    }

    /**
     * This is the inverse of rawToVolts. The offsets in the even types cancel out, so type 0 at 10
     * V gives (160 × 166.66667) − 25000 ≈ 1666.7. That rounds to 1667, which reads back as about
     * 10.002 V. Results outside the short range wrap when cast.
     */
    private short voltsToRaw(Byte inputType, double volts) {
        short raw = 0;
        switch (inputType) {
            case 0:
                raw = (short) Math.round((volts + 150) * 166.66667 - 25000);
                break;
            case 1:
                raw = (short) Math.round(volts * 166.66667);
                break;
            case 2:
                raw = (short) Math.round((volts - 75) * 333.33333 + 25000);
                break;
            case 3:
                raw = (short) Math.round(volts * 333.33333);
                break;
            case 4:
                raw = (short) Math.round((volts + 15) * 1666.66667 - 25000);
                break;
            case 5:
                raw = (short) Math.round(volts * 1666.66667);
                break;
        }
        return raw;
    }


    public void loadScaleSettings() {
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        //get settings
        ByteBuffer settings = connection.readEepromCommand(0x8080038, 0x10);
        settings.order(ByteOrder.LITTLE_ENDIAN);

        //input channel and input type
        settings.position(3);
        connection.deviceProperties.put("CHANNEL",settings.get());
        byte inputType = settings.get();
        connection.deviceProperties.put("INPUT_TYPE",inputType);
        connection.deviceProperties.put("FILTER_LEVEL",settings.get());
        // OUTPUT_TYPE is fixed at 2 rather than read from the device.
        connection.deviceProperties.put("OUTPUT_TYPE",(byte)2);

        //Get range limits
        settings = connection.readEepromCommand(0x80800A0, 0x8);
        settings.order(ByteOrder.LITTLE_ENDIAN);
        // The high limit comes before the low one, and saveScaleSettings writes them back in the
        // same order.
        settings.position(3);
        short rawHigh = settings.getShort();
        short rawLow = settings.getShort();

        // Limits are stored as floats in volts, converted with the input type loaded just above.
        double low = rawToVolts((byte) connection.deviceProperties.get("INPUT_TYPE"), rawLow);
        double high = rawToVolts((byte) connection.deviceProperties.get("INPUT_TYPE"), rawHigh);
        connection.deviceProperties.put("SCALE_LOW", (float) low);
        connection.deviceProperties.put("SCALE_HIGH", (float) high);
    }


    public boolean saveScaleSettings() {
        boolean status = true;
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        ByteBuffer settings = ByteBuffer.allocate(8);
        ByteBuffer newScale = ByteBuffer.allocate(4);
        settings.order(ByteOrder.LITTLE_ENDIAN);
        newScale.order(ByteOrder.LITTLE_ENDIAN);

        double low = (float)connection.deviceProperties.get("SCALE_LOW");
        double high = (float)connection.deviceProperties.get("SCALE_HIGH");
        // The channel is not taken from CHANNEL but recomputed from the input type: 0 for types 4
        // and above, 1 for lower types.
        byte channel = (byte) ((byte)connection.deviceProperties.get("INPUT_TYPE") >= 4 ? 0 : 1); //1 for input types below 4
        byte inputType = (byte) connection.deviceProperties.get("INPUT_TYPE");

        settings.clear();
        settings.put(channel);
        settings.put(inputType);
        settings.put((byte) connection.deviceProperties.get("FILTER_LEVEL"));

        // The packet is the whole 8-byte buffer, so the five bytes after filter level are sent as
        // zeros.
        byte[] packet = new byte[settings.capacity()];
        settings.rewind();
        settings.get(packet,0,packet.length);
        ByteBuffer results = connection.writeEepromCommand(0x8, packet);
        results.order(ByteOrder.LITTLE_ENDIAN);

        //send new scale settings
        short newLow = voltsToRaw((byte) connection.deviceProperties.get("INPUT_TYPE"), low);
        short newHigh = voltsToRaw((byte) connection.deviceProperties.get("INPUT_TYPE"), high);
        newScale.clear();
        newScale.putShort(newHigh);
        newScale.putShort(newLow);

        packet = new byte[newScale.capacity()];
        newScale.rewind();
        newScale.get(packet,0,packet.length);
        ByteBuffer scaleResults = connection.writeEepromCommand(0x70, packet);
        scaleResults.order(ByteOrder.LITTLE_ENDIAN);

        // Both writes are sent before either reply is checked, and the save fails if byte 2 of
        // either reply is not 1.
        if (results.get(2) !=1 || scaleResults.get(2) != 1) {
            status = false; //fail
        }

        return status;
    }


    public float readValue() {
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        //get reading
        ByteBuffer message = connection.readInputsCommand();
        // Unlike the EEPROM replies, the reading is decoded big-endian: the two bytes from offset
        // 3 form the signed raw count.
        message.order(ByteOrder.BIG_ENDIAN);
        message.position(3);
        short raw = message.getShort();
        return (float) rawToVolts((byte) connection.deviceProperties.get("INPUT_TYPE"), raw);
    }
}
