/*
 * Moves a calibration device's channel settings between its EEPROM byte layout and the shared
 * deviceProperties map, and converts raw counts to and from engineering units. readConfiguration
 * reads one config block and two scale blocks through the ConnectionManager, stores each field
 * under a named key, and converts the input scale counts with toEngineeringValue.
 * writeConfiguration reads the same keys back, converts them with toRawValue and sends three
 * EEPROM writes laid out in the order readConfiguration parses them. readValue reads a live input
 * and converts it the same way. The conversions look up INPUT_TYPE and TEMPERATURE_UNIT in the
 * map, so those keys must be filled, normally by readConfiguration, before writeConfiguration or
 * readValue runs.
 */
package com.galtatec.calibration28;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ChannelConfigurator
{

    /**
     * Set from the application context at the start of each public method that talks to the
     * device; the private conversions use it without fetching it, so they rely on one of those
     * methods having set it first.
     */
    private ConnectionManager connectionManager;

    /**
     * Turns a raw device count into engineering units according to the input type; any type
     * outside 0 to 9 gives 0, and a null type throws a NullPointerException when the switch
     * unboxes it.
     */
    private double toEngineeringValue(Byte type, int value)
    {
        double number = 0;

        switch (type)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                {
                    // Sign-extend the 20-bit raw count, then convert from hundredths
                    double temperature = (value > 524288 ? value - 1048576 : value) / 100.0;
                    // With TEMPERATURE_UNIT 0 the Celsius reading is returned in Fahrenheit,
                    // otherwise it stays Celsius: raw 2550 is 25.5 °C, or 77.9 °F with unit 0; raw
                    // 1048476 is above 524288, so it becomes -100 and then -1.00 °C.
                    number = ((Byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT")) == 0
                            ? celsiusToFahrenheit(temperature) : temperature;
                    break;
                }
            case 8:
                {
                    // Type 8 example: raw 2500 becomes 10.0.
                    number = value;
                    // Convert from 250ths
                    number = number / 250;
                    break;
                }
            case 9:
                {
                    // Type 9 example: raw 250 becomes 10.0.
                    number = value;
                    // Convert from 25ths
                    number = number / 25;
                    break;
                }
        }

        return number;
    }

    /**
     * Other types yield 0. The results are rounded to the nearest count.
     */
    private int toRawValue(Byte type, double value)
    {
        // Reverses toEngineeringValue; writeConfiguration uses it to turn the stored scale limits
        // back into counts, and a null type throws when the switch unboxes it.
        int number = 0;

        switch (type)
        {
            // With unit 0 the input is Fahrenheit and is turned back into Celsius: 77.9 °F gives
            // 25.5 °C, stored as 2550.
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                {
                    // The value is stored in hundredths
                    number = (int) Math.round((((Byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT")) == 0
                            ? fahrenheitToCelsius(value) : value) * 100);
                    break;

                }
            case 8:
                {
                    // Works out to value * 250, so 10.0 gives 2500, matching the type 8 division
                    // by 250 on the read side.
                    number = (int) Math.round((100.0 + value) * 250.0 - 25000.0);
                    break;
                }
            case 9:
                {
                    // 10.0 gives 250, the reverse of the type 9 division by 25.
                    number = (int) Math.round(value * 25);
                    break;
                }

        }

        return number;
    }


    /**
     * Example: 212 °F gives 100 °C; writing 5.0 / 9.0 keeps the factor in floating point, where
     * integer 5 / 9 would be 0.
     */
    public double fahrenheitToCelsius(double fahrenheit) {
        double celsius = 5.0 / 9.0 * (fahrenheit - 32);
        return celsius;
    }


    //----------------------------------------------------------------------------------------
    // Convert the temperature value between the given units
    //----------------------------------------------------------------------------------------
    public double convertTemperature(double value, final int fromUnit, final int toUnit)
    {
        // Unit 0 is treated as Fahrenheit and 1 as Celsius, as in the TEMPERATURE_UNIT handling
        // above; equal units or any other code return the value unchanged, so 50 from 0 to 1 gives
        // 10, while 50 from 1 to 1 stays 50.
        switch (fromUnit) {
            case 0:
                switch (toUnit) {
                    case 1:
                        value = fahrenheitToCelsius(value);
                        break;
                }
                break;
            case 1:
                switch (toUnit) {
                    case 0:
                        value = celsiusToFahrenheit(value);
                        break;
                }
                break;
        }
        return value;
    }

    public void readConfiguration()
    {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        ByteBuffer bb;
        ByteBuffer scaleFactor;
        double upper_scalefactor;
        double lower_scalefactor;
        double iout_scaled_low;
        double iout_scaled_high;
        double vout_scaled_low;
        double vout_scaled_high;

        // Reads 16 little-endian bytes of the configuration block; the fields start at offset 3,
        // so the first three bytes are skipped.
        bb = connectionManager.readEepromCommand(0x08080038, 16);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.position(3);
        // Offsets 3 to 8 are taken in order; INPUT_TYPE and TEMPERATURE_UNIT must be stored before
        // the scale conversions below, because toEngineeringValue looks them up in the map.
        connectionManager.deviceProperties.put("CHANNEL", bb.get());
        Byte value = bb.get();
        connectionManager.deviceProperties.put("INPUT_TYPE", value);
        connectionManager.deviceProperties.put("FILTER_LEVEL", bb.get());
        connectionManager.deviceProperties.put("BREAK_DIRECTION", bb.get());
        connectionManager.deviceProperties.put("TEMPERATURE_UNIT", bb.get());
        connectionManager.deviceProperties.put("CJC_CONTROL", bb.get());
        // Offsets 9 and 10 are skipped; the four output type bytes come from offsets 11 to 14.
        bb.position(11);
        value = bb.get();
        connectionManager.deviceProperties.put("IOUT_TYPE_CH1", value);
        value = bb.get();
        connectionManager.deviceProperties.put("VOUT_TYPE_CH1", value);

        value = bb.get();
        connectionManager.deviceProperties.put("IOUT_TYPE_CH2", value);
        value = bb.get();
        connectionManager.deviceProperties.put("VOUT_TYPE_CH2", value);

        // Channel 1 scale block: two ints for the input range, high first, then the current and
        // voltage output limits, each high before low.
        scaleFactor = connectionManager.readEepromCommand(0x080800A0, 24);
        scaleFactor.order(ByteOrder.LITTLE_ENDIAN);
        scaleFactor.position(3);

        int top_ch1 = scaleFactor.getInt();
        int bottom_ch1 = scaleFactor.getInt();
        scaleFactor.position(11);
        iout_scaled_high = scaleFactor.getInt();
        iout_scaled_low = scaleFactor.getInt();
        vout_scaled_high = scaleFactor.getInt();
        vout_scaled_low = scaleFactor.getInt();
        // Output limits are stored as the raw int divided by 2000, so 40000 becomes 20.0;
        // writeConfiguration multiplies by 2000 to undo this.
        connectionManager.deviceProperties.put("SCALE_IOUT_LOW",
                (float) (iout_scaled_low / 2000));
        connectionManager.deviceProperties.put("SCALE_IOUT_HIGH",
                (float) (iout_scaled_high / 2000));
        connectionManager.deviceProperties.put("SCALE_VOUT_LOW",
                (float) (vout_scaled_low / 2000));
        connectionManager.deviceProperties.put("SCALE_VOUT_HIGH",
                (float) (vout_scaled_high / 2000));

        // Convert Units if necessary
        lower_scalefactor = toEngineeringValue((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), bottom_ch1);
        upper_scalefactor = toEngineeringValue((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), top_ch1);


        // Stored as Float because writeConfiguration casts these keys back with (float); a value
        // boxed as any other type would fail that cast.
        connectionManager.deviceProperties.put("SCALE_LOW", (float) lower_scalefactor);
        connectionManager.deviceProperties.put("SCALE_HIGH", (float) upper_scalefactor);
        // The channel 2 block has the same layout, and its input range is converted with the same
        // INPUT_TYPE as channel 1, since only one input type is stored.
        scaleFactor = connectionManager.readEepromCommand(0x080800CC, 24);
        scaleFactor.order(ByteOrder.LITTLE_ENDIAN);
        scaleFactor.position(3);
        int top_ch2 = scaleFactor.getInt();
        int bottom_ch2 = scaleFactor.getInt();
        // Convert Units if necessary
        lower_scalefactor = toEngineeringValue((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), bottom_ch2);
        upper_scalefactor = toEngineeringValue((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), top_ch2);

        connectionManager.deviceProperties.put("SCALE_LOW2", (float) lower_scalefactor);
        connectionManager.deviceProperties.put("SCALE_HIGH2", (float) upper_scalefactor);

        // Channel 2 output limits are read and divided by 2000 exactly as for channel 1 and kept
        // under the keys ending in 2.
        scaleFactor.position(11);
        iout_scaled_high = scaleFactor.getInt();
        iout_scaled_low = scaleFactor.getInt();
        vout_scaled_high = scaleFactor.getInt();
        vout_scaled_low = scaleFactor.getInt();
        connectionManager.deviceProperties.put("SCALE_IOUT_LOW2",
                (float) (iout_scaled_low / 2000));
        connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2",
                (float) (iout_scaled_high / 2000));
        connectionManager.deviceProperties.put("SCALE_VOUT_LOW2",
                (float) (vout_scaled_low / 2000));
        connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2",
                (float) (vout_scaled_high / 2000));
    }
    /**
     * Sends a calibration output value straight to the device without touching deviceProperties;
     * nothing is returned to the caller.
     */
    public void writeRegister(int address, int value)
    {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        connectionManager.setOutputForCalCommand(address,value);
    }

    /**
     * Example: 25 °C gives 77 °F; the inverse of fahrenheitToCelsius.
     */
    public double celsiusToFahrenheit(double celsius) {
        double fahrenheit = 9.0 / 5.0 * celsius + 32;
        return fahrenheit;
    }

    /*Writing the Configuration
     * Write the configuration to the device.
     * Returns true if every write was acknowledged, false otherwise.
     */
    public boolean writeConfiguration()
    {
        // Declaration of the variables and allocation of the buffer size of the byte array
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        // Sizes match the layouts, 12 config bytes and six 4-byte scale ints, so each slot is
        // filled before the arrays are copied out. Every key read below must already be in the map
        // with the boxed type readConfiguration stores; a missing key throws a
        // NullPointerException on unboxing.
        ByteBuffer dataStream = ByteBuffer.allocate(12);
        ByteBuffer scaleValue = ByteBuffer.allocate(24);
        ByteBuffer sendDataToSpi = ByteBuffer.allocate(10);
        dataStream.order(ByteOrder.LITTLE_ENDIAN);
        scaleValue.order(ByteOrder.LITTLE_ENDIAN);
        sendDataToSpi.order(ByteOrder.LITTLE_ENDIAN);
        byte fileResponse1, fileResponse2, fileResponse3;
        double scaleLow, scaleHigh;// Scale values in engineering units
        double scaleLow2, scaleHigh2;// Scale values in engineering units
        double lower_range, upper_range;
        scaleLow = (float)connectionManager.deviceProperties.get("SCALE_LOW");
        scaleHigh = (float)connectionManager.deviceProperties.get("SCALE_HIGH");
        scaleLow2 = (float)connectionManager.deviceProperties.get("SCALE_LOW2");
        scaleHigh2 = (float)connectionManager.deviceProperties.get("SCALE_HIGH2");


        byte ioutputType_Ch1 = (Byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
        byte voutputType_Ch1 = (Byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH1");

        double ioutput_range_low = (float)connectionManager.deviceProperties.get("SCALE_IOUT_LOW");
        double ioutput_range_high = (float)connectionManager.deviceProperties.get("SCALE_IOUT_HIGH");
        double voutput_range_low = (float)connectionManager.deviceProperties.get("SCALE_VOUT_LOW");
        double voutput_range_high = (float)connectionManager.deviceProperties.get("SCALE_VOUT_HIGH");


        byte ioutputType_Ch2 = (Byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
        byte voutputType_Ch2 = (Byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH2");

        double ioutput_range_low_ch2 = (float)connectionManager.deviceProperties.get("SCALE_IOUT_LOW2");
        double ioutput_range_high_ch2 = (float)connectionManager.deviceProperties.get("SCALE_IOUT_HIGH2");
        double voutput_range_low_ch2 = (float)connectionManager.deviceProperties.get("SCALE_VOUT_LOW2");
        double voutput_range_high_ch2 = (float)connectionManager.deviceProperties.get("SCALE_VOUT_HIGH2");
        byte inputType = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        //putting data in the byte array
        dataStream.clear();//By clearing the buffer, we can to put byte data in the buffer
        // Index i here corresponds to offset i + 3 that readConfiguration parses, except that
        // index 0 is written as a fixed 0 rather than the stored CHANNEL value.
        dataStream.put((byte)0);
        dataStream.put(inputType);
        dataStream.put((Byte) connectionManager.deviceProperties.get("FILTER_LEVEL"));
        dataStream.put((Byte) connectionManager.deviceProperties.get("BREAK_DIRECTION"));
        dataStream.put((Byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT"));
        dataStream.put((byte)1); //CJC-Control is set to 0x01


        dataStream.put((byte)0);//Bytes 6 & 7 are written as 0x00
        dataStream.put((byte)0);



        dataStream.put(ioutputType_Ch1);
        dataStream.put(voutputType_Ch1);

        dataStream.put(ioutputType_Ch2);
        dataStream.put(voutputType_Ch2);


        byte[] dataOut = new byte[dataStream.capacity()]; //Get all data from the byte buffer
        dataStream.rewind();//Setting the position of the buffer back to 0.
        // The rewind is needed because the twelve puts leave the position at the end; the buffer
        // is exactly full, so the copied array holds only the bytes just written.
        dataStream.get(dataOut, 0, dataOut.length);
        // To be Write all data in the INPUT_TYPE REGISTER starting address 0x08
       ByteBuffer configResponse;
       // The reply is only checked at the end, after both scale writes have also been sent.
       configResponse = connectionManager.writeEepromCommand(0x08, dataOut);
       configResponse.order(ByteOrder.LITTLE_ENDIAN);



        // Convert the scale values to raw counts
        lower_range = toRawValue((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), scaleLow);
        // toRawValue already rounds, so the later int casts of these values are exact; with type
        // 8, 10.0 becomes 2500.
        upper_range = toRawValue((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), scaleHigh);

        double lower_range_1 = toRawValue((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), scaleLow2);
        double upper_range_1 = toRawValue((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), scaleHigh2);


        // Undoes the division by 2000 in readConfiguration, so 20.0 becomes 40000; Math.round
        // below absorbs float error that can leave a value just under the whole count.
        ioutput_range_low = ioutput_range_low * 2000;
        ioutput_range_high = ioutput_range_high * 2000;
        voutput_range_low = voutput_range_low * 2000;
        voutput_range_high = voutput_range_high * 2000;

        ioutput_range_low_ch2 = ioutput_range_low_ch2 *2000;
        ioutput_range_high_ch2 = ioutput_range_high_ch2 *2000;
        voutput_range_low_ch2 = voutput_range_low_ch2 * 2000;
        voutput_range_high_ch2 = voutput_range_high_ch2 * 2000;


        // Put the channel 1 scale values in the buffer
        scaleValue.clear();//By clearing the buffer, we can to put byte data in the buffer
        // Same order readConfiguration reads from the scale blocks: input high, input low, current
        // high and low, then voltage high and low.
        scaleValue.putInt((int)upper_range);
        scaleValue.putInt((int)lower_range);
        scaleValue.putInt((int)Math.round(ioutput_range_high));
        scaleValue.putInt((int)Math.round(ioutput_range_low));
        scaleValue.putInt((int)Math.round(voutput_range_high));
        scaleValue.putInt((int)Math.round(voutput_range_low));


        byte[] dataOut1 = new byte[scaleValue.capacity()]; //Get all data from the byte buffer
        scaleValue.rewind();//Setting the position of the buffer back to 0.
        scaleValue.get(dataOut1, 0, dataOut1.length);
        // Write the channel 1 scale values starting at address 0x70
        ByteBuffer scaleResponse = connectionManager.writeEepromCommand(0x70, dataOut1);
        scaleResponse.order(ByteOrder.LITTLE_ENDIAN);

        // Put the channel 2 scale values in the buffer
        scaleValue.clear();//By clearing the buffer, we can to put byte data in the buffer
        // The buffer is reused for channel 2; clear resets the position so the 24 bytes are
        // overwritten, and dataOut4 is a separate array, so dataOut1 keeps the channel 1 bytes.
        scaleValue.putInt((int)upper_range_1);
        scaleValue.putInt((int)lower_range_1);
        scaleValue.putInt((int)Math.round(ioutput_range_high_ch2));
        scaleValue.putInt((int)Math.round(ioutput_range_low_ch2));
        scaleValue.putInt((int)Math.round(voutput_range_high_ch2));
        scaleValue.putInt((int)Math.round(voutput_range_low_ch2));


        byte[] dataOut4 = new byte[scaleValue.capacity()]; //Get all data from the byte buffer
        scaleValue.rewind();//Setting the position of the buffer back to 0.
        scaleValue.get(dataOut4, 0, dataOut4.length);
        // Write the channel 2 scale values starting at address 0x9C
        ByteBuffer scaleResponse2 = connectionManager.writeEepromCommand(0x9C, dataOut4);
        scaleResponse2.order(ByteOrder.LITTLE_ENDIAN);


        // Byte 2 of each reply must be 0x01 for success; all three writes were sent regardless of
        // the earlier replies, so a false result can come after some of them were accepted.
        fileResponse1 = configResponse.get(2);
        fileResponse2 = scaleResponse.get(2);
        fileResponse3 = scaleResponse2.get(2);
        if(fileResponse1 == 0x01 && fileResponse2 == 0x01 && fileResponse3 == 0x01)
        {
            return true;
        }
        else {
            return  false;
        }

    }

    /**
     * Reads the live input and returns it in engineering units.
     */
    public float readValue()
    {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        ByteBuffer bb;
        bb = connectionManager.readInputsCommand();
        // Unlike the EEPROM reads, this reply is decoded big-endian; the count is the int at
        // offset 3, converted with the stored INPUT_TYPE and, for temperature types,
        // TEMPERATURE_UNIT.
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.position(3);
        int returnedValue = bb.getInt();
        return  (float)toEngineeringValue((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), returnedValue);
    }

}
