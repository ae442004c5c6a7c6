/*
 * Reads and writes a device's configuration through the application's ConnectionManager, keeping
 * the decoded values in its shared deviceProperties map under named keys. loadSettings reads two
 * EEPROM blocks, skips a 3-byte response header, and decodes little-endian 16-bit fields. It
 * rebuilds 32-bit values from high and low halves, divided by 100. writeSettings reverses this
 * from the map into a 32-byte and an 8-byte block. readInputValue scales a big-endian 32-bit
 * reading by a VERSION character that this class never stores, so another part of the app must set
 * it first.
 */
package com.galtatec.calibration5;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DeviceConfig {

    /**
     * Reassigned from the application context at the start of each public method rather than set
     * once in a constructor.
     */
    private ConnectionManager connectionManager;

    /**
     * Masking stops sign extension, so (short)-1 becomes 65535 instead of -1.
     */
    private static int unsignedShort(short shortVal) {
        return 0xFFFF & shortVal;
    }
    /**
     * The high half keeps its sign while the low half is added unsigned: high 1, low (short)0x86A0
     * gives 65536 + 34464 = 100000.
     */
    private static int combineShorts(short high, short low) {
        return (high << 16) + unsignedShort(low);
    }

    public void loadSettings() {

        // buffer holding the read data
        ByteBuffer byteBuffer;
        short inputType_high, inputType_low;
        short lowLimit_high, lowLimit_low;
        short cutoff_high, cutoff_low;
        short low_high, low_low;
        short high_high, high_low;

        // read settings
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        // Reads 32 bytes: ten shorts, two split 32-bit values and one int, in exactly the order
        // writeSettings puts them back.
        byteBuffer = connectionManager.readEepromCommand(0x08080028, 32);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.position(3);
        // most settings keep only their low 4 bits
        connectionManager.deviceProperties.put("MEASUREMENT", (short)(byteBuffer.getShort() & 0x0F));
        connectionManager.deviceProperties.put("METHOD", (short)(byteBuffer.getShort() & 0x0F));
        // Later only a value of exactly 1 counts as set, with the high flag weighing 2, so high 1
        // and low 0 gives INPUT_TYPE 2.
        inputType_high = (short)(byteBuffer.getShort() & 0x0F);
        inputType_low = (short)(byteBuffer.getShort() & 0x0F);
        connectionManager.deviceProperties.put("EXCITATION", (short)(byteBuffer.getShort() & 0x0F));
        connectionManager.deviceProperties.put("PULL", (short)(byteBuffer.getShort() & 0x0F));
        // Unlike its neighbours, this field keeps all 16 bits.
        connectionManager.deviceProperties.put("OUTPUT_UPDATE", byteBuffer.getShort());
        connectionManager.deviceProperties.put("SAMPLE_AVERAGE", (short)(byteBuffer.getShort() & 0x0F));
        connectionManager.deviceProperties.put("OUTPUT_TYPE", (short)(byteBuffer.getShort() & 0x0F));
        connectionManager.deviceProperties.put("UPDATE_OVERRIDE", (short)(byteBuffer.getShort() & 0x0F));
        // Raw halves are kept so combineShorts can rebuild the signed 32-bit value after both
        // reads.
        lowLimit_high = byteBuffer.getShort();
        lowLimit_low = byteBuffer.getShort();
        cutoff_high = byteBuffer.getShort();
        cutoff_low = byteBuffer.getShort();
        // Stored as an Integer, which writeSettings casts back to Integer.
        connectionManager.deviceProperties.put("DEBOUNCE", byteBuffer.getInt());

        // read LowScale, HighScale
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        // This address lies 0x20 past the first block, the same offset writeSettings uses for the
        // scale write.
        byteBuffer = connectionManager.readEepromCommand(0x08080048, 8);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.position(3);

        low_high = byteBuffer.getShort();
        low_low = byteBuffer.getShort();
        high_high = byteBuffer.getShort();
        high_low = byteBuffer.getShort();

        // Decode the high and low bits for Input Type Register
        connectionManager.deviceProperties.put("INPUT_TYPE", (short)((inputType_low == 1 ? 1 : 0) + (inputType_high == 1 ? 1 : 0) * 2));

        // Combine the two 16-bit halves and divide by 100
        connectionManager.deviceProperties.put("LOW_LIMIT", ((float)combineShorts(lowLimit_high, lowLimit_low) / 100.0f));
        // Stored as a Float: halves 0 and 2500 give 25.0f.
        connectionManager.deviceProperties.put("CUTOFF_FREQUENCY", ((float)combineShorts(cutoff_high, cutoff_low) / 100.0f));
        connectionManager.deviceProperties.put("SCALE_LOW", ((float)combineShorts(low_high, low_low) / 100.0f));
        connectionManager.deviceProperties.put("SCALE_HIGH", ((float)combineShorts(high_high, high_low) / 100.0f));

    }
    /**
     * Both writes are always sent, even when the first reports failure. True is returned only if
     * byte 2 of each response equals 1.
     */
    public boolean writeSettings() {
        ByteBuffer byteBuffer;
        byte[] bytesBuffer;
        ByteBuffer byteBufferScale;

        int lowLimit;
        int cutoffFrequency;
        int scaleLow;
        int scaleHigh;

        int highPart;
        int lowPart;

        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        // Split the input type into its high and low bits; pull is turned off unless the high bit is set
        switch ((Short)connectionManager.deviceProperties.get("INPUT_TYPE")) {
            // Inverts loadSettings' encoding, so INPUT_TYPE 1 means high 0 and low 1. Unboxing
            // throws NullPointerException if INPUT_TYPE was never stored.
            case 1 :
                connectionManager.deviceProperties.put("PULL", (short)0);
                highPart = 0;
                lowPart = 1;

                break;
            // PULL keeps its stored value only when the high bit is set, as in cases 2 and 3.
            case 2 :
                highPart = 1;
                lowPart = 0;

                break;
            case 3 :
                highPart = 1;
                lowPart = 1;

                break;
            // INPUT_TYPE 0, or any value outside 1 to 3, clears both bits and forces PULL to 0.
            default:
                connectionManager.deviceProperties.put("PULL", (short)0);
                highPart = 0;
                lowPart = 0;

                break;
        }

        // Scale the floats by 100 so that they can be written as 32-bit integers
        cutoffFrequency = (int)Math.round((Float)connectionManager.deviceProperties.get("CUTOFF_FREQUENCY") * 100.0);
        // Math.round returns a long, so 25.0f becomes 2500. A product beyond the int range keeps
        // only its low 32 bits after the cast.
        lowLimit = (int)Math.round((Float)connectionManager.deviceProperties.get("LOW_LIMIT") * 100.0);
        scaleLow = (int) Math.round((Float) connectionManager.deviceProperties.get("SCALE_LOW") * 100.0);
        scaleHigh = (int) Math.round((Float) connectionManager.deviceProperties.get("SCALE_HIGH") * 100.0);

        // Same 32-byte layout as the block read in loadSettings, but without the 3-byte header.
        byteBuffer = ByteBuffer.allocate(32);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.clear();
        // Casting Object to short unboxes a Short, so any other stored type throws
        // ClassCastException.
        byteBuffer.putShort((short)connectionManager.deviceProperties.get("MEASUREMENT"));
        byteBuffer.putShort((short)connectionManager.deviceProperties.get("METHOD"));
        byteBuffer.putShort((short)highPart);
        byteBuffer.putShort((short)lowPart);
        byteBuffer.putShort((short)connectionManager.deviceProperties.get("EXCITATION"));
        byteBuffer.putShort((short)connectionManager.deviceProperties.get("PULL"));
        byteBuffer.putShort((short)connectionManager.deviceProperties.get("OUTPUT_UPDATE"));
        byteBuffer.putShort((short)connectionManager.deviceProperties.get("SAMPLE_AVERAGE"));
        byteBuffer.putShort((short)connectionManager.deviceProperties.get("OUTPUT_TYPE"));
        byteBuffer.putShort((short)connectionManager.deviceProperties.get("UPDATE_OVERRIDE"));
        // Round trip for negatives: -1 splits into 0xFFFF and 0xFFFF, which combineShorts rebuilds
        // as -65536 + 65535 = -1.
        byteBuffer.putShort((short)(lowLimit >>> 16)); // high 16 bits first
        byteBuffer.putShort((short)(lowLimit & 0xFFFF)); // then the low 16 bits
        byteBuffer.putShort((short)(cutoffFrequency >>> 16)); // high 16 bits first
        byteBuffer.putShort((short)(cutoffFrequency & 0xFFFF)); // then the low 16 bits

        byteBuffer.putInt((Integer)connectionManager.deviceProperties.get("DEBOUNCE"));
        bytesBuffer = new byte[byteBuffer.capacity()];
        // The puts left the position at 32, so rewinding is needed before copying the whole buffer
        // out.
        byteBuffer.rewind();
        byteBuffer.get(bytesBuffer, 0, bytesBuffer.length);
        // The response replaces the request buffer, and its byte 2 is checked at the end.
        byteBuffer = connectionManager.writeEepromCommand(0, bytesBuffer);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // Holds SCALE_LOW then SCALE_HIGH, each split high half first, matching the 8 bytes
        // loadSettings reads.
        byteBufferScale = ByteBuffer.allocate(8);
        byteBufferScale.order(ByteOrder.LITTLE_ENDIAN);
        byteBufferScale.clear();

        byteBufferScale.putShort((short)(scaleLow >>> 16)); // high 16 bits first
        byteBufferScale.putShort((short)(scaleLow & 0xFFFF)); // then the low 16 bits
        byteBufferScale.putShort((short)(scaleHigh >>> 16)); // high 16 bits first
        byteBufferScale.putShort((short)(scaleHigh & 0xFFFF)); // then the low 16 bits

        bytesBuffer = new byte[byteBufferScale.capacity()];
        byteBufferScale.rewind();
        byteBufferScale.get(bytesBuffer, 0, bytesBuffer.length);
        byteBufferScale = connectionManager.writeEepromCommand(0x20, bytesBuffer);
        byteBufferScale.order(ByteOrder.LITTLE_ENDIAN);

        // both writes must report success in byte 2 of their responses
        boolean settings = ((byteBuffer.get(2) == 1));
        // get(2) is an absolute index, so it ignores the response buffer's position.
        return ((settings) && (byteBufferScale.get(2) == 1));

    }

    /**
     * Unlike the EEPROM blocks, the input is read big-endian after the same 3-byte skip.
     */
    public float readInputValue() {

        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        // read input
        int rawValue;
        float inputValue;

        // buffer holding the read data
        ByteBuffer byteBuffer;
        byteBuffer = connectionManager.readInputsCommand();
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        byteBuffer.position(3); // skip the first 3 bytes of the response

        // VERSION must be stored as a Character. Before 'C' the raw count is in thousandths,
        // otherwise in ten-thousandths, so 12345 reads as 12.345 or 1.2345.
        if((char)connectionManager.deviceProperties.get("VERSION") < 'C') {
            rawValue = byteBuffer.getInt();
            // Dividing by a double literal avoids integer division, which would drop the fraction.
            inputValue = (float)(rawValue / 1000.0);
        } else {
            rawValue = byteBuffer.getInt();
            inputValue = (float)(rawValue / 10000.0);
        }



        return inputValue;
    }
}
