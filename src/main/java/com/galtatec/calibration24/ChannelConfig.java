/*
 * Moves one device's channel configuration between the device EEPROM and the shared property map
 * of the application's ConnectionManager, and converts between raw register codes and engineering
 * values. loadFromDevice reads three EEPROM blocks and fills the map, the scaling helpers read
 * those entries, and writeConfigAndVerify encodes the map back into eight EEPROM writes and
 * reports whether every reply signalled success. decodeReading and encodeReading are inverses
 * keyed on the stored input type and temperature unit, so both entries must be in the map before
 * any code is converted. readValue decodes a live input with the same rules.
 */
package com.galtatec.calibration24;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ChannelConfig {

    /**
     * Shared by every method that touches deviceProperties; it is assigned only in loadFromDevice,
     * writeRegister, writeConfigAndVerify and readValue, so decodeReading, encodeReading and both
     * scaled-output methods need one of those to have run first on this instance.
     */
    private ConnectionManager connectionManager;

    /**
     * Turns a raw code into a value by input type: types 0 to 7 give degrees in the stored unit,
     * types 8 and 9 use fixed divisors. For types 0 to 7 the map must already hold
     * TEMPERATURE_UNIT as a Byte, or the cast and unboxing fail.
     */
    private double decodeReading(Byte input_type, int val) {
        double temp = 0.00;

        switch (input_type) {
            // thermocouple types
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:

                // Sign-extends a 20-bit code: anything above 2^19 (524288) is made negative, e.g.
                // 1048476 - 1048576 = -100, which gives -1.00 C. Codes that are already negative
                // 32-bit ints pass through unchanged, which is how values written by encodeReading
                // come back.
                if (val > (1024 * 512))
                    val -= 1024 * 1024;

                // Codes are hundredths of a degree Celsius, e.g. 2500 gives 25.00 before any unit
                // conversion.
                temp = (double) val / 100.0;
                // temperature unit 0 is Fahrenheit
                if ( (Byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT")
                        == 0)
                    temp = celsiusToFahrenheit(temp);
                break;

            case 8:
               // Type 8 codes are 1/250 of a unit: 1000 gives 4.0.
               temp = (double) val / 250.0;
                break;

            case 9:
                // Type 9 codes are 1/25 of a unit: 500 gives 20.0.
                temp = (double) val / 25.0;
                break;

            // Any other input type decodes to 0.0.
            default:
                break;
        }

        return temp;
    }


    /**
     * Inverse of decodeReading for the same input type and stored unit; an unknown type returns
     * code 0.
     */
    private int encodeReading(Byte input_type, double val) {
        double temp;
        int code = 0;

        switch(input_type){
            // thermocouple types
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:

                // temperature unit 0 is Fahrenheit
                if ((Byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT")
                        == 0)
                    temp = fahrenheitToCelsius(val);
                else
                    temp = val;

                // Codes are always stored in Celsius hundredths, so a Fahrenheit value is
                // converted back first. The result is rounded: 123.45 held as a float
                // (123.44999...) becomes 12345.
                // Negative results are written as full 32-bit values, not 20-bit ones.
                code = (int) Math.round(temp*100);
                break;

            case 8:
                // Algebraically 250*val, the inverse of the decode divisor: 4.0 gives 104*250 -
                // 25000 = 1000.
                code = (int) Math.round((100+val)*250-25000);
                break;

            case 9:
                // Inverse of the decode divisor of 25: 20.0 gives 500.
                code = (int) Math.round(25*val);
                break;

            default:
                break;
        }

        return code;
    }


    public double fahrenheitToCelsius(double val)
    {
        // E.g. 212 gives 100.
        return (5.0/9.0)*(val-32);
    }


    // units: 0 = Fahrenheit, 1 = Celsius
    public double convertTemperature(double val, int originUnits, int endUnits)
    {
        // Only 0 to 1 and 1 to 0 convert; equal units or any other code return val unchanged, e.g.
        // (100, 1, 0) gives 212.
        double newval = val;

        switch (originUnits){

            case 0:

                switch (endUnits){

                    case 1:
                        newval = (val-32)*(5.0/9.0);
                        break;

                    default:
                        break;
                }
                break;

            case 1:

                switch (endUnits){

                    case 0:
                        newval = val*(9.0/5.0)+32;
                        break;

                    default:
                        break;
                }

                break;

            default:
                break;
        }
        return newval;
    }


    /**
     * pt 0 selects the first scaling set and any other value the second. The high input and output
     * values only pick the sign of the constant; the result is (offset - low input) * val + low
     * output. Each map entry must be a Float, as loadFromDevice stores them.
     */
    public double computeScaledOutput(int pt, float val)
    {
        float scHighInput;
        float scLowInput;
        float scHighOutput;
        float scLowOutput;
        double offset;

        if (pt == 0)
        {
            scLowInput = (float) connectionManager.deviceProperties.get("SCALE_LOW");
            scHighInput = (float) connectionManager.deviceProperties.get("SCALE_HIGH");
            scLowOutput = (float) connectionManager.deviceProperties.get("SCALE_OUT_LOW");
            scHighOutput = (float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
        }
        else
        {
            scLowInput = (float) connectionManager.deviceProperties.get("SCALE_LOW2");
            scHighInput = (float) connectionManager.deviceProperties.get("SCALE_HIGH2");
            scLowOutput = (float) connectionManager.deviceProperties.get("SCALE_OUT_LOW2");
            scHighOutput = (float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH2");
        }


        // Ranges running in opposite directions negate the constant. E.g. low input 0, high 100,
        // low output 4, high 20, val 0.5: both rise, so offset is 131 and the result is 131*0.5 +
        // 4 = 69.5.
        if ((scLowInput > scHighInput) && (scLowOutput < scHighOutput))
            offset = -131.0;
        else if ((scLowInput < scHighInput) && (scLowOutput > scHighOutput))
            offset = -131.0;
        else
            offset = 131.0;

        return (offset-scLowInput)*val+scLowOutput;

    } // compute Scaled Output


    public float computeSlope(float set_hi, float set_lo, float act_hi, float act_lo)
    {
        // E.g. set points 5 and 0 with actual 10 and 0 give 2.0; equal set points divide by zero
        // and, in float arithmetic, yield infinity or NaN rather than throwing.
        return (act_hi - act_lo)/(set_hi - set_lo);
    } // computeSlope


    /**
     * Every reply is read from index 3, so its first three bytes are skipped. TEMPERATURE_UNIT and
     * INPUT_TYPE must be stored before the scaling values are decoded, because decodeReading looks
     * them up in the map.
     */
    public void loadFromDevice() {

        // refresh data structure with config data
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        ByteBuffer res;
        int addr = 0x08080038;
        byte numBytes = 16;

        // read config bank (3-8)
        res = connectionManager.readEepromCommand(addr, numBytes);
        res.order(ByteOrder.LITTLE_ENDIAN);
        // Six single bytes follow in order: channel, input type, filter level, break direction,
        // temperature unit, CJC control.
        res.position(3);
        connectionManager.deviceProperties.put("CHANNEL", res.get());
        byte input_type = res.get();
        connectionManager.deviceProperties.put("INPUT_TYPE", input_type);
        connectionManager.deviceProperties.put("FILTER_LEVEL", res.get());
        connectionManager.deviceProperties.put("BREAK_DIRECTION", res.get());
        connectionManager.deviceProperties.put("TEMPERATURE_UNIT", res.get());
        connectionManager.deviceProperties.put("CJC_CONTROL", res.get());


        // read scaling hi and lo values
        addr = 0x080800A0;
        numBytes = 32;
        res = connectionManager.readEepromCommand(addr, numBytes);
        res.order(ByteOrder.LITTLE_ENDIAN);

        int shi_1 = 0;
        int slo_1 = 0;

        int shi_2 = 0;
        int slo_2 = 0;

        short oshi_1 = 0;
        short oslo_1 = 0;
        short oshi_2 = 0;
        short oslo_2 = 0;


        // Reply layout: set-one input high and low as 32-bit ints at 3..10, set two at 11..18,
        // then set-one output low and high as 16-bit values at 23..26 and set two at 31..34;
        // outputs hold low before high while inputs hold high before low.
        res.position(3);
        shi_1 = res.getInt();
        slo_1 = res.getInt();
        res.position(11);
        shi_2 = res.getInt();
        slo_2 = res.getInt();
        res.position(23);
        oslo_1 = res.getShort();
        oshi_1 = res.getShort();
        res.position(31);
        oslo_2 = res.getShort();
        oshi_2 = res.getShort();


        // Input scale values use the same code rules as live readings, so they follow the stored
        // input type and temperature unit.
        double siHi_1 = decodeReading((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), shi_1);
        double siLo_1 = decodeReading((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), slo_1);
        double siHi_2 = decodeReading((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), shi_2);
        double siLo_2 = decodeReading((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), slo_2);

        connectionManager.deviceProperties.put("SCALE_LOW", (float) siLo_1);
        connectionManager.deviceProperties.put("SCALE_HIGH", (float) siHi_1);
        connectionManager.deviceProperties.put("SCALE_LOW2", (float) siLo_2);
        connectionManager.deviceProperties.put("SCALE_HIGH2", (float) siHi_2);

        // Output scale values are thousandths: 20000 becomes 20.0.
        connectionManager.deviceProperties.put("SCALE_OUT_LOW", (float) ((double)oslo_1/1000));
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH", (float) ((double)oshi_1/1000));
        connectionManager.deviceProperties.put("SCALE_OUT_LOW2", (float) ((double)oslo_2/1000));
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH2", (float) ((double)oshi_2/1000));



        // read output limit config
        addr = 0x080800C0;
        numBytes = (byte) 10;
        res = connectionManager.readEepromCommand(addr, numBytes);
        res.order(ByteOrder.LITTLE_ENDIAN);

        short enOutLimits = 0;
        short min1 = 0;
        short max1 = 0;
        short min2 = 0;
        short max2 = 0;


        res.position(3);
        // Five consecutive little-endian shorts from index 3: enable flag, then minimum and
        // maximum for each of the two outputs.
        enOutLimits = res.getShort();
        min1 = res.getShort();
        max1 = res.getShort();
        min2 = res.getShort();
        max2 = res.getShort();


        // Stored as a Short, which writeConfigAndVerify casts back with (short).
        connectionManager.deviceProperties.put("EN_OUT_LIMITS", enOutLimits);
        connectionManager.deviceProperties.put("OUT_MIN_1", (float) ((double)min1/1000));
        connectionManager.deviceProperties.put("OUT_MAX_1", (float) ((double)max1/1000));
        connectionManager.deviceProperties.put("OUT_MIN_2", (float) ((double)min2/1000));
        connectionManager.deviceProperties.put("OUT_MAX_2", (float) ((double)max2/1000));

    }  // loadFromDevice


    public void writeRegister(int reg, int val) {
        // Refreshes the shared manager before forwarding the register and value unchanged.
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        connectionManager.setOutputForCalCommand(reg, val);

    }  // writeRegister

    public double celsiusToFahrenheit(double val)
    {
        return (9.0/5.0)*val+32;
    }


    /**
     * Same rule as computeScaledOutput with a constant of magnitude 1250: for low input 0, low
     * output 4 and ranges that both rise, val 0.5 gives 1250*0.5 + 4 = 629.
     */
    public double computeWideScaledOutput(int pt, float val)
    {
        float scHighInput;
        float scLowInput;
        float scHighOutput;
        float scLowOutput;
        double offset;

        if (pt == 0)
        {
            scLowInput = (float) connectionManager.deviceProperties.get("SCALE_LOW");
            scHighInput = (float) connectionManager.deviceProperties.get("SCALE_HIGH");
            scLowOutput = (float) connectionManager.deviceProperties.get("SCALE_OUT_LOW");
            scHighOutput = (float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
        }
        else
        {
            scLowInput = (float) connectionManager.deviceProperties.get("SCALE_LOW2");
            scHighInput = (float) connectionManager.deviceProperties.get("SCALE_HIGH2");
            scLowOutput = (float) connectionManager.deviceProperties.get("SCALE_OUT_LOW2");
            scHighOutput = (float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH2");
        }


        if ((scLowInput > scHighInput) && (scLowOutput < scHighOutput))
            offset = -1250.0;
        else if ((scLowInput < scHighInput) && (scLowOutput > scHighOutput))
            offset = -1250.0;
        else
            offset = 1250.0;

        return (offset-scLowInput)*val+scLowOutput;

    } // compute Wide Scaled Output


    /**
     * Encodes the map's current values and sends eight EEPROM writes in a fixed order, all of them
     * whether or not earlier ones succeed, then returns true only if byte 2 of every reply is 1.
     * The map must hold the boxed types loadFromDevice puts there (Float, Short, Byte), or the
     * casts below throw.
     */
    public boolean writeConfigAndVerify() {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        ByteBuffer res1;
        ByteBuffer res2;
        ByteBuffer res3;
        ByteBuffer res4;
        ByteBuffer res5;
        ByteBuffer res6;
        ByteBuffer res7;

        int limitsAddr = 0x08080090;
        byte[] data;

        double scHi_1;
        double scLo_1;
        double scHi_2;
        double scLo_2;
        double outHi_1;
        double outLo_1;
        double outHi_2;
        double outLo_2;
        short enOutLimits;
        double outMin1;
        double outMax1;
        double outMin2;
        double outMax2;

        int code_siHi = 0;
        int code_siLo = 0;
        int code_slHi = 0;
        int code_slLo = 0;
        Short code_oshi_1 = 0;
        Short code_oslo_1 = 0;
        Short code_oshi_2 = 0;
        Short code_oslo_2 = 0;
        Short code_mi1 = 0;
        Short code_ma1 = 0;
        Short code_mi2 = 0;
        Short code_ma2 = 0;

        ByteBuffer res = null;
        // Fresh zero-filled buffers on each call; the 8-byte one is only partly filled below, so
        // its last two bytes go out as zero.
        ByteBuffer data_bytes2 = ByteBuffer.allocate(8);
        ByteBuffer data_intArr = ByteBuffer.allocate(4);
        ByteBuffer data_bytes1 = ByteBuffer.allocate(10);
        data_bytes2.order(ByteOrder.LITTLE_ENDIAN);
        data_intArr.order(ByteOrder.LITTLE_ENDIAN);
        data_bytes1.order(ByteOrder.LITTLE_ENDIAN);


        // read current settings
        scLo_1 = (float) connectionManager.deviceProperties.get("SCALE_LOW");
        scHi_1 = (float) connectionManager.deviceProperties.get("SCALE_HIGH");

        scLo_2 = (float) connectionManager.deviceProperties.get("SCALE_LOW2");
        scHi_2 = (float) connectionManager.deviceProperties.get("SCALE_HIGH2");

        outLo_1 = (float) connectionManager.deviceProperties.get("SCALE_OUT_LOW");
        outHi_1 = (float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH");

        outLo_2 = (float) connectionManager.deviceProperties.get("SCALE_OUT_LOW2");
        outHi_2 = (float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH2");

        enOutLimits = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
        outMin1 = (float) connectionManager.deviceProperties.get("OUT_MIN_1");
        outMax1 = (float) connectionManager.deviceProperties.get("OUT_MAX_1");
        outMin2 = (float) connectionManager.deviceProperties.get("OUT_MIN_2");
        outMax2 = (float) connectionManager.deviceProperties.get("OUT_MAX_2");

        // encode config register bytes
        byte input_type = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");


        // write config bank one
        data_bytes2.clear();
        // Same order as the bytes loadFromDevice reads from its first block, with 0 in the first
        // slot; CJC control is always sent as 1 whatever CJC_CONTROL holds.
        data_bytes2.put((byte) 0);
        data_bytes2.put(input_type);
        data_bytes2.put((byte) connectionManager.deviceProperties.get("FILTER_LEVEL"));
        data_bytes2.put((byte) connectionManager.deviceProperties.get("BREAK_DIRECTION"));
        data_bytes2.put((byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT"));
        data_bytes2.put((byte) 1); // CJC control

        // The whole capacity is copied, not just the six bytes put, so this write is always 8
        // bytes.
        data = new byte[data_bytes2.capacity()];
        data_bytes2.rewind();
        data_bytes2.get(data, 0, data.length);
        res1 = connectionManager.writeEepromCommand(8, data);
        res1.order(ByteOrder.LITTLE_ENDIAN);


        // encode data (based on input type)
        Byte inputType = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        // encodeReading converts through the stored temperature unit, so the map's scale values
        // are taken to be in that unit.
        code_siHi = encodeReading(inputType, scHi_1);
        code_siLo = encodeReading(inputType, scLo_1);
        code_slHi = encodeReading(inputType, scHi_2);
        code_slLo = encodeReading(inputType, scLo_2);

        // Thousandths rounded into a short: 20.0 gives 20000; a value beyond about ±32.767 does
        // not fit and the narrowing cast keeps only its low 16 bits.
        code_oshi_1 = (short) Math.round(outHi_1 * 1000);
        code_oslo_1 = (short) Math.round(outLo_1 * 1000);
        code_oshi_2 = (short) Math.round(outHi_2 * 1000);
        code_oslo_2 = (short) Math.round(outLo_2 * 1000);

        code_mi1 = (short) Math.round(outMin1 * 1000);
        code_ma1 = (short) Math.round(outMax1 * 1000);
        code_mi2 = (short) Math.round(outMin2 * 1000);
        code_ma2 = (short) Math.round(outMax2 * 1000);


        // write code_siHi
        data_intArr.clear();
        // clear resets the position, so each putInt overwrites all four bytes of the reused
        // buffer; the four codes go out as little-endian ints to 0x70, 0x74, 0x78 and 0x7c.
        data_intArr.putInt(code_siHi);

        data = new byte[data_intArr.capacity()];
        data_intArr.rewind();
        data_intArr.get(data, 0, data.length);
        res2 = connectionManager.writeEepromCommand(0x70, data);
        res2.order(ByteOrder.LITTLE_ENDIAN);

        // write code_siLo
        data_intArr.clear();
        data_intArr.putInt(code_siLo);

        data = new byte[data_intArr.capacity()];
        data_intArr.rewind();
        data_intArr.get(data, 0, data.length);
        res3 = connectionManager.writeEepromCommand(0x74, data);
        res3.order(ByteOrder.LITTLE_ENDIAN);


        // write code_slHi
        data_intArr.clear();
        data_intArr.putInt(code_slHi);

        data = new byte[data_intArr.capacity()];
        data_intArr.rewind();
        data_intArr.get(data, 0, data.length);
        res4 = connectionManager.writeEepromCommand(0x78, data);
        res4.order(ByteOrder.LITTLE_ENDIAN);

        // write code_slLo
        data_intArr.clear();
        data_intArr.putInt(code_slLo);

        data = new byte[data_intArr.capacity()];
        data_intArr.rewind();
        data_intArr.get(data, 0, data.length);
        res5 = connectionManager.writeEepromCommand(0x7c, data);
        res5.order(ByteOrder.LITTLE_ENDIAN);

        // write code_oshi_1 and code_oslo_1
        data_intArr.clear();
        // Low is put before high, the order in which loadFromDevice reads output pairs.
        data_intArr.putShort(code_oslo_1);
        data_intArr.putShort(code_oshi_1);

        data = new byte[data_intArr.capacity()];
        data_intArr.rewind();
        data_intArr.get(data, 0, data.length);
        res6 = connectionManager.writeEepromCommand(0x84, data);
        res6.order(ByteOrder.LITTLE_ENDIAN);

        // write code_oshi_2 and code_oslo_2
        data_intArr.clear();
        data_intArr.putShort(code_oslo_2);
        data_intArr.putShort(code_oshi_2);

        data = new byte[data_intArr.capacity()];
        data_intArr.rewind();
        data_intArr.get(data, 0, data.length);
        res7 = connectionManager.writeEepromCommand(0x8c, data);
        res7.order(ByteOrder.LITTLE_ENDIAN);


        // write output limits bank
        data_bytes1.clear();
        // Ten bytes in the order loadFromDevice reads the limits block: enable flag, then min and
        // max for outputs one and two.
        data_bytes1.putShort(enOutLimits);
        data_bytes1.putShort(code_mi1);
        data_bytes1.putShort(code_ma1);
        data_bytes1.putShort(code_mi2);
        data_bytes1.putShort(code_ma2);

        data = new byte[data_bytes1.capacity()];
        data_bytes1.rewind();
        data_bytes1.get(data, 0, data.length);
        res = connectionManager.writeEepromCommand(limitsAddr, data);
        res6.order(ByteOrder.LITTLE_ENDIAN);



        // check that all writes were successful
        if (res1.get(2) == 1 && res2.get(2) == 1 && res3.get(2) == 1
                && res4.get(2) == 1 && res5.get(2) == 1 && res6.get(2) == 1
                && res7.get(2) == 1 && res.get(2) == 1)
            return true;

        // Reached when any reply's byte 2 is not 1; writes already sent are not undone, so the
        // device may be partly updated.
        return false;

    } // write config and verify


    /**
     * Reads the live input, takes the 32-bit value at index 3 of the reply in big-endian order,
     * unlike the little-endian EEPROM data, and decodes it with the stored input type and unit, so
     * loadFromDevice must have filled the map first.
     */
    public float readValue() {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        ByteBuffer res;
        res = connectionManager.readInputsCommand();
        res.order(ByteOrder.BIG_ENDIAN);
        res.position(3);
        int val_int = res.getInt();
        double val = decodeReading((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), val_int);
        return (float) val;
    }

}
