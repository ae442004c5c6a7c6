/*
 * Reads and writes a two-channel device's configuration and calibration scaling through a
 * ConnectionManager taken from the application context. loadConfig reads four EEPROM blocks and
 * decodes their bytes and little-endian integers into named entries of the connection's
 * deviceProperties. Input scales are stored in hundredths and, when the range byte is below 6,
 * converted from Celsius into the chosen temperature unit; output scales are stored in units of
 * 1/2000. applyConfig takes the reverse path: it reads those entries back, converts them to device
 * units, writes four blocks and reports whether every write was acknowledged. readInput reads live
 * input values, and sendCommand forwards a calibration output request.
 */
package com.galtatec.calibration20;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ModuleConfig {
    /**
     * Each public method sets this again from the application context before using it, so the
     * field itself needs no call order; the methods share data only through its deviceProperties.
     */
    private ConnectionManager connection;

    /**
     * Divides a raw count by 100, so 2534 becomes 25.34 and -50 becomes -0.5; toRaw reverses it.
     */
    private double toScaled(Byte type, int raw){
        return raw / 100.0;
    }

    /**
     * The result is rounded to the nearest count: 12.349 becomes 1235, and -0.005 becomes 0.
     */
    private int toRaw(Byte type, double scaled){
        // Rounding rather than truncating matters because scales pass through float and double
        // arithmetic: 0.29 * 100 is 28.999999999999996, which a plain cast would turn into 28.
        return (int) Math.round(scaled * 100);
    }

    /**
     * When the two unit codes are equal, or either is outside 0 to 2, the value comes back
     * unchanged. Example: 100 from unit 0 to unit 1 gives 100 * 1.8 + 32 = 212.
     */
    public double convertTemperature(double temperature, int sourceUnit, int destinationUnit) {
        // Use a switch to handle different source units
        switch (sourceUnit) {
            case 0: // Celsius
                switch (destinationUnit) {
                    case 1: // Fahrenheit
                        temperature = temperature * 1.8 + 32;
                        break;
                    case 2: // Kelvin
                        temperature = temperature + 273.15;
                        break;
                }
                break;
            case 1: // Fahrenheit
                switch (destinationUnit) {
                    case 0: // Celsius
                        // 0.5555555555555556 is 5/9, the inverse of the 1.8 factor: 212 gives (212
                        // - 32) * 5/9 = 100.
                        temperature = (temperature - 32) * 0.5555555555555556;
                        break;
                    case 2: // Kelvin
                        // The value is shifted by 459.67 before scaling, so 32 gives 491.67 * 5/9
                        // = 273.15.
                        temperature = (temperature + 459.67) * 0.5555555555555556;
                        break;
                }
                break;
            case 2: // Kelvin
                switch (destinationUnit) {
                    case 0: // Celsius
                        temperature = temperature - 273.15;
                        break;
                    case 1: // Fahrenheit
                        // 273.15 gives 273.15 * 1.8 - 459.67 = 491.67 - 459.67 = 32.
                        temperature = temperature * 1.8 - 459.67;
                        break;
                }
                break;
        }
        // Return the converted temperature
        return temperature;
    }

    /**
     * Returns 0 for any channel other than 0 or 1. This reply is read big-endian, unlike the
     * EEPROM blocks, with channel 0's 32-bit count at bytes 3 to 6 and channel 1's at bytes 7 to
     * 10; toScaled then divides the count by 100.
     */
    public float readInput(byte channel) {
        this.connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        ByteBuffer buffer = this.connection.readInputsCommand();
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.position(3);

        double value = 0;
        if (channel == 0) {
            int raw = buffer.getInt();
            value = toScaled((Byte) this.connection.deviceProperties.get("INPUT_TYPE"), raw);
        } else if (channel == 1) {
            buffer.position(7);
            int raw = buffer.getInt();
            value = toScaled((Byte) this.connection.deviceProperties.get("INPUT_TYPE2"), raw);
        }

        return (float) value;
    }

    /**
     * The reads follow a fixed order because the channel 2 scales depend on TEMPERATURE_UNIT,
     * INPUT_TYPE, range1 and op_mode, all decoded from the channel 1 blocks.
     */
    public void loadConfig() {
        this.connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        ByteBuffer buffer = this.connection.readEepromCommand(0x8080038, 16);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Fields start at offset 3 of the reply; applyConfig writes the same fields back from
        // offset 0 in the same order.
        buffer.position(3);
        /* Load the configuration parameters. */
        this.connection.deviceProperties.put("CHANNEL", buffer.get());
        byte range1 = buffer.get();
        this.connection.deviceProperties.put("FILTER_LEVEL", buffer.get());
        this.connection.deviceProperties.put("BREAK_DIRECTION", buffer.get());
        this.connection.deviceProperties.put("INPUT_CONFIGURATION", buffer.get());
        this.connection.deviceProperties.put("BASE_MULTIPLIER", buffer.get());
        this.connection.deviceProperties.put("TEMPERATURE_UNIT", buffer.get());
        /* Based on the range from the previous byte, deduce the base multiplier and input range. */
        if (range1 < 4){
            // Below 4, range1 is kept as INPUT_RANGE and the BASE_MULTIPLIER byte becomes
            // INPUT_TYPE; otherwise the roles swap, so range1 = 7 with BASE_MULTIPLIER = 2 gives
            // INPUT_TYPE 7 and INPUT_RANGE 2.
            this.connection.deviceProperties.put("INPUT_RANGE", range1);
            this.connection.deviceProperties.put("INPUT_TYPE", this.connection.deviceProperties.get("BASE_MULTIPLIER"));
        } else {
            this.connection.deviceProperties.put("INPUT_RANGE", this.connection.deviceProperties.get("BASE_MULTIPLIER"));
            this.connection.deviceProperties.put("INPUT_TYPE", range1);
        }
        // Offset 10 is not read; applyConfig writes 0 in that slot.
        buffer.position(11);
        byte iout_set = buffer.get();
        this.connection.deviceProperties.put("IOUT_TYPE_CH1", iout_set);
        byte vout_set = buffer.get();
        this.connection.deviceProperties.put("VOUT_TYPE_CH1", vout_set);
        byte op_mode = buffer.get();
        this.connection.deviceProperties.put("OP_MODE",op_mode);

        /* Load Channel 1 scaling data. */
        ByteBuffer buffer2 = this.connection.readEepromCommand(0x8080110, 24);
        // Two input counts (high, then low) sit at offsets 3 to 10, followed by high/low pairs for
        // current and then voltage at offsets 11 to 26. All are little-endian 32-bit integers in
        // the order applyConfig writes them to 0xe0.
        buffer2.order(ByteOrder.LITTLE_ENDIAN);
        buffer2.position(3);
        int inRef0H = buffer2.getInt();
        int inRef0L = buffer2.getInt();
        buffer2.position(11);
        double valRef0H = buffer2.getInt();
        double valRef0L = buffer2.getInt();
        double valRef1H = buffer2.getInt();
        double valRef1L = buffer2.getInt();
        // Output scales are in units of 1/2000: a raw 40000 becomes 20.0, and applyConfig
        // multiplies by 2000 to restore it.
        this.connection.deviceProperties.put("SCALE_IOUT_LOW", (float) (valRef0L / 2000.0));
        this.connection.deviceProperties.put("SCALE_IOUT_HIGH", (float) (valRef0H / 2000.0));
        this.connection.deviceProperties.put("SCALE_VOUT_LOW", (float) (valRef1L / 2000.0));
        this.connection.deviceProperties.put("SCALE_VOUT_HIGH", (float) (valRef1H / 2000.0));

        // Raw 10000 gives 100.0. When range1 is below 6, that value is treated as Celsius and
        // converted to TEMPERATURE_UNIT, so with unit 1 it becomes 212.0.
        double scaledLow = (toScaled((Byte) this.connection.deviceProperties.get("INPUT_TYPE"), inRef0L));
        double scaledHigh = (toScaled((Byte) this.connection.deviceProperties.get("INPUT_TYPE"), inRef0H));
        if (range1 < 6){
            scaledLow = convertTemperature(scaledLow, 0, (byte) this.connection.deviceProperties.get("TEMPERATURE_UNIT"));
            scaledHigh = convertTemperature(scaledHigh, 0, (byte) this.connection.deviceProperties.get("TEMPERATURE_UNIT"));
        }
        // Stored as Float, because applyConfig casts these entries back with (float) and needs
        // that boxed type.
        this.connection.deviceProperties.put("SCALE_LOW", (float) scaledLow);
        this.connection.deviceProperties.put("SCALE_HIGH", (float) scaledHigh);

        /* Load channel 2 configuration data. */
        ByteBuffer buffer3 = this.connection.readEepromCommand(0x8080148, 16);
        // Same layout as channel 1's block, but offsets 9 and 10 are not read and only two bytes
        // are read from offset 11. Channel 2 uses channel 1's TEMPERATURE_UNIT and has no OP_MODE
        // of its own.
        buffer3.order(ByteOrder.LITTLE_ENDIAN);
        buffer3.position(3);
        this.connection.deviceProperties.put("CHANNEL2", buffer3.get());
        byte range2 = buffer3.get();
        this.connection.deviceProperties.put("FILTER_LEVEL2", buffer3.get());
        this.connection.deviceProperties.put("BREAK_DIRECTION2", buffer3.get());
        this.connection.deviceProperties.put("INPUT_CONFIGURATION2", buffer3.get());
        this.connection.deviceProperties.put("BASE_MULTIPLIER2", buffer3.get());
        /* Based on the range from the previous byte, interpret the base multiplier and input range. */
        if (range2 < 4){
            // The same range/multiplier swap as for channel 1, applied to range2 and
            // BASE_MULTIPLIER2.
            this.connection.deviceProperties.put("INPUT_RANGE2", range2);
            this.connection.deviceProperties.put("INPUT_TYPE2", this.connection.deviceProperties.get("BASE_MULTIPLIER2"));
        } else {
            this.connection.deviceProperties.put("INPUT_RANGE2", this.connection.deviceProperties.get("BASE_MULTIPLIER2"));
            this.connection.deviceProperties.put("INPUT_TYPE2", range2);
        }
        buffer3.position(11);
        byte iout_set2 = buffer3.get();
        this.connection.deviceProperties.put("IOUT_TYPE_CH2", iout_set2);
        byte vout_set2 = buffer3.get();
        this.connection.deviceProperties.put("VOUT_TYPE_CH2", vout_set2);

        /* Load channel 2 scaling data. */
        ByteBuffer buffer4 = this.connection.readEepromCommand(0x8080220, 24);
        // Same layout as channel 1's scaling block; applyConfig writes it back at 0x1f0.
        buffer4.order(ByteOrder.LITTLE_ENDIAN);
        buffer4.position(3);
        int inRef1H = buffer4.getInt();
        int inRef1L = buffer4.getInt();
        double scaledLow2 = 0;
        double scaledHigh2 = 0;
        // In OP_MODE 2, channel 2's input scales are decoded with channel 1's INPUT_TYPE and
        // range1; in any other mode they use channel 2's own. Both paths use the shared
        // TEMPERATURE_UNIT.
        if (op_mode == 2){
            scaledLow2 = (toScaled((Byte) this.connection.deviceProperties.get("INPUT_TYPE"), inRef1L));
            scaledHigh2 = (toScaled((Byte) this.connection.deviceProperties.get("INPUT_TYPE"), inRef1H));
            if (range1 < 6){
                scaledLow2 = convertTemperature(scaledLow2, 0, (byte) this.connection.deviceProperties.get("TEMPERATURE_UNIT"));
                scaledHigh2 = convertTemperature(scaledHigh2, 0, (byte) this.connection.deviceProperties.get("TEMPERATURE_UNIT"));
            }
        } else {
            scaledLow2 = (toScaled((Byte) this.connection.deviceProperties.get("INPUT_TYPE2"), inRef1L));
            scaledHigh2 = (toScaled((Byte) this.connection.deviceProperties.get("INPUT_TYPE2"), inRef1H));
            if (range2 < 6){
                scaledLow2 = convertTemperature(scaledLow2, 0, (byte) this.connection.deviceProperties.get("TEMPERATURE_UNIT"));
                scaledHigh2 = convertTemperature(scaledHigh2, 0, (byte) this.connection.deviceProperties.get("TEMPERATURE_UNIT"));
            }
        }
        this.connection.deviceProperties.put("SCALE_LOW2", (float) scaledLow2);
        this.connection.deviceProperties.put("SCALE_HIGH2", (float) scaledHigh2);
        /* Load remaining values. */
        buffer4.position(11);
        double valRef3H = buffer4.getInt();
        double valRef3L = buffer4.getInt();
        double valRef2H = buffer4.getInt();
        double valRef2L = buffer4.getInt();
        this.connection.deviceProperties.put("SCALE_IOUT_LOW2", (float) (valRef3L / 2000.0));
        this.connection.deviceProperties.put("SCALE_IOUT_HIGH2", (float) (valRef3H / 2000.0));
        this.connection.deviceProperties.put("SCALE_VOUT_LOW2", (float) (valRef2L / 2000.0));
        this.connection.deviceProperties.put("SCALE_VOUT_HIGH2", (float) (valRef2H / 2000.0));
    }

    /**
     * Passes the channel and mode straight to the connection; nothing here checks or stores them.
     */
    public void sendCommand(int channel, int mode) {
        this.connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        this.connection.setOutputForCalCommand(channel, mode);
    }

    /**
     * Returns true only if all four replies carry 1 at byte 2. All four writes are sent even when
     * an earlier one is not acknowledged. Every property read here must already be present, since
     * casting a missing entry to byte or float throws.
     */
    public boolean applyConfig(){
        this.connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        // buffer holds a 12-byte configuration block; buffer2 holds six 4-byte scaling integers.
        ByteBuffer buffer = ByteBuffer.allocate(12);
        ByteBuffer buffer2 = ByteBuffer.allocate(24);
        ByteBuffer buffer3 = ByteBuffer.allocate(10);

        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer2.order(ByteOrder.LITTLE_ENDIAN);
        buffer3.order(ByteOrder.LITTLE_ENDIAN);

        byte Gain_1 = (byte) this.connection.deviceProperties.get("INPUT_TYPE");
        byte Gain_2 = (byte) this.connection.deviceProperties.get("INPUT_TYPE2");
        byte OP_MODE = (byte) this.connection.deviceProperties.get("OP_MODE");

        double CH1_LOW = ((float) this.connection.deviceProperties.get("SCALE_LOW"));
        double CH1_HIGH =((float) this.connection.deviceProperties.get("SCALE_HIGH"));
        double CH2_LOW =((float) this.connection.deviceProperties.get("SCALE_LOW2"));
        double CH2_HIGH =((float) this.connection.deviceProperties.get("SCALE_HIGH2"));

        // When INPUT_TYPE is below 6, the stored scales go from TEMPERATURE_UNIT back to Celsius,
        // the reverse of loadConfig; with unit 1, 212.0 becomes 100.0. In OP_MODE 2, channel 2's
        // scales follow channel 1's type here.
        if (Gain_1 < 6){
            CH1_LOW = convertTemperature(CH1_LOW, (byte) this.connection.deviceProperties.get("TEMPERATURE_UNIT"), 0);
            CH1_HIGH = convertTemperature(CH1_HIGH,(byte) this.connection.deviceProperties.get("TEMPERATURE_UNIT"), 0);
            if (OP_MODE == 2) {
                CH2_LOW = convertTemperature(CH2_LOW, (byte) this.connection.deviceProperties.get("TEMPERATURE_UNIT"), 0);
                CH2_HIGH = convertTemperature(CH2_HIGH,(byte) this.connection.deviceProperties.get("TEMPERATURE_UNIT"), 0);
            }
        }

        // This reverses loadConfig's swap. An INPUT_TYPE below 4 becomes BASE_MULTIPLIER, and
        // INPUT_RANGE is sent as the range byte. Otherwise INPUT_TYPE is sent as the range byte
        // and INPUT_RANGE becomes BASE_MULTIPLIER, so INPUT_TYPE 7 with INPUT_RANGE 2 writes 7 and
        // 2. The update is also stored in deviceProperties.
        if (Gain_1 < 4){
            this.connection.deviceProperties.put("BASE_MULTIPLIER", Gain_1);
            Gain_1 = (byte) this.connection.deviceProperties.get("INPUT_RANGE");
        } else {
            this.connection.deviceProperties.put("BASE_MULTIPLIER", this.connection.deviceProperties.get("INPUT_RANGE"));
        }

        // Channel 2 is converted here in every mode but 2, which was handled with channel 1 above.
        if (Gain_2 < 6 && OP_MODE != 2){
            CH2_LOW = convertTemperature(CH2_LOW, (byte) this.connection.deviceProperties.get("TEMPERATURE_UNIT"), 0);
            CH2_HIGH = convertTemperature(CH2_HIGH,(byte) this.connection.deviceProperties.get("TEMPERATURE_UNIT"), 0);
        }

        // The same mapping for channel 2, using INPUT_TYPE2 and INPUT_RANGE2.
        if (Gain_2 < 4){
            this.connection.deviceProperties.put("BASE_MULTIPLIER2", Gain_2);
            Gain_2 = (byte) this.connection.deviceProperties.get("INPUT_RANGE2");
        } else {
            this.connection.deviceProperties.put("BASE_MULTIPLIER2", this.connection.deviceProperties.get("INPUT_RANGE2"));
        }

        // Output 1 channel
        byte CH1_IOUT = (byte) this.connection.deviceProperties.get("IOUT_TYPE_CH1");
        byte CH1_VOUT = (byte) this.connection.deviceProperties.get("VOUT_TYPE_CH1");
        double CH1_IOUT_LOW = ((float) this.connection.deviceProperties.get("SCALE_IOUT_LOW"));
        double CH1_IOUT_HIGH = ((float) this.connection.deviceProperties.get("SCALE_IOUT_HIGH"));
        double CH1_VOUT_LOW = ((float) this.connection.deviceProperties.get("SCALE_VOUT_LOW"));
        double CH1_VOUT_HIGH = ((float) this.connection.deviceProperties.get("SCALE_VOUT_HIGH"));
        
        // Output 2 Channel 
        byte CH2_IOUT = (byte) this.connection.deviceProperties.get("IOUT_TYPE_CH2");
        byte CH2_VOUT = (byte) this.connection.deviceProperties.get("VOUT_TYPE_CH2");
        double CH2_IOUT_LOW = ((float) this.connection.deviceProperties.get("SCALE_IOUT_LOW2"));
        double CH2_IOUT_HIGH = ((float) this.connection.deviceProperties.get("SCALE_IOUT_HIGH2"));
        double CH2_VOUT_LOW = ((float) this.connection.deviceProperties.get("SCALE_VOUT_LOW2"));
        double CH2_VOUT_HIGH = ((float) this.connection.deviceProperties.get("SCALE_VOUT_HIGH2"));
        
        // Offsets 0 to 10 here correspond to offsets 3 to 13 of the reply loadConfig reads. Byte
        // 11 is never put, so it stays 0 from allocate.
        buffer.clear(); // Clear the buffer for CH1
        buffer.put((byte) this.connection.deviceProperties.get("CHANNEL"));
        buffer.put(Gain_1);
        buffer.put((byte) this.connection.deviceProperties.get("FILTER_LEVEL"));
        buffer.put((byte) this.connection.deviceProperties.get("BREAK_DIRECTION"));
        buffer.put((byte) this.connection.deviceProperties.get("INPUT_CONFIGURATION"));
        buffer.put((byte) this.connection.deviceProperties.get("BASE_MULTIPLIER"));
        buffer.put((byte) this.connection.deviceProperties.get("TEMPERATURE_UNIT"));
        // Fills the slot that loadConfig skips at its offset 10.
        buffer.put((byte) 0x00);
        buffer.put(CH1_IOUT);
        buffer.put(CH1_VOUT);
        buffer.put(OP_MODE);
        // Copies the whole 12-byte capacity from position 0, not just the bytes put, so all 12
        // bytes are sent.
        byte[] rawBytes = new byte[buffer.capacity()];
        buffer.rewind();
        buffer.get(rawBytes, 0, rawBytes.length);
        // The reply is checked only at the end, by absolute index, so its position does not
        // matter.
        ByteBuffer response = this.connection.writeEepromCommand(0x8,rawBytes);
        response.order(ByteOrder.LITTLE_ENDIAN);

        // clear only resets the position; each of channel 1's bytes at offsets 0 to 10 is
        // overwritten below.
        buffer.clear(); // Clear the buffer for CH2
        buffer.put((byte) this.connection.deviceProperties.get("CHANNEL2"));
        buffer.put(Gain_2);
        buffer.put((byte) this.connection.deviceProperties.get("FILTER_LEVEL2"));
        buffer.put((byte) this.connection.deviceProperties.get("BREAK_DIRECTION2"));
        buffer.put((byte) this.connection.deviceProperties.get("INPUT_CONFIGURATION2"));
        buffer.put((byte) this.connection.deviceProperties.get("BASE_MULTIPLIER2"));
        // Channel 2's block also gets the shared TEMPERATURE_UNIT, and 0 at offset 10, where
        // channel 1 carries OP_MODE.
        buffer.put((byte) this.connection.deviceProperties.get("TEMPERATURE_UNIT"));
        buffer.put((byte) 0x00);
        buffer.put(CH2_IOUT);
        buffer.put(CH2_VOUT);
        buffer.put((byte) 0x00);
        rawBytes = new byte[buffer.capacity()];
        buffer.rewind();
        buffer.get(rawBytes, 0, rawBytes.length);
        ByteBuffer response2 = this.connection.writeEepromCommand(0x118, rawBytes);
        response2.order(ByteOrder.LITTLE_ENDIAN);

        /* Write the scaling parameters. */
        int CH1_POS_LOW = toRaw((Byte) this.connection.deviceProperties.get("INPUT_TYPE"), CH1_LOW);
        // toRaw turns the input scales back into hundredths, so 100.0 becomes 10000.
        int CH1_POS_HIGH = toRaw((Byte) this.connection.deviceProperties.get("INPUT_TYPE"), CH1_HIGH);
        int CH2_POS_HIGH = 0;
        int CH2_POS_LOW = 0;
        // Matches loadConfig: in OP_MODE 2, channel 2's scales use channel 1's INPUT_TYPE.
        if (OP_MODE == 2){
            CH2_POS_LOW = toRaw((Byte) this.connection.deviceProperties.get("INPUT_TYPE"), CH2_LOW);
            CH2_POS_HIGH = toRaw((Byte) this.connection.deviceProperties.get("INPUT_TYPE"), CH2_HIGH);
        } else {
            CH2_POS_LOW = toRaw((Byte) this.connection.deviceProperties.get("INPUT_TYPE2"), CH2_LOW);
            CH2_POS_HIGH = toRaw((Byte) this.connection.deviceProperties.get("INPUT_TYPE2"), CH2_HIGH);
        }
        
        /* Convert the output scaling to integer device units. */
        int CH1_IOUT_NEG_HIGH = (int) Math.round(CH1_IOUT_HIGH * 2000.0);
        // Output scales return to units of 1/2000 with rounding: 20.0 becomes 40000, and 3.9999999
        // becomes 8000.
        int CH1_IOUT_NEG_LOW = (int) Math.round(CH1_IOUT_LOW * 2000.0);
        int CH1_VOUT_POS_HIGH = (int) Math.round(CH1_VOUT_HIGH * 2000.0);
        int CH1_VOUT_POS_LOW = (int) Math.round(CH1_VOUT_LOW * 2000.0);
        int CH2_IOUT_NEG_HIGH = (int) Math.round(CH2_IOUT_HIGH * 2000.0);
        int CH2_IOUT_NEG_LOW = (int) Math.round(CH2_IOUT_LOW * 2000.0);
        int CH2_VOUT_POS_HIGH = (int) Math.round(CH2_VOUT_HIGH * 2000.0);
        int CH2_VOUT_POS_LOW = (int) Math.round(CH2_VOUT_LOW * 2000.0);

        // The ints go in the order loadConfig reads them: input high, input low, current high,
        // current low, voltage high, voltage low.
        buffer2.clear(); // Clear the buffer
        buffer2.putInt(CH1_POS_HIGH);
        buffer2.putInt(CH1_POS_LOW);
        buffer2.putInt(CH1_IOUT_NEG_HIGH);
        buffer2.putInt(CH1_IOUT_NEG_LOW);
        buffer2.putInt(CH1_VOUT_POS_HIGH);
        buffer2.putInt(CH1_VOUT_POS_LOW);
        rawBytes = new byte[buffer2.capacity()];
        buffer2.rewind();
        buffer2.get(rawBytes, 0, rawBytes.length);
        // Channel 1 scaling goes to 0xe0, and channel 2's goes to 0x1f0 below.
        ByteBuffer response3 = this.connection.writeEepromCommand(0xe0,rawBytes);
        response3.order(ByteOrder.LITTLE_ENDIAN);

        buffer2.clear(); // Clear the buffer
        buffer2.putInt(CH2_POS_HIGH);
        buffer2.putInt(CH2_POS_LOW);
        buffer2.putInt(CH2_IOUT_NEG_HIGH);
        buffer2.putInt(CH2_IOUT_NEG_LOW);
        buffer2.putInt(CH2_VOUT_POS_HIGH);
        buffer2.putInt(CH2_VOUT_POS_LOW);
        rawBytes = new byte[buffer2.capacity()];
        buffer2.rewind();
        buffer2.get(rawBytes, 0, rawBytes.length);
        ByteBuffer response4 = this.connection.writeEepromCommand(0x1f0,rawBytes);
        response4.order(ByteOrder.LITTLE_ENDIAN);

        /* Check that every write was acknowledged. */
        return response.get(2) == 1 && response2.get(2) == 1 && response3.get(2) == 1 && response4.get(2) == 1;
    }
}
