package com.galtatec.calibration30;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A class used for reading and writing a module's channel configuration.
 */
public class ChannelConfigurator {
    private ConnectionManager connectionManager;

    /**
     * Private helper method to convert a raw measurement from an input converter
     * to voltage.
     * @param inputType raw input converter type
     * @param raw short indicating the raw reading from the converter
     * @return double of the measured voltage
     */
    private double toVoltage(Byte inputType, Short raw) {
        double voltage = 0.0;
        // Types 0 and 1 use 2500 counts per volt, types 2 and 3 use 5000, and types 4 and 5 use
        // 25000. For example, raw 12500 of type 0 gives 5.0 V. Any other type gives 0.0, and a
        // null type throws on unboxing.
        switch (inputType) {
            case 0:
                voltage = (double) raw / 2500.0;
                break;
            case 1:
                voltage = (double) raw / 2500.0;
                break;
            case 2:
                voltage = (double) raw / 5000.0;
                break;
            case 3:
                voltage = (double) raw / 5000.0;
                break;
            case 4:
                voltage = (double) raw / 25000.0;
                break;
            case 5:
                voltage = (double) raw / 25000.0;
                break;
        }

        return voltage;
    }

    /**
     * Private helper method to convert a voltage measurement to a raw reading
     * from an input converter.
     * @param inputType raw input converter type
     * @param voltage measured voltage
     * @return short indicating the raw reading from the converter
     */
    private short fromVoltage(Byte inputType, double voltage) {
        short raw = 0;
        // Each case undoes toVoltage. Case 0 works out to 2500 * voltage, case 2 to 5000 * voltage
        // and case 4 to 25000 * voltage. The result is rounded, and a short holds -32768
        // to 32767. So types 0 and 1 span about ±13.1 V, types 2 and 3 about ±6.55 V, and types 4
        // and 5 about ±1.31 V. An unknown type returns 0.
        switch (inputType) {
            case 0:
                raw = (short) Math.round(2500.0 * (voltage + 10.0) + -25000.0);
                break;
            case 1:
                raw = (short) Math.round(2500.0 * voltage);
                break;
            case 2:
                raw = (short) Math.round(5000.0 * (voltage - 5.0) + 25000.0);
                break;
            case 3:
                raw = (short) Math.round(5000.0 * voltage);
                break;
            case 4:
                raw = (short) Math.round(25000.0 * (voltage + 1.0) - 25000.0);
                break;
            case 5:
                raw = (short) Math.round(25000.0 * voltage);
                break;
        }

        return raw;
    }

    /**
     * A method to load a modules configuration from the non-volatile memory
     * and store it in the ConnectionManager object.
     */
    public void loadConfig() {
        // The field is refetched in every public method, so none of them relies on another having
        // set it first.
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        // read configuration defaults & channel settings from eeprom
        ByteBuffer buffer = connectionManager.readEepromCommand(0x8080038, 0x10);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).position(3);
        // Bytes 3 to 5 hold channel, input type and filter level. Bytes 6 to 10 are skipped, and
        // bytes 11 to 14 hold the output types.
        byte chanSelect = buffer.get();
        connectionManager.deviceProperties.put("CHANNEL", chanSelect);
        byte inType = buffer.get();
        connectionManager.deviceProperties.put("INPUT_TYPE", inType);
        byte filtLev = buffer.get();
        connectionManager.deviceProperties.put("FILTER_LEVEL", filtLev);
        ((Buffer) buffer).position(11);
        byte type1 = buffer.get();
        connectionManager.deviceProperties.put("IOUT_TYPE_CH1", type1);
        byte type2 = buffer.get();
        connectionManager.deviceProperties.put("VOUT_TYPE_CH1", type2);
        byte type3 = buffer.get();
        connectionManager.deviceProperties.put("IOUT_TYPE_CH2", type3);
        byte type4 = buffer.get();
        connectionManager.deviceProperties.put("VOUT_TYPE_CH2", type4);

        // read channel 1 calibration factors
        buffer = connectionManager.readEepromCommand(0x80800A0, 0x18);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).position(3);
        // Data starts at byte 3. The two shorts leave the position at 7, and the four ints end at
        // byte 23, which fills the 0x18-byte response exactly.
        short inHigh = buffer.getShort(); // read input voltage high
        short inLow = buffer.getShort(); // read input voltage low

        ((Buffer) buffer).position(7);
        // read output current/voltage high/low
        double oH1 = buffer.getInt();
        // Output factors are stored as ints in units of 1/2000. A stored 8000 becomes 4.0, and
        // writeConfig multiplies by 2000 to store it back.
        double oL1 = buffer.getInt();
        double oH2 = buffer.getInt();
        double oL2 = buffer.getInt();
        connectionManager.deviceProperties.put("SCALE_IOUT_LOW", (float) (oL1/2000.0));
        connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", (float) (oH1/2000.0));
        connectionManager.deviceProperties.put("SCALE_VOUT_LOW", (float) (oL2/2000.0));
        connectionManager.deviceProperties.put("SCALE_VOUT_HIGH",(float) (oH2/2000.0));

        // INPUT_TYPE is only read from the settings block above, so that read must stay before the
        // calibration reads.
        double analogInLow = toVoltage((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), inLow);
        double analogInHigh = toVoltage((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), inHigh);
        connectionManager.deviceProperties.put("SCALE_LOW", (float) analogInLow);
        connectionManager.deviceProperties.put("SCALE_HIGH", (float) analogInHigh);

        // read CH2 calib factors
        buffer = connectionManager.readEepromCommand(0x80800C8, 0x18);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).position(3);
        inHigh = buffer.getShort(); // read input voltage high
        inLow = buffer.getShort(); // read input voltage low
        analogInLow = toVoltage((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), inLow);
        analogInHigh = toVoltage((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), inHigh);
        connectionManager.deviceProperties.put("SCALE_LOW2", (float) analogInLow);
        connectionManager.deviceProperties.put("SCALE_HIGH2", (float) analogInHigh);
        ((Buffer) buffer).position(7);
        oH1 = buffer.getInt();
        oL1 = buffer.getInt();
        oH2 = buffer.getInt();
        oL2 = buffer.getInt();
        connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", (float) (oL1/2000.0));
        connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", (float) (oH1/2000.0));
        connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", (float) (oL2/2000.0));
        connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2",(float) (oH2/2000.0));
    }


    /**
     * A method to write a value directly to a RAM register of the module.
     * @param key an int corresponding to the RAM register address
     * @param value an int corresponding to the value to write to the RAM register address
     */
    public void writeSetting(int key, int value){
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        connectionManager.setOutputForCalCommand(key, value);
    }

    /**
     * A method to write the channel settings contained in the ConnectionManager object
     * to the module's eeprom (non-volatile memory).
     * @return true on success, false otherwise
     */
    public boolean writeConfig() {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        // calibration constants
        ByteBuffer buf1 = ByteBuffer.allocate(0xC);
        ByteBuffer buf2 = ByteBuffer.allocate(0x14);
        ByteBuffer buf3 = ByteBuffer.allocate(10);
        buf1.order(ByteOrder.LITTLE_ENDIAN);
        buf2.order(ByteOrder.LITTLE_ENDIAN);
        buf3.order(ByteOrder.LITTLE_ENDIAN);

        // Get and Adjust settings ranges for writing to eeprom
        double low1 = (float) connectionManager.deviceProperties.get("SCALE_LOW");
        double high1 = (float) connectionManager.deviceProperties.get("SCALE_HIGH");
        double low2 = (float) connectionManager.deviceProperties.get("SCALE_LOW2");
        double high2 = (float) connectionManager.deviceProperties.get("SCALE_HIGH2");
        byte type1 = (Byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
        byte type2 = (Byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH1");
        double oL1 = (float) connectionManager.deviceProperties.get("SCALE_IOUT_LOW");
        double oH1 = (float) connectionManager.deviceProperties.get("SCALE_IOUT_HIGH");
        double oL2 = (float) connectionManager.deviceProperties.get("SCALE_VOUT_LOW");
        double oH2 = (float) connectionManager.deviceProperties.get("SCALE_VOUT_HIGH");
        byte type3 = (Byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
        byte type4 = (Byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH2");
        double oL3 = (float) connectionManager.deviceProperties.get("SCALE_IOUT_LOW2");
        double oH3 = (float) connectionManager.deviceProperties.get("SCALE_IOUT_HIGH2");
        double oL4 = (float) connectionManager.deviceProperties.get("SCALE_VOUT_LOW2");
        double oH4 = (float) connectionManager.deviceProperties.get("SCALE_VOUT_HIGH2");
        // This is 1 for input types 0 to 3 and 0 for types 4 and 5. A null INPUT_TYPE throws when
        // it is unboxed.
        byte shift = (byte) ((byte) connectionManager.deviceProperties.get("INPUT_TYPE") < 4 ? 1 : 0);
        byte inputType = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE");

        // fill buffer for settings block #1
        ((Buffer) buf1).clear();
        // The block layout is shift, input type, filter level, five zero bytes, then the four
        // output types, 12 bytes in all.
        buf1.put(shift);
        buf1.put(inputType);
        buf1.put((Byte) connectionManager.deviceProperties.get("FILTER_LEVEL"));
        buf1.put((byte) 0);
        buf1.put((byte) 0);
        buf1.put((byte) 0);
        buf1.put((byte) 0);
        buf1.put((byte) 0);
        buf1.put(type1);
        buf1.put(type2);
        buf1.put(type3);
        buf1.put(type4);

        byte[] data = new byte[buf1.capacity()];
        ((Buffer) buf1).rewind();
        buf1.get(data,0,data.length);

        // write settings to eeprom
        ByteBuffer respBuf = connectionManager.writeEepromCommand(0x8, data);
        respBuf.order(ByteOrder.LITTLE_ENDIAN);

        // Calc calib factors & write to eeprom
        short inLow = fromVoltage((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), low1);
        short inHigh = fromVoltage((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), high1);
        short inLow2 = fromVoltage((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), low2);
        short inHigh2 = fromVoltage((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), high2);

        int oLow1 = (int) Math.round(oL1 * 2000.0);
        int oHigh1 = (int) Math.round(oH1 * 2000.0);
        int oLow2 = (int) Math.round(oL2 * 2000.0);
        int oHigh2 = (int) Math.round(oH2 * 2000.0);
        int oLow3 = (int) Math.round(oL3 * 2000.0);
        int oHigh3 = (int) Math.round(oH3 * 2000.0);
        int oLow4 = (int) Math.round(oL4 * 2000.0);
        int oHigh4 = (int) Math.round(oH4 * 2000.0);

        ((Buffer) buf2).clear(); // fill buffer for settings block #2
        // The order is input high, input low, then the output high/low pairs, matching the order
        // loadConfig reads them. Two shorts and four ints fill the 20 bytes.
        buf2.putShort(inHigh);
        buf2.putShort(inLow);
        buf2.putInt(oHigh1);
        buf2.putInt(oLow1);
        buf2.putInt(oHigh2);
        buf2.putInt(oLow2);

        byte[] data2 = new byte[buf2.capacity()];
        ((Buffer) buf2).rewind();
        buf2.get(data2,0,data2.length); // write settings to eeprom
        ByteBuffer respBuf2 = connectionManager.writeEepromCommand(0x70, data2);
        respBuf2.order(ByteOrder.LITTLE_ENDIAN);

        ((Buffer) buf2).clear(); // fill buffer for settings block #3
        // buf2 is reused for channel 2. clear() only resets the position, and all 20 bytes are
        // overwritten before the copy.
        buf2.putShort(inHigh2);
        buf2.putShort(inLow2);
        buf2.putInt(oHigh3);
        buf2.putInt(oLow3);
        buf2.putInt(oHigh4);
        buf2.putInt(oLow4);

        byte[] data3 = new byte[buf2.capacity()];
        ((Buffer) buf2).rewind();
        buf2.get(data3,0,data3.length); // write settings to eeprom
        // The channel blocks at 0x70 and 0x98 are 0x28 apart, as are the channel reads at
        // 0x80800A0 and 0x80800C8.
        ByteBuffer respBuf3 = connectionManager.writeEepromCommand(0x98, data3);
        respBuf3.order(ByteOrder.LITTLE_ENDIAN);

        // each write is acknowledged with 1 in byte 2 of its response
        return respBuf.get(2) == 1 && respBuf2.get(2) == 1 && respBuf3.get(2) == 1;
    }
    /**
     * A method to perform a direct voltage read from the module.
     * @return the measured voltage
     */
    public float readVoltage() {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        ByteBuffer buffer = connectionManager.readInputsCommand();
        // The live input reading is big-endian, while the EEPROM blocks are read and written
        // little-endian. Changing either byte order swaps the bytes of the value.
        buffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).position(3);
        short input = buffer.getShort();

        // INPUT_TYPE must already be in deviceProperties, or toVoltage throws on the null type.
        return (float) toVoltage((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), input);
    }
}
