package com.galtatec.accessory;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 
 * This class contains the methods used to parse configuration responses from the device
 * and to build configuration write requests for it.
 * 
 * The preferred order is:
 * 1. Call connect method before you call sendConfig so that the connection is established. 
 * 
 * 2. Load configuration variables, either using the parse response or loadDefaults
 * 		That will link variables to the connection manager's configuration map. This must be done 
 * 		before you send the configuration to the device.
 * 
 * 3. Send configuration uses the values from the configuration map and then prepares the
 * 		write request to be sent to the device.
 * 
 */

public class AiConfigurator {

	private ConnectionManager network;
	
	/**
	 * Converts a raw scale value to engineering units.
	 * 
	 * @param inputType input type of the model
	 * @param input raw value
	 * 
	 * @return the raw value times ten
	 */
	private double scaleRaw(Byte inputType, Short input){
	
		return input * 10.0;
	}
	
	/**
	 * Rounds and converts a double to a signed integer value. 
	 * 
	 * @param input value to convert
	 * @return the value in thousandths
	 */
	private int toThousandths(Double input){
		int intval = 0;
		double inputval = 0;
		double rounding = 0.0005;
		
		if (input <0){
			inputval = input - rounding;
		}else{
			inputval = input + rounding;
		}
		
		inputval = inputval*1000; 
		intval = (int) inputval;
		
		return intval;
	}

	/**
	 * This function pulls a readable decimal value out of a response with code 2.
	 * 
	 * @param input bytearray containing TCP packet
	 * @return processed value
	 */
	public float parseReading(byte[] input){

		ByteBuffer byteBuffer = ByteBuffer.wrap(input);
		byteBuffer.order(ByteOrder.BIG_ENDIAN);
		byteBuffer.position(3);

		float value = 0;

		if(input[1]-0x55 == 0x02){
			byteBuffer.position(3);
			value = (float) (byteBuffer.getInt()/1000.0);
		}
		
		return value;
	}
	
	public void requestConfig(){
		
		network = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
		network.readEepromCommand(128000, 120);
		
	}
	
	public void setOutputLevel(boolean enable, int level) {
		
		network = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
		network.setOutputLevelForCalCommand(enable, level);
		
	}
	
	/**
	 * This method parses a response datagram and stores the received
	 * configuration in the configuration map.
	 * 
	 * This command returns code, which interests us.
	 *  	code = 1	// successful parse
	 *  	code = 2	// command failed
	 * 
	 * @param responseArray bytearray containing the response
	 */
	public CalResult parseResponse(byte[] responseArray) {
		
		byte[] configModel = new byte[4];
		byte[] configTagname = new byte[16];
		byte[] configFirmware = new byte[9];
		String configTagnamestring;
		
		byte inputType, outputType, outputTypeUBTA;
		double scaleLow, scaleHigh, scaleOutLow, scaleOutHigh;
		float setpoint, deadband;
		byte raw;
		int ALARM_ENABLE, ALARM_REVERSE;
		byte TA1_REVERSE, TA2_REVERSE;
		byte TA1_TYPE, TA2_TYPE;
		
		CalResult calib = null;
		
		network = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
		
		switch((responseArray[1]-0x55) & 0xFF){
		
		case 0:
			
			calib = new CalResult(1, 0); 
		
			ByteBuffer byteBuffer = ByteBuffer.wrap(responseArray);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.position(15);
			
			
			for (int i = 0; i < configModel.length; i++){
				configModel[i] = responseArray[i+3];
			}
			
			network.deviceProperties.put("CONFIG_MODEL", configModel);
			
			inputType = responseArray[7];
			network.deviceProperties.put("INPUT_TYPE", inputType);
				
			outputType = responseArray[11];
			network.deviceProperties.put("OUTPUT_TYPE", outputType);
				
			scaleHigh = byteBuffer.getInt();
			scaleLow 	= byteBuffer.getInt();
			scaleOutHigh = byteBuffer.getInt();
			scaleOutLow = byteBuffer.getInt();
			
			network.deviceProperties.put("SCALE_LOW"		, (float) (scaleLow/1000.0));
			network.deviceProperties.put("SCALE_HIGH"		, (float) (scaleHigh/1000.0));
			network.deviceProperties.put("SCALE_OUT_LOW"	, (float) (scaleOutLow/1000.0));
			network.deviceProperties.put("SCALE_OUT_HIGH"	, (float) (scaleOutHigh/1000.0));
						
			for (int i = 0; i < 16; i++){
				if (responseArray[i+31] <32 ){
					break;
				}else{
					configTagname[i] = responseArray[i+31];
				}
			}
				
			try {
				configTagnamestring = new String(configTagname, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				configTagnamestring = "";
				e.printStackTrace();
			}
			
				configTagnamestring = configTagnamestring.toString().replaceAll("\\u0000","");
				
				network.deviceProperties.put("TAGNAME", configTagnamestring);
				
				byteBuffer.position(47);
				raw = byteBuffer.get();
			
				ALARM_ENABLE = (int) (raw	   & 0b00000001);
				ALARM_REVERSE = (int) (raw & 0b00000100) >> 2;

				network.deviceProperties.put("ALARM_ENABLE", ALARM_ENABLE);
				network.deviceProperties.put("ALARM_REVERSE", ALARM_REVERSE);
				
				byteBuffer.position(51);
				
				setpoint = (float) (byteBuffer.getInt()/1000.0);
				deadband = (float) (byteBuffer.getInt()/1000.0);
				
				network.deviceProperties.put("SETPOINT", setpoint);
				network.deviceProperties.put("DEADBAND", deadband);
				
			// Read the carrier (uBTA) settings.
			
			TA1_REVERSE = (byte) (responseArray[85] & 0b00000001);
			outputTypeUBTA = (byte) responseArray[84];
			TA1_TYPE =  (byte) (responseArray[83] & 0b00000111);
			TA2_REVERSE = (byte) (responseArray[105] & 0b00000001);
			TA2_TYPE =  (byte) (responseArray[103] & 0b00000111);
			
			// Check whether a carrier is attached
			
			if ((TA1_TYPE>0 && TA1_TYPE <5) || (TA2_TYPE>0 && TA2_TYPE <5)){
				network.deviceProperties.put("CARRIER_ATTACHED", true);
			}else{
				network.deviceProperties.put("CARRIER_ATTACHED", false);
			}

			// Validate the data, default to 0
			if (TA1_TYPE < 0 || TA1_TYPE > 4)		TA1_TYPE = 0;
			if (TA2_TYPE < 0 || TA2_TYPE > 4)		TA2_TYPE = 0;
			
			
			if (((Boolean) network.deviceProperties.get("CARRIER_ATTACHED"))){ // We have a carrier attached, read config
				
				byteBuffer.position(87);
			
				double TA1_SETPOINT_HI = byteBuffer.getInt();
				double TA1_SETPOINT_LO = byteBuffer.getInt();
				double TA1_DEADBAND_HI = byteBuffer.getInt();
				double TA1_DEADBAND_LO = byteBuffer.getInt();
				
				network.deviceProperties.put("OUTPUT_TYPE_UBTA"	, outputTypeUBTA);
				network.deviceProperties.put("TA1_TYPE"		, TA1_TYPE);
				network.deviceProperties.put("TA1_REVERSE", TA1_REVERSE);
				network.deviceProperties.put("TA1_SETPOINT_HI", (float) (TA1_SETPOINT_HI/1000.0));
				network.deviceProperties.put("TA1_SETPOINT_LO", (float) (TA1_SETPOINT_LO/1000.0));
				network.deviceProperties.put("TA1_DEADBAND_HI", (float) (TA1_DEADBAND_HI/1000.0));
				network.deviceProperties.put("TA1_DEADBAND_LO", (float) (TA1_DEADBAND_LO/1000.0));
				
				byteBuffer.position(107);
			
				double TA2_SETPOINT_HI = byteBuffer.getInt();
				double TA2_SETPOINT_LO = byteBuffer.getInt();
				double TA2_DEADBAND_HI = byteBuffer.getInt();
				double TA2_DEADBAND_LO = byteBuffer.getInt();
				
				network.deviceProperties.put("TA2_TYPE"		, TA2_TYPE);
				network.deviceProperties.put("TA2_REVERSE", TA2_REVERSE);
				network.deviceProperties.put("TA2_SETPOINT_HI", (float) (TA2_SETPOINT_HI/1000.0));
				network.deviceProperties.put("TA2_SETPOINT_LO", (float) (TA2_SETPOINT_LO/1000.0));
				network.deviceProperties.put("TA2_DEADBAND_HI", (float) (TA2_DEADBAND_HI/1000.0));
				network.deviceProperties.put("TA2_DEADBAND_LO", (float) (TA2_DEADBAND_LO/1000.0));
			}else{ // no carrier attached, fill in default items
				network.deviceProperties.put("OUTPUT_TYPE_UBTA"	, (byte) 0);
				network.deviceProperties.put("TA1_TYPE"		, (byte) 0);
				network.deviceProperties.put("TA1_REVERSE", (byte) 0);
				network.deviceProperties.put("TA1_SETPOINT_HI", (float) 0.0);
				network.deviceProperties.put("TA1_SETPOINT_LO", (float) 0.0);
				network.deviceProperties.put("TA1_DEADBAND_HI", (float) 0.0);
				network.deviceProperties.put("TA1_DEADBAND_LO", (float) 0.0);
				network.deviceProperties.put("TA2_TYPE"		, (byte) 0);
				network.deviceProperties.put("TA2_REVERSE", (byte) 0);
				network.deviceProperties.put("TA2_SETPOINT_HI", (float) 0.0);
				network.deviceProperties.put("TA2_SETPOINT_LO", (float) 0.0);
				network.deviceProperties.put("TA2_DEADBAND_HI", (float) 0.0);
				network.deviceProperties.put("TA2_DEADBAND_LO", (float) 0.0);
			}

			break;
			
		case 1:
		case 7:
		case 11:
		case 12:
		case 18:
			
			calib = new CalResult(responseArray[2], responseArray[1]-0x55);
			break;
			
		case 5:
		case 6:
			
			calib = new CalResult(responseArray[2], responseArray[1]-0x55);
			break;
			
		case 16:
			
			for (int i = 0; i < configFirmware.length; i++)
				configFirmware[i] = responseArray[i+2];
			
			network.deviceProperties.put("FIRMWARE_NUMBER", configFirmware);
			
			if (responseArray[11] == 0x01)
				calib = new CalResult(1, 16);
			else
				calib = new CalResult(2, 16);
				
			break;
			
		case 19:
			
			if (responseArray[2] == 0x02)
				calib = new CalResult(2, 19); 
			else
				calib = new CalResult(1, 19); 
			
			break;
			
		case 0xFF:
			calib = new CalResult(2, 0xFF);
			break;
			
			default:
				
				calib = new CalResult(2, responseArray[1]-0x55); 
				break;
				
		}
		
		return calib;
		
	}
		
	/**
	 * Loads defaults to the configuration map
	 */
	public void loadDefaults(){
		
		network = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
		
		byte config[];
		
		byte inputType, outputType;
		Short rawScaleLow, rawScaleHigh, rawScaleOutHigh, rawScaleOutLow;
		byte TA1_REVERSE, TA2_REVERSE;
		double scaleLow=0, scaleHigh=0, scaleOutLow=0, scaleOutHigh=0;
		float TA1_SETPOINT_HI, TA1_SETPOINT_LO, TA2_SETPOINT_HI, TA2_SETPOINT_LO, TA1_DEADBAND_HI, TA1_DEADBAND_LO, TA2_DEADBAND_HI, TA2_DEADBAND_LO;
		
		config = new byte[36];
		
		ByteBuffer byteBuffer = ByteBuffer.allocate(100);

		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			
		byteBuffer.position(0);
			
		for (int i = 0; i < config.length; i++)
			config[i] = byteBuffer.get();
			
		// We are going to prefill entries we do not set!
			
		inputType = config[0];
		network.deviceProperties.put("INPUT_TYPE", inputType);
		network.deviceProperties.put("FILTER_LEVEL", config[1]);
			
		// Advance to 3, byte 2 is reserved
		byteBuffer.position(3);
			
		outputType = byteBuffer.get();
		network.deviceProperties.put("OUTPUT_TYPE", outputType);
			
		rawScaleHigh = byteBuffer.getShort();
		rawScaleLow = byteBuffer.getShort();
		rawScaleOutHigh = byteBuffer.getShort();
		rawScaleOutLow = byteBuffer.getShort();
			
		scaleLow 	  = 	scaleRaw((Byte) network.deviceProperties.get("INPUT_TYPE"), rawScaleLow);
		scaleHigh 	= 	scaleRaw((Byte) network.deviceProperties.get("INPUT_TYPE"), rawScaleHigh);
		scaleOutLow = 	scaleRaw((Byte) network.deviceProperties.get("INPUT_TYPE"), rawScaleOutLow);
		scaleOutHigh= 	scaleRaw((Byte) network.deviceProperties.get("INPUT_TYPE"), rawScaleOutHigh);
			
		// Default model
		byte[] CONFIG_MODEL =  {'u','B','3','1'};
		network.deviceProperties.put("CONFIG_MODEL", CONFIG_MODEL);
		
		network.deviceProperties.put("SCALE_LOW", (float) scaleLow);
		network.deviceProperties.put("SCALE_HIGH", (float) scaleHigh);
		network.deviceProperties.put("SCALE_OUT_LOW", (float) scaleOutLow);
		network.deviceProperties.put("SCALE_OUT_HIGH", (float) scaleOutHigh);
		network.deviceProperties.put("ALARM_ENABLE", 0);
		network.deviceProperties.put("ALARM_REVERSE", 0);
		network.deviceProperties.put("SETPOINT", (float) scaleHigh);
		network.deviceProperties.put("DEADBAND", (float) scaleHigh);
		
		// Empty tagname by default
		network.deviceProperties.put("TAGNAME", "");
		
		// no carrier attached, fill in default items
		network.deviceProperties.put("CARRIER_ATTACHED", false);
			
		network.deviceProperties.put("OUTPUT_TYPE_UBTA"	, (byte) 0);
		
		TA1_SETPOINT_HI =  (float) 0.0;
		TA1_SETPOINT_LO =  (float) 0.0;
		TA1_DEADBAND_HI =  (float) 0.0;
		TA1_DEADBAND_LO =  (float) 0.0;
		TA1_REVERSE = (byte) 0x00;
		TA2_REVERSE = (byte) 0x00;
		
		TA2_SETPOINT_HI =  (float) 0.0;
		TA2_SETPOINT_LO =  (float) 0.0;
		TA2_DEADBAND_HI =  (float) 0.0;
		TA2_DEADBAND_LO =  (float) 0.0;
		
		network.deviceProperties.put("TA1_TYPE"	, (byte) 0);
		network.deviceProperties.put("TA1_REVERSE", TA1_REVERSE);
		network.deviceProperties.put("TA1_SETPOINT_HI", TA1_SETPOINT_HI);
		network.deviceProperties.put("TA1_SETPOINT_LO", TA1_SETPOINT_LO);
		network.deviceProperties.put("TA1_DEADBAND_HI", TA1_DEADBAND_HI);
		network.deviceProperties.put("TA1_DEADBAND_LO", TA1_DEADBAND_LO);
		network.deviceProperties.put("TA2_TYPE"	, (byte) 0);
		network.deviceProperties.put("TA2_REVERSE", TA2_REVERSE);
		network.deviceProperties.put("TA2_SETPOINT_HI", TA2_SETPOINT_HI);
		network.deviceProperties.put("TA2_SETPOINT_LO", TA2_SETPOINT_LO);
		network.deviceProperties.put("TA2_DEADBAND_HI", TA2_DEADBAND_HI);
		network.deviceProperties.put("TA2_DEADBAND_LO", TA2_DEADBAND_LO);
	}
	
	/**
	 * This builds the payload for the binary array writer
	 */
	public boolean sendConfig(){
		
		// Get our configuration variables

		network = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
		
		ByteBuffer byteBuffer = ByteBuffer.allocate(3+56+61);
		
		byte[] request = new byte[byteBuffer.capacity()];
			
		byte[] CONFIG_MODEL;
		
		Float SCALE_LOW, SCALE_HIGH, SCALE_OUT_LOW, SCALE_OUT_HIGH, SETPOINT, DEADBAND;
		
		double scaleLow, scaleHigh, scaleOutHigh, scaleOutLow;
		double deadband, setpoint;
		double ta1SetpointHi, ta1SetpointLo, ta1DeadbandHi, ta1DeadbandLo;
		double ta2SetpointHi, ta2SetpointLo, ta2DeadbandHi, ta2DeadbandLo;
		int alarmEnable, alarmReverse;
	
		String tagname;
		byte inputType;
		byte outputType;
		int intScaleLow, intScaleHigh, intScaleOutHigh, intScaleOutLow; 
		int intSetpoint, intDeadband;
		int intTA1SetpointHi, intTA1SetpointLo, intTA1DeadbandHi, intTA1DeadbandLo;
		int intTA2SetpointHi, intTA2SetpointLo, intTA2DeadbandHi, intTA2DeadbandLo;
		
		byteBuffer.clear();
		
		CONFIG_MODEL		= 		(byte[])  network.deviceProperties.get("CONFIG_MODEL");
		SCALE_LOW		=  		(Float)   network.deviceProperties.get("SCALE_LOW"); 
		SCALE_HIGH		=  		(Float)   network.deviceProperties.get("SCALE_HIGH"); 
		SCALE_OUT_HIGH	=  		(Float)   network.deviceProperties.get("SCALE_OUT_HIGH"); 
		SCALE_OUT_LOW	=  		(Float)   network.deviceProperties.get("SCALE_OUT_LOW");
		SETPOINT 		=  		(Float)   network.deviceProperties.get("SETPOINT");
		DEADBAND 		=			(Float)   network.deviceProperties.get("DEADBAND");
		tagname			=			(String)  network.deviceProperties.get("TAGNAME");
		alarmEnable		=			(Integer) network.deviceProperties.get("ALARM_ENABLE");
		alarmReverse	= 			(Integer) network.deviceProperties.get("ALARM_REVERSE");
		
		// Input type
		inputType = 		(Byte)      network.deviceProperties.get("INPUT_TYPE");
		
		byteBuffer.put(CONFIG_MODEL);
		
		byteBuffer.put(inputType);
		
		byteBuffer.put((byte) 0);	 	// nothing, we want 4-byte alignment
		byteBuffer.put((byte) 0); 		// nothing, we want 4-byte alignment
		byteBuffer.put((byte) 0); 		// nothing, we want 4-byte alignment
		
		outputType = (Byte)  network.deviceProperties.get("OUTPUT_TYPE");
		
		byteBuffer.put(outputType);
		
		byteBuffer.put((byte) 0);	 	// nothing, we want 4-byte alignment
		byteBuffer.put((byte) 0);		// nothing, we want 4-byte alignment
		byteBuffer.put((byte) 0);		// nothing, we want 4-byte alignment
		
		scaleLow 	 		= SCALE_LOW.doubleValue();
		scaleHigh    		= SCALE_HIGH.doubleValue();
		scaleOutHigh 		= SCALE_OUT_HIGH.doubleValue();
		scaleOutLow  		= SCALE_OUT_LOW.doubleValue();
		setpoint 		= SETPOINT.doubleValue();
		deadband 		= DEADBAND.doubleValue();
		
		intScaleLow 	 	= 	toThousandths(scaleLow);
		intScaleHigh    	= 	toThousandths(scaleHigh);
		intScaleOutHigh 	= 	toThousandths(scaleOutHigh);
		intScaleOutLow  	= 	toThousandths(scaleOutLow);
		intSetpoint			=	toThousandths(setpoint);
		intDeadband			= 	toThousandths(deadband);
			
		byteBuffer.putInt(Integer.reverseBytes(intScaleHigh));
		byteBuffer.putInt(Integer.reverseBytes(intScaleLow));
		byteBuffer.putInt(Integer.reverseBytes(intScaleOutHigh));
		byteBuffer.putInt(Integer.reverseBytes(intScaleOutLow));
		
		for (int i = 0; i < 16; i++){
			if (tagname.length() > i)
				// Append the character at this position
				byteBuffer.put((byte) tagname.charAt(i));
			else{
				// Fill in null terminators until we get to the end of this tagname
				byteBuffer.put((byte) 0);
			}
		}
		
		// now insert alarm settings and pad it to 4 bytes
		byteBuffer.put((byte) (0+(alarmEnable + (alarmReverse<<2))));
		byteBuffer.put((byte) 0);	 	// nothing, we want 4-byte alignment
		byteBuffer.put((byte) 0);	 	// nothing, we want 4-byte alignment
		byteBuffer.put((byte) 0);	 	// nothing, we want 4-byte alignment
		
		// Put setpoint and deadband
		byteBuffer.putInt(Integer.reverseBytes(intSetpoint));
		byteBuffer.putInt(Integer.reverseBytes(intDeadband));
		
		// Now the settings for the uBTA carrier board
		
		byteBuffer.position(80);
	
		byteBuffer.put((byte) 	 network.deviceProperties.get("TA1_TYPE"));
		byteBuffer.put(			(byte) network.deviceProperties.get("OUTPUT_TYPE_UBTA"));
		byteBuffer.put((byte) 	 network.deviceProperties.get("TA1_REVERSE"));
		byteBuffer.put((byte) 0);
		
		// TA1_SPH, TA1_SPL, TA1_DBH, TA1_DBL, TA2_SPH, TA2_SPL, TA2_DBH, TA2_DBL
		// takes 32 bytes total
		ta1SetpointHi  =			(Float) network.deviceProperties.get("TA1_SETPOINT_HI");
		ta1SetpointLo  =			(Float) network.deviceProperties.get("TA1_SETPOINT_LO");
		ta1DeadbandHi	=			(Float) network.deviceProperties.get("TA1_DEADBAND_HI");
		ta1DeadbandLo	=			(Float) network.deviceProperties.get("TA1_DEADBAND_LO");
		
		intTA1SetpointHi	=	toThousandths(ta1SetpointHi);
		intTA1SetpointLo	=	toThousandths(ta1SetpointLo);
		intTA1DeadbandHi	=	toThousandths(ta1DeadbandHi);
		intTA1DeadbandLo	=	toThousandths(ta1DeadbandLo);
		
		byteBuffer.putInt(Integer.reverseBytes(intTA1SetpointHi));
		byteBuffer.putInt(Integer.reverseBytes(intTA1SetpointLo));
		byteBuffer.putInt(Integer.reverseBytes(intTA1DeadbandHi));
		byteBuffer.putInt(Integer.reverseBytes(intTA1DeadbandLo));
		
		byteBuffer.put(			(byte) network.deviceProperties.get("TA2_TYPE"));
		byteBuffer.put( (byte) 0);
		byteBuffer.put((byte) network.deviceProperties.get("TA2_REVERSE"));
		byteBuffer.put( (byte) 0);
		
		ta2SetpointHi  = 			(Float) network.deviceProperties.get("TA2_SETPOINT_HI");
		ta2SetpointLo  = 			(Float) network.deviceProperties.get("TA2_SETPOINT_LO");
		ta2DeadbandHi  = 			(Float) network.deviceProperties.get("TA2_DEADBAND_HI");
		ta2DeadbandLo  = 			(Float) network.deviceProperties.get("TA2_DEADBAND_LO");
		
		intTA2SetpointHi	=	toThousandths(ta2SetpointHi);
		intTA2SetpointLo	=	toThousandths(ta2SetpointLo);
		intTA2DeadbandHi	=	toThousandths(ta2DeadbandHi);
		intTA2DeadbandLo	=	toThousandths(ta2DeadbandLo);
		
		byteBuffer.putInt(Integer.reverseBytes(intTA2SetpointHi));
		byteBuffer.putInt(Integer.reverseBytes(intTA2SetpointLo));
		byteBuffer.putInt(Integer.reverseBytes(intTA2DeadbandHi));
		byteBuffer.putInt(Integer.reverseBytes(intTA2DeadbandLo));
		
		// Copy our entire buffer to the other array
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		request = new byte[byteBuffer.capacity()];
		byteBuffer.rewind();
		byteBuffer.get(request, 0, request.length);
		// send our request to the connection manager
		network.writeEepromCommand(128000, request);
		
		return true;
		
	}
	
	/**
	 * Asks the device for its input readings.
	 */
	public void readInputs(){
		network = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
		network.readInputsCommand();
	}

}
