/*
 * Reads, edits and writes a device's stored configuration, and reads its live measurement, through
 * the application's ConnectionManager. loadConfig unpacks a 24-byte EEPROM block into the shared
 * deviceProperties map and converts the scale limits from Celsius to the chosen temperature unit.
 * saveConfig packs that map back in the same field order and writes it to the device.
 * readMeasurement scales a raw reading and converts it the same way. saveConfig and
 * readMeasurement expect the Short and Float values that loadConfig stores.
 */
package com.galtatec.calibration34;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DeviceConfig {
    /**
     * Set again from the application context at the start of loadConfig, saveConfig and
     * readMeasurement, so none of them relies on an earlier assignment.
     */
    private ConnectionManager connectionManager;

    /*    Conversion unit codes
     * 0 - Celsius
     * 1 - Fahrenheit
     * 2 - Kelvin
     */
    public double convertTemperature(double temp, int initialUnit, int targetUnit) {
        // Each branch converts from the source unit in one step. A target equal to the source, or
        // any code outside 0 to 2, falls through and returns temp unchanged. Example: 100 Celsius
        // to Fahrenheit gives 100 × 1.8 + 32 = 212, and 212 Fahrenheit to Kelvin gives (212 +
        // 459.67) × 5/9 = 373.15.
        switch (initialUnit) {
            case 0:
                switch (targetUnit) {
                    case 1:
                        temp = temp * (9.0 / 5) + 32;
                        break;
                    case 2:
                        temp = temp + 273.15;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (targetUnit) {
                    case 0:
                        temp = (temp - 32) * (5.0 / 9);
                        break;
                    case 2:
                        temp = (temp + 459.67) * (5.0 / 9);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (targetUnit) {
                    case 0:
                        temp = temp - 273.15;
                        break;
                    case 1:
                        temp = temp * (9.0 / 5) - 459.67;
                        break;
                    default:
                        break;
                }
                break;
        }
        return temp;
    }

    /* Loads the configuration from the device into the connection manager's device properties. */

    public void loadConfig() {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        short port = 0;
        short inputRange = 0;
        short inputConfig = 0;
        short baseMultiplier = 0;
        short filterLevel = 0;
        short outputType = 0;
        short tempUnit = 0;
        short breakDirection = 0;
        double scaleLow = 0;
        double scaleHigh = 0;

        // The three reply bytes before the data are skipped below. The last absolute float read
        // reaches byte 26, so the reply must hold at least 27 bytes.
        ByteBuffer response = connectionManager.readEepromCommand(0x08080020, 24);

        response.order(ByteOrder.LITTLE_ENDIAN);

        /******************* Parse config data from response *****************/
        response.position(3);

        // From byte 3 these eight relative reads consume bytes 3 to 18 in the device's field
        // order. Masking with 0xF keeps the low four bits, so each field falls in 0 to 15.
        port = (short) (response.getShort() & 0xF);
        breakDirection = (short) (response.getShort() & 0xF);
        inputRange = (short) (response.getShort() & 0xF);
        inputConfig = (short) (response.getShort() & 0xF);
        baseMultiplier = (short) (response.getShort() & 0xF);
        filterLevel = (short) (response.getShort() & 0xF);
        outputType = (short) (response.getShort() & 0xF);
        tempUnit = (short) (response.getShort() & 0xF);
        // These are absolute reads that leave the position alone: bytes 19 to 22 hold the low
        // scale limit and bytes 23 to 26 the high one, both treated as Celsius below.
        scaleLow = (response.getFloat(19));
        scaleHigh = response.getFloat(23);

        /**************** Load the device properties *************************/
        connectionManager.deviceProperties.put("CHANNEL", port);
        connectionManager.deviceProperties.put("BREAK_DIRECTION", breakDirection);
        connectionManager.deviceProperties.put("INPUT_CONFIGURATION", inputConfig);
        connectionManager.deviceProperties.put("BASE_MULTIPLIER", baseMultiplier);

        connectionManager.deviceProperties.put("FILTER_LEVEL", filterLevel);
        connectionManager.deviceProperties.put("OUTPUT_TYPE", outputType);
        connectionManager.deviceProperties.put("TEMPERATURE_UNIT", tempUnit);

        // A value below 4 in the range slot is the input range, and the base multiplier slot then holds
        // the input type; otherwise the range slot holds the input type and the base multiplier slot the range
        if (inputRange < 4) {
            connectionManager.deviceProperties.put("INPUT_RANGE", inputRange);
            // This reads back the value put under BASE_MULTIPLIER above, so that put must come
            // first. For example, a range slot of 2 with a base multiplier slot of 5 gives
            // INPUT_RANGE 2 and INPUT_TYPE 5.
            connectionManager.deviceProperties.put("INPUT_TYPE", connectionManager.deviceProperties.get("BASE_MULTIPLIER"));
        } else {
            connectionManager.deviceProperties.put("INPUT_RANGE", connectionManager.deviceProperties.get("BASE_MULTIPLIER"));
            connectionManager.deviceProperties.put("INPUT_TYPE", inputRange);
        }
        // Types 6 and 7 keep the scale limits as read. Every other type has them converted from
        // Celsius to TEMPERATURE_UNIT, and both are stored as Float.
        if ((Short) connectionManager.deviceProperties.get("INPUT_TYPE") == 6 || (Short) connectionManager.deviceProperties.get("INPUT_TYPE") == 7) {        // mV input
            connectionManager.deviceProperties.put("SCALE_LOW", (float) scaleLow);
            connectionManager.deviceProperties.put("SCALE_HIGH", (float) scaleHigh);
        } else {
            connectionManager.deviceProperties.put("SCALE_LOW", (float) convertTemperature(scaleLow, 0, (Short) connectionManager.deviceProperties.get("TEMPERATURE_UNIT")));
            connectionManager.deviceProperties.put("SCALE_HIGH", (float) convertTemperature(scaleHigh, 0, (Short) connectionManager.deviceProperties.get("TEMPERATURE_UNIT")));
        }
    }


    /**
     * Packs eight little-endian shorts and two floats (16 + 8 = 24 bytes) in the order loadConfig
     * reads, without the three leading reply bytes. As a side effect it overwrites BASE_MULTIPLIER
     * in deviceProperties with whatever lands in that slot.
     */
    public boolean saveConfig() {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        ByteBuffer configBuffer = ByteBuffer.allocate(24);
        configBuffer.order(ByteOrder.LITTLE_ENDIAN);

        double scaleLow = (Float) connectionManager.deviceProperties.get("SCALE_LOW");
        double scaleHigh = (Float) connectionManager.deviceProperties.get("SCALE_HIGH");

        // Store INPUT_TYPE, convert temperature to Celsius unless it is a mV input
        short inputType = (Short) connectionManager.deviceProperties.get("INPUT_TYPE");
        // This reverses the load-side conversion, turning limits given in TEMPERATURE_UNIT back
        // into Celsius for every type except 6 and 7.
        if (inputType != 6 && inputType != 7) {
            scaleLow = convertTemperature(scaleLow, (Short) connectionManager.deviceProperties.get("TEMPERATURE_UNIT"), 0);
            scaleHigh = convertTemperature(scaleHigh, (Short) connectionManager.deviceProperties.get("TEMPERATURE_UNIT"), 0);
        }

        // Reverses the slot sharing in loadConfig. With INPUT_TYPE 2 and INPUT_RANGE 1, the base
        // multiplier slot gets 2 and the range slot 1. With INPUT_TYPE 5 and INPUT_RANGE 3, the
        // base multiplier slot gets 3 and the range slot keeps 5. Loading either block back yields
        // the same type and range.
        if (inputType < 4) {
            connectionManager.deviceProperties.put("BASE_MULTIPLIER", inputType);    // save the input type to the base multiplier
            inputType = (Short) connectionManager.deviceProperties.get("INPUT_RANGE");        // move the input range into the input type position
        } else {
            connectionManager.deviceProperties.put("BASE_MULTIPLIER", connectionManager.deviceProperties.get("INPUT_RANGE"));        // move the input range info into the base multiplier position
        }
        configBuffer.clear();
        configBuffer.putShort(((Short) connectionManager.deviceProperties.get("CHANNEL")).shortValue());
        configBuffer.putShort(((Short) connectionManager.deviceProperties.get("BREAK_DIRECTION")).shortValue());
        configBuffer.putShort(inputType);
        configBuffer.putShort(((Short) connectionManager.deviceProperties.get("INPUT_CONFIGURATION")).shortValue());
        configBuffer.putShort(((Short) connectionManager.deviceProperties.get("BASE_MULTIPLIER")).shortValue());

        configBuffer.putShort(((Short) connectionManager.deviceProperties.get("FILTER_LEVEL")).shortValue());
        configBuffer.putShort(((Short) connectionManager.deviceProperties.get("OUTPUT_TYPE")).shortValue());
        configBuffer.putShort(((Short) connectionManager.deviceProperties.get("TEMPERATURE_UNIT")).shortValue());

        configBuffer.putFloat((float) scaleLow);
        configBuffer.putFloat((float) scaleHigh);

        /*************************** Write the TTX command to the device *********************************/

        byte[] data_array = new byte[configBuffer.capacity()];
        // After the puts the position sits at 24. Rewinding lets the bulk get copy from byte 0
        // instead of throwing BufferUnderflowException.
        configBuffer.rewind();
        configBuffer.get(data_array, 0, data_array.length);
        ByteBuffer ttx_response = connectionManager.writeEepromCommand(0x00000000, data_array);

        /************************** Read the command Response ******************************************/
        ttx_response.order(ByteOrder.LITTLE_ENDIAN);

        // Success is a 1 in reply byte 2; any other value yields false.
        return ttx_response.get(2) == 1;
    }

    /**
     * Reads a big-endian int at reply bytes 3 to 6 and divides it by 1000. Example: a raw 25500
     * gives 25.5, which is returned as is for types 6 and 7. For other types it is converted from
     * Celsius, so it becomes 77.9 when TEMPERATURE_UNIT is 1.
     */
    public float readMeasurement() {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        ByteBuffer response = connectionManager.readInputsCommand();
        response.order(ByteOrder.BIG_ENDIAN);
        response.position(3);
        float temp = (float) ((float) response.getInt() / 1000.0);

        short inputType = (Short) connectionManager.deviceProperties.get("INPUT_TYPE");
        if (inputType == 6 || inputType == 7) {        // mV input
            return temp;
        } else
            return (float) convertTemperature(temp, 0, (Short) connectionManager.deviceProperties.get("TEMPERATURE_UNIT"));
    }
}
