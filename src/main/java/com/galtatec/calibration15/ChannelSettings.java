/*
 * Moves the two-channel configuration of a connected device between its EEPROM and the shared
 * deviceProperties map held by the application's ConnectionManager, and reads live input values.
 * readConfig decodes six little-endian EEPROM reads into named properties, turning raw registers
 * into hundredths for input scales and thousandths for output scales and current limits, and
 * converts temperature scales into the unit stored in TEMPERATURE_UNIT. writeConfig reverses these
 * steps from whatever the map then holds, so readConfig, or other code storing the same keys with
 * the same boxed types, must run first. getInputValue, readConfig, writeValue and writeConfig each
 * fetch the ConnectionManager again before use, and apart from that field the map is the state
 * they share.
 */
package com.galtatec.calibration15;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ChannelSettings {

    /**
     * Reassigned at the start of getInputValue, readConfig, writeValue and writeConfig by casting
     * the application context, so it needs no setting from outside; the cast fails unless the
     * application object is a ConnectionManager.
     */
    private ConnectionManager connectionManager;

    /**
     * Turns a signed raw register into hundredths, e.g. 2537 gives 25.37 and -150 gives -1.5; the
     * input type is accepted but does not change the result, so every type shares the same factor
     * of 100.
     */
    private double scaleFromRaw(Byte inputType, int intValue) {
        return (intValue / 100.0);
    }

    /**
     * Inverse of scaleFromRaw: multiplies by 100 and rounds, so 25.376 gives 2538 and -1.234 gives
     * -123. Math.round yields a long that is narrowed to int, so magnitudes above about
     * 21474836.47 wrap instead of saturating.
     */
    private int scaleToRaw(Byte inputType, double value) {
        return (int) Math.round(value * 100);
    }


    /**
     * Converts between the three unit codes the formulas imply: 0 behaves as Celsius, 1 as
     * Fahrenheit and 2 as Kelvin. When source and destination are equal, or either code is outside
     * 0 to 2, no branch assigns and the input comes back unchanged, so a TEMPERATURE_UNIT of 0
     * makes the calls in readConfig and writeConfig leave values as they are. Example: 100 from 0
     * to 1 gives 100 * 1.8 + 32 = 212.
     */
    public double convertTemperature(double inputValue, int inputUnit, int destinationUnit)
    {
        double temperature = inputValue;
        double temperatureConverted = inputValue;
        switch(inputUnit)
        {
            case 0:
                if(destinationUnit == 1)
                {
                    temperatureConverted = (temperature * 1.8) + 32;
                }
                else if(destinationUnit == 2)
                {
                    temperatureConverted = temperature + 273.15;
                }
            break;
            case 1:
                if(destinationUnit == 0)
                {
                    // The constant is 5/9, the inverse of the 1.8 factor, so 212 becomes (212 -
                    // 32) * 5/9 = 100.
                    temperatureConverted = (temperature - 32) * 0.5555555555555556;
                }
                else if(destinationUnit == 2)
                {
                    // Adding 459.67 moves to the Fahrenheit-based absolute scale before rescaling,
                    // so 32 becomes 491.67 * 5/9 = 273.15.
                    temperatureConverted = (temperature + 459.67) * 0.5555555555555556;
                }
                break;
            case 2:
                if(destinationUnit == 0)
                {
                    temperatureConverted = temperature - 273.15;
                }
                else if(destinationUnit == 1)
                {
                    // Example: 273.15 gives 273.15 * 1.8 - 459.67 = 32.
                    temperatureConverted = (temperature * 1.8) - 459.67;
                }
                break;
        }
        return temperatureConverted;
    }

    /**
     * Sends a fresh read-inputs command on every call and decodes one channel's 32-bit signed
     * register, read big-endian unlike the little-endian EEPROM blocks below. Channel 0 passes
     * INPUT_TYPE and channel 1 passes INPUT_TYPE2, but scaleFromRaw ignores the type, so a reading
     * of 2150 returns 21.5 for either channel.
     */
    public float getInputValue(byte channel) {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        ByteBuffer inputReturn = connectionManager.readInputsCommand();
        inputReturn.order(ByteOrder.BIG_ENDIAN);
        // The first three response bytes are skipped; channel 0's value occupies bytes 3 to 6 and
        // channel 1's bytes 7 to 10.
        inputReturn.position(3);
        double inputValue = 0;


        if (channel == 0) {
            int intValue = inputReturn.getInt(); //2 AI1 are integers
            inputValue = scaleFromRaw((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), intValue);
        }
        else
        {
            if (channel == 1) {
                // The explicit seek is needed because this branch never reads channel 0's integer,
                // so the position is still 3.
                inputReturn.position(7);
                int intValue = inputReturn.getInt(); //2 AI1 are integers
                inputValue = scaleFromRaw((Byte) connectionManager.deviceProperties.get("INPUT_TYPE2"), intValue);
            }
        }
        // Any channel other than 0 or 1 reads nothing and returns 0. The double is narrowed to
        // float, which keeps about seven significant digits.
        return (float)inputValue;
    }

    /**
     * Reads channel 1's settings, scale block and output current limits, then the same three for
     * channel 2. Channel 2's scales depend on opMode, inputDecode and TEMPERATURE_UNIT taken from
     * channel 1, so channel 1's blocks must be decoded first.
     */
    public void readConfig() {
        double scaleLow = 0;
        double scaleHigh = 0;


        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        //read channel configuration

        ByteBuffer channelConfig = connectionManager.readEepromCommand(0x8080038, 16);
        channelConfig.order(ByteOrder.LITTLE_ENDIAN);
        // Data starts at response byte 3, so the bytes read here are block bytes 0 to 6, in the
        // same order writeConfig packs them.
        channelConfig.position(3);
        connectionManager.deviceProperties.put("CHANNEL", channelConfig.get());
        byte inputDecode = channelConfig.get();
        connectionManager.deviceProperties.put("FILTER_LEVEL", channelConfig.get());
        connectionManager.deviceProperties.put("BREAK_DIRECTION", channelConfig.get());
        connectionManager.deviceProperties.put("INPUT_CONFIGURATION", channelConfig.get());
        connectionManager.deviceProperties.put("BASE_MULTIPLIER", channelConfig.get());
        connectionManager.deviceProperties.put("TEMPERATURE_UNIT", channelConfig.get());

        // The decode byte and base multiplier swap roles by decode value. Example: decode 2 with
        // base multiplier 5 gives INPUT_RANGE 2 and INPUT_TYPE 5; decode 7 with base multiplier 3
        // gives INPUT_RANGE 3 and INPUT_TYPE 7. writeConfig rebuilds both bytes from these two
        // keys.
        if (inputDecode < 4) //voltage input
        {
            connectionManager.deviceProperties.put("INPUT_RANGE", inputDecode);
            connectionManager.deviceProperties.put("INPUT_TYPE", connectionManager.deviceProperties.get("BASE_MULTIPLIER"));
        } else {
            connectionManager.deviceProperties.put("INPUT_RANGE", connectionManager.deviceProperties.get("BASE_MULTIPLIER"));
            connectionManager.deviceProperties.put("INPUT_TYPE", inputDecode);
        }
        // OP_MODE is block byte 10 and EN_OUT_LIMITS follows it, where writeConfig puts them.
        channelConfig.position(13);
        byte opMode = channelConfig.get();
        connectionManager.deviceProperties.put("OP_MODE", opMode);
        short enOutLimits = channelConfig.getShort();
        connectionManager.deviceProperties.put("EN_OUT_LIMITS", enOutLimits );

        // Channel 1 scale block: block bytes 0 to 3 hold the high input scale and 4 to 7 the low
        // one, as signed little-endian ints in hundredths, e.g. register 10000 gives 100.0.
        ByteBuffer scaleConfig = connectionManager.readEepromCommand(0x8080110, 24);
        scaleConfig.order(ByteOrder.LITTLE_ENDIAN);
        scaleConfig.position(3);
        int scaleHighReg = scaleConfig.getInt();
        int scaleLowReg = scaleConfig.getInt();
        scaleLow = scaleFromRaw((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), scaleLowReg);
        scaleHigh = scaleFromRaw((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), scaleHighReg);

        // Scales are stored in unit code 0 and converted to TEMPERATURE_UNIT for any decode below
        // 6, so with unit 1 a stored 100.0 becomes 212.0; writeConfig converts back before
        // writing.
        if (inputDecode < 6) //temperature input
        {
            scaleLow = convertTemperature(scaleLow, 0, ((Byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT")));
            scaleHigh = convertTemperature(scaleHigh, 0, ((Byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT")));
        }


        connectionManager.deviceProperties.put("SCALE_LOW", (float) scaleLow);
        connectionManager.deviceProperties.put("SCALE_HIGH", (float) scaleHigh);

        // Block bytes 8 to 11 hold the high and low output scale as signed shorts in thousandths,
        // e.g. 20000 gives 20.0 and -1 gives -0.001.
        scaleConfig.position(11);
        short scaleOutHighReg = scaleConfig.getShort();
        short scaleOutLowReg = scaleConfig.getShort();
        connectionManager.deviceProperties.put("SCALE_OUT_LOW", (float) (scaleOutLowReg / 1000.0));
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH", (float) (scaleOutHighReg / 1000.0));

        // 0x808011C is 12 bytes past 0x8080110, so these are block bytes 12 to 15, which
        // writeConfig sends as the last two shorts of channel 1's scale payload; a limit register
        // of 4000 becomes 4.0.
        ByteBuffer outputCurrentLimitConfig = connectionManager.readEepromCommand(0x808011C, 4);
        outputCurrentLimitConfig.order(ByteOrder.LITTLE_ENDIAN);
        outputCurrentLimitConfig.position(3);
        short currentHighLimitReg = outputCurrentLimitConfig.getShort();
        short currentLowLimitReg = outputCurrentLimitConfig.getShort();
        connectionManager.deviceProperties.put("OUT_MIN_1", (float) (currentLowLimitReg / 1000.0));
        connectionManager.deviceProperties.put("OUT_MAX_1", (float) (currentHighLimitReg / 1000.0));

        //read channel 2 configuration
        ByteBuffer channelConfig2 = connectionManager.readEepromCommand(0x8080148, 16);
        channelConfig2.order(ByteOrder.LITTLE_ENDIAN);
        channelConfig2.position(3);
        // Channel 2's block is read only up to its base multiplier, with no unit byte decoded, so
        // its scales below use channel 1's TEMPERATURE_UNIT.
        connectionManager.deviceProperties.put("CHANNEL2", channelConfig2.get());
        byte inputDecode2 = channelConfig2.get();
        connectionManager.deviceProperties.put("FILTER_LEVEL2", channelConfig2.get());
        connectionManager.deviceProperties.put("BREAK_DIRECTION2", channelConfig2.get());
        connectionManager.deviceProperties.put("INPUT_CONFIGURATION2", channelConfig2.get());
        connectionManager.deviceProperties.put("BASE_MULTIPLIER2", channelConfig2.get());
        if (inputDecode2 < 4) //voltage input
        {
            connectionManager.deviceProperties.put("INPUT_RANGE2", inputDecode2);
            connectionManager.deviceProperties.put("INPUT_TYPE2", connectionManager.deviceProperties.get("BASE_MULTIPLIER2"));
        } else {
            connectionManager.deviceProperties.put("INPUT_RANGE2", connectionManager.deviceProperties.get("BASE_MULTIPLIER2"));
            connectionManager.deviceProperties.put("INPUT_TYPE2", inputDecode2);
        }

        ByteBuffer scaleConfig2 = connectionManager.readEepromCommand(0x8080220, 24);
        scaleConfig2.order(ByteOrder.LITTLE_ENDIAN);
        scaleConfig2.position(3);
        int scaleHighReg2 = scaleConfig2.getInt();
        int scaleLowReg2 = scaleConfig2.getInt();

        double scaleLow2;
        double scaleHigh2;

        // In op mode 0x02 channel 2's scales are decoded with channel 1's input type and converted
        // when channel 1's decode is below 6; in any other mode channel 2's own type and decode
        // decide. writeConfig makes the same choice when converting back.
        if(opMode == 0x02) {
            scaleLow2 = scaleFromRaw((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), scaleLowReg2);
            scaleHigh2 = scaleFromRaw((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), scaleHighReg2);
            if (inputDecode < 6) //temperature input
            {
                scaleLow2 = convertTemperature(scaleLow2, 0, ((Byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT")));
                scaleHigh2 = convertTemperature(scaleHigh2, 0, ((Byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT")));
            }
        }
        else {
            scaleLow2 = scaleFromRaw((Byte) connectionManager.deviceProperties.get("INPUT_TYPE2"), scaleLowReg2);
            scaleHigh2 = scaleFromRaw((Byte) connectionManager.deviceProperties.get("INPUT_TYPE2"), scaleHighReg2);
            if (inputDecode2 < 6) //temperature input
            {
                scaleLow2 = convertTemperature(scaleLow2, 0, ((Byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT")));
                scaleHigh2 = convertTemperature(scaleHigh2, 0, ((Byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT")));
            }
        }

        connectionManager.deviceProperties.put("SCALE_LOW2", (float) scaleLow2);
        connectionManager.deviceProperties.put("SCALE_HIGH2", (float) scaleHigh2);

        scaleConfig2.position(11);
        short scaleOutHighReg2 = scaleConfig2.getShort();
        short scaleOutLowReg2 = scaleConfig2.getShort();
        connectionManager.deviceProperties.put("SCALE_OUT_LOW2", (float) (scaleOutLowReg2 / 1000.0));

        connectionManager.deviceProperties.put("SCALE_OUT_HIGH2", (float) (scaleOutHighReg2 / 1000.0));


        // 0x808022C is 12 bytes past 0x8080220, so as for channel 1 these limits are the last four
        // bytes of channel 2's scale payload.
        ByteBuffer outputCurrentLimitConfig2 = connectionManager.readEepromCommand(0x808022C, 4);
        outputCurrentLimitConfig2.order(ByteOrder.LITTLE_ENDIAN);
        outputCurrentLimitConfig2.position(3);
        short currentHighLimitReg2 = outputCurrentLimitConfig2.getShort();
        short currentLowLimitReg2 = outputCurrentLimitConfig2.getShort();
        connectionManager.deviceProperties.put("OUT_MIN_2", (float) (currentLowLimitReg2 / 1000.0));
        connectionManager.deviceProperties.put("OUT_MAX_2", (float) (currentHighLimitReg2 / 1000.0));
    }

    /**
     * Passes the channel and value unchanged to setOutputForCalCommand, without scaling and
     * without checking any result.
     */
    public void writeValue(int channel, int value) {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        connectionManager.setOutputForCalCommand(channel, value);

    }

    /**
     * Rebuilds four EEPROM blocks and writes them in order: channel 1 settings at offset 8,
     * channel 2 settings at 280, channel 1 scales and limits at 224, channel 2 scales and limits
     * at 496. Each offset is the matching readConfig address minus 0x8080030, e.g. 0x8080110 -
     * 0x8080030 = 0xE0 = 224. Scale conversions use locals only, but BASE_MULTIPLIER and
     * BASE_MULTIPLIER2 are written back into the map.
     */
    public boolean writeConfig() {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        ByteBuffer payload = ByteBuffer.allocate(16);
        ByteBuffer inputRangeScalePayload = ByteBuffer.allocate(16);
        ByteBuffer outputCurrentPayload = ByteBuffer.allocate(4);
        payload.order(ByteOrder.LITTLE_ENDIAN);
        inputRangeScalePayload.order(ByteOrder.LITTLE_ENDIAN);
        outputCurrentPayload.order(ByteOrder.LITTLE_ENDIAN);
        // Every cast expects the boxed type readConfig stores: Byte for codes and modes, Short for
        // EN_OUT_LIMITS and Float for scales and limits; a key holding another type throws
        // ClassCastException.
        byte inputRangeType = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        byte inputRangeType2 = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE2");
        byte opMode = (Byte) connectionManager.deviceProperties.get("OP_MODE");
        double scaleLow = (Float) connectionManager.deviceProperties.get("SCALE_LOW");
        double scaleHigh = (Float) connectionManager.deviceProperties.get("SCALE_HIGH");
        double scaleLow2 = (Float) connectionManager.deviceProperties.get("SCALE_LOW2");
        double scaleHigh2 = (Float) connectionManager.deviceProperties.get("SCALE_HIGH2");
        double scaleOutLow = (Float) connectionManager.deviceProperties.get("SCALE_OUT_LOW");
        double scaleOutHigh = (Float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
        double scaleOutLow2 = (Float) connectionManager.deviceProperties.get("SCALE_OUT_LOW2");
        double scaleOutHigh2 = (Float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH2");
        short enabledOutLimits = (Short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
        double outMin1 = (Float) connectionManager.deviceProperties.get("OUT_MIN_1");
        double outMax1 = (Float) connectionManager.deviceProperties.get("OUT_MAX_1");
        double outMin2 = (Float) connectionManager.deviceProperties.get("OUT_MIN_2");
        double outMax2 = (Float) connectionManager.deviceProperties.get("OUT_MAX_2");

        // Scales go back to unit code 0, reversing readConfig. This test uses INPUT_TYPE before
        // the voltage branch below replaces the local with INPUT_RANGE, so moving it lower would
        // change which value decides. Example: with unit 1, 212.0 becomes 100.0 and later raw
        // 10000.
        if(inputRangeType < 6)
        {
            scaleLow = convertTemperature(scaleLow, (Byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT"), 0);
            scaleHigh = convertTemperature(scaleHigh, (Byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT"), 0);
            if(opMode == 0x02)
            {
                scaleLow2 = convertTemperature(scaleLow2, (Byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT"), 0);
                scaleHigh2 = convertTemperature(scaleHigh2, (Byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT"), 0);
            }
        }

        //package b1 channel settings
        if (inputRangeType < 0x04) //voltage decode
        {
            // For a type below 4 the type becomes the base multiplier and INPUT_RANGE the decode
            // byte, e.g. type 2 and range 1 give base multiplier 2 and decode 1; otherwise type 7
            // with range 3 gives decode 7 and base multiplier 3.
            connectionManager.deviceProperties.put("BASE_MULTIPLIER", inputRangeType);
            inputRangeType = (Byte) connectionManager.deviceProperties.get("INPUT_RANGE");
        } else {
            connectionManager.deviceProperties.put("BASE_MULTIPLIER", connectionManager.deviceProperties.get("INPUT_RANGE"));
        }

        //package b2 channel settings
        //if channel 2 mode is temperature and user specifies degrees (not volts), scale from temperature to raw
        if (inputRangeType2 < 0x06 && opMode != 2) //TC or RTD input, scale in degrees mode
        {
            // The opMode != 2 guard keeps channel 2's scales from being converted twice: in op
            // mode 2 they were converted above under channel 1's type, and in other modes only
            // this block converts them.
            scaleLow2 = convertTemperature(scaleLow2, (Byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT"), 0);
            scaleHigh2 = convertTemperature(scaleHigh2, (Byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT"), 0);
        }
        if (inputRangeType2 < 0x04) //voltage decode
        {
            connectionManager.deviceProperties.put("BASE_MULTIPLIER2", inputRangeType2);
            inputRangeType2 = (Byte) connectionManager.deviceProperties.get("INPUT_RANGE2");
        } else {
            connectionManager.deviceProperties.put("BASE_MULTIPLIER2", connectionManager.deviceProperties.get("INPUT_RANGE2"));
        }


        // Same layout readConfig decodes: bytes 0 to 6 settings, three zero bytes, op mode at 10
        // and EN_OUT_LIMITS at 11. All 16 bytes are sent, the rest holding the zeros of the
        // freshly allocated buffer.
        payload.clear();
        payload.put((byte) connectionManager.deviceProperties.get("CHANNEL"));
        payload.put(inputRangeType); //input detection
        payload.put((byte) connectionManager.deviceProperties.get("FILTER_LEVEL"));
        payload.put((byte) connectionManager.deviceProperties.get("BREAK_DIRECTION"));
        payload.put((byte) connectionManager.deviceProperties.get("INPUT_CONFIGURATION"));
        payload.put((byte) connectionManager.deviceProperties.get("BASE_MULTIPLIER"));
        payload.put((byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT"));
        payload.put((byte)0); //reserved
        payload.put((byte)0); //reserved
        payload.put((byte)0); //reserved
        payload.put(opMode);
        // The cast keeps only the low byte of the short that readConfig reads from block bytes 11
        // and 12.
        payload.put((byte)enabledOutLimits);

        byte arr[] = new byte[payload.capacity()];
        payload.rewind(); // IMPORTANT: Set the byte buffer position to 0 before we write the byte buffer to the array!
        payload.get(arr, 0, arr.length);

        ByteBuffer channelConfig = connectionManager.writeEepromCommand(8, arr);
        channelConfig.order(ByteOrder.LITTLE_ENDIAN);

        // clear resets position to 0 and limit to capacity, so the same buffer is refilled from
        // index 0.
        payload.clear();
        payload.put((byte) connectionManager.deviceProperties.get("CHANNEL2"));
        payload.put(inputRangeType2); //input detection
        payload.put((byte) connectionManager.deviceProperties.get("FILTER_LEVEL2"));
        payload.put((byte) connectionManager.deviceProperties.get("BREAK_DIRECTION2"));
        payload.put((byte) connectionManager.deviceProperties.get("INPUT_CONFIGURATION2"));
        payload.put((byte) connectionManager.deviceProperties.get("BASE_MULTIPLIER2"));
        // Channel 2 has no unit key of its own, so channel 1's TEMPERATURE_UNIT fills block byte
        // 6.
        payload.put((byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT"));
        payload.put((byte)0); //reserved
        payload.put((byte)0); //reserved
        payload.put((byte)0); //reserved
        payload.put((byte)0); //reserved
        byte arr2[] = new byte[payload.capacity()];
        payload.rewind(); // IMPORTANT: Set the byte buffer position to 0 before we write the byte buffer to the array!
        payload.get(arr2, 0, arr2.length);

        ByteBuffer channelConfig2 = connectionManager.writeEepromCommand(280, arr2);
        channelConfig2.order(ByteOrder.LITTLE_ENDIAN);


        // Scales become raw hundredths only after any conversion to unit code 0 above, e.g. 100.0
        // gives 10000.
        int lowRawScale = scaleToRaw((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), scaleLow);
        int highRawScale = scaleToRaw((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), scaleHigh);
        int lowRawScale2;
        int highRawScale2;

        // Channel 2 follows the same op-mode choice of input type as readConfig, though scaleToRaw
        // returns the same value for either type.
        if(opMode == 0x02) {
            lowRawScale2 = scaleToRaw((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), scaleLow2);
            highRawScale2 = scaleToRaw((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), scaleHigh2);
        }
        else {
            lowRawScale2 = scaleToRaw((Byte) connectionManager.deviceProperties.get("INPUT_TYPE2"), scaleLow2);
            highRawScale2 = scaleToRaw((Byte) connectionManager.deviceProperties.get("INPUT_TYPE2"), scaleHigh2);
        }
        // The product is rounded and narrowed to short, so only values from -32.768
        // to 32.767 keep their meaning. For example, 20.0 becomes 20000, while 40.0 wraps to
        // -25536.
        short lowScaledOutRaw = (short) Math.round(scaleOutLow * 1000.0);
        short highScaledOutRaw = (short) Math.round(scaleOutHigh * 1000.0);
        short lowScaledOutRaw2 = (short) Math.round(scaleOutLow2 * 1000.0);
        short highScaledOutRaw2 = (short) Math.round(scaleOutHigh2 * 1000.0);
        short outputCurrentLow1Raw = (short) Math.round(outMin1 * 1000.0);
        short outputCurrentHigh1Raw = (short) Math.round(outMax1 * 1000.0);
        short outputCurrentLow2Raw = (short) Math.round(outMin2 * 1000.0);
        short outputCurrentHigh2Raw = (short) Math.round(outMax2 * 1000.0);

        //package and send input scale settings
        inputRangeScalePayload.clear();
        // Scale payload: high then low input scale as ints at bytes 0 to 7, high then low output
        // scale as shorts at 8 to 11, high then low current limit at 12 to 15, the order
        // readConfig reads them.
        inputRangeScalePayload.putInt(highRawScale);
        inputRangeScalePayload.putInt(lowRawScale);
        inputRangeScalePayload.putShort(highScaledOutRaw);
        inputRangeScalePayload.putShort(lowScaledOutRaw);
        inputRangeScalePayload.putShort(outputCurrentHigh1Raw);
        inputRangeScalePayload.putShort(outputCurrentLow1Raw);

        byte arr3[] = new byte[inputRangeScalePayload.capacity()];
        inputRangeScalePayload.rewind(); // IMPORTANT: Set the byte buffer position to 0 before we write the byte buffer to the array!
        inputRangeScalePayload.get(arr3, 0, arr3.length);

        ByteBuffer scaleInputRange = connectionManager.writeEepromCommand(224, arr3);
        scaleInputRange.order(ByteOrder.LITTLE_ENDIAN);

        //package and send input scale settings
        inputRangeScalePayload.clear();
        inputRangeScalePayload.putInt(highRawScale2);
        inputRangeScalePayload.putInt(lowRawScale2);
        inputRangeScalePayload.putShort(highScaledOutRaw2);
        inputRangeScalePayload.putShort(lowScaledOutRaw2);
        inputRangeScalePayload.putShort(outputCurrentHigh2Raw);
        inputRangeScalePayload.putShort(outputCurrentLow2Raw);
        byte arr4[] = new byte[inputRangeScalePayload.capacity()];
        inputRangeScalePayload.rewind(); // IMPORTANT: Set the byte buffer position to 0 before we write the byte buffer to the array!
        inputRangeScalePayload.get(arr4, 0, arr4.length);

        ByteBuffer scaleInputRangeTc = connectionManager.writeEepromCommand(496, arr4);
        scaleInputRangeTc.order(ByteOrder.LITTLE_ENDIAN);

        // True only when each of the four responses has 1 at byte index 2; the absolute get
        // ignores the buffer position. All four writes are sent even if an earlier one fails,
        // since the checks run only here.
        return (channelConfig.get(2) == 1 && channelConfig2.get(2) == 1 && scaleInputRange.get(2) == 1 && scaleInputRangeTc.get(2) == 1);
    }
}
