package com.galtatec.calibration22;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Moves channel configuration between the device and ConnectionManager.deviceProperties.
 * loadConfig fills the keys that readChannelValue and writeConfig cast and unbox, so calling
 * either one before a key is present throws NullPointerException.
 */
public class ChannelConfig {
    private ConnectionManager connection; // Connection manager object

    /**
     * Converts raw signal to scaled value based on input type
     *
     * @param inputType type of input being read
     * @param raw       unscaled signal value
     * @return processed signal (value)
     */
    private double rawToValue(Byte inputType, int raw) {
        double result = 0.0;

        // Unboxing a null input type throws NullPointerException, and a type outside 0-5 falls
        // through and returns 0.0. For example, type 0 with raw 25000 gives 10.0, and type 4 with
        // raw 25000 gives 1.0.
        switch (inputType) {
            case 0:
                result = raw / 2500.0;
                break;
            case 1:
                result = raw / 2500.0;
                break;
            case 2:
                result = raw / 5000.0;
                break;
            case 3:
                result = raw / 5000.0;
                break;
            case 4:
                result = raw / 25000.0;
                break;
            case 5:
                result = raw / 25000.0;
                break;
        }

        return result;
    }

    /**
     * Converts signal value into raw value for calibration/configuration
     *
     * @param inputType type of input being read
     * @param value     processed signal value
     * @return unscaled signal
     */
    private short valueToRaw(Byte inputType, double value) {
        short result = 0;

        // Each offset form reduces to a plain product (type 0: -25000 + (v + 10) * 2500 = v *
        // 2500), so this is the inverse of rawToValue, rounded to the nearest count. The short cast
        // keeps only the low 16 bits of the rounded value. Values beyond about ±13.1 (types 0/1),
        // ±6.55 (2/3) or ±1.31 (4/5) therefore wrap. Unknown types give 0.
        switch (inputType) {
            case 0:
                result = (short) Math.round(-25000 + (value + 10) * 2500);
                break;
            case 1:
                result = (short) Math.round(value * 2500);
                break;
            case 2:
                result = (short) Math.round(25000 + (value - 5) * 5000);
                break;
            case 3:
                result = (short) Math.round(value * 5000);
                break;
            case 4:
                result = (short) Math.round(-25000 + (value + 1) * 25000);
                break;
            case 5:
                result = (short) Math.round(value * 25000);
                break;
        }

        return result;
    }

    /**
     * Reads signal from HW and returns value for specified channel.
     *
     * @param channel    0 for the first input, 1 for the second input
     * @return value
     */
    public float readChannelValue(byte channel) {
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        double result = 0;

        //read signal
        //  raw values are signed 16-bit, starting at index 3
        ByteBuffer signal = connection.readInputsCommand();
        // Signal replies are big-endian, unlike the little-endian memory reads in loadConfig.
        signal.order(ByteOrder.BIG_ENDIAN);

        signal.position(3);                                     // start of 1st signal

        // Any channel other than 0 or 1 returns 0.
        if (channel == 0) {
            short raw = signal.getShort();                    // 1st input, signed 16-bit
            result = rawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE"), raw);
        } else if (channel == 1) {
            signal.position(5);                                 // start of 2nd signal
            short raw = signal.getShort();                    // 2nd input, signed 16-bit
            result = rawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE2"), raw);
        }

        return (float) result;
    }

    /**
     * Loads configuration information from hardware and stores into ConnectionManager
     */
    public void loadConfig() {
        // Each read address below is the matching writeConfig offset plus 0x08080030; for example,
        // 0x08080038 pairs with offset 8.
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        // Get first set of channel configuration information, active signal and op mode
        ByteBuffer configinfo1 = connection.readEepromCommand(0x08080038, 16);
        configinfo1.order(ByteOrder.LITTLE_ENDIAN);
        // From byte 3 this mirrors the 12-byte block writeConfig sends. Bytes 3-5 are control,
        // input type and filter, bytes 6-10 are skipped, and bytes 11-13 are Iout type, Vout type
        // and op mode.
        configinfo1.position(3);
        connection.deviceProperties.put("CHANNEL", configinfo1.get());
        byte inputType = configinfo1.get();
        connection.deviceProperties.put("INPUT_TYPE", inputType);                    // 1st input type
        connection.deviceProperties.put("FILTER_LEVEL", configinfo1.get());          // signal filtering
        configinfo1.position(11);
        byte AtypeCH1 = configinfo1.get();
        connection.deviceProperties.put("IOUT_TYPE_CH1", AtypeCH1);
        byte VtypeCH1 = configinfo1.get();
        connection.deviceProperties.put("VOUT_TYPE_CH1", VtypeCH1);
        // Op mode is taken only from the first block, and writeConfig writes it into both blocks.
        byte opMode = configinfo1.get();                                                                // operation mode
        connection.deviceProperties.put("OP_MODE", opMode);

        // Get first set of scaling information
        ByteBuffer scaleinfo1 = connection.readEepromCommand(0x080800A0, 24);
        scaleinfo1.order(ByteOrder.LITTLE_ENDIAN);
        // Two shorts and four ints fill bytes 3-22. These are the same 20 bytes, in the same order
        // (high before low), that writeConfig builds.
        scaleinfo1.position(3);
        int highCode = (int) scaleinfo1.getShort();                                                   // raw scale high
        int lowCode = (int) scaleinfo1.getShort();

        // Output codes are stored divided by 2000, and writeConfig multiplies back and rounds.
        // For example, code 40000 is stored as 20.0.
        double IoutHighCode = scaleinfo1.getInt();
        double IoutLowCode = scaleinfo1.getInt();
        double VoutHighCode = scaleinfo1.getInt();
        double VoutLowCode = scaleinfo1.getInt();

        // Get other configuration information
        connection.deviceProperties.put("SCALE_IOUT_LOW", (float) (IoutLowCode / 2000.0));
        connection.deviceProperties.put("SCALE_IOUT_HIGH", (float) (IoutHighCode / 2000.0));
        connection.deviceProperties.put("SCALE_VOUT_LOW", (float) (VoutLowCode / 2000.0));
        connection.deviceProperties.put("SCALE_VOUT_HIGH", (float) (VoutHighCode / 2000.0));

        // Get high and low calibration code in proper engineering units based off input type
        double low = rawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE"), (short) lowCode);
        double high = rawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE"), (short) highCode);
        connection.deviceProperties.put("SCALE_LOW", (float) low);
        connection.deviceProperties.put("SCALE_HIGH", (float) high);

        // Get 2nd set of channel configuration information, active signal and op mode
        ByteBuffer configinfo2 = connection.readEepromCommand(0x080800C8, 16);
        configinfo2.order(ByteOrder.LITTLE_ENDIAN);
        configinfo2.position(3);
        connection.deviceProperties.put("CHANNEL2", configinfo2.get());
        byte inputType2 = configinfo2.get();
        connection.deviceProperties.put("INPUT_TYPE2", inputType2);                    // 2nd input type
        connection.deviceProperties.put("FILTER_LEVEL2", configinfo2.get());          // signal filtering
        configinfo2.position(11);
        byte AtypeCH2 = configinfo2.get();
        connection.deviceProperties.put("IOUT_TYPE_CH2", AtypeCH2);
        byte VtypeCH2 = configinfo2.get();
        connection.deviceProperties.put("VOUT_TYPE_CH2", VtypeCH2);

        // Get 2nd set of scaling information
        ByteBuffer scaleinfo2 = connection.readEepromCommand(0x08080130, 24);
        scaleinfo2.order(ByteOrder.LITTLE_ENDIAN);
        scaleinfo2.position(3);
        highCode = (int) scaleinfo2.getShort();                                                   // raw scale high
        lowCode = (int) scaleinfo2.getShort();

        // In op mode 2 the second scale pair is interpreted with the first input type. writeConfig
        // applies the same rule, so both places must change together.
        if (opMode == 2) {
            double low2 = rawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE"), (short) lowCode);
            double high2 = rawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE"), (short) highCode);
            connection.deviceProperties.put("SCALE_LOW2", (float) low2);
            connection.deviceProperties.put("SCALE_HIGH2", (float) high2);
        } else {
            double low2 = rawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE2"), (short) lowCode);
            double high2 = rawToValue((Byte) connection.deviceProperties.get("INPUT_TYPE2"), (short) highCode);
            connection.deviceProperties.put("SCALE_LOW2", (float) low2);
            connection.deviceProperties.put("SCALE_HIGH2", (float) high2);
        }

        // These reads continue from the buffer position left after the two shorts above, so they
        // must stay after those reads.
        IoutHighCode = scaleinfo2.getInt();
        IoutLowCode = scaleinfo2.getInt();
        VoutHighCode = scaleinfo2.getInt();
        VoutLowCode = scaleinfo2.getInt();

        // Get other scaling information
        connection.deviceProperties.put("SCALE_IOUT_LOW2", (float) (IoutLowCode / 2000.0));
        connection.deviceProperties.put("SCALE_IOUT_HIGH2", (float) (IoutHighCode / 2000.0));
        connection.deviceProperties.put("SCALE_VOUT_LOW2", (float) (VoutLowCode / 2000.0));
        connection.deviceProperties.put("SCALE_VOUT_HIGH2", (float) (VoutHighCode / 2000.0));
    }

    /**
     * Writes to a hardware register based off given address and value to write
     *
     * @param address write address
     * @param toWrite value to write
     */
    public void writeRegister(int address, int toWrite) {
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        connection.setOutputForCalCommand(address, toWrite);
    }

    /**
     * Writes current configuration to the hardware
     * @return true if write is successful, false if not
     */
    public boolean writeConfig() {
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        // Create buffers
        ByteBuffer writeBuffer = ByteBuffer.allocate(12);
        ByteBuffer scaleBuffer = ByteBuffer.allocate(20);
        ByteBuffer highLowBuffer = ByteBuffer.allocate(10);

        writeBuffer.order(ByteOrder.LITTLE_ENDIAN);
        scaleBuffer.order(ByteOrder.LITTLE_ENDIAN);
        highLowBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // Get setup info
        double lowValue = ((Float) connection.deviceProperties.get("SCALE_LOW")).floatValue();
        double highValue = ((Float) connection.deviceProperties.get("SCALE_HIGH")).floatValue();
        double lowValue2 = ((Float) connection.deviceProperties.get("SCALE_LOW2")).floatValue();
        double highValue2 = ((Float) connection.deviceProperties.get("SCALE_HIGH2")).floatValue();

        byte AtypeCH1 = ((Byte) connection.deviceProperties.get("IOUT_TYPE_CH1")).byteValue();
        byte VtypeCH1 = ((Byte) connection.deviceProperties.get("VOUT_TYPE_CH1")).byteValue();
        double IoutLowCode = ((Float) connection.deviceProperties.get("SCALE_IOUT_LOW")).floatValue();
        double IoutHighCode = ((Float) connection.deviceProperties.get("SCALE_IOUT_HIGH")).floatValue();
        double VoutLowCode = ((Float) connection.deviceProperties.get("SCALE_VOUT_LOW")).floatValue();
        double VoutHighCode = ((Float) connection.deviceProperties.get("SCALE_VOUT_HIGH")).floatValue();


        byte AtypeCH2 = ((Byte) connection.deviceProperties.get("IOUT_TYPE_CH2")).byteValue();
        byte VtypeCH2 = ((Byte) connection.deviceProperties.get("VOUT_TYPE_CH2")).byteValue();
        double IoutLowCode2 = ((Float) connection.deviceProperties.get("SCALE_IOUT_LOW2")).floatValue();
        double IoutHighCode2 = ((Float) connection.deviceProperties.get("SCALE_IOUT_HIGH2")).floatValue();
        double VoutLowCode2 = ((Float) connection.deviceProperties.get("SCALE_VOUT_LOW2")).floatValue();
        double VoutHighCode2 = ((Float) connection.deviceProperties.get("SCALE_VOUT_HIGH2")).floatValue();


        // The byte loaded as CHANNEL is never written back; it is recomputed here. Input types 4
        // and up give 0x00, and the rest give 0x01.
        byte crtlSignal1 = (byte) ((((Byte) connection.deviceProperties.get("INPUT_TYPE")).byteValue() >= 4) ? 0x00 : 0x01);  // determine control signal state
        byte inputType = ((Byte) connection.deviceProperties.get("INPUT_TYPE")).byteValue();
        byte opMode = ((Byte) connection.deviceProperties.get("OP_MODE")).byteValue();


        // Write first set of configuration to buffer
        writeBuffer.clear();
        // Exactly 12 puts fill the buffer. The second block reuses it and relies on every byte
        // being overwritten, since clear does not zero the contents.
        writeBuffer.put(crtlSignal1);
        writeBuffer.put(inputType);                                                      // active analog input type
        writeBuffer.put(((Byte) connection.deviceProperties.get("FILTER_LEVEL")).byteValue());                  // filter level
        // These five zero bytes land where loadConfig skips (read positions 6-10).
        writeBuffer.put((byte) 0x00);
        writeBuffer.put((byte) 0x00);
        writeBuffer.put((byte) 0x00);
        writeBuffer.put((byte) 0x00);
        writeBuffer.put((byte) 0x00);
        writeBuffer.put(AtypeCH1);
        writeBuffer.put(VtypeCH1);
        writeBuffer.put(opMode);
        writeBuffer.put((byte) 0x00);

        byte[] dataBytes = new byte[writeBuffer.capacity()];
        writeBuffer.rewind();
        writeBuffer.get(dataBytes, 0, dataBytes.length);

        // Send first set of configuration to device
        ByteBuffer inputInfo1 = connection.writeEepromCommand(8, dataBytes);
        inputInfo1.order(ByteOrder.LITTLE_ENDIAN);


        // Prepare 2nd set of channel configuration information, active signal and op mode
        byte crtlSignal2 = (byte) ((((Byte) connection.deviceProperties.get("INPUT_TYPE2")).byteValue() >= 4) ? 0x00 : 0x01);  // determine control signal state
        byte inputType2 = ((Byte) connection.deviceProperties.get("INPUT_TYPE2")).byteValue();
        writeBuffer.clear();
        writeBuffer.put(crtlSignal2);
        writeBuffer.put(inputType2);                                                      // active analog input type
        writeBuffer.put(((Byte) connection.deviceProperties.get("FILTER_LEVEL2")).byteValue());                  // filter level
        writeBuffer.put((byte) 0x00);
        writeBuffer.put((byte) 0x00);
        writeBuffer.put((byte) 0x00);
        writeBuffer.put((byte) 0x00);
        writeBuffer.put((byte) 0x00);
        writeBuffer.put(AtypeCH2);
        writeBuffer.put(VtypeCH2);
        // Both blocks carry the single op mode loaded from the first block.
        writeBuffer.put(opMode);
        writeBuffer.put((byte) 0x00);

        byte[] dataBytes2 = new byte[writeBuffer.capacity()];
        writeBuffer.rewind();
        writeBuffer.get(dataBytes2, 0, dataBytes2.length);

        // Send second set of configuration to device
        ByteBuffer inputInfo2 = connection.writeEepromCommand(0x98, dataBytes2);
        inputInfo2.order(ByteOrder.LITTLE_ENDIAN);


        short lowRaw = valueToRaw((Byte) connection.deviceProperties.get("INPUT_TYPE"), lowValue);
        short highRaw = valueToRaw((Byte) connection.deviceProperties.get("INPUT_TYPE"), highValue);

        short lowRaw2;
        short highRaw2;

        // This mirrors the op mode 2 rule in loadConfig, so a round trip keeps the same input type
        // for the second scale pair.
        if (opMode == 2) {
            lowRaw2 = valueToRaw((Byte) connection.deviceProperties.get("INPUT_TYPE"), lowValue2);
            highRaw2 = valueToRaw((Byte) connection.deviceProperties.get("INPUT_TYPE"), highValue2);
        } else {
            lowRaw2 = valueToRaw((Byte) connection.deviceProperties.get("INPUT_TYPE2"), lowValue2);
            highRaw2 = valueToRaw((Byte) connection.deviceProperties.get("INPUT_TYPE2"), highValue2);
        }

        // convert scaling to raw integer codes
        int IoutLowCode_int = (int) Math.round(IoutLowCode * 2000);
        // The result is rounded, so a float product landing just below an integer comes back as
        // that integer.
        int IoutHighCode_int = (int) Math.round(IoutHighCode * 2000);
        int VoutLowCode_int = (int) Math.round(VoutLowCode * 2000);
        int VoutHighCode_int = (int) Math.round(VoutHighCode * 2000);

        int IoutLowCode2_int = (int) Math.round(IoutLowCode2 * 2000);
        int IoutHighCode2_int = (int) Math.round(IoutHighCode2 * 2000);
        int VoutLowCode2_int = (int) Math.round(VoutLowCode2 * 2000);
        int VoutHighCode2_int = (int) Math.round(VoutHighCode2 * 2000);

        // Write first set of scaling information to buffer
        scaleBuffer.clear();
        // The order must match what loadConfig reads: high raw, low raw, Iout high, Iout low, Vout
        // high, Vout low. The 2 + 2 + 4 * 4 bytes fill the 20-byte buffer exactly.
        scaleBuffer.putShort(highRaw);
        scaleBuffer.putShort(lowRaw);
        scaleBuffer.putInt(IoutHighCode_int);
        scaleBuffer.putInt(IoutLowCode_int);
        scaleBuffer.putInt(VoutHighCode_int);
        scaleBuffer.putInt(VoutLowCode_int);

        byte[] dataBytes3 = new byte[scaleBuffer.capacity()];
        scaleBuffer.rewind();
        scaleBuffer.get(dataBytes3, 0, dataBytes3.length);

        // Send first set of scaling information to device
        ByteBuffer inputInfo3 = connection.writeEepromCommand(0x70, dataBytes3);
        inputInfo3.order(ByteOrder.LITTLE_ENDIAN);

        // Write second set of scaling information to buffer
        scaleBuffer.clear();
        scaleBuffer.putShort(highRaw2);
        scaleBuffer.putShort(lowRaw2);
        scaleBuffer.putInt(IoutHighCode2_int);
        scaleBuffer.putInt(IoutLowCode2_int);
        scaleBuffer.putInt(VoutHighCode2_int);
        scaleBuffer.putInt(VoutLowCode2_int);

        byte[] dataBytes4 = new byte[scaleBuffer.capacity()];
        scaleBuffer.rewind();
        scaleBuffer.get(dataBytes4, 0, dataBytes4.length);

        // Send second set of scaling information to device
        ByteBuffer inputInfo4 = connection.writeEepromCommand(0x0100, dataBytes4);
        inputInfo4.order(ByteOrder.LITTLE_ENDIAN);

        // Success means byte 2 of every reply equals 1. All four writes are sent before any reply
        // is checked, so false can follow a partial update.
        return ((inputInfo1.get(2) == 1) && (inputInfo2.get(2) == 1) && (inputInfo3.get(2) == 1) && (inputInfo4.get(2) == 1));
    }

}
