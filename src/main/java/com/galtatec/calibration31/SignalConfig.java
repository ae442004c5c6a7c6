package com.galtatec.calibration31;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
 * Class to read and write configuration items to the EEPROM.
 */
public class SignalConfig {

    /**
     * Reassigned at the start of every public method, so none of them depends on another having
     * run first.
     */
    private ConnectionManager connectionManager;

    //Convert raw value from the modules EEPROM to the real value for configurable items.
    private double rawToValue(Byte inputType, Short tempValue) {
        // Input types 0 and 1 divide by 166.66667, 2 and 3 by 333.33333, and 4 and 5 by
        // 1666.66667. Any other type yields 0. Example: type 1 with raw 16667 gives 100.0. A null
        // inputType throws when the switch unboxes it.
        double newValue = 0;
        switch(inputType) {
            case 0:
                newValue = tempValue/166.66667;
                break;
            case 1:
                newValue = tempValue/166.66667;
                break;
            case 2:
                newValue = tempValue/333.33333;
                break;
            case 3:
                newValue = tempValue/333.33333;
                break;
            case 4:
                newValue = tempValue/1666.66667;
                break;
            case 5:
                newValue = tempValue/1666.66667;
                break;
        }
        return newValue;
    }

    /**
     * The result is rounded before the (short) cast. Past the short range it wraps instead of
     * clamping: type 1 at 200.0 gives 33333, which is stored as -32203. Unlisted types return 0.
     */
    private short valueToRaw(Byte inputType, double newValue) {
        short tempValue = 0;
        switch(inputType) {
            case 0:
                // 150 × 166.66667 is 25000.0005, so the offset terms nearly cancel. 0.0 maps to
                // raw 0 and 100.0 to 16667, the same counts type 1 gives.
                tempValue = (short) Math.round((newValue + 150) * 166.66667 - 25000);
                break;
            case 1:
                tempValue = (short) Math.round(newValue * 166.66667);
                break;
            case 2:
                // 75 × 333.33333 is 24999.99975, so the offsets nearly cancel here too. 75.0 maps
                // to 25000 and 0.0 to 0.
                tempValue = (short) Math.round((newValue - 75) * 333.33333 + 25000);
                break;
            case 3:
                tempValue = (short) Math.round(newValue * 333.33333);
                break;
            case 4:
                // 15 × 1666.66667 is 25000.00005, so -15.0 maps to -25000 and 0.0 to 0.
                tempValue = (short) Math.round((newValue + 15) * 1666.66667 - 25000);
                break;
            case 5:
                tempValue = (short) Math.round(newValue * 1666.66667);
                break;
        }
        return tempValue;
    }

    //Read all the configurable items from the EEPROM.
    public void loadConfig() {
        int value;
        double tempLow;
        double tempHigh;
        short tempShort;
        short tempShortLow;
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        //Read eeprom block with configuration bits.
        ByteBuffer block = connectionManager.readEepromCommand((8<<24) + (8<<16) + 0x38 , 16);
        block.order(ByteOrder.LITTLE_ENDIAN);
        // Data starts at offset 3. The offsets line up with the 12-byte layout sendConfig builds,
        // shifted by 3: input type at 4, filter level at 5, output types at 11 to 14.
        block.position(3);
        //Store the current channel
        connectionManager.deviceProperties.put("CHANNEL", block.get());
        //Get the channel 1 input type.
        value = block.get();
        // INPUT_TYPE must be stored before the scaling reads below, because rawToValue looks it up
        // again.
        connectionManager.deviceProperties.put("INPUT_TYPE", (byte) value);
        //Get the filter level setting.
        value = block.get();
        connectionManager.deviceProperties.put("FILTER_LEVEL", (byte) value);
        //Get configuration bits for input and output for channels 1 and  2.
        block.position(11);
        value = block.get();
        connectionManager.deviceProperties.put("IOUT_TYPE_CH1", (byte) value);
        value = block.get();
        connectionManager.deviceProperties.put("VOUT_TYPE_CH1", (byte) value);
        value = block.get();
        connectionManager.deviceProperties.put("IOUT_TYPE_CH2", (byte) value);
        value = block.get();
        connectionManager.deviceProperties.put("VOUT_TYPE_CH2", (byte) value);

        //Read the next block with channel 1 scaling info.
        block = connectionManager.readEepromCommand((8<<24) + (8<<16) + 0xA0 , 24);
        block.order(ByteOrder.LITTLE_ENDIAN);
        // Layout from offset 3: high raw input (short), low raw input (short), then four ints for
        // current-output high and low and voltage-output high and low. The last int ends at offset
        // 23 of the 24 bytes read.
        block.position(3);
        //Get the raw high and low input scale settings.
        tempShort = block.getShort();
        tempShortLow = block.getShort();
        // The two shorts already leave the position at 7, so this call only pins it.
        block.position(7);
        //Get the low and high output scale settings for channel 1.
        tempHigh = block.getInt();
        tempLow = block.getInt();
        // Output scales are held in units of 1/2000: raw 8000 reads back as 4.0, and sendConfig
        // multiplies by 2000 again.
        connectionManager.deviceProperties.put("SCALE_IOUT_LOW", (float) (tempLow / 2000f));
        connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", (float) (tempHigh / 2000f));
        tempHigh = block.getInt();
        tempLow = block.getInt();
        connectionManager.deviceProperties.put("SCALE_VOUT_LOW", (float) (tempLow / 2000f));
        connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", (float) (tempHigh / 2000f));

        //Get channel 1 input scaling.
        tempHigh = rawToValue(
                (Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), tempShort);
        tempLow = rawToValue(
                (Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), tempShortLow);
        // Values are stored as Float. sendConfig unboxes them with (float), which throws on any
        // other boxed type.
        connectionManager.deviceProperties.put("SCALE_LOW", (float) tempLow);
        connectionManager.deviceProperties.put("SCALE_HIGH", (float) tempHigh);
        //Read the next block with scaling info for channel two
        block = connectionManager.readEepromCommand((8<<24) + (8<<16) + 0xC8, 24);
        block.order(ByteOrder.LITTLE_ENDIAN);
        //Get channel 2 input scaling.
        block.position(3);
        tempShort = block.getShort();
        // Channel 2 is converted with the same INPUT_TYPE as channel 1.
        tempHigh = rawToValue(
                (Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), tempShort);
        tempShort = block.getShort();
        tempLow = rawToValue(
                (Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), tempShort);
        connectionManager.deviceProperties.put("SCALE_LOW2", (float) tempLow);
        connectionManager.deviceProperties.put("SCALE_HIGH2", (float) tempHigh);
        //Get the low and high output scale settings for channel 2.
        block.position(7);
        tempHigh = block.getInt();
        tempLow = block.getInt();
        connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", (float) (tempLow / 2000f));
        connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", (float) (tempHigh / 2000f));
        tempHigh = block.getInt();
        tempLow = block.getInt();
        connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", (float) (tempLow / 2000f));
        connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", (float) (tempHigh / 2000f));
    }

    public void writeBlock(int block, int data) {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        connectionManager.setOutputForCalCommand(block, data);
    }

    /*
     * Send config to module. Returns true only if all three writes are acknowledged.
     */
    public boolean sendConfig() {
        // All three writes are sent even if an earlier one is refused. The replies are checked
        // only at the end.
        boolean isOk = false;
        short tempLow;
        short tempHigh;
        short tempLow2;
        short tempHigh2;
        int tempIntLow;
        int tempIntHigh;
        int tempIntLow2;
        int tempIntHigh2;
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        // 12 bytes hold the flag, input type, filter level, five zeros and four output types. 20
        // bytes hold two shorts plus four ints, so both buffers are filled exactly.
        ByteBuffer bufferByte = ByteBuffer.allocate(12);
        ByteBuffer bufferInt = ByteBuffer.allocate(20);
        ByteBuffer filterBuffer = ByteBuffer.allocate(10);
        bufferByte.order(ByteOrder.LITTLE_ENDIAN);
        bufferInt.order(ByteOrder.LITTLE_ENDIAN);
        filterBuffer.order(ByteOrder.LITTLE_ENDIAN);

        //Get the new input scaling values for both channels.
        double tempFloatLow = (float) connectionManager.deviceProperties.get("SCALE_LOW");
        double tempFloatHigh = (float) connectionManager.deviceProperties.get("SCALE_HIGH");
        double tempFloatLow2 = (float) connectionManager.deviceProperties.get("SCALE_LOW2");
        double tempFloatHigh2 = (float) connectionManager.deviceProperties.get("SCALE_HIGH2");
        //Get channel 1 output types and scaling values.
        byte ioutType1 = (byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
        byte voutType1 = (byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH1");
        double tempIoutLow = (float) connectionManager.deviceProperties.get("SCALE_IOUT_LOW");
        double tempIoutHigh = (float) connectionManager.deviceProperties.get("SCALE_IOUT_HIGH");
        double tempFloatLow3 = (float) connectionManager.deviceProperties.get("SCALE_VOUT_LOW");
        double tempFloatHigh3 = (float) connectionManager.deviceProperties.get("SCALE_VOUT_HIGH");
        //Get channel 2 output types and scaling values.
        byte ioutType2 = (byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
        byte voutType2 = (byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH2");
        double tempIoutLow2 = (float) connectionManager.deviceProperties.get("SCALE_IOUT_LOW2");
        double tempIoutHigh2 = (float) connectionManager.deviceProperties.get("SCALE_IOUT_HIGH2");
        double tempFloatLow4 = (float) connectionManager.deviceProperties.get("SCALE_VOUT_LOW2");
        double tempFloatHigh4 = (float) connectionManager.deviceProperties.get("SCALE_VOUT_HIGH2");

        //Channel flag is set for input types below 4.
        byte channelFlag = (byte) ((byte) connectionManager.deviceProperties.get("INPUT_TYPE") < 4 ? 1 : 0);
        byte inputType = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        //Channel flag, input type, filter level and five zero bytes.
        bufferByte.clear();
        bufferByte.put(channelFlag);
        bufferByte.put(inputType);
        bufferByte.put((byte) connectionManager.deviceProperties.get("FILTER_LEVEL"));
        bufferByte.put((byte) 0);
        bufferByte.put((byte) 0);
        bufferByte.put((byte) 0);
        bufferByte.put((byte) 0);
        bufferByte.put((byte) 0);
        //Output types for channels 1 and 2.
        bufferByte.put(ioutType1);
        bufferByte.put(voutType1);
        bufferByte.put(ioutType2);
        bufferByte.put(voutType2);
        byte[] b = new byte[bufferByte.capacity()];
        // Without the rewind the position would sit at 12 and the bulk get would underflow.
        bufferByte.rewind();
        bufferByte.get(b, 0, b.length);
        ByteBuffer configBlock = connectionManager.writeEepromCommand(8, b);
        configBlock.order(ByteOrder.LITTLE_ENDIAN);

        //Convert values to raw form.
        tempLow = valueToRaw((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"), tempFloatLow);
        tempHigh = valueToRaw((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"), tempFloatHigh);
        tempLow2 = valueToRaw((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"), tempFloatLow2);
        tempHigh2 = valueToRaw((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"), tempFloatHigh2);

        // tempIntLow/High hold channel 2 current-output scaling and tempIntLow2/High2 hold channel
        // 2 voltage-output scaling. Channel 1 is converted inline below. The result is rounded:
        // 4.0 gives 8000.
        tempIntLow = (int) Math.round(tempIoutLow2 * 2000);
        tempIntHigh = (int) Math.round(tempIoutHigh2 * 2000);

        tempIntLow2 = (int) Math.round(tempFloatLow4 * 2000);
        tempIntHigh2 = (int) Math.round(tempFloatHigh4 * 2000);
        //Write channel 1 input and output scaling.
        bufferInt.clear();
        // High is written before low, matching the read order in loadConfig.
        bufferInt.putShort(tempHigh);
        bufferInt.putShort(tempLow);
        bufferInt.putInt((int) Math.round(tempIoutHigh * 2000));
        bufferInt.putInt((int) Math.round(tempIoutLow * 2000));
        bufferInt.putInt((int) Math.round(tempFloatHigh3 * 2000));
        bufferInt.putInt((int) Math.round(tempFloatLow3 * 2000));
        b = new byte[bufferInt.capacity()];
        bufferInt.rewind();
        bufferInt.get(b, 0, b.length);
        ByteBuffer scaleBlock = connectionManager.writeEepromCommand(112, b);
        scaleBlock.order(ByteOrder.LITTLE_ENDIAN);

        //Write channel 2 input and output scaling.
        bufferInt.clear();
        bufferInt.putShort(tempHigh2);
        bufferInt.putShort(tempLow2);
        bufferInt.putInt(tempIntHigh);
        bufferInt.putInt(tempIntLow);
        bufferInt.putInt(tempIntHigh2);
        bufferInt.putInt(tempIntLow2);
        b = new byte[bufferInt.capacity()];
        bufferInt.rewind();
        bufferInt.get(b, 0, b.length);
        ByteBuffer scaleBlock2 = connectionManager.writeEepromCommand(152, b);
        scaleBlock2.order(ByteOrder.LITTLE_ENDIAN);
        // Byte 2 of every reply must be 0x01 for the call to report success.
        isOk = configBlock.get(2) == 0x01 && scaleBlock.get(2) == 0x01 && scaleBlock2.get(2) == 0x01;

        return isOk;
    }

    //Read an input value
    public float readValue() {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        ByteBuffer inputBuffer = connectionManager.readInputsCommand();
        // Input readings are big-endian, unlike the little-endian EEPROM blocks. The value sits at
        // offsets 3 and 4.
        inputBuffer.order(ByteOrder.BIG_ENDIAN);
        inputBuffer.position(3);
        short inputValue = inputBuffer.getShort();
        return  ((float) rawToValue(
                (Byte) connectionManager.deviceProperties.get("INPUT_TYPE"),
                inputValue));
    }
}
