package com.galtatec.calibration7;

import android.util.Log;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class TemperatureConfig {
	
	private ConnectionManager connection;

	/**
	 * This function converts a temperature value between units
	 * (0 = Celsius, 1 = Fahrenheit, 2 = Kelvin)
	 * @param value: the temperature value to be scaled
	 * @param from: the units of value currently
	 * @param to: the units that we want to convert value to
	 * @return the new temperature value, scaled to 'to' units
	 */
	public double convertTemperature(double value, int from, int to){
		switch(from){
		case 0:
			// from Celsius
			switch(to){
			case 0:
				// to Celsius
				break;
			case 1:
				// to Fahrenheit
				value = (value * (9.0 / 5.0)) + 32;
				break;
			case 2:
				// to Kelvin
				value = value + 273.15;
				break;
			}
			break;
		case 1:
			// from Fahrenheit
			switch(to){
			case 0:
				// to Celsius
				value = ((value - 32) * (5.0 / 9.0));
				break;
			case 1:
				// to Fahrenheit
				break;
			case 2:
				// to Kelvin
				value = ((value + 459.67) * (5.0 / 9.0));
				break;
			}
			break;
		case 2:
			// from Kelvin
			switch(to){
			case 0:
				// to Celsius
				value = value - 273.15;
				break;
			case 1:
				// to Fahrenheit
				value = (value * (9.0 / 5.0)) - 459.67;
				break;
			case 2:
				// to Kelvin
				break;
			}
			break;
		}
		return value;
	}
	
	/**
	 * Scales a raw count by ten; the type is not used.
	 * @param type: the input type
	 * @param value: the raw count
	 * @return the scaled value
	 */
	private double scaleValue(Byte type, Short value){
		return value * 10;
	}
	
	// rounds half away from zero to thousandths and returns the value in thousandths
	private int toScaledInt(Double value) {
		if (value < 0.0) {
			value = value - 0.0005;
		} else {
			value = value + 0.0005;
		}
		return (int) (value * 1000);
	}

	/**
	 * This function receives the response from a reading request with the return value
	 * @param inBuffer: the array of bytes received from the device
	 * @return the floating point number of the return level
	 */
	public float parseReading(byte[] inBuffer) {
		float val = 0;
		ByteBuffer bb;
		int intValue;
		double currentDisplayUnits;
		
		bb = ByteBuffer.wrap(inBuffer);
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.position(3);
		
		// the second byte is the command echo offset by 0x55, the value starts at the fourth byte
		switch (inBuffer[1] - 85) {
		case 2:
			// temperature reading
			intValue = bb.getInt();
			currentDisplayUnits = ((double) intValue) / 1000;
			short ConfigTemperatureUnit = (Short) connection.deviceProperties.get("TEMPERATURE_UNIT");
			if (ConfigTemperatureUnit == 1) // if the unit is Fahrenheit
				currentDisplayUnits = convertTemperature(currentDisplayUnits, 0, ConfigTemperatureUnit);
			val = (float) currentDisplayUnits;
			break;
		default:
			val = 0;
			break;
		}
		return val;
	}
	
	/**
	 * Asks the device for its configuration, returns nothing
	 */
	public void requestConfig(){
		connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
		connection.readEepromCommand(128000, 120);
	}
	
	/**
	 * This function sets the output to the given level for calibration
	 * @param enable: the enable flag
	 * @param level: the output level
	 */
	public void setOutputLevel(boolean enable, int level){
		connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
		connection.setOutputLevelForCalCommand(enable, level);
	}
	
	/**
	 * This function parses a response received from the device. A configuration
	 * read stores its values into the device properties map, other commands
	 * return the acknowledge state of the command.
	 * @param inBuffer: the array of bytes received from the device
	 * @return the state and the command of the response
	 */
	public CalibrationResult parseConfig(byte[] inBuffer) {
		CalibrationResult res;
		byte alarmFlags;
		byte tagNameBytes[] = new byte[16];
		byte tempModelNum[] = new byte[4];
		double tempValue = 0;
		double tempDeadband = 0;
		ByteBuffer bb;
		
		connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
		
		byte ubtaType;
		byte ta1Type;
		byte ta1Flags;
		byte ta2Type;
		byte ta2Flags;

		
		// the second byte is the command echo offset by 0x55
		switch(inBuffer[1] - 85)
		{
			case 0: // configuration read
				bb = ByteBuffer.wrap(inBuffer);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.position(15);
				short temperatureUnit = (Short) connection.deviceProperties.get("TEMPERATURE_UNIT");
				// get the model number
				for (int i = 0; i < tempModelNum.length; i++){
					tempModelNum[i] = inBuffer[i + 3];
				}
				connection.deviceProperties.put("CONFIG_MODEL", tempModelNum);
					
				// get the device type
				connection.deviceProperties.put("INPUT_TYPE", inBuffer[7]);
				connection.deviceProperties.put("OUTPUT_TYPE", inBuffer[11]);
				
				// create counts with correct order for each reading
				int sclHi = bb.getInt();
				int sclLo = bb.getInt();
				int sclOutHi = bb.getInt();
				int sclOutLo = bb.getInt();
				
				// convert the scale values to the user's display units, stored internally as Celsius
				tempValue = ((double) sclLo)/1000;
				double SCALE_LOW = convertTemperature(tempValue, 0, temperatureUnit);
				tempValue = ((double) sclHi)/1000;
				double SCALE_HIGH = convertTemperature(tempValue, 0, temperatureUnit);
				
				connection.deviceProperties.put("SCALE_LOW", (float)SCALE_LOW);
				connection.deviceProperties.put("SCALE_HIGH", (float)SCALE_HIGH);
				connection.deviceProperties.put("SCALE_OUT_LOW", (float)(((double) sclOutLo)/1000));
				connection.deviceProperties.put("SCALE_OUT_HIGH", (float)(((double) sclOutHi)/1000));
					
				// Get the tag name, it ends at the first control character
				for (int i = 0; i < 16; i++){
					if (inBuffer[i + 31] < 32){
						i = 16;
					} else {
						tagNameBytes[i] = inBuffer[i + 31];
					}
				}
				String tag;
				try {
					tag = new String(tagNameBytes, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					tag = "";
				}
				String tagName = tag.toString().replaceAll("\\u0000", "");
				connection.deviceProperties.put("TAGNAME", tagName); 
				
				bb.position(47);
				alarmFlags = bb.get();
				connection.deviceProperties.put("ALARM_ENABLE", (int)alarmFlags&1);
				connection.deviceProperties.put("ALARM_REVERSE", (int)(alarmFlags&4) >> 2);
				
				bb.position(51);
				tempValue = ((double) bb.getInt())/1000;
				double SETPOINT = convertTemperature(tempValue, 0, temperatureUnit);
				tempDeadband = ((double) bb.getInt())/1000;
				if(temperatureUnit == 1) // if the unit is Fahrenheit
				{
					tempDeadband = tempDeadband*9/5;
				}
				connection.deviceProperties.put("SETPOINT", (float) SETPOINT);
				connection.deviceProperties.put("DEADBAND", (float) tempDeadband);
				
				connection.deviceProperties.put("BREAK_DIRECTION", (short)bb.get());
				
				// get the common fields
				ubtaType = inBuffer[84];
				ta1Type = (byte) (inBuffer[83] & 0x07);
				ta1Flags = inBuffer[85];
				ta2Type = (byte) (inBuffer[103] & 0x07);
				ta2Flags = inBuffer[105];
				
				// set the correct return state for carrier attached
				if((ta1Type >0 && ta1Type < 5) || (ta2Type > 0 && ta2Type < 5)){
					connection.deviceProperties.put("CARRIER_ATTACHED", true);
				} else {
					connection.deviceProperties.put("CARRIER_ATTACHED", false);
				}
				
				// types outside 0..4 are stored as 0
				if(ta1Type < 0 || ta1Type > 4){ta1Type = (byte) 0;}
				if(ta2Type < 0 || ta2Type > 4){ta2Type = (byte) 0;}
				
				// first carrier channel
				if((Boolean) connection.deviceProperties.get("CARRIER_ATTACHED")){
					bb.position(87); // start of ubta group
					
					// create counts with correct order for each reading
					sclLo = bb.getInt();
					sclHi = bb.getInt();
					sclOutLo = bb.getInt();
					sclOutHi = bb.getInt();
					
					// convert the scale values to the user's display units, stored internally as Celsius
					tempValue = ((double) sclLo)/1000;
					double TA1_SETPOINT_HI = convertTemperature(tempValue, 0, temperatureUnit);
					tempValue = ((double) sclHi)/1000;
					double TA1_SETPOINT_LO = convertTemperature(tempValue, 0, temperatureUnit);
					tempDeadband = ((double) sclOutLo)/1000;
					if(temperatureUnit == 1) // if the unit is Fahrenheit
						tempDeadband = tempDeadband*9/5;
					double TA1_DEADBAND_HI = tempDeadband;
					tempDeadband = ((double) sclOutHi)/1000;
					if(temperatureUnit == 1) // if the unit is Fahrenheit
						tempDeadband = tempDeadband*9/5;
					double TA1_DEADBAND_LO = tempDeadband;
					
					// now save the properties
					connection.deviceProperties.put("OUTPUT_TYPE_UBTA", ubtaType); // how the ubta should operate
					connection.deviceProperties.put("TA1_TYPE", ta1Type); // carrier type
					connection.deviceProperties.put("TA1_REVERSE", (byte) (ta1Flags & 1)); // reverse acting
					connection.deviceProperties.put("TA1_SETPOINT_HI", (float)TA1_SETPOINT_HI);
					connection.deviceProperties.put("TA1_SETPOINT_LO", (float)TA1_SETPOINT_LO);
					connection.deviceProperties.put("TA1_DEADBAND_HI", (float)TA1_DEADBAND_HI);
					connection.deviceProperties.put("TA1_DEADBAND_LO", (float)TA1_DEADBAND_LO);
					
					// now the second carrier channel
					bb.position(107);
					
					// create counts with correct order for each reading
					sclLo = bb.getInt();
					sclHi = bb.getInt();
					sclOutLo = bb.getInt();
					sclOutHi = bb.getInt();
					
					// convert the scale values to the user's display units, stored internally as Celsius
					tempValue = ((double) sclLo)/1000;
					double TA2_SETPOINT_HI = convertTemperature(tempValue, 0, temperatureUnit);
					tempValue = ((double) sclHi)/1000;
					double TA2_SETPOINT_LO = convertTemperature(tempValue, 0, temperatureUnit);
					tempDeadband = ((double) sclOutLo)/1000;
					if(temperatureUnit == 1) // if the unit is Fahrenheit
						tempDeadband = tempDeadband*9/5;
					double TA2_DEADBAND_HI = tempDeadband;
					tempDeadband = ((double) sclOutHi)/1000;
					if(temperatureUnit == 1) // if the unit is Fahrenheit
						tempDeadband = tempDeadband*9/5;
					double TA2_DEADBAND_LO = tempDeadband;
					
					// now save the properties
					connection.deviceProperties.put("TA2_TYPE", ta2Type); // carrier type
					connection.deviceProperties.put("TA2_REVERSE", (byte) (ta2Flags & 1)); // reverse acting
					connection.deviceProperties.put("TA2_SETPOINT_HI", (float)TA2_SETPOINT_HI);
					connection.deviceProperties.put("TA2_SETPOINT_LO", (float)TA2_SETPOINT_LO);
					connection.deviceProperties.put("TA2_DEADBAND_HI", (float)TA2_DEADBAND_HI);
					connection.deviceProperties.put("TA2_DEADBAND_LO", (float)TA2_DEADBAND_LO);
				}
				res = new CalibrationResult(1, 0);
				break;
			case 1:
			case 7:
			case 11:
			case 12:
			case 18:
			{
				if(inBuffer[2] == 1)
				{
					res = new CalibrationResult(1, inBuffer[1] - 85);
				}
				else
				{
					res = new CalibrationResult(2, inBuffer[1] - 85);
				}
				break;
			}
			case 5:
			case 6:
			{
				if (inBuffer[2] == 1)
				{
					res = new CalibrationResult(1, inBuffer[1] - 85);
					break;
				}
				if (inBuffer[2] == 2)
				{
					res = new CalibrationResult(2, inBuffer[1] - 85);
					break;
				}
				if (inBuffer[2] == 3)
				{
					res = new CalibrationResult(3, inBuffer[1] - 85);
					break;
				}
				// any other state falls through to case 19
			}
			case 19:
			{
				if (inBuffer[2] == 2)
				{
					res = new CalibrationResult(1, 19);
				}
				else
				{
					res = new CalibrationResult(2, 19);
				}
				break;
			}
			default:
			{				
				res = new CalibrationResult(2, inBuffer[1] - 85);
			}
		}
		return res;
	}

	/**
	 * This function fills the device properties with default values
	 */
	public void loadDefaults(){
		connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
		byte[] in = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
				   0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
		
		byte tempByte;
		short tempShort;
		double SCALE_HIGH = 0;
		double SCALE_LOW;
		double SCALE_OUT_HIGH;
		double tempValue;
		
		ByteBuffer bb = ByteBuffer.allocate(100);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.position(0);
		
		/** temperature sensor */
		connection.deviceProperties.put("INPUT_TYPE", bb.get());
		connection.deviceProperties.put("FILTER_LEVEL", bb.get());
		tempByte = bb.get();
		
		bb.position(3);
		/** temperature output signal type */
		connection.deviceProperties.put("OUTPUT_TYPE", bb.get());
		
		// temperature values
		tempShort = bb.getShort();
		tempValue = scaleValue((byte) connection.deviceProperties.get("INPUT_TYPE"), tempShort);
		SCALE_HIGH = tempValue;
		tempShort = bb.getShort();
		tempValue = scaleValue((byte) connection.deviceProperties.get("INPUT_TYPE"), tempShort);
		SCALE_LOW = tempValue;
		tempShort = bb.getShort();
		tempValue = scaleValue((byte) connection.deviceProperties.get("INPUT_TYPE"), tempShort);
		SCALE_OUT_HIGH = tempValue;
		tempShort = bb.getShort();
		tempValue = scaleValue((byte) connection.deviceProperties.get("INPUT_TYPE"), tempShort);
		
		connection.deviceProperties.put("CONFIG_MODEL", new byte[]{(byte)0x75,(byte)0x42,(byte)0x33,(byte)0x34});
		connection.deviceProperties.put("SCALE_LOW", (float)SCALE_LOW);
		connection.deviceProperties.put("SCALE_HIGH", (float)SCALE_HIGH);
		connection.deviceProperties.put("SCALE_OUT_LOW", (float)tempValue);
		connection.deviceProperties.put("SCALE_OUT_HIGH", (float)SCALE_OUT_HIGH);
		
		/** alarm enable/disable */
		connection.deviceProperties.put("ALARM_ENABLE", (int)tempByte&1);
		/** alarm reverse acting */
		connection.deviceProperties.put("ALARM_REVERSE", (int)(tempByte&4) >> 2);
		
		/** set point */
		connection.deviceProperties.put("SETPOINT", (float) SCALE_HIGH);
		/** deadband */
		connection.deviceProperties.put("DEADBAND", (float) SCALE_HIGH);
		
		connection.deviceProperties.put("TAGNAME", "");
		connection.deviceProperties.put("BREAK_DIRECTION", (short)0);
		connection.deviceProperties.put("TEMPERATURE_UNIT", (short)0);
		

		connection.deviceProperties.put("CARRIER_ATTACHED", false);
		connection.deviceProperties.put("OUTPUT_TYPE_UBTA", (byte)0);
		connection.deviceProperties.put("TA1_TYPE", (byte)0);
		connection.deviceProperties.put("TA1_REVERSE", (byte)0);
		connection.deviceProperties.put("TA1_SETPOINT_HI", 0.0F);
		connection.deviceProperties.put("TA1_SETPOINT_LO", 0.0F);
		connection.deviceProperties.put("TA1_DEADBAND_HI", 0.0F);
		connection.deviceProperties.put("TA1_DEADBAND_LO", 0.0F);
		connection.deviceProperties.put("TA2_TYPE", (byte)0);
		connection.deviceProperties.put("TA2_REVERSE", (byte)0);
		connection.deviceProperties.put("TA2_SETPOINT_HI", 0.0F);
		connection.deviceProperties.put("TA2_SETPOINT_LO", 0.0F);
		connection.deviceProperties.put("TA2_DEADBAND_HI", 0.0F);
		connection.deviceProperties.put("TA2_DEADBAND_LO", 0.0F);		
	}

	/**
	 * This function gets the values from the device properties map and writes them to the device
	 * @return always true
	 */
	public boolean writeConfig(){

		byte buffer[];
		ByteBuffer bb;
		
		double scaleLow = 0;
		double scaleHigh = 0;
		
		connection =(ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
		bb = ByteBuffer.allocate(120);  
		buffer = new byte[bb.capacity()];
		
		
		short temperatureUnitRead = (Short) connection.deviceProperties.get("TEMPERATURE_UNIT");

		// the model number of the device being programmed
		byte[] modelNum;
		modelNum = ((byte[]) connection.deviceProperties.get("CONFIG_MODEL"));
		// scale values 
		scaleLow = ((float) connection.deviceProperties.get("SCALE_LOW"));
		scaleLow = convertTemperature(scaleLow, temperatureUnitRead, 0);
		scaleHigh = ((float) connection.deviceProperties.get("SCALE_HIGH"));
		scaleHigh = convertTemperature(scaleHigh, temperatureUnitRead, 0);

		double SCALE_OUT_HI = ((float) connection.deviceProperties.get("SCALE_OUT_HIGH"));
		double SCALE_OUT_LO = ((float) connection.deviceProperties.get("SCALE_OUT_LOW"));
		// setpoint
		double SETPOINT = ((float) connection.deviceProperties.get("SETPOINT"));
		double DEADBAUND = ((float) connection.deviceProperties.get("DEADBAND"));
		SETPOINT = convertTemperature(SETPOINT, temperatureUnitRead, 0);
		if(temperatureUnitRead == 1) // if the unit is Fahrenheit
		{
			DEADBAUND = DEADBAUND*5/9;
		}
		// tagname
		String tagName = ((String) connection.deviceProperties.get("TAGNAME"));
		// alarm enable
		int ALARM_ENABLE = (Integer)connection.deviceProperties.get("ALARM_ENABLE");
		// reverse acting alarms
		int ALARM_REVERSE = (Integer)connection.deviceProperties.get("ALARM_REVERSE");
		
		// broken sensor direction
		short BREAK_DIRECTION = (Short)connection.deviceProperties.get("BREAK_DIRECTION");
		
		/** input signal type */
		byte INPUT_TYPE = (Byte)connection.deviceProperties.get("INPUT_TYPE");
		
		// write the configuration to the buffer
		bb.clear();
		
		// set the model number and device type
		bb.put(modelNum);
		bb.put(INPUT_TYPE);
		
		// pad a couple bytes to keep the fields aligned
		bb.put((byte) 0);
		bb.put((byte) 0);
		bb.put((byte) 0);
		
		// put the output signal type
		bb.put(((Byte)connection.deviceProperties.get("OUTPUT_TYPE")).byteValue());
		
		// 3 bytes of padding
		bb.put((byte) 0);
		bb.put((byte) 0);
		bb.put((byte) 0);
		
		// create counts with correct order for each reading
		int scaleLowCount = toScaledInt(scaleLow);
		int scaleHighCount = toScaledInt(scaleHigh);
		int scaleOutHighCount = toScaledInt(SCALE_OUT_HI);
		int scaleOutLowCount = toScaledInt(SCALE_OUT_LO);
		int setpointCount = toScaledInt(SETPOINT);
		int deadbandCount = toScaledInt(DEADBAUND);
		
		// put scale values in little-endian byte order
		bb.putInt(Integer.reverseBytes(scaleHighCount));
		bb.putInt(Integer.reverseBytes(scaleLowCount));
		bb.putInt(Integer.reverseBytes(scaleOutHighCount));
		bb.putInt(Integer.reverseBytes(scaleOutLowCount));
		
		// add the tagname via a for loop
		for (int i = 0; i < 16; i++){
			if (tagName.length() > i ) {
				bb.put((byte) tagName.charAt(i));
			} else {
				bb.put((byte) 0);
			}
		}
		
		// put the alarm flags
		bb.put((byte) (0 + (ALARM_REVERSE << 2) + ALARM_ENABLE));
		
		// 3 fill bytes 
		bb.put((byte) 0);
		bb.put((byte) 0);
		bb.put((byte) 0); 
		
		// put setpoint and alarm type
		bb.putInt(Integer.reverseBytes(setpointCount));
		bb.putInt(Integer.reverseBytes(deadbandCount));
		bb.put((byte) BREAK_DIRECTION);
		bb.put((byte) 0);
		bb.put((byte) 0);
		bb.put((byte) 0);
		
		// now put any external carrier common settings
		bb.position(80); // start of ubta group
		bb.put(((Byte)connection.deviceProperties.get("TA1_TYPE")).byteValue()); // carrier type
		bb.put(((Byte)connection.deviceProperties.get("OUTPUT_TYPE_UBTA")).byteValue()); // how the ubta should operate
		bb.put(((Byte)connection.deviceProperties.get("TA1_REVERSE")).byteValue()); // reverse acting
		bb.put((byte) 0); // 32 bit allignment
		
		// create counts with correct order for each reading
		double tempValue1 = ((float)connection.deviceProperties.get("TA1_SETPOINT_HI"));
		double tempValue2 = ((float)connection.deviceProperties.get("TA1_SETPOINT_LO"));
		double tempValue3 = ((float)connection.deviceProperties.get("TA1_DEADBAND_HI"));
		double tempValue4 = ((float)connection.deviceProperties.get("TA1_DEADBAND_LO"));
		tempValue1 = convertTemperature(tempValue1, temperatureUnitRead, 0);
		tempValue2 = convertTemperature(tempValue2, temperatureUnitRead, 0);
		if(temperatureUnitRead == 1) // if the unit is Fahrenheit
		{
			tempValue3 = tempValue3*5/9;
			tempValue4 = tempValue4*5/9;
		}
		
		// create counts with correct order for each reading
		int sclLo = toScaledInt(tempValue1);
		int sclHi = toScaledInt(tempValue2);
		int sclOutLo = toScaledInt(tempValue3);
		int sclOutHi = toScaledInt(tempValue4);
		
		bb.putInt(Integer.reverseBytes(sclLo));
		bb.putInt(Integer.reverseBytes(sclHi));
		bb.putInt(Integer.reverseBytes(sclOutLo));
		bb.putInt(Integer.reverseBytes(sclOutHi));
		
		bb.put(((Byte)connection.deviceProperties.get("TA2_TYPE")).byteValue()); // carrier type
		bb.put((byte) 0); // padding
		bb.put(((Byte)connection.deviceProperties.get("TA2_REVERSE")).byteValue()); // reverse acting
		bb.put((byte) 0); // 32 bit alignment
		
		// create counts with correct order for each reading
		tempValue1 = ((float)connection.deviceProperties.get("TA2_SETPOINT_HI"));
		tempValue2 = ((float)connection.deviceProperties.get("TA2_SETPOINT_LO"));
		tempValue3 = ((float)connection.deviceProperties.get("TA2_DEADBAND_HI"));
		tempValue4 = ((float)connection.deviceProperties.get("TA2_DEADBAND_LO"));
		tempValue1 = convertTemperature(tempValue1, temperatureUnitRead, 0);
		tempValue2 = convertTemperature(tempValue2, temperatureUnitRead, 0);
		if(temperatureUnitRead == 1) // if the unit is Fahrenheit
		{
			tempValue3 = tempValue3*5/9;
			tempValue4 = tempValue4*5/9;
		}
		
		// create counts with correct order for each reading
		sclLo = toScaledInt(tempValue1);
		sclHi = toScaledInt(tempValue2);
		sclOutLo = toScaledInt(tempValue3);
		sclOutHi = toScaledInt(tempValue4);
		
		bb.putInt(Integer.reverseBytes(sclLo));
		bb.putInt(Integer.reverseBytes(sclHi));
		bb.putInt(Integer.reverseBytes(sclOutLo));
		bb.putInt(Integer.reverseBytes(sclOutHi));
		
		bb.order(ByteOrder.LITTLE_ENDIAN);
		byte[] toBT = new byte[bb.capacity()];
		bb.rewind();
		bb.get(toBT, 0, toBT.length);
		Log.i("writing data", Arrays.toString(toBT));
		connection.writeEepromCommand(128000, toBT);
		
		return true;
	}
	
	/**
	 * This function requests an input reading
	 */
	public void readInputs(){
		connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
		connection.readInputsCommand();
	}
}
