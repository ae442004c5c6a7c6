/*
 * Moves a device's configuration between its EEPROM and the shared ConnectionManager property map,
 * and reads the live temperature input. readConfig decodes eight masked shorts and two floats into
 * named properties. writeConfig packs the same fields back into a 24-byte block. Both swap the
 * input-range and base-multiplier fields depending on the type, and convert scale values between
 * Celsius on the device and the user's temperature unit, skipping input types 6 and 7. Each public
 * method re-fetches the ConnectionManager from ActivityMain's application context before use.
 */
package com.galtatec.calibration3;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ConfigTransfer {

    private ConnectionManager connectionManager;

    /**
     * Unit codes are 0 Celsius, 1 Fahrenheit, 2 Kelvin; the same unit or any unknown code returns
     * the value unchanged. Example: 100 °C to Fahrenheit gives 100 × 1.8 + 32 = 212, and 32 °F to
     * Kelvin gives (32 + 459.67) × 5/9 = 273.15.
     */
    public double convertTemperature(double value, int sourceUnit, int destinationUnit)
    {
        switch(sourceUnit)
        {
            // Celsius
            case 0:
                switch(destinationUnit)
                {
                    // Fahrenheit
                    case 1:
                        value = (value * (9.0 / 5.0)) + 32.0;
                        break;
                    // Kelvin
                    case 2:
                        value += 273.15;
                        break;
                    default:
                        break;
                }
                break;
            // Fahrenheit
            case 1:
                switch(destinationUnit)
                {
                    // Celsius
                    case 0:
                        value = (value - 32.0) * (5.0 / 9.0);
                        break;
                    // Kelvin
                    case 2:
                        value = (value + 459.67) * (5.0 / 9.0);
                        break;
                    default:
                        break;
                }
                break;
            // Kelvin
            case 2:
                switch(destinationUnit)
                {
                    // Celsius
                    case 0:
                        value -= 273.15;
                        break;
                    // Fahrenheit
                    case 1:
                        value = (value * (9.0 / 5.0)) - 459.67;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        return value;
    }

    public void readConfig()
    {
        short inputRange;
        double scaleLow, scaleHigh;

        connectionManager = ((ConnectionManager)ActivityMain.getAppContext().getApplicationContext());

        ByteBuffer configBuffer = connectionManager.readEepromCommand(0x08080020, 24);
        configBuffer.order(ByteOrder.LITTLE_ENDIAN);

        ((Buffer)configBuffer).position(3);

        // Each field is a little-endian short masked to its low 4 bits, so every stored value lies
        // in 0 to 15 and is boxed as a Short.
        connectionManager.deviceProperties.put("CHANNEL", (short)(configBuffer.getShort() & 0xF));
        connectionManager.deviceProperties.put("BREAK_DIRECTION", (short)(configBuffer.getShort() & 0xF));

        // Kept in a local because its meaning depends on its value; it is stored under a key only
        // after the check below.
        inputRange = (short)(configBuffer.getShort() & 0xF);
        connectionManager.deviceProperties.put("INPUT_CONFIGURATION", (short)(configBuffer.getShort() & 0xF));
        connectionManager.deviceProperties.put("BASE_MULTIPLIER", (short)(configBuffer.getShort() & 0xF));
        connectionManager.deviceProperties.put("FILTER_LEVEL", (short)(configBuffer.getShort() & 0xF));
        connectionManager.deviceProperties.put("OUTPUT_TYPE", (short)(configBuffer.getShort() & 0xF));
        connectionManager.deviceProperties.put("TEMPERATURE_UNIT", (short)(configBuffer.getShort() & 0xF));

        // A raw value below 4 is the range and BASE_MULTIPLIER holds the type; otherwise the roles
        // swap. For example, raw 2 gives INPUT_RANGE 2, while raw 6 gives INPUT_TYPE 6 with the
        // range taken from BASE_MULTIPLIER.
        if (inputRange < 4)
        {
            connectionManager.deviceProperties.put("INPUT_RANGE", inputRange);
            connectionManager.deviceProperties.put("INPUT_TYPE", connectionManager.deviceProperties.get("BASE_MULTIPLIER"));
        }
        else
        {
            connectionManager.deviceProperties.put("INPUT_RANGE", connectionManager.deviceProperties.get("BASE_MULTIPLIER"));
            connectionManager.deviceProperties.put("INPUT_TYPE", inputRange);
        }

        // The absolute offsets follow the eight shorts read from position 3: 3 + 8 × 2 = 19, and
        // the second float starts 4 bytes later at 23.
        scaleLow = configBuffer.getFloat(19);
        scaleHigh = configBuffer.getFloat(23);

        short inputType = (Short)connectionManager.deviceProperties.get("INPUT_TYPE");

        // Types 6 and 7 keep their scale values as read; every other type converts them from
        // Celsius to the chosen unit.
        if ((inputType != (short)6) && (inputType != (short)7))
        {
            scaleLow = convertTemperature(scaleLow, 0, (Short) connectionManager.deviceProperties.get("TEMPERATURE_UNIT"));
            scaleHigh = convertTemperature(scaleHigh, 0, (Short) connectionManager.deviceProperties.get("TEMPERATURE_UNIT"));
        }

        // Stored as Float because writeConfig unboxes these keys with a Float cast.
        connectionManager.deviceProperties.put("SCALE_LOW", (float)scaleLow);
        connectionManager.deviceProperties.put("SCALE_HIGH", (float)scaleHigh);
    }

    public boolean writeConfig()
    {
        connectionManager = ((ConnectionManager)ActivityMain.getAppContext().getApplicationContext());

        // 24 bytes hold eight shorts (16 bytes) and two floats (8 bytes), matching the layout
        // readConfig decodes.
        ByteBuffer eepromBuffer = ByteBuffer.allocate(24);
        eepromBuffer.order(ByteOrder.LITTLE_ENDIAN);

        double scaleLow = (Float)connectionManager.deviceProperties.get("SCALE_LOW");
        double scaleHigh = (Float)connectionManager.deviceProperties.get("SCALE_HIGH");
        short inputRange, inputType = (Short)connectionManager.deviceProperties.get("INPUT_TYPE");

        // The inverse of readConfig: scale values go back to Celsius before being written.
        if ((inputType != (short)6) && (inputType != (short)7))
        {
            scaleLow = convertTemperature(scaleLow, (Short) connectionManager.deviceProperties.get("TEMPERATURE_UNIT"), 0);
            scaleHigh = convertTemperature(scaleHigh, (Short) connectionManager.deviceProperties.get("TEMPERATURE_UNIT"), 0);
        }

        // Mirrors readConfig's swap. A type below 4 is stored in the base-multiplier slot and the
        // range in the range slot; otherwise the type fills the range slot. Either way
        // BASE_MULTIPLIER in the map is overwritten.
        if(inputType < 4)
        {
            connectionManager.deviceProperties.put("BASE_MULTIPLIER", inputType);
            inputRange = (Short)connectionManager.deviceProperties.get("INPUT_RANGE");
        }
        else
        {
            connectionManager.deviceProperties.put("BASE_MULTIPLIER", connectionManager.deviceProperties.get("INPUT_RANGE"));
            inputRange = inputType;
        }

        ((Buffer)eepromBuffer).clear();
        eepromBuffer.putShort((Short)connectionManager.deviceProperties.get("CHANNEL"));
        eepromBuffer.putShort((Short)connectionManager.deviceProperties.get("BREAK_DIRECTION"));
        eepromBuffer.putShort(inputRange);
        eepromBuffer.putShort((Short)connectionManager.deviceProperties.get("INPUT_CONFIGURATION"));
        eepromBuffer.putShort((Short)connectionManager.deviceProperties.get("BASE_MULTIPLIER"));
        eepromBuffer.putShort((Short)connectionManager.deviceProperties.get("FILTER_LEVEL"));
        eepromBuffer.putShort((Short)connectionManager.deviceProperties.get("OUTPUT_TYPE"));
        eepromBuffer.putShort((Short)connectionManager.deviceProperties.get("TEMPERATURE_UNIT"));
        eepromBuffer.putFloat((float)scaleLow);
        eepromBuffer.putFloat((float)scaleHigh);

        // The rewind resets the position after the ten puts so the copy takes all 24 bytes from
        // index 0.
        byte payload[] = new byte[eepromBuffer.capacity()];
        ((Buffer)eepromBuffer).rewind();
        eepromBuffer.get(payload, 0, payload.length);

        ByteBuffer response = connectionManager.writeEepromCommand(0, payload);
        response.order(ByteOrder.LITTLE_ENDIAN);

        // As in the calibration replies, byte 2 equal to 1 means the write succeeded.
        return (response.get(2) == 1);
    }

    public float readTemperature()
    {
        float input;
        short inputType;

        connectionManager = ((ConnectionManager)ActivityMain.getAppContext().getApplicationContext());
        ByteBuffer inputBuffer = connectionManager.readInputsCommand();

        // Unlike the EEPROM reads, the input value is big-endian; getInt reads bytes 3 to 6.
        inputBuffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer)inputBuffer).position(3);

        input = (float)inputBuffer.getInt();
        // The raw integer is in thousandths, so 25340 becomes 25.34.
        input = (float)(input / 1000.0);

        inputType = (Short)connectionManager.deviceProperties.get("INPUT_TYPE");

        if ((inputType != (short)6) && (inputType != (short)7))
        {
            // Same rule as the scale values: types 6 and 7 are returned as read, and every other
            // type converts from Celsius to the chosen unit.
            input = (float)convertTemperature(input, 0, (Short)connectionManager.deviceProperties.get("TEMPERATURE_UNIT"));
        }

        return input;
    }
}
