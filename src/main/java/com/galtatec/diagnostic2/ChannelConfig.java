/*
 * Moves a channel's settings between device EEPROM and the shared deviceProperties map, and scales
 * live input readings. readConfig reads two EEPROM blocks. It stores the channel, input type and
 * filter level, then turns two stored shorts into SCALE_LOW and SCALE_HIGH. writeConfig rebuilds
 * both blocks from the map and writes them back. readScaledInput polls the input and scales it by
 * the same per-type divisor, so INPUT_TYPE must already be in the map as a Byte before any scaling
 * call.
 */
package com.galtatec.diagnostic2;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ChannelConfig
{
    /**
     * Reassigned from the application context at the start of each public method, so the methods
     * need no set-up call and can run in any order.
     */
    private ConnectionManager connectionManager;

    public void readConfig()
    {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        ByteBuffer buffer;

        buffer = connectionManager.readEepromCommand(0x08080038, 16);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Skips the first three bytes of the reply; the fields are then read in sequence from
        // index 3.
        buffer.position(3);

        connectionManager.deviceProperties.put("CHANNEL", buffer.get());
        byte inputType = buffer.get();
        connectionManager.deviceProperties.put("INPUT_TYPE", inputType);
        connectionManager.deviceProperties.put("FILTER_LEVEL", buffer.get());
        // Always stored as 2, whatever the EEPROM holds.
        connectionManager.deviceProperties.put("OUTPUT_TYPE", (byte) 2);

        buffer = connectionManager.readEepromCommand(0x080800A0, 8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.position(3);

        float zeroLabel, fullLabel;
        // The high scale sits at bytes 3-4 and the zero scale at bytes 5-6, both little-endian;
        // writeConfig writes them back in the same order.
        short hScale = buffer.getShort();
        short zScale = buffer.getShort();

        // Scaling uses the INPUT_TYPE stored just above: for type 0 a stored count of 10000
        // becomes 10000 / 2500 = 4.0.
        zeroLabel = (float) toScaledValue(((byte) connectionManager.deviceProperties.get("INPUT_TYPE")), zScale);
        fullLabel = (float) toScaledValue(((byte) connectionManager.deviceProperties.get("INPUT_TYPE")), hScale);

        connectionManager.deviceProperties.put("SCALE_LOW", zeroLabel);
        connectionManager.deviceProperties.put("SCALE_HIGH", fullLabel);
    }

    public boolean writeConfig()
    {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        byte[] eeprom;
        ByteBuffer config = ByteBuffer.allocate(8);
        ByteBuffer scale = ByteBuffer.allocate(4);
        config.order(ByteOrder.LITTLE_ENDIAN);
        scale.order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer configCmd;
        ByteBuffer cmd;
        short value;
        // Both entries must hold Float objects; a missing entry throws when the null is unboxed.
        double zScale = (float) connectionManager.deviceProperties.get("SCALE_LOW");
        double hScale = (float) connectionManager.deviceProperties.get("SCALE_HIGH");
        // Types 4 and 5 select channel 0 and every other type selects channel 1, so type 2 gives
        // 1.
        byte channel = (byte) ((((byte) connectionManager.deviceProperties.get("INPUT_TYPE")) >= 4) ? 0 : 1);
        byte inType = ((byte) connectionManager.deviceProperties.get("INPUT_TYPE"));

        config.clear();
        config.put(channel);
        config.put(inType);
        config.put(((byte) connectionManager.deviceProperties.get("FILTER_LEVEL")));
        // ByteBuffer.allocate zero-fills, so the block sent is 8 bytes: channel, type and filter
        // level, then five zero bytes.
        byte[] writeArray = new byte[config.capacity()];
        config.rewind();
        config.get(writeArray, 0, writeArray.length);
        eeprom = writeArray;
        configCmd = connectionManager.writeEepromCommand(0x8, eeprom);
        configCmd.order(ByteOrder.LITTLE_ENDIAN);

        // The zero value is converted first but stored second, after the high value, to match the
        // layout that readConfig parses.
        value = toRawValue(((byte) connectionManager.deviceProperties.get("INPUT_TYPE")), zScale);

        scale.clear();
        scale.putShort(toRawValue(((byte) connectionManager.deviceProperties.get("INPUT_TYPE")), hScale));
        scale.putShort(value);
        byte[] writeArray2 = new byte[scale.capacity()];
        scale.rewind();
        scale.get(writeArray2, 0, writeArray2.length);
        eeprom = writeArray2;
        cmd = connectionManager.writeEepromCommand(0x70, eeprom);
        cmd.order(ByteOrder.LITTLE_ENDIAN);

        // Both writes must succeed
        if ((configCmd.get(2) == 1) && (cmd.get(2) == 1))
            return true;

        // A status byte other than 1 in either reply gives false, even when the other write
        // succeeded.
        return false;
    }

    public float readScaledInput()
    {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        ByteBuffer cmd = connectionManager.readInputsCommand();

        // Unlike the EEPROM replies, the input reading is decoded big-endian from bytes 3-4.
        cmd.order(ByteOrder.BIG_ENDIAN);
        cmd.position(3);

        short raw_value = cmd.getShort();
        return (float) toScaledValue((byte) connectionManager.deviceProperties.get("INPUT_TYPE"), raw_value);
    }

    /**
     * Each formula reduces to a plain factor: 2500 for types 0-1, 5000 for types 2-3 and 25000 for
     * types 4-5. Type 0 at 4.0 gives 10000. An unknown type returns 0. The result is rounded to the
     * nearest count, and results outside the short range wrap rather than clamp.
     */
    private short toRawValue(Byte inputType, double scaledValue)
    {
        short raw_value = 0;

        // Switching on the boxed Byte unboxes it, so a null inputType throws before any case is
        // reached.
        switch (inputType)
        {
            case 0:
                raw_value = (short) Math.round(-25000 + 2500.0 * (scaledValue + 10));
                break;
            case 1:
                raw_value = (short) Math.round(2500.0 * scaledValue);
                break;
            case 2:
                raw_value = (short) Math.round(25000 + 5000.0 * (scaledValue - 5));
                break;
            case 3:
                raw_value = (short) Math.round(5000.0 * scaledValue);
                break;
            case 4:
                raw_value = (short) Math.round(-25000 + 25000.0 * (scaledValue + 1));
                break;
            case 5:
                raw_value = (short) Math.round(25000.0 * scaledValue);
                break;
        }
        return (raw_value);
    }

    /**
     * This inverts toRawValue, so a round trip returns the value to within the rounding step. An
     * unknown type yields 0.0, and a null argument throws on unboxing.
     */
    private double toScaledValue(Byte inputType, Short raw_value)
    {
        double scaledValue = 0.0;

        // Types pair up by divisor because the offsets in toRawValue cancel: a count of 10000
        // gives 4.0 for both type 0 and type 1.
        switch (inputType)
        {
            case 0:
                scaledValue = raw_value / 2500.0;
                break;
            case 1:
                scaledValue = raw_value / 2500.0;
                break;
            case 2:
                scaledValue = raw_value / 5000.0;
                break;
            case 3:
                scaledValue = raw_value / 5000.0;
                break;
            case 4:
                scaledValue = raw_value / 25000.0;
                break;
            case 5:
                scaledValue = raw_value / 25000.0;
                break;
        }
        return (scaledValue);
    }
}
