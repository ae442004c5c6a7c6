/*
 * Translates between the module's raw USB byte layouts and the property map held by the
 * application's ConnectionManager. parseStatus decodes a configuration reply into that map, and
 * sendConfig encodes the map back into an 8-byte write. Both use the same scaling: input types 9
 * and 8 map raw counts linearly, while other types carry tenths of a degree Celsius that are
 * converted to and from TEMPERATURE_UNIT. Each method that talks to the device first re-fetches
 * the ConnectionManager from the application context, so no setup call is needed beforehand.
 */
package com.galtatec.calibration32;

import android.util.Log;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;
import com.galtatec.accessory2.DataPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ChannelConfig
{
	/**
	 * Reassigned from the application context at the start of each method that uses it; no method
	 * relies on a value left from an earlier call.
	 */
	private ConnectionManager connection;

	// for conversion from Celsius to Fahrenheit
	public double toFahrenheit(double	dCelsius) { return	(1.8 * dCelsius)  + 32.0; }


	// unit 0 is Fahrenheit, unit 1 is Celsius
	public double convertTemperature(double dTemp, int iFrom, int iTo)
	{
		// Any pair other than 0 to 1 or 1 to 0, including the same unit or an unknown code,
		// returns the value unchanged. Example: 212 from 0 to 1 gives (212 - 32) x 0.5556 = 100.
		switch (iFrom)
		{
			case	0:
				switch (iTo)
				{
					case	1:
						// The factor 0.5555... is 5/9, the inverse of the 1.8 used for the reverse
						// direction.
						dTemp = (dTemp - 32.0) * 0.5555555555555556;
						break;
					default:
						break;
				}
				break;
			case	1:
				switch (iTo)
				{
					case	0:
						dTemp = (1.8 * dTemp) + 32.0;
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}

		return (dTemp);
	}

    // Processes USB data stream of process input values
    public float parseInputValue(byte[] buffer, byte inputType)
    {
        ByteBuffer buff;
        float fInput = 0.0f;

        buff = ByteBuffer.wrap(buffer);
        buff.order (ByteOrder.BIG_ENDIAN);
        buff.position (3);

        Log.i("USB Input", Arrays.toString (buffer));

        // Only reply code 2 carries an input reading; any other code returns 0.0f.
        switch (buffer [0])
        {
            case    2:
                // The reading is a signed big-endian short in bytes 1 and 2, so reading restarts
                // at index 1.
                buff.position (1);

                double dInput = buff.getShort();

                // input types 9 and 8 are scaled from raw counts, others are tenths of a degree
                if (inputType == 9)
                    dInput = (dInput - -20000.0) * 0.05 + -1000.0;
                else if (inputType == 8)
                    dInput = (dInput - -20000.0) * 0.005 + -100.0;
                else
                    dInput /= 10.0;

                Log.i ("fInput", String.format ("%f", dInput));

                // Examples: for type 9, raw -20000 gives -1000 and raw 20000 gives 1000; for type
                // 8 the same raws give -100 and 100; for other types, raw 253 gives 25.3.
                fInput = (float) dInput;
                break;
            default:
                break;
        }

        return (fInput);
    }

	// Processes USB data stream of device configuration data
	public DataPacket	parseStatus(byte[] buffer)
	{
		DataPacket	data;
		short	sLoVal;
		short	sHiVal;
        double  dLoVal, dHiVal;
		ByteBuffer	buff;

        // Fetched here because a configuration reply writes its decoded settings into the shared
        // property map.
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

		buff = ByteBuffer.wrap(buffer);
		buff.order (ByteOrder.BIG_ENDIAN);
		// The low and high scale shorts sit big-endian at bytes 5-6 and 7-8, after four
		// single-byte settings in bytes 1-4.
		buff.position(5);

		// Code 0 and the listed codes read byte 9, so those replies need at least 10 bytes; -1 and
		// unlisted codes read nothing past byte 0.
		switch (buffer[0])
		{
			case -1:
				data = new DataPacket(-1, -1);
				break;
			case 0:
				sLoVal = buff.getShort();
				sHiVal = buff.getShort();

                if (buffer[1] == 9)
                {
                    dLoVal = sLoVal;
                    dHiVal = sHiVal;

                    // Inverse of the type 9 encoding in sendConfig; raw 0 gives (0 + 20000) x 0.05
                    // - 1000 = 0.
                    dLoVal = (dLoVal - -20000.0) * 0.05 + -1000.0;
                    dHiVal = (dHiVal - -20000.0) * 0.05 + -1000.0;
                }
                else if (buffer[1] == 8)
                {
                    dLoVal = sLoVal;
                    dHiVal = sHiVal;

                    dLoVal = (dLoVal - -20000.0) * 0.005 + -100.0;
                    dHiVal = (dHiVal - -20000.0) * 0.005 + -100.0;
                }
                else
                {
                    // For other types the raw values are tenths of a degree Celsius, converted to
                    // the stored unit. TEMPERATURE_UNIT must already hold a Byte, because unboxing
                    // a missing entry throws. Example: raw 250 gives 25.0 C, or 77.0 F when the
                    // unit is 0.
                    dLoVal = (double) sLoVal / 10.0;
                    dHiVal = (double) sHiVal / 10.0;

                    dLoVal = convertTemperature (dLoVal,
                            1,
                            (Byte) connection.deviceProperties.get("TEMPERATURE_UNIT"));
                    dHiVal = convertTemperature (dHiVal,
                            1,
                            (Byte) connection.deviceProperties.get("TEMPERATURE_UNIT"));
                }

                Log.i ("INPUT_TYPE", String.format ("%d", buffer [1]));
                Log.i ("BREAK_DIRECTION", String.format ("%d", buffer [2]));
                Log.i ("FILTER_LEVEL", String.format ("%d", buffer [3]));
                Log.i ("CJC_CONTROL", String.format ("%d", buffer [4]));
                Log.i ("SCALE_LOW", String.format ("%f", (float)dLoVal));
                Log.i ("SCALE_HIGH", String.format ("%f", (float)dHiVal));

				// Settings are stored as Byte and the scales as Float, the types that sendConfig
				// casts them back to.
				connection.deviceProperties.put("INPUT_TYPE", buffer[1]);
				connection.deviceProperties.put("BREAK_DIRECTION", buffer[2]);
				connection.deviceProperties.put("FILTER_LEVEL", buffer[3]);
				connection.deviceProperties.put("CJC_CONTROL", buffer[4]);
				connection.deviceProperties.put("SCALE_LOW", (float)dLoVal);
				connection.deviceProperties.put("SCALE_HIGH", (float)dHiVal);

				// Byte 9 fills the first DataPacket slot, and the second slot is 0 for a
				// configuration reply.
				data = new DataPacket(buffer[9], 0);
				break;
			case 1:
			case 5:
			case 6:
			case 7:
			case 11:
			case 12:
			case 18:
            case 19:
                data = new DataPacket(buffer[9], buffer[0]);
				break;
			default:
				// Unlisted codes get -1 in the first slot but keep the reply code in the second.
				data = new DataPacket(-1, buffer[0]);
				break;
		}

		return	(data);
	}


	// method to reset module configuration back to default values
	public void resetDefaults()
	{
		// define the default values for the module
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

		// Values are boxed as Byte and Float to match the casts in sendConfig and parseStatus.
		connection.deviceProperties.put("CHANNEL", (byte)0);
		connection.deviceProperties.put("INPUT_TYPE", (byte)0);
		connection.deviceProperties.put("FILTER_LEVEL", (byte)0);
		connection.deviceProperties.put("BREAK_DIRECTION", (byte)0);
		connection.deviceProperties.put("TEMPERATURE_UNIT", (byte)1);
		connection.deviceProperties.put("CJC_CONTROL", (byte)0);
		connection.deviceProperties.put("OUTPUT_TYPE", (byte)0);
		connection.deviceProperties.put("SCALE_LOW", 0.0f);
		connection.deviceProperties.put("SCALE_HIGH", 0.0f);
		
		// Sent only after the map holds every default.
		connection.sendInitSequence();
	}


	// read the module configuration from the attached module
	public void reloadConfig()
	{
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

		connection.readCalibrationData();
	}


	// send the configuration data to the module
	public boolean sendConfig()
	{
        double  dInLo, dInHi;
        int     iInLo, iInHi;
        byte    buff [];

        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        buff = new byte [8];

        // These casts unbox the entries, so each key must hold a Byte, and the scale keys a Float.
        // Otherwise a ClassCastException or NullPointerException is thrown.
        buff [0] = (byte)connection.deviceProperties.get("INPUT_TYPE");
        buff [1] = (byte)connection.deviceProperties.get("BREAK_DIRECTION");
        buff [2] = (byte)connection.deviceProperties.get("FILTER_LEVEL");
        buff [3] = (byte)connection.deviceProperties.get("CJC_CONTROL");

        dInLo  = (float)connection.deviceProperties.get("SCALE_LOW");
        dInHi  = (float)connection.deviceProperties.get("SCALE_HIGH");

        if (buff [0] == 9)
        {
            // Inverse of the type 9 scaling in parseStatus: 0.0 becomes round(1000 x 20 - 20000) =
            // 0, and 1000.0 becomes 20000.
            iInLo = (int)Math.round((dInLo - -1000.0) * 20.0 + -20000.0);
            iInHi = (int)Math.round((dInHi - -1000.0) * 20.0 + -20000.0);
        }
        else if (buff [0] == 8)
        {
            // Type 8 example: 100.0 becomes (200 x 200) - 20000 = 20000.
            iInLo = (int)Math.round((dInLo - -100.0) * 200.0 + -20000.0);
            iInHi = (int)Math.round((dInHi - -100.0) * 200.0 + -20000.0);
        }
        else
        {
            // Converts from the stored unit to Celsius; 77 F becomes 25 C here, then 250 tenths
            // below.
            dInLo = convertTemperature (dInLo,
                    (Byte) connection.deviceProperties.get("TEMPERATURE_UNIT"),
                    1);
            dInHi = convertTemperature (dInHi,
                    (Byte) connection.deviceProperties.get("TEMPERATURE_UNIT"),
                    1);

            // multiply by 10 for send to module
            iInLo = (int)Math.round(10.0 * dInLo);
            iInHi = (int)Math.round(10.0 * dInHi);
        }

        // Written big-endian, high byte first, at bytes 4 and 6, the layout parseStatus reads
        // back. Only the low 16 bits of each int are kept.
        buff [5] = (byte)iInLo;
        buff [4] = (byte)(iInLo >> 8);
        buff [7] = (byte)iInHi;
        buff [6] = (byte)(iInHi >> 8);

        Log.i ("Write Config", Arrays.toString (buff));

        // No result of the write is examined; the method always returns true.
        connection.writeCalibrationData(buff);

        return (true);
	}

    /**
     * Only triggers the request; nothing is decoded here.
     */
    public void requestStatus()
    {
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        connection.readInputValues();
    }
}
