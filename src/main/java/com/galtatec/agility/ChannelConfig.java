/*
 * Converts one input channel's configuration between the device's EEPROM bytes and
 * engineering-unit values kept in the shared ConnectionManager's deviceProperties map.
 * loadSettings reads two EEPROM blocks and fills CHANNEL, INPUT_TYPE, FILTER_LEVEL, OUTPUT_TYPE,
 * SCALE_LOW and SCALE_HIGH. saveSettings packs those same properties back into two EEPROM writes.
 * readScaledInput converts a live raw sample with the stored INPUT_TYPE. The INPUT_TYPE property
 * must therefore be present, for example after loadSettings, before saving or reading input. The
 * two private converters are inverses per input type.
 */
package com.galtatec.agility;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/* Utility class for input channel configuration.
 */
public class ChannelConfig {

    /**
     * Re-fetched from the application context at the start of every public method, so it is never
     * used before being set.
     */
    private ConnectionManager connection;

    /* Translate raw scaling to engineering units.*/
    private double convertRawToScaled(Byte inputType, Short raw){
        // Input types outside 0..6 fall through the switch and yield 0.0.
        double result = 0.0; //default for unknown input types
        switch (inputType){
            case 0:
                // Algebraically this is raw/1250, since the -25000/1250 and +20 cancel. For
                // example, raw 25000 gives 20.0.
                result = (((double) raw) - 25000.0) / 1250.0 + 20.0;
                break;
            case 1:
                result = ((double) raw) / 1250.0;
                break;
            case 2:
                // Example for type 2: raw 15625 gives 15625/1562.5 + 4 = 14.0.
                result = ((double) raw) / 1562.5 + 4.0;
                break;
            case 3:
                result = ((double) raw) / 2238.137869;
                break;
            case 4:
                result = ((double) raw) / 25000.0;
                break;
            case 5:
                result = ((double) raw / 50.0);
                break;
            case 6:
                result = ((double) raw / 50.0);
                break;
        }
        return result;
    }

    /* Translate scaled engineering units to raw scaling.*/
    private short convertScaledToRaw(Byte inputType, double scaled){
        // Unknown input types return raw 0.
        short raw = 0;
        switch (inputType) {
            case 0:
                // Math.round returns a long, and the short cast keeps only its low 16 bits. Scaled
                // values must map inside -32768..32767 or they wrap. This case reduces to
                // scaled*1250, the inverse of case 0.
                raw = (short)Math.round((scaled + 20.0) * 1250 + (-25000.0));
                break;
            case 1:
                raw = (short)Math.round(scaled * 1250.0);
                break;
            case 2:
                // Inverse of case 2: scaled 14.0 gives (14-4)*1562.5 = 15625.
                raw = (short)Math.round((scaled - 4.0) * 1562.5);
                break;
            case 3:
                raw = (short)Math.round(scaled * (2238.137869));
                break;
            case 4:
                // Reduces to scaled*25000, the inverse of the raw/25000 read conversion.
                raw = (short)Math.round((scaled + 1.0) * 25000 + (-25000.0));
                break;
            case 5:
                // Reduces to scaled*50, matching the raw/50 read conversion.
                raw = (short)Math.round((scaled + 500.0) * 50 + (-25000.0));
                break;
            case 6:
                raw = (short)Math.round(scaled * 50.0);
                break;
        }
        return raw;
    }

    /* Read basic channel settings (channel, input type, filter, output type, scale)
     * from EEPROM and store them in the connection's device properties. */
    public void loadSettings(){
        connection = (ConnectionManager)
                ActivityMain
                    .getAppContext()
                    .getApplicationContext();
        // Reply bytes 0..2 are headers, so payload fields start at position 3. Multi-byte fields
        // are little-endian.
        ByteBuffer channelBuffer = connection.readEepromCommand(0x08080038,0x10);
        channelBuffer.order(ByteOrder.LITTLE_ENDIAN);
        channelBuffer.position(3);                              //skip headers

        connection.deviceProperties.put(
                "CHANNEL",
                channelBuffer.get());
        byte inputTypeRaw = channelBuffer.get();
        // When CHANNEL is 1, the stored input type is shifted by 5 so both groups share one number
        // range. For example, raw type 1 on channel 1 becomes 6. saveSettings reverses this shift.
        if(((Byte) connection.deviceProperties.get("CHANNEL")).byteValue() == 1){ //Input type offset
            connection.deviceProperties.put(
                    "INPUT_TYPE",
                    (byte)(inputTypeRaw + 5));
        } else {
            connection.deviceProperties.put(
                    "INPUT_TYPE",
                    inputTypeRaw);
        }
        connection.deviceProperties.put(
                "FILTER_LEVEL",
                channelBuffer.get());
        // Bytes 6..8 of the reply are skipped, and byte 9 holds the output type.
        channelBuffer.position(9);                              //skip to byte 9
        connection.deviceProperties.put(
                "OUTPUT_TYPE",
                channelBuffer.get());

        ByteBuffer scaleBuffer = connection.readEepromCommand(0x080800A0,0x8);
        scaleBuffer.order(ByteOrder.LITTLE_ENDIAN);
        scaleBuffer.position(3); //skip headers
        // High scale comes before low in this block, the same order saveSettings writes.
        short highRaw = scaleBuffer.getShort();
        short lowRaw = scaleBuffer.getShort();
        // Scale conversion depends on INPUT_TYPE, so it must run after INPUT_TYPE is stored above.
        double scaleLow = convertRawToScaled(
                (Byte)connection.deviceProperties.get("INPUT_TYPE"),
                lowRaw);
        double scaleHigh = convertRawToScaled(
                (Byte)connection.deviceProperties.get("INPUT_TYPE"),
                highRaw);
        connection.deviceProperties.put("SCALE_LOW",
                (float)scaleLow);
        connection.deviceProperties.put("SCALE_HIGH",
                (float)scaleHigh);
    }


    /* Write channel settings and scale to EEPROM; true if both writes succeed. */
    public boolean saveSettings(){
        boolean result = true;
        connection = (ConnectionManager)
                ActivityMain
                        .getAppContext()
                        .getApplicationContext();

        ByteBuffer settingsBytesBuffer = ByteBuffer.allocate(8);
        ByteBuffer scaleBytesBuffer = ByteBuffer.allocate(4);

        settingsBytesBuffer.order(ByteOrder.LITTLE_ENDIAN);
        scaleBytesBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // Reads the Float values that loadSettings stored, widened back to double.
        double scaleLow = (float) connection.deviceProperties.get("SCALE_LOW");
        double scaleHigh = (float) connection.deviceProperties.get("SCALE_HIGH");


        // Types 5 and above set the group flag to 1. For example, type 6 gives flag 1, then 6-5 =
        // 1 as the in-group number.
        byte inputTypeFlag = (byte)(((byte)connection.deviceProperties.get("INPUT_TYPE")) >= 5 ? 1 : 0);
        int inputTypeValue = (byte)connection.deviceProperties.get("INPUT_TYPE");

        settingsBytesBuffer.clear();
        settingsBytesBuffer.put(inputTypeFlag);       // byte 0 - input group: 1 for input types 5 and up, else 0
        if(inputTypeFlag == 1){
            inputTypeValue -= 5;
            inputTypeValue = (byte)inputTypeValue;
        }
        settingsBytesBuffer.put((byte)inputTypeValue);   // byte 1 - input type number within the group
        settingsBytesBuffer.put((byte)connection.deviceProperties.get("FILTER_LEVEL"));  // byte 2 - filter level
        // The buffer holds 8 bytes, and byte 7 is never written, so it stays zero from allocation.
        settingsBytesBuffer.put((byte)0);                   // byte 3 - unused
        settingsBytesBuffer.put((byte)0);                   // byte 4 - unused
        settingsBytesBuffer.put((byte)0);                   // byte 5 - unused
        settingsBytesBuffer.put((byte)connection.deviceProperties.get("OUTPUT_TYPE"));   // byte 6 - output type

        byte[] settingsBytes = new byte[settingsBytesBuffer.capacity()];
        // After the puts the position is 7. Without rewinding, the bulk get of 8 bytes would
        // underflow.
        settingsBytesBuffer.rewind();
        settingsBytesBuffer.get(settingsBytes, 0, settingsBytes.length);

        ByteBuffer settingsReply = connection.writeEepromCommand(0x08,settingsBytes);
        settingsReply.order(ByteOrder.LITTLE_ENDIAN);

        // Convert high/low scale from engineering units for writing to EEPROM
        short lowRaw = convertScaledToRaw((byte)connection.deviceProperties.get("INPUT_TYPE"),scaleLow);
        short highRaw = convertScaledToRaw((byte)connection.deviceProperties.get("INPUT_TYPE"),scaleHigh);
        scaleBytesBuffer.clear();
        scaleBytesBuffer.putShort(highRaw);         // bytes 0,1 - high scale
        scaleBytesBuffer.putShort(lowRaw);          // bytes 2,3 - low scale

        byte[] scaleBytes = new byte[scaleBytesBuffer.capacity()];
        // Position is 4 after the two shorts, so rewinding is needed before copying all four
        // bytes.
        scaleBytesBuffer.rewind();
        scaleBytesBuffer.get(scaleBytes, 0, scaleBytes.length);

        ByteBuffer scaleReply = connection.writeEepromCommand(0x70,scaleBytes);
        scaleReply.order(ByteOrder.LITTLE_ENDIAN);

        // A reply byte 2 equal to 1 is treated as success. Both writes are always attempted, and
        // either failing makes the result false.
        if(
                (settingsReply.get(2) != 1) || (scaleReply.get(2) != 1)) {
            result = false;
        }

        return result;

    }

    /**
     * Returns the current input in engineering units using the stored INPUT_TYPE. That property
     * must already be in deviceProperties.
     */
    public float readScaledInput(){
        connection = (ConnectionManager)
                            ActivityMain
                                    .getAppContext()
                                    .getApplicationContext();
        ByteBuffer buffer = connection.readInputsCommand();
        // Unlike the EEPROM replies, the input sample is decoded big-endian.
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.position(3);     // skip headers

        // The first two payload bytes after the 3 header bytes form the raw sample.
        short raw = buffer.getShort();
        double converted = convertRawToScaled(
                (byte) connection.deviceProperties.get("INPUT_TYPE"),
                raw);
        return (float)converted;
    }
}
