package com.galtatec.calibration35;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Converts between raw counts and scaled values and moves the configuration to and from the
 * device. The deviceProperties reads cast from Object, so INPUT_TYPE, CHANNEL and FILTER_LEVEL
 * must be stored as Byte and SCALE_LOW and SCALE_HIGH as Float.
 */
public class InputConfig {

    private ConnectionManager connection;

    /**
     * Inverse of convertValueToRaw for each input type. An input type outside 0..6 yields 0, and a
     * null inputType or raw throws on unboxing.
     */
    private double convertRawToValue(Byte inputType,Short raw) {

        double value = 0;

        switch (inputType) {
            case 0:
                // -10 to 10 volts
                value = (((double) raw - 25000) / 1250) + 20;
                break;
            case 1:
                // 0 to 10 volts
                value = (double) raw / 1250;
                break;
            case 2:
                // -5 to 5 volts
                value = ((double) raw / ((double) 12500 / 8)) + 4;
                break;
            case 3:
                // 0 to 5 volts
                value = (double) raw / 2238.137869;
                break;
            case 4:
                // -1 to 1 volts
                value = (double) raw / 25000;
                break;
            case 5:
                value = (double) raw / 50;
                break;
            case 6:
                value = (double) raw / 50;
                break;
        }

        return value;

    }

    /**
     * The double is rounded to the nearest count and then narrowed to short, so results outside
     * -32768..32767 wrap. For example, type 1 at 30.0 gives 37500, which is stored
     * as -28036.
     */
    private short convertValueToRaw(Byte inputType,double value) {

        short raw = 0;

        switch (inputType) {
            case 0:
                // -10 to 10 volts
                raw = (short) Math.round(((20 + value) * 1250) - 25000);
                break;
            case 1:
                // 0 to 10 volts
                raw = (short) Math.round(value * 1250);
                break;
            case 2:
                // -5 to 5 volts
                raw = (short) Math.round((value - 4) * ((double) 12500 / 8));
                break;
            case 3:
                // 0 to 5 volts
                raw = (short) Math.round(value * 2238.137869);
                break;
            case 4:
                // -1 to 1 volts
                raw = (short) Math.round((25000 * (1 + value)) - 25000);
                break;
            case 5:
                // This reduces to value * 50, so 1.0 gives 50, matching raw / 50 in
                // convertRawToValue.
                raw = (short) Math.round(((500 + value) * 50) - 25000);
                break;
            case 6:
                raw = (short) Math.round(value * 50);
                break;
        }

        return raw;

    }

    public void readConfig() {

        this.connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        // request 16 bytes from eeprom memory
        ByteBuffer response = connection.readEepromCommand(134742072, 16);

        response.order(ByteOrder.LITTLE_ENDIAN);
        // The payload starts at offset 3, so the first three reply bytes are skipped.
        response.position(3);

        connection.deviceProperties.put("CHANNEL", response.get());
        byte inputRange = response.get();
        // Channel 1 shifts its range by 5, so its types are 5 and up. writeConfig undoes this by
        // writing range flag 1 and type - 5.
        if((byte) connection.deviceProperties.get("CHANNEL") == 1) {
            connection.deviceProperties.put("INPUT_TYPE", (byte) (inputRange + 5));
        } else {
            connection.deviceProperties.put("INPUT_TYPE", inputRange);
        }
        connection.deviceProperties.put("FILTER_LEVEL", response.get());
        connection.deviceProperties.put("OUTPUT_TYPE", (byte) 2);

        // request 8 bytes from eeprom memory
        response = connection.readEepromCommand(134742176, 8);

        response.order(ByteOrder.LITTLE_ENDIAN);
        response.position(3);

        // remaining response bytes contain the high and low scale values
        short rawHigh = response.getShort();
        short rawLow = response.getShort();

        // convert raw low and high values into scaled values
        double valueLow = convertRawToValue((byte) connection.deviceProperties.get("INPUT_TYPE"),rawLow);
        double valueHigh = convertRawToValue((byte) connection.deviceProperties.get("INPUT_TYPE"),rawHigh);

        connection.deviceProperties.put("SCALE_LOW", (float) valueLow);
        connection.deviceProperties.put("SCALE_HIGH", (float) valueHigh);

    }

    public boolean writeConfig() {


        boolean success = true;

        this.connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        // create two byte buffers, one eight bytes long for the device properties,
        // and another four bytes long for the calibration data
        ByteBuffer response;
        ByteBuffer propertiesData = ByteBuffer.allocate(8);
        ByteBuffer calibrationData = ByteBuffer.allocate(4);

        // set the buffers endianness for byte order of short integers
        propertiesData.order(ByteOrder.LITTLE_ENDIAN);
        calibrationData.order(ByteOrder.LITTLE_ENDIAN);

        // read the desired low and high calibration values
        double valueLow = (float) connection.deviceProperties.get("SCALE_LOW");
        double valueHigh = (float) connection.deviceProperties.get("SCALE_HIGH");

        // byte containing range type
        byte range = (byte) ((byte) connection.deviceProperties.get("INPUT_TYPE") >= 5 ? 1 : 0);
        int type = (byte) connection.deviceProperties.get("INPUT_TYPE");

        propertiesData.clear();
        propertiesData.put(range);
        if(range == 1)
            propertiesData.put((byte) (type - 5));
        else
            propertiesData.put((byte) type);
        propertiesData.put((byte) connection.deviceProperties.get("FILTER_LEVEL"));

        // transfer the properties buffer to a byte array
        byte[] propertiesBytes = new byte[propertiesData.capacity()];
        propertiesData.rewind();
        propertiesData.get(propertiesBytes, 0, propertiesBytes.length);

        // write properties data to eeprom memory at address 8
        response = connection.writeEepromCommand(8, propertiesBytes);

        // set the response buffer endianness for byte order of short integers
        response.order(ByteOrder.LITTLE_ENDIAN);

        // Byte 2 of the reply must be 0x01. A failure here does not stop the calibration write
        // below; it only makes the result false.
        if(response.get(2) != 0x01)
            success = false;

        // convert the floating point input ranger values to the
        // corresponding raw value supported by the hardware
        short rawLow = convertValueToRaw((byte) connection.deviceProperties.get("INPUT_TYPE"),valueLow);
        short rawHigh = convertValueToRaw((byte) connection.deviceProperties.get("INPUT_TYPE"),valueHigh);

        calibrationData.clear();
        calibrationData.putShort(rawHigh);
        calibrationData.putShort(rawLow);

        // transfer the calibration buffer to a byte array
        byte[] calibrationBytes = new byte[calibrationData.capacity()];
        calibrationData.rewind();
        calibrationData.get(calibrationBytes, 0, calibrationBytes.length);

        // write the calibration data to eeprom memory at address 112
        response = connection.writeEepromCommand(112, calibrationBytes);

        // set the response buffer endianness for byte order of short integers
        response.order(ByteOrder.LITTLE_ENDIAN);

        if(response.get(2) != 0x01)
            success = false;

        return success;

    }

    public float readInputValue() {

        float result;

        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        ByteBuffer response = connection.readInputsCommand();

        // Unlike the EEPROM replies, the input reading is big-endian.
        response.order(ByteOrder.BIG_ENDIAN);
        response.position(3);

        short rawValue = response.getShort();

        result = (float) convertRawToValue((byte) connection.deviceProperties.get("INPUT_TYPE"),rawValue);

        return result;

    }

}
