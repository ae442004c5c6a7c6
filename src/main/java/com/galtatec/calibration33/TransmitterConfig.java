/*
 * Moves transmitter settings and calibration tables between the shared ConnectionManager property
 * map and the device EEPROM, and reads the live temperature. loadConfig and loadUserTable decode
 * EEPROM reads into deviceProperties. saveConfig and saveTables pack map values into little-endian
 * byte blocks, write them, and judge success from byte 2 of each reply. The four static table
 * fields are a cache shared by every instance: loadConfig and a successful saveTables refresh
 * them, and saveConfig sends them in place of the map's TABLE_* entries. Scale values and readings
 * pass through convertTemperature only when INPUT_TYPE is 0x01.
 */
package com.galtatec.calibration33;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class TransmitterConfig {

    /**
     * Cached table settings that saveConfig writes. These initial values are what it sends if
     * neither loadConfig nor a successful saveTables has run in this process.
     */
    private static short tablePreset = 9;
    private static short tablePoints = 5;
    private static short tableTemperatureUnit = 0;
    private static short tableMultiplier = 1;
    /**
     * Re-fetched from the application context at the start of each device-facing method, so no
     * call depends on an earlier one having set it.
     */
    private ConnectionManager connection;

    /**
     * Unit codes are 0 = Celsius, 1 = Fahrenheit and 2 = Kelvin. A same-unit pair or any other
     * code returns the value unchanged. Example: 32 F to Kelvin gives (32 + 459.67) * 5/9 =
     * 273.15.
     */
    public double convertTemperature(double value, int from, int to){
        switch (from) { ///convert between temperature units
            case 0: { //C
                switch(to) {
                    case 1: { //F
                        value = (value * (9.0 / 5.0)) + 32.0;
                    } break;
                    case 2: { //K
                        value += 273.15;
                    } break;
                }
            } break;
            case 1: { //F
                switch(to) {
                    case 0: { //C
                        value = (value - 32.0) * (5.0 / 9.0);
                    } break;
                    case 2: { //K
                        value = (value + 459.67) * (5.0 / 9.0);
                    } break;
                }
            } break;
            case 2: { //K
                switch(to) {
                    case 0: { //C
                        value -= 273.15;
                    } break;
                    case 1: { //F
                        value = (value * (9.0 / 5.0)) - 459.67;
                    } break;
                }
            } break;
        }
        return value;
    }


    /**
     * Reads 32 bytes from 0x08080020. The reply starts with a 3-byte prefix, so the eleven shorts
     * occupy bytes 3..24 and the floats start at 25 and 29. That is why the float reads use
     * absolute indexes straight after the relative short reads.
     */
    public void loadConfig(){

        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        int startAddress = 0x08080020;

        ByteBuffer buffer = connection.readEepromCommand(startAddress, 32);
        // Every field is stored low byte first, so the order must be set before the first
        // multi-byte read. ByteBuffer defaults to big-endian.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).position(3);

        // Each field is a 16-bit word, but only its low nibble is kept, so every stored value is
        // 0..15. The order of these reads must match the device layout.
        connection.deviceProperties.put("CHANNEL", (short)(buffer.getShort() & 0xF));
        connection.deviceProperties.put("BREAK_DIRECTION", (short)(buffer.getShort() & 0xF));
        connection.deviceProperties.put("INPUT_TYPE", (short)(buffer.getShort() & 0xF));
        connection.deviceProperties.put("FILTER_LEVEL", (short)(buffer.getShort() & 0xF));
        connection.deviceProperties.put("OUTPUT_TYPE", (short)(buffer.getShort() & 0xF));
        connection.deviceProperties.put("TEMPERATURE_UNIT", (short)(buffer.getShort() & 0xF));
        connection.deviceProperties.put("ADC_GAIN", (short)(buffer.getShort() & 0xF));

        connection.deviceProperties.put("TABLE_PRESET", (short)(buffer.getShort() & 0xF));
        connection.deviceProperties.put("TABLE_POINTS", (short)(buffer.getShort() & 0xF));
        connection.deviceProperties.put("TABLE_TEMPERATURE_UNIT", (short)(buffer.getShort() & 0xF));
        connection.deviceProperties.put("TABLE_MULTIPLIER", (short)(buffer.getShort() & 0xF));

        // Absolute getFloat leaves the position untouched and does not depend on how many shorts
        // were read.
        double scaleLow = buffer.getFloat(25);
        double scaleHigh = buffer.getFloat(29);

        if(((Short)connection.deviceProperties.get("INPUT_TYPE")).shortValue() == 0x01){ ///scale is stored in Celsius on the device
            // Converts the stored Celsius scale into the display unit. With TEMPERATURE_UNIT 1,
            // 100 C becomes 212 F.
            scaleLow = convertTemperature((float) scaleLow, 0, ((Short)connection.deviceProperties.get("TEMPERATURE_UNIT")).shortValue());
            scaleHigh = convertTemperature((float) scaleHigh, 0, ((Short)connection.deviceProperties.get("TEMPERATURE_UNIT")).shortValue());
        }
        connection.deviceProperties.put("SCALE_LOW", (float)scaleLow);
        connection.deviceProperties.put("SCALE_HIGH", (float)scaleHigh);

        // Any non-null DEMO_MODE entry replaces the decoded preset with 4 before it is cached
        // below.
        if(connection.deviceProperties.get("DEMO_MODE") != null){
            connection.deviceProperties.put("TABLE_PRESET", (short)0x04);
        }

        //keep a local copy of the table presets
        tablePreset = ((Short)connection.deviceProperties.get("TABLE_PRESET")).shortValue();
        // These cached copies are what saveConfig writes back later.
        tablePoints = ((Short)connection.deviceProperties.get("TABLE_POINTS")).shortValue();
        tableTemperatureUnit = ((Short)connection.deviceProperties.get("TABLE_TEMPERATURE_UNIT")).shortValue();
        tableMultiplier = ((Short)connection.deviceProperties.get("TABLE_MULTIPLIER")).shortValue();
    }

    /**
     * Builds a 32-byte block and writes it at EEPROM offset 0. Bytes 0..13 hold seven shorts,
     * bytes 14..21 the four cached table shorts, and bytes 22..29 the low and high scale floats.
     * Bytes 30..31 stay zero from allocate. Returns false unless the reply carries 1 at byte 2.
     */
    public boolean saveConfig(){

        boolean success = true;

        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        ByteBuffer buffer = ByteBuffer.allocate(32);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // SCALE_LOW and SCALE_HIGH must already be Float objects in the map. A missing key fails
        // while unboxing.
        double scaleLow = ((Float)connection.deviceProperties.get("SCALE_LOW")).floatValue();
        double scaleHigh = ((Float)connection.deviceProperties.get("SCALE_HIGH")).floatValue();

        if(((Short)connection.deviceProperties.get("INPUT_TYPE")).shortValue() == 0x01){ ///device expects the scale in Celsius
            // Turns the display unit back into Celsius for the device. In Fahrenheit, 212 becomes
            // 100.
            scaleLow = convertTemperature((float)scaleLow, ((Short)connection.deviceProperties.get("TEMPERATURE_UNIT")).shortValue(), 0);
            scaleHigh = convertTemperature((float)scaleHigh, ((Short)connection.deviceProperties.get("TEMPERATURE_UNIT")).shortValue(), 0);
        }
        // The first word is 1 only when INPUT_TYPE is 0x00, otherwise 0. It fills the slot that
        // loadConfig decodes as CHANNEL.
        short offsetEnabled = (short)(((Short)connection.deviceProperties.get("INPUT_TYPE")).shortValue()==0x00?1:0);

        ((Buffer) buffer).clear();

        buffer.putShort(offsetEnabled);
        buffer.putShort(((Short)connection.deviceProperties.get("BREAK_DIRECTION")).shortValue());
        buffer.putShort(((Short)connection.deviceProperties.get("INPUT_TYPE")).shortValue());
        buffer.putShort(((Short)connection.deviceProperties.get("FILTER_LEVEL")).shortValue());
        buffer.putShort(((Short)connection.deviceProperties.get("OUTPUT_TYPE")).shortValue());
        buffer.putShort(((Short)connection.deviceProperties.get("TEMPERATURE_UNIT")).shortValue());
        buffer.putShort(((Short)connection.deviceProperties.get("ADC_GAIN")).shortValue());

        // The cached statics are written here, not the map's TABLE_* entries, so table edits in
        // the map reach the device through saveTables.
        buffer.putShort(tablePreset);
        buffer.putShort(tablePoints);
        buffer.putShort(tableTemperatureUnit);
        buffer.putShort(tableMultiplier);

        buffer.putFloat((float)scaleLow);
        buffer.putFloat((float)scaleHigh);

        // Rewinding sets the position back to 0, so get copies all 32 bytes, including the
        // unwritten trailing zeros.
        byte[] b = new byte[buffer.capacity()];
        ((Buffer) buffer).rewind();
        buffer.get(b, 0, b.length);
        ByteBuffer result = connection.writeEepromCommand(0, b);
        result.order(ByteOrder.LITTLE_ENDIAN);
        // Byte 2 of the reply is the status. Any value other than 1 is a failure.
        if (result.get(2) != 1) {
            success = false;
        }

        return success;
    }
    
    /**
     * Takes a big-endian signed int after the 3-byte reply prefix and divides it by 1000, so a raw
     * 25300 yields 25.3.
     */
    public float readTemperature(){
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        ByteBuffer result = connection.readInputsCommand();
        result.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) result).position(3);
        float currentTemperature = (float)(((float)result.getInt())/(1000.0));
        if(((Short)connection.deviceProperties.get("INPUT_TYPE")).shortValue() == 0x01){ ///reading is in Celsius
            // The floor is applied in Celsius before conversion, so in Fahrenheit the lowest value
            // reported is -238.
            currentTemperature = currentTemperature < -150.0f ? -150.0f : currentTemperature;
            currentTemperature = (float)convertTemperature(currentTemperature, 0, ((Short)connection.deviceProperties.get("TEMPERATURE_UNIT")).shortValue());
        }else{
            // Inputs that are not temperatures have negative readings clamped to 0.
            currentTemperature = currentTemperature < 0.0f ? 0.0f : currentTemperature;
        }
        return currentTemperature;
    }

    /**
     * Reads the 50-entry user table from EEPROM. It publishes a five-point sample of it as the
     * TABLE_USER_TEMPERATURE and TABLE_USER_RESISTANCE lists.
     */
    public void loadUserTable(){

        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        List<Float> temperatureData = new ArrayList<>();
        List<Float> resistanceData = new ArrayList<>();
        List<Float> validTemperatureData = new ArrayList<>();
        List<Float> validResistanceData = new ArrayList<>();

        // Demo mode publishes five zero pairs and makes no device reads.
        if(connection.deviceProperties.get("DEMO_MODE") != null){
            for (int i = 0; i < 5; i++) {
                validTemperatureData.add(0.0f);
                validResistanceData.add(0.0f);
            }
            connection.deviceProperties.put("TABLE_USER_TEMPERATURE", validTemperatureData);
            connection.deviceProperties.put("TABLE_USER_RESISTANCE", validResistanceData);
        }else {
            // Eight reads of 56 bytes each cover the 50 entries; each read holds seven 8-byte
            // temperature/resistance pairs. chunkSize stays 56 because 7 * 56 = 392 <= 400.
            // tooMuchData stays 0 until i = 7, where 56 - 50 = 6, so only one pair is taken.
            for (int i = 0; i < 8; i++) {
                //read out in chunks for the table
                int chunkSize = i * 8 * 7 <= 400 ? 8 * 7 : 400 - i * 8 * 7;

                //the final chunk holds fewer entries
                int tooMuchData = ((i * 7) + 7) > 50 ? (((i * 7) + 7) - 50) : 0;

                // The two base constants reduce to 0x860 + i * 56. For example, i = 1 reads from
                // 0x898.
                int offset2 = (i * 8 * 7) - 0x08080000 + 0x08080860;

                ByteBuffer output = connection.readEepromCommand(offset2, chunkSize);
                output.order(ByteOrder.LITTLE_ENDIAN);
                ((Buffer) output).position(3);

                for (int j = 0; j < 7 - tooMuchData; j++) {
                    float temperature = output.getFloat();
                    float resistance = output.getFloat();
                    temperatureData.add(temperature);
                    resistanceData.add(resistance);
                }
            }

            float numElements = ((Short) connection.deviceProperties.get("TABLE_POINTS")).shortValue();
            float floatIndex = 0;
            // A multiplier of 0 divides each stored resistance by 1000 before it is published.
            boolean kOhms = (((Short)connection.deviceProperties.get("TABLE_MULTIPLIER")).shortValue()) == 0 ? true : false;
            // stride spreads five samples over the points in use, and floatIndex is truncated when
            // indexing. With 9 points the stride is 2 and the indexes are 0, 2, 4, 6, 8. With 5
            // points they are 0 to 4.
            float stride = (numElements - 1.0f) / 4.0f;

            // Stops after five samples or once the index passes numElements - 0.5. With 1 point
            // the stride is 0, so entry 0 is added five times. With 0 points nothing is added.
            while (validTemperatureData.size() < 5 && floatIndex < (numElements - 0.5)) {
                float temperature = temperatureData.get((int) floatIndex);
                float resistance = resistanceData.get((int) floatIndex);
                if(kOhms == true) {
                    resistance = (float) (resistance / 1000.0);
                }
                validTemperatureData.add(temperature);
                validResistanceData.add(resistance);
                floatIndex = floatIndex + stride;
            }

            connection.deviceProperties.put("TABLE_USER_TEMPERATURE", validTemperatureData);
            connection.deviceProperties.put("TABLE_USER_RESISTANCE", validResistanceData);
        }
    }

    /**
     * Writes the software table, then the user table. Only if every write succeeded does it write
     * the four table header shorts. A failed chunk clears success, but the remaining chunks are
     * still sent.
     */
    public boolean saveTables(){

        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        List<Float> userTemp = (List<Float>)connection.deviceProperties.get("TABLE_USER_TEMPERATURE");
        List<Float> userRes = (List<Float>)connection.deviceProperties.get("TABLE_USER_RESISTANCE");

        List<Float> swTemp = (List<Float>)connection.deviceProperties.get("TABLE_SOFTWARE_TEMPERATURE");
        List<Short> swAdc = (List<Short>)connection.deviceProperties.get("TABLE_SOFTWARE_ADC");
        List<Float> swSlope = (List<Float>)connection.deviceProperties.get("TABLE_SOFTWARE_SLOPE");

        boolean success = true;

        // Writes 41 chunks of five 10-byte entries (float temperature, short ADC, float slope) at
        // 0x70 + i * 50. Entries 0..199 are read, so each software list needs at least 200 items.
        // At i = 40 tooMuchData is 5 and nothing is put, so the 50 zero bytes from allocate are
        // written at 0x70 + 2000 = 0x840.
        for (int i = 0; i < 41; i++) {
            int offset2 = (i * 0x32) + 0x70;
            int startIndex = i * 5;

            //the final chunk holds fewer entries
            int tooMuchData = (i * 5) + 5 > 200 ? ((i * 5) + 5 - 200) : 0;

            int chunkSize = i * 5 * 10 <= 2000 ? 5 * 10 : 2000 - i * 5 * 10;

            ByteBuffer buffer = ByteBuffer.allocate(chunkSize);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            ((Buffer) buffer).clear();
            for (int j = 0; j < 5 - tooMuchData; j++) {
                float temperature = (float)(swTemp.get(startIndex+j));
                buffer.putFloat(temperature);
                short adc = (short)(swAdc.get(startIndex+j));
                buffer.putShort(adc);
                float slope = (float)(swSlope.get(startIndex+j));
                buffer.putFloat(slope);
            }

            byte[] b = new byte[buffer.capacity()];
            ((Buffer) buffer).rewind();
            buffer.get(b, 0, b.length);

            ByteBuffer result = connection.writeEepromCommand(offset2, b);
            result.order(ByteOrder.LITTLE_ENDIAN);
            if (result.get(2) != 1) {
                success = false;
            }

        }

        // Runs one pass. tooMuchData = 7 - 5 = 2 leaves five temperature/resistance pairs (40
        // bytes) in a 56-byte buffer, so the last 16 bytes sent are zero. Each user list needs at
        // least five entries. The pass runs after the software loop, so it lands on the 0x840
        // bytes that chunk 40 zeroed.
        for (int i = 0; i < 1; i++) {
            int offset2 = (i * 0x38) + 0x840;
            int startIndex = i * 7;

            //the final chunk holds fewer entries
            int tooMuchData = (i * 7) + 7 > 5 ? ((i * 7) + 7 - 5) : 0;

            int chunkSize = i * 7 * 8 <= 40 ? 7 * 8 : 40 - i * 7 * 8;

            ByteBuffer buffer = ByteBuffer.allocate(chunkSize);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            ((Buffer) buffer).clear();
            for (int j = 0; j < 7 - tooMuchData; j++) {
                float temperature = (float)(userTemp.get(startIndex+j));
                float resistance = (float)(userRes.get(startIndex+j));
                buffer.putFloat(temperature);
                buffer.putFloat(resistance);
            }

            byte[] b = new byte[buffer.capacity()];
            ((Buffer) buffer).rewind();
            buffer.get(b, 0, b.length);

            ByteBuffer result = connection.writeEepromCommand(offset2, b);
            result.order(ByteOrder.LITTLE_ENDIAN);
            if (result.get(2) != 1) {
                success = false;
            }

        }

        // The statics are refreshed before the header write. saveConfig therefore sends these
        // values from now on, even if the final write fails.
        if(success) {

            tablePreset = ((Short) connection.deviceProperties.get("TABLE_PRESET")).shortValue();
            tablePoints = ((Short) connection.deviceProperties.get("TABLE_POINTS")).shortValue();
            tableTemperatureUnit = ((Short) connection.deviceProperties.get("TABLE_TEMPERATURE_UNIT")).shortValue();
            tableMultiplier = ((Short) connection.deviceProperties.get("TABLE_MULTIPLIER")).shortValue();

            // Offset 0x0E = 14 is where saveConfig's block places the four table shorts, after its
            // seven leading shorts. This write updates just those 8 bytes.
            int offset2 = 0x0E;

            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            ((Buffer) buffer).clear();

            buffer.putShort(tablePreset);
            buffer.putShort(tablePoints);
            buffer.putShort(tableTemperatureUnit);
            buffer.putShort(tableMultiplier);

            byte[] b = new byte[buffer.capacity()];
            ((Buffer) buffer).rewind();
            buffer.get(b, 0, b.length);

            ByteBuffer result = connection.writeEepromCommand(offset2, b);
            result.order(ByteOrder.LITTLE_ENDIAN);
            if (result.get(2) != 1) {
                success = false;
            }
        }

        return success;
    }
}
