package com.galtatec.calibration37;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Each public method re-fetches the connection from the application context first. The private
 * converters use that field, so they work only after a public method has run.
 */
public class ChannelScaler
{
    //reads and writes the channel configuration and converts between raw and scaled values
    private ConnectionManager connection;

    /**
     * Input types 0x00 to 0x07 share the temperature path, and any unlisted type returns 0. A null
     * type throws when the switch unboxes it.
     */
    private double rawToScaled( Byte inputType, int raw )
    { //converts a raw reading to a scaled value based on the input type
        double scaledValue = 0;
        switch( inputType )
        {
            case (byte) 0x00:
            case (byte) 0x01:
            case (byte) 0x02:
            case (byte) 0x03:
            case (byte) 0x04:
            case (byte) 0x05:
            case (byte) 0x06:
            case (byte) 0x07:
                // The device value is a 20-bit two's complement number. For example, 1048476
                // becomes 1048476 - 1048576 = -100, which scales to -1.00.
                if(raw > (1 << 19)) raw = raw - (1 << 20); //for negative values subtract 2^20 to get correct sign.
                scaledValue = (raw / 100.0); //return temperature value in Celcius
                //convert data if necessary.
                if((byte) connection.deviceProperties.get( "TEMPERATURE_UNIT" ) == 0x00)
                {
                    // Unit code 0 means Fahrenheit, as in convertUnits.
                    scaledValue = celsiusToFahrenheit( scaledValue );
                }
                break;
            case (byte) 0x08:
                // Example: raw 2500 gives 10.0.
                scaledValue = ((raw)/250.00);
                break;
            case (byte) 0x09:
                // Example: raw 2500 gives 100.0.
                scaledValue = ((raw)/25.00);
                break;
            default:
                break;
        }
        return scaledValue;
    }

    /**
     * Inverse of rawToScaled, and unlisted types give 0.
     */
    private int scaledToRaw( Byte inputType, double scaled )
    { //converts a scaled value into a raw reading based on the input type
        int rawValue = 0; //overall returned value
        switch( inputType )
        {
            case (byte) 0x00:
            case (byte) 0x01:
            case (byte) 0x02:
            case (byte) 0x03:
            case (byte) 0x04:
            case (byte) 0x05:
            case (byte) 0x06:
            case (byte) 0x07:
                //convert data if necessary.
                if((byte) connection.deviceProperties.get( "TEMPERATURE_UNIT" ) == 0x00) scaled = fahrenheitToCelsius( scaled );
                // A Fahrenheit value has already been turned back into Celsius above, matching the
                // hundredths of a degree Celsius that rawToScaled reads.
                rawValue = (int) Math.round(scaled*100); //hundredths of a degree, as rawToScaled reads them
                break;
            case (byte) 0x08:
                // Rounded to the nearest count, so 1.999 * 250 = 499.75 gives 500.
                rawValue = (int) Math.round(scaled*250.00);
                break;
            case (byte) 0x09:
                rawValue = (int) Math.round(scaled*25.00);
                break;
            default:
                break;
        }
        return rawValue;
    }

    //helper methods to convert between temperature units if necessary
    public double celsiusToFahrenheit( double celsius){return ((9.0/5.0) * celsius) + 32;}
    public double fahrenheitToCelsius( double fahrenheit){return (5.0/9.0) * (fahrenheit - 32);}
    /**
     * A matching unit pair, or any code other than 0 and 1, returns the value unchanged.
     */
    public double convertUnits( double value, int units, int finalUnits )
    { //converts between units, 0 = Fahrenheit and 1 = Celsius
        switch(units)
        {
            case 0: //F to C, other targets are left unchanged
                switch (finalUnits)
                {
                    case 1: value = fahrenheitToCelsius(value); break;
                }
                break;
            case 1: //C to F
                switch (finalUnits)
                {
                    case 0: value = celsiusToFahrenheit(value); break;
                }
                break;
        }
        return value;
    }

    public void readConfig() //reads the configuration from the connection
    {
        connection = (ConnectionManager)(ActivityMain.getAppContext().getApplicationContext()); //connection
        //read from address 0x08080038 on device (channel configuration)
        ByteBuffer response = connection.readEepromCommand( 0x08080038, 0x20 );
        response.order( ByteOrder.LITTLE_ENDIAN );
        response.position( 3 ); //skip to the end of the command byte in the response
        //get channel values
        connection.deviceProperties.put( "CHANNEL", response.get() );
        //input type setup
        byte inputType = response.get();
        // These gets follow the device's byte layout, so they must stay in sequence. INPUT_TYPE
        // and TEMPERATURE_UNIT must be stored before rawToScaled runs below, because it reads both
        // from deviceProperties.
        connection.deviceProperties.put( "INPUT_TYPE", inputType );
        connection.deviceProperties.put( "FILTER_LEVEL", response.get() );
        connection.deviceProperties.put( "BREAK_DIRECTION", response.get() );
        connection.deviceProperties.put( "TEMPERATURE_UNIT", response.get() );
        connection.deviceProperties.put( "CJC_CONTROL", response.get() );
        connection.deviceProperties.put( "OUTPUT_TYPE", response.get() );
        //read the scaling values

        response = connection.readEepromCommand( 0x080800A0, 0x08 );
        response.order( ByteOrder.LITTLE_ENDIAN );
        response.position( 3 );
        // High comes before low here, and writeConfig writes them in the same order.
        int rawHigh = response.getInt();
        int rawLow = response.getInt();
        double scaleLow = rawToScaled( (Byte) connection.deviceProperties.get( "INPUT_TYPE" ), rawLow );
        double scaleHigh = rawToScaled( (Byte) connection.deviceProperties.get( "INPUT_TYPE" ), rawHigh );
        // Stored as Float, which writeConfig casts back with (Float), so the boxed type must stay.
        connection.deviceProperties.put( "SCALE_LOW", (float) scaleLow );
        connection.deviceProperties.put( "SCALE_HIGH", (float) scaleHigh );
    }

    public boolean writeConfig() //writes the configuration to the connection
    {
        connection = (ConnectionManager) (ActivityMain.getAppContext().getApplicationContext()); //connection
        //buffer used to write data over bus.
        ByteBuffer buff = ByteBuffer.allocate(16);
        buff.order( ByteOrder.LITTLE_ENDIAN);
        //float values
        double scaleLow = (Float) connection.deviceProperties.get( "SCALE_LOW" );
        double scaleHigh = (Float) connection.deviceProperties.get( "SCALE_HIGH" );
        // Cast as Byte, as readConfig stored it, so readConfig must have run first or unboxing
        // fails.
        byte inputType = (Byte) connection.deviceProperties.get( "INPUT_TYPE" );
        //settings data
        buff.clear();
        //channel is always 0
        buff.put( (byte) 0x00 );
        buff.put( inputType );
        buff.put( (byte) connection.deviceProperties.get( "FILTER_LEVEL" ) );
        buff.put( (byte) connection.deviceProperties.get( "BREAK_DIRECTION" ) );
        buff.put( (byte) connection.deviceProperties.get( "TEMPERATURE_UNIT" ) );
        buff.put( (byte) 0x01 ); //CJC control always on
        buff.put( (byte) connection.deviceProperties.get( "OUTPUT_TYPE" ) );

        //make buffer copy
        byte[] sendBuff = new byte[buff.capacity()];
        buff.rewind();
        buff.get( sendBuff, 0, sendBuff.length );
        //command response
        ByteBuffer response = connection.writeEepromCommand( 0x08, sendBuff );
        response.order( ByteOrder.LITTLE_ENDIAN );
        //convert the scale values to raw values
        int rawHigh = scaledToRaw( inputType, scaleHigh );
        int rawLow = scaledToRaw( inputType, scaleLow );
        //high and low scaling (8 bytes)
        buff.clear();
        // Same high-then-low order that readConfig reads back.
        buff.putInt( rawHigh );
        buff.putInt( rawLow );

        //make buffer copy
        sendBuff = new byte[buff.capacity()];
        buff.rewind();
        buff.get( sendBuff, 0, sendBuff.length );
        //command response
        ByteBuffer response2 = connection.writeEepromCommand( 0x70, sendBuff );
        response2.order( ByteOrder.LITTLE_ENDIAN );
        // get(2) is absolute, so position does not matter. Only 0x01 in both responses counts as
        // success.
        return response.get( 2 ) == 0x01 && response2.get( 2 ) == 0x01;
    }

    public float readValue() //reads the channel's current scaled value
    {
        connection = (ConnectionManager) (ActivityMain.getAppContext().getApplicationContext()); //connection
        //read the input values from the module
        ByteBuffer response = connection.readInputsCommand();
        // Unlike the EEPROM reads, the input data is big-endian.
        response.order( ByteOrder.BIG_ENDIAN );
        response.position( 3 );
        int raw = response.getInt();
        // Relies on INPUT_TYPE and TEMPERATURE_UNIT cached by readConfig.
        double value = rawToScaled( (Byte) connection.deviceProperties.get( "INPUT_TYPE" ), raw );
        return (float) value;
    }
}
