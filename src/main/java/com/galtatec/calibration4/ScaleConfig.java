/*
 * Moves a device's input configuration and scale range between its EEPROM and the shared
 * deviceProperties map. loadConfig reads a config block and a scale block, stores channel, input
 * type, filter level and output type as bytes, and turns the two raw scale counts into floats with
 * toScaledValue. saveConfig packs both blocks again, converting the floats back with toRawValue,
 * and writes them. saveConfig and readInputValue rely on INPUT_TYPE and the other keys being in
 * deviceProperties, as loadConfig stores them.
 */
package com.galtatec.calibration4;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ScaleConfig {

    /**
     * Fetched again from the application context at the start of each public method, so the three
     * public methods can be called in any order.
     */
    private ConnectionManager connectionManager;

    /**
     * Divides the raw count by a factor shared by each pair of types: raw 25000 gives 150.0 for
     * types 0/1, 75.0 for 2/3 and 15.0 for 4/5. Any other input type yields 0.0.
     */
    private double toScaledValue(Byte inputType, Short raw)
    {
        double scaled = 0.0d;
        switch (inputType){
            case 0: scaled = (raw / 166.66667d); break;
            case 1: scaled = (raw / 166.66667d); break;
            case 2: scaled = (raw / 333.33333d); break;
            case 3: scaled = (raw / 333.33333d); break;
            case 4: scaled = (raw / 1666.66667d); break;
            case 5: scaled = (raw / 1666.66667d); break;
        }
        return scaled;
    }

    /**
     * Inverse of toScaledValue. The offsets in the even cases cancel: type 0 with 150.0 gives 300
     * * 166.66667 - 25000 = 25000. Rounds to the nearest count. Only about ±196.6 (types 0/1),
     * ±98.3 (2/3) or ±19.66 (4/5) fits in a short.
     */
    private short toRawValue(Byte inputType, double scaled)
    {
        short raw = 0;

        switch (inputType){
            case 0: raw = (short)Math.round(((150.0d + scaled) * 166.66667d) - 25000d); break;
            case 1: raw = (short)Math.round(scaled * 166.66667d); break;
            case 2: raw = (short)Math.round(((scaled - 75.0d) * 333.33333d) + 25000d); break;
            case 3: raw = (short)Math.round(scaled * 333.33333d); break;
            case 4: raw = (short)Math.round(((15.0d + scaled) * 1666.66667d) - 25000d); break;
            case 5: raw = (short)Math.round(scaled * 1666.66667d); break;
        }
        return raw;
    }

    public void loadConfig() {

        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        //read config settings, then scaling settings
        ByteBuffer inBuffer;
        // After the first three bytes, byte 3 holds the channel, 4 the input type, 5 the filter
        // level and 9 the output type; bytes 6-8 are not read.
        inBuffer = connectionManager.readEepromCommand(0x08080038,16);
        inBuffer.order(ByteOrder.LITTLE_ENDIAN);

        inBuffer.position(3);
        connectionManager.deviceProperties.put("CHANNEL",inBuffer.get());

        byte inputType = inBuffer.get();
        connectionManager.deviceProperties.put("INPUT_TYPE",inputType);

        connectionManager.deviceProperties.put("FILTER_LEVEL",inBuffer.get());

        inBuffer.position(9);
        connectionManager.deviceProperties.put("OUTPUT_TYPE",inBuffer.get());

        // Two little-endian shorts follow offset 3, high count first and then low, the order
        // saveConfig writes them in.
        inBuffer = connectionManager.readEepromCommand(0x080800A0,8);
        inBuffer.order(ByteOrder.LITTLE_ENDIAN);

        inBuffer.position(3);
        short highRaw = inBuffer.getShort();
        short lowRaw = inBuffer.getShort();

        double low = toScaledValue((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"),lowRaw);
        double high = toScaledValue((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"),highRaw);

        connectionManager.deviceProperties.put("SCALE_LOW",(float)low);
        connectionManager.deviceProperties.put("SCALE_HIGH",(float)high);
    }

    //write the stored settings to the device; true only if both writes succeed
    public boolean saveConfig()
    {
        boolean result = true;
        byte [] bArray;
        // Only seven bytes are put into this 8-byte buffer, so its last byte keeps the zero it was
        // allocated with.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        ByteBuffer scalarBuffer = ByteBuffer.allocate(4);

        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        buffer.order(ByteOrder.LITTLE_ENDIAN);
        scalarBuffer.order(ByteOrder.LITTLE_ENDIAN);

        double scaleLow = (float)connectionManager.deviceProperties.get("SCALE_LOW");
        double scaleHigh = (float)connectionManager.deviceProperties.get("SCALE_HIGH");

        byte currentMode = (byte)((Byte)connectionManager.deviceProperties.get("INPUT_TYPE") >=4 ? 0 : 1); //input types 4 and up give mode 0, others mode 1

        byte currentInputType = (Byte)connectionManager.deviceProperties.get("INPUT_TYPE");

        buffer.clear();
        buffer.put(currentMode);

        buffer.put(currentInputType);
        byte filterLevel = (Byte)connectionManager.deviceProperties.get("FILTER_LEVEL");
        buffer.put(filterLevel);

        //zero padding
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);
        buffer.put((byte)connectionManager.deviceProperties.get("OUTPUT_TYPE"));

        bArray = new byte [buffer.capacity()];
        buffer.rewind();
        buffer.get(bArray,0,bArray.length);

        // The config block is written before the scale block, and both replies are checked only at
        // the end, so a failed first write does not stop the second.
        ByteBuffer configReply = connectionManager.writeEepromCommand(0x08,bArray);
        configReply.order(ByteOrder.LITTLE_ENDIAN);

        // Each float goes back to a count for the current input type; type 3 with 50.0 gives
        // round(16666.67) = 16667.
        short rawLow = toRawValue((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"), scaleLow);
        short rawHigh = toRawValue((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"), scaleHigh);

        scalarBuffer.clear();
        scalarBuffer.putShort(rawHigh);
        scalarBuffer.putShort(rawLow);

        bArray = new byte [scalarBuffer.capacity()];
        scalarBuffer.rewind();
        scalarBuffer.get(bArray,0,bArray.length);

        ByteBuffer scaleReply = connectionManager.writeEepromCommand(0x70,bArray);
        scaleReply.order(ByteOrder.LITTLE_ENDIAN);

        // Byte 2 of each reply must equal 0x01 for the save to count as successful.
        if (configReply.get(2) != 0x01 || scaleReply.get(2) != 0x01)
            result = false;

        return result;
    }

    //send read inputs command -- return value scaled for the input type
    public float readInputValue(){

        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        ByteBuffer receivedBuffer = connectionManager.readInputsCommand();
        // Unlike the EEPROM buffers, this reply is read big-endian: bytes 0x61 0xA8 at offsets 3-4
        // give 25000, which is 150.0 for input type 0.
        receivedBuffer.order(ByteOrder.BIG_ENDIAN);

        receivedBuffer.position(3);
        short raw = receivedBuffer.getShort();

        return (float)toScaledValue((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"),raw);
    }

}
