/*
 * Reads and writes a device's configuration block, live input reading and calibration tables
 * through a ConnectionManager taken from the application context. Values move between
 * little-endian EEPROM layouts and entries in the shared deviceProperties map. loadConfig fills
 * the map and the four static table fields, writeConfig packs map values and those static fields
 * back into one block, and writeTables sends the software and user tables before rewriting the
 * table header. When INPUT_TYPE is 1, scale limits and live readings are kept in Celsius on the
 * device and pass through convertTemperature to or from the TEMPERATURE_UNIT in the map.
 * writeConfig unboxes map entries, so loadConfig must have filled them first; a missing entry
 * throws NullPointerException.
 */
package com.galtatec.calibration2;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class SensorConfig {
    /**
     * Reassigned at the start of every method except convertTemperature, so no method relies on an
     * earlier call having set it.
     */
    private ConnectionManager connection;
    /**
     * These four statics are shared by all instances, and writeConfig takes the table header from
     * them rather than from the map. Until loadConfig or a fully acknowledged writeTables replaces
     * them, these initial values are what gets written.
     */
    private static short 	tablePreset = 9;
    private static short 	tablePoints = 5;
    private static short 	tableTemperatureUnit = 0;
    private static short 	tableMultiplier = 1;


    /**
     * Unit codes are 0 Celsius, 1 Fahrenheit and 2 Kelvin, as the case comments show. Equal or
     * unknown codes return the input unchanged. Example: 100 from 0 to 1 gives 1.8*100+32 = 212,
     * and 212 from 1 to 2 gives 671.67*0.5556 = 373.15.
     */
    public double convertTemperature (double number, int fromUnit, int toUnit){
        //FROM => TO
        switch (fromUnit) {
            case 0 : //Celsius =>
                switch (toUnit) {
                    case 1 : number = 1.8*number+32; break;  // Celsius to Fahrenheit
                    case 2 : number = 273.15+number; break;		// Celsius to Kelvin
                };
                break;
            case 1 : //Fahrenheit =>
                switch (toUnit) {
                    case 0 : number = (number-32)*0.5555555555555556; break;  // Fahrenheit to Celsius
                    case 2 : number = (number+459.67)*0.5555555555555556;   // Fahrenheit to Kelvin
                };
                break;
            case 2 : //Kelvin =>
                switch (toUnit) {
                    case 0 : number = number-273.15; break;  		// Kelvin to Celsius
                    case 1 : number = number*1.8-459.67;   // Kelvin to Fahrenheit
                };
                break;

        };
        return number;
    }


    public void loadConfig(){
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        final int address = 0x08080020;
        // The reply is read from offset 3, so it must hold the three header bytes plus at least 30
        // data bytes.
        final int length = 32; //scaling (4)*2 + everything else (2)*11 = 30
        float scale1;
        float scale2;

        ByteBuffer buffer = connection.readEepromCommand(address, length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.position(3);  //skip the bus header

        // Each short is masked to its low four bits, so every stored value is a Short from 0 to
        // 15; later (Short) casts depend on that type.
        connection.deviceProperties.put("CHANNEL", (short)(buffer.getShort()&0xF));
        connection.deviceProperties.put("BREAK_DIRECTION", (short)(buffer.getShort()&0xF));
        connection.deviceProperties.put("INPUT_TYPE", (short)(buffer.getShort()&0xF));
        connection.deviceProperties.put("FILTER_LEVEL", (short)(buffer.getShort()&0xF));
        connection.deviceProperties.put("OUTPUT_TYPE", (short)(buffer.getShort()&0xF));
        connection.deviceProperties.put("TEMPERATURE_UNIT", (short)(buffer.getShort()&0xF));
        connection.deviceProperties.put("ADC_GAIN", (short)(buffer.getShort()&0xF));
        connection.deviceProperties.put("TABLE_PRESET", (short)(buffer.getShort()&0xF));
        connection.deviceProperties.put("TABLE_POINTS", (short)(buffer.getShort()&0xF));
        connection.deviceProperties.put("TABLE_TEMPERATURE_UNIT", (short)(buffer.getShort()&0xF));
        connection.deviceProperties.put("TABLE_MULTIPLIER", (short)(buffer.getShort()&0xF));

        // These absolute reads leave the position alone. Offset 25 is 3 header bytes plus 11
        // shorts of 2 bytes, so the reply needs at least 33 bytes.
        scale1 = buffer.getFloat(25);
        scale2 = buffer.getFloat(29);
        // For INPUT_TYPE 1 the scale limits are stored in Celsius and are shown in the configured
        // unit; writeConfig converts them back.
        if (((Short)connection.deviceProperties.get("INPUT_TYPE")==1)){
            scale1 = (float) convertTemperature((double)scale1, 0, (Short)connection.deviceProperties.get("TEMPERATURE_UNIT"));
            scale2 = (float) convertTemperature((double)scale2, 0, (Short)connection.deviceProperties.get("TEMPERATURE_UNIT"));
        }

        connection.deviceProperties.put("SCALE_LOW", scale1);
        connection.deviceProperties.put("SCALE_HIGH", scale2);

        // Any non-null DEMO_MODE value forces preset 4 after the device read, and the copy below
        // carries it into tablePreset.
        if(connection.deviceProperties.get("DEMO_MODE") != null)
            connection.deviceProperties.put("TABLE_PRESET", (short)4);

        // The statics are refreshed here because writeConfig writes these fields from them, not
        // from the map.
        tablePreset         = (Short) connection.deviceProperties.get("TABLE_PRESET");
        tablePoints         = (Short)connection.deviceProperties.get("TABLE_POINTS");
        tableTemperatureUnit= (Short)connection.deviceProperties.get("TABLE_TEMPERATURE_UNIT");
        tableMultiplier     = (Short)connection.deviceProperties.get("TABLE_MULTIPLIER");

        return;
    }

    /**
     * Needs every key set by loadConfig, with SCALE_LOW and SCALE_HIGH held as Float, since
     * (float) on an Object unboxes only a Float. Returns true only when byte 2 of the reply equals
     * 1.
     */
    public boolean writeConfig(){
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        final int length = 32; //scaling (4)*2 + everything else (2)*11 = 30
        boolean returned = false;
        double scaleLow;
        double scaleHigh;

        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        scaleLow = (float)connection.deviceProperties.get("SCALE_LOW");
        scaleHigh = (float)connection.deviceProperties.get("SCALE_HIGH");

        // Undoes the conversion made in loadConfig, so the device always receives Celsius limits.
        if ((Short)connection.deviceProperties.get("INPUT_TYPE")==1){
            scaleLow = (float) convertTemperature(scaleLow, (Short)connection.deviceProperties.get("TEMPERATURE_UNIT"), 0);
            scaleHigh = (float) convertTemperature(scaleHigh, (Short)connection.deviceProperties.get("TEMPERATURE_UNIT"), 0);
        }

        // The first slot, where loadConfig reads CHANNEL, gets 1 only when INPUT_TYPE is 0 and 0
        // otherwise; CHANNEL from the map is never written.
        short writeEnable = (Short)connection.deviceProperties.get("INPUT_TYPE") == 0 ? (short)1 : 0;

        buffer.clear();
        buffer.putShort(writeEnable);
        buffer.putShort((Short)connection.deviceProperties.get("BREAK_DIRECTION"));
        buffer.putShort((Short)connection.deviceProperties.get("INPUT_TYPE"));
        buffer.putShort((Short)connection.deviceProperties.get("FILTER_LEVEL"));
        buffer.putShort((Short)connection.deviceProperties.get("OUTPUT_TYPE"));
        buffer.putShort((Short)connection.deviceProperties.get("TEMPERATURE_UNIT"));
        buffer.putShort((Short)connection.deviceProperties.get("ADC_GAIN"));
        buffer.putShort(tablePreset);
        buffer.putShort(tablePoints);
        buffer.putShort(tableTemperatureUnit);
        buffer.putShort(tableMultiplier);
        // Eleven shorts take 22 bytes and the two floats 8, for 30 bytes, so the last two of the
        // 32 stay zero.
        buffer.putFloat((float)scaleLow);
        buffer.putFloat((float)scaleHigh);

        byte[] dest = new byte[buffer.capacity()];
        // Rewind puts the position back to 0 so the copy takes all 32 bytes, trailing zeros
        // included.
        buffer.rewind();
        buffer.get(dest, 0, dest.length);

        // The block is written from address 0, so the four table shorts sit at offset 14, where
        // writeTables rewrites them.
        buffer = connection.writeEepromCommand(0, dest);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        returned = buffer.get(2)==1 ? true:false;

        return returned;
    }

    /*
    *   Reads the Live Input buffer to the sensor value.  All calculations
    *   are assumed to be done on the device so just return the temperature.
    */
    public float readTemperature(){
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();


        ByteBuffer buffer = connection.readInputsCommand();
        // Live input is big-endian, unlike the little-endian EEPROM replies.
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.position(3); //skip the bus header
        // The raw int is in thousandths: 23456 becomes 23.456.
        float  temp =   buffer.getInt();
        temp /= 1000.0;

        // The clamp comes before conversion, so the -150 floor is in Celsius. For example,
        // -160.000 becomes -150 and then -238 when TEMPERATURE_UNIT is 1.
        if ((Short)connection.deviceProperties.get("INPUT_TYPE")==1){
            temp = temp < -150 ? -150 : temp;
            temp = (float) convertTemperature(temp, 0, (Short)connection.deviceProperties.get("TEMPERATURE_UNIT"));
        }else
            temp = temp < 0 ? 0 : temp;

        return temp;
    }

    /*
     *	Reads the user RTD table into the application
     */
    public void loadTable(){
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        List<Float> temperatures = new ArrayList<Float>();
        List<Float> resistances = new ArrayList<Float>();
        List<Float> tableUserTemperatures = new ArrayList<Float>();
        List<Float> tableUserResistances = new ArrayList<Float>();

        // Demo mode stores five zero pairs without contacting the device.
        if(connection.deviceProperties.get("DEMO_MODE") != null){
            for (int i = 0; i < 5; i++){
                tableUserTemperatures.add(0f);
                tableUserResistances.add(0f);
            }
            connection.deviceProperties.put("TABLE_USER_TEMPERATURE", tableUserTemperatures);
            connection.deviceProperties.put("TABLE_USER_RESISTANCE", tableUserResistances);
            return;
        }

        // Each 56-byte read holds seven (temperature, resistance) float pairs. On the last pass (i
        // = 7) startIndex becomes 56 and skipCount 6, so only one pair is read, 7*7 + 1 = 50
        // pairs in all.
        int block = 56;
        for (int i = 0; i < 8; i++){
            // i*56 reaches at most 392, so every read is 56 bytes.
            int length = i*block<=400 ? block:400-i*block;
            // This reduces to 0x890 + 56*i, which gives consecutive 56-byte blocks.
            int address = i*block - 0x08080000 + 0x08080890;
            int startIndex = i*7;
            int skipCount = 0;
            if(startIndex+7>50) {
                startIndex += 7;
                skipCount = startIndex - 50;
            }

            // A full block needs a reply of 3 header bytes plus 56 data bytes.
            ByteBuffer buffer = connection.readEepromCommand(address, length);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.position(3);

                for (int j=0; j<7 - skipCount; j++){
                    temperatures.add(buffer.getFloat());
                    resistances.add(buffer.getFloat());
                }
        }

        float tablePointCount = (Short)connection.deviceProperties.get("TABLE_POINTS");
        // Spreads five picks evenly across the first TABLE_POINTS entries. With 5 points the step
        // is 1 and picks indexes 0 to 4; with 9 points the step is 2 and picks 0, 2, 4, 6, 8.
        float stepSize = (tablePointCount-1.0f)/4;
        // a multiplier of 0 means the stored resistances are scaled by 1000
        boolean divideResistance = (Short)connection.deviceProperties.get("TABLE_MULTIPLIER")==0;
        double roundError = 0.5;

        // For any point count of 1 or more, k*stepSize is at most count-1, which is below
        // count-0.5, so five pairs are kept. A count of 0 or less keeps none. Example: with 7
        // points the step is 1.5, giving 0, 1.5, 3, 4.5, 6.
        for (int k=0; k<5 && k*stepSize<tablePointCount-roundError; k++){
            float i = k*stepSize;
            // The cast truncates, so 1.5 and 4.5 pick indexes 1 and 4.
            float temperature = temperatures.get((int)i);
            // Example with multiplier 0: a stored 100000 becomes 100.0.
            float resistance = resistances.get((int)i);
            if (divideResistance)
                resistance = (float) (resistance / 1000.0);
            tableUserTemperatures.add(temperature);
            tableUserResistances.add(resistance);
        }
        // Replaces the map lists that writeTables later sends back.
        connection.deviceProperties.put("TABLE_USER_TEMPERATURE",tableUserTemperatures);
        connection.deviceProperties.put("TABLE_USER_RESISTANCE",tableUserResistances);
        return;
    }

    /**
     * Reads the TABLE_SOFTWARE_* and TABLE_USER_* lists from the map with unchecked casts, and
     * returns true only if every write is acknowledged with byte 2 equal to 1.
     */
    public boolean writeTables(){
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        boolean returned = true;
        boolean results;

        List<Float> tableUserTemperatures = (List<Float>) connection.deviceProperties.get("TABLE_USER_TEMPERATURE");
        List<Float> tableUserResistances = (List<Float>) connection.deviceProperties.get("TABLE_USER_RESISTANCE");
        List<Float> tableSoftwareTemperatures = (List<Float>)connection.deviceProperties.get("TABLE_SOFTWARE_TEMPERATURE");
        List<Short> tableSoftwareAdc = (List<Short>) connection.deviceProperties.get("TABLE_SOFTWARE_ADC");
        List<Float> tableSoftwareSlope = (List<Float>)connection.deviceProperties.get("TABLE_SOFTWARE_SLOPE");


        ByteBuffer buffer;
        ByteBuffer bufferWrite;
        byte[] dest;
        int length = 50;
        int block = 5;
        // There are 41 writes of 50 bytes at 160 + i*50, with five 10-byte entries (float, short,
        // float) each. The software lists must hold at least 200 entries. The last pass (i = 40,
        // address 2160) has skipCount 5 and sends 50 zero bytes.
        for (int i = 0; i <  41; i++){
            int address = i*length + 160;
            int startIndex = i*block;
            int skipCount = 0;
            if((startIndex+block) > 200) {
                skipCount = startIndex + block - 200;
            }

            // i*50 never exceeds 2000 for i up to 40, so every buffer is 50 bytes.
            bufferWrite = ByteBuffer.allocate(i*length <= 2000 ? length:2000-i*length);
            bufferWrite.order(ByteOrder.LITTLE_ENDIAN);
            bufferWrite.clear();

            for (int j=0; j<block-skipCount; j++){

                float temperature = tableSoftwareTemperatures.get(startIndex+j);
                // Each entry is 4 + 2 + 4 = 10 bytes, so five entries fill the 50-byte buffer.
                short adc = tableSoftwareAdc.get(startIndex+j);
                float slope = tableSoftwareSlope.get(startIndex+j);


                bufferWrite.putFloat(temperature);
                bufferWrite.putShort(adc);
                bufferWrite.putFloat(slope);

            }


            dest = new byte[bufferWrite.capacity()];
            bufferWrite.rewind();
            bufferWrite.get(dest, 0, dest.length);

            buffer = connection.writeEepromCommand(address, dest);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            results = buffer.get(2)==1 ? true:false;
            // Once any write fails the result stays false, but the remaining writes are still
            // sent.
            returned = results &= returned;
        }

        length = 56;
        block = 7;
        // There is one 56-byte write at 2160, after the zero fill above. skipCount 2 leaves five
        // pairs, 40 bytes, with the last 16 bytes zero. Both user lists need at least five
        // entries.
        for (int i = 0; i < 1; i++){
            int address = i*length + 2160;
            int startIndex = i*block;
            int skipCount = 0;
            if((startIndex+block) > (5)) {
                skipCount = startIndex + block - 5;
            }

            // With i fixed at 0 the buffer is always 56 bytes.
            bufferWrite = ByteBuffer.allocate(i*length <= 40 ?length:40-i*length);
            bufferWrite.order(ByteOrder.LITTLE_ENDIAN);
            bufferWrite.clear();

            for (int j=0; j<block-skipCount; j++){
                float temp = (float) tableUserTemperatures.get(startIndex+j);
                float resistance = (float) tableUserResistances.get(startIndex+j);

                bufferWrite.putFloat(temp);
                bufferWrite.putFloat(resistance);

            }

            dest = new byte[bufferWrite.capacity()];
            bufferWrite.rewind();
            bufferWrite.get(dest, 0, dest.length);

            buffer = connection.writeEepromCommand(address, dest);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            results = buffer.get(2)==1 ? true:false;
            returned = results &= returned;
        }
        // The header is rewritten only after every table write succeeded. Otherwise the statics
        // keep their old values, and writeConfig keeps writing them.
        if (returned){
            tablePreset          = (Short) connection.deviceProperties.get("TABLE_PRESET");
            tablePoints          = (Short) connection.deviceProperties.get("TABLE_POINTS");
            tableTemperatureUnit = (Short) connection.deviceProperties.get("TABLE_TEMPERATURE_UNIT");
            tableMultiplier      = (Short) connection.deviceProperties.get("TABLE_MULTIPLIER");

            bufferWrite = ByteBuffer.allocate(8);
            bufferWrite.order(ByteOrder.LITTLE_ENDIAN);
            bufferWrite.clear();

            bufferWrite.putShort(tablePreset);
            bufferWrite.putShort(tablePoints);
            bufferWrite.putShort(tableTemperatureUnit);
            bufferWrite.putShort(tableMultiplier);

            dest = new byte[bufferWrite.capacity()];
            bufferWrite.rewind();
            bufferWrite.get(dest, 0, dest.length);

            // Address 14 is the table header's offset in the block writeConfig writes from address
            // 0, so only those four shorts change.
            buffer = connection.writeEepromCommand(14, dest);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            results = buffer.get(2)==1 ? true:false;
            returned = results &= returned;
        }

        return returned;

    }
}
