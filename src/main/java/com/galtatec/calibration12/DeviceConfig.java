package com.galtatec.calibration12;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class DeviceConfig {
	
	private String message = "";
	private ConnectionManager connectionManager;
	

	
	// Round away from zero to the nearest thousandth and scale to an integer
	private int roundToMilli(Double value) {
		Double workingValue;
		if (value < 0)
			workingValue = value - (.0005);
		else
			workingValue = value + (.0005);
		workingValue = workingValue * 1000;
		return workingValue.intValue();
	}

 	// Convert temperature given two units
    // 0 = C, 1 = F, 2 = K
	public double convertTemperature(double __float,int __inunits, int __outunits){
        double returnvalue;
        returnvalue = __float;
        switch(__inunits){
            case 0:
                switch(__outunits){
                    case 1:
                        returnvalue = (__float * 1.8) + 32;
                        break;
                    case 2:
                        returnvalue = __float + 273.15;
                        break;
                }
                break;
            case 1:
                switch(__outunits){
                    case 0:
                        returnvalue = (__float - 32) * (5.0 / 9.0);
                        break;
                    case 2:
                        returnvalue = (__float + 459.67) * (5.0 / 9.0);
                        break;
                }
                break;
            case 2:
                switch(__outunits){
                    case 0:
                        returnvalue = __float - 273.15;
                        break;
                    case 1:
                        returnvalue = (__float * 1.8) - 459.67;
                        break;
                }
                break;
        }
		return returnvalue;
	}



	public void readConfig(){
        int position;
        int temperatureUnit;
        // Temporary variables
        byte[] model = new byte[4];
        byte[] chars = new byte[16];

        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

		// Create a Buffer to store a local version of the EEPROM
        ByteBuffer accessEEPROM = connectionManager.readEepromCommand(0x1F400, 64);

        accessEEPROM.order(ByteOrder.LITTLE_ENDIAN);
        accessEEPROM.position(3);
        // Read the temperature unit, defaulting to Celsius
        if ((Short)connectionManager.deviceProperties.get("TEMPERATURE_UNIT") != null)
            temperatureUnit = (Short)connectionManager.deviceProperties.get("TEMPERATURE_UNIT");
        else{
            temperatureUnit = 0;
            connectionManager.deviceProperties.put("TEMPERATURE_UNIT", (short)temperatureUnit);
        }

        for (int i=0;i<model.length;i++){
            model[i] = accessEEPROM.get();
        }
        connectionManager.deviceProperties.put("CONFIG_MODEL", model);
        accessEEPROM.position(7);
        byte inputType = accessEEPROM.get();

        connectionManager.deviceProperties.put("INPUT_TYPE", inputType);
        accessEEPROM.position(0x000B);

        byte outputType = accessEEPROM.get();
        connectionManager.deviceProperties.put("OUTPUT_TYPE", outputType);

        accessEEPROM.position(0x000F);

        double val1 = (double)(accessEEPROM.getInt());
        double val2 = (double)(accessEEPROM.getInt());
        double val3 = (double)accessEEPROM.getInt();
        double val4 = (double)accessEEPROM.getInt();
        // Read the high scale limits for temperature
        val1 = convertTemperature(val1/1000.0, 0, temperatureUnit);
        val2 = convertTemperature(val2/1000.0, 0, temperatureUnit);
        // Store the input and output scaling limits
        connectionManager.deviceProperties.put("SCALE_LOW", (float)val2);
        connectionManager.deviceProperties.put("SCALE_HIGH", (float)val1);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW", (float)(val4/1000.0));
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH", (float)(val3/1000.0));
        position = 31;  // Position in the EEPROM to read data
        int index = 0;
        accessEEPROM.position(position++);
        for (int i=0;i<16;i++){
            chars[index++] = accessEEPROM.get();
        }
        String tempText = "";
        try {
            tempText = new String(chars, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String fromCharArray = tempText.toString();
        fromCharArray = fromCharArray.replaceAll("\\u0000", "");
        connectionManager.deviceProperties.put("TAGNAME", fromCharArray);

        accessEEPROM.position(47);
        byte temp1 = accessEEPROM.get();
        byte breakDirection = 0;

        connectionManager.deviceProperties.put("ALARM_ENABLE", (int)(temp1 & 0x01));
        connectionManager.deviceProperties.put("ALARM_REVERSE", (int)((temp1 & 0x04) >> 2));

        // Read Setpoint and deadband

        //Read the Alarm Setpoint
        accessEEPROM.position(51);
        val2 = (((double)accessEEPROM.getInt()/1000.0));
        val1 = (((double)accessEEPROM.getInt()/1000.0));
        val2 = convertTemperature(val2, 0, temperatureUnit);
        connectionManager.deviceProperties.put("SETPOINT", (float)val2);
        // Alarm Deadband value
        if (temperatureUnit == 1)
            val1 = (9 * val1) / 5;  // Convert change in value to Fahrenheit based on alarm deadband in C
        connectionManager.deviceProperties.put("DEADBAND", (float)val1);

        // Read the Break Direction
        accessEEPROM.position(59);
        breakDirection = accessEEPROM.get();
        connectionManager.deviceProperties.put("BREAK_DIRECTION", (short)(breakDirection));


        // Read the second input scaling and the output channel config
        accessEEPROM = connectionManager.readEepromCommand(0x1F478, 56);
        accessEEPROM.order(ByteOrder.LITTLE_ENDIAN);
        accessEEPROM.position(3);
        val1 = accessEEPROM.getInt();
        val2 = accessEEPROM.getInt();
        // Read the high scale limits in the correct temperature units
        val1 = convertTemperature(val1/1000.0, 0, temperatureUnit);
        val2 = convertTemperature(val2/1000.0, 0, temperatureUnit);
        connectionManager.deviceProperties.put("SCALE_LOW2", (float)val2);
        connectionManager.deviceProperties.put("SCALE_HIGH2", (float)val1);
        accessEEPROM.position(11);
        // Read CH1 IOUT and VOUT type
        temp1 = accessEEPROM.get();
        connectionManager.deviceProperties.put("IOUT_TYPE_CH1", temp1);
        accessEEPROM.position(15);
        temp1 = accessEEPROM.get();
        connectionManager.deviceProperties.put("VOUT_TYPE_CH1", temp1);
        // Read VOUT and IOUT scaling
        accessEEPROM.position(19);
        val1 = accessEEPROM.getInt();
        val2 = accessEEPROM.getInt();
        val3 = accessEEPROM.getInt();
        val4 = accessEEPROM.getInt();
        connectionManager.deviceProperties.put("SCALE_IOUT_LOW", (float)(val2/2000.0));
        connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", (float)(val1/2000.0));
        connectionManager.deviceProperties.put("SCALE_VOUT_LOW", (float)(val4/2000.0));
        connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", (float)(val3/2000.0));
        accessEEPROM.position(35);
        // Read CH2 IOUT and VOUT type
        temp1 = accessEEPROM.get();
        connectionManager.deviceProperties.put("IOUT_TYPE_CH2", temp1);
        accessEEPROM.position(39);
        temp1 = accessEEPROM.get();
        connectionManager.deviceProperties.put("VOUT_TYPE_CH2", temp1);
        // Read VOUT and IOUT scaling
        accessEEPROM.position(43);
        val1 = accessEEPROM.getInt();
        val2 = accessEEPROM.getInt();
        val3 = accessEEPROM.getInt();
        val4 = accessEEPROM.getInt();
        connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", (float)(val2/2000.0));
        connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", (float)(val1/2000.0));
        connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", (float)(val4/2000.0));
        connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", (float)(val3/2000.0));
    }
    
    public void sendCommand(int command, int data){
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        connectionManager.setOutputForCalCommand(command, data);
    }
    
	public boolean writeConfig(){

		connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        byte[] bbuffer = new byte[200];
        int tempInteger;
        short _InputUnits;
        byte[] _Model;
        String _Name;
        double _InputLo, _InputHi;
        double _OutputLo, _OutputHi;
        double _InputLo2, _InputHi2;
        double _AlarmSP, _AlarmDB;
        byte _AlarmEn;
        short _BreakDirection;

        double _IOUT1_Low, _IOUT1_High;
        double _VOUT1_Low, _VOUT1_High;
        double _IOUT2_Low, _IOUT2_High;
        double _VOUT2_Low, _VOUT2_High;
        byte _IOUT1_Type, _VOUT1_Type;
        byte _IOUT2_Type, _VOUT2_Type;
        byte _InputType;

        ByteBuffer accessEEPROM = ByteBuffer.allocate(200);
        accessEEPROM.clear();
        bbuffer = new byte[accessEEPROM.capacity()];


        _InputUnits = (Short)connectionManager.deviceProperties.get("TEMPERATURE_UNIT");
        _Model = (byte[]) connectionManager.deviceProperties.get("CONFIG_MODEL");
        _Name = (String)connectionManager.deviceProperties.get("TAGNAME");
        // Convert the input scaling to Celsius depending on our temperature units
        _InputLo = convertTemperature((double) (Float)connectionManager.deviceProperties.get("SCALE_LOW"), _InputUnits, 0);
        _InputHi = convertTemperature((double) (Float)connectionManager.deviceProperties.get("SCALE_HIGH"), _InputUnits, 0);
        _OutputHi = (double) (Float)connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
        _OutputLo = (double) (Float)connectionManager.deviceProperties.get("SCALE_OUT_LOW");
        // Second input scaling, also converted to Celsius
        _InputLo2 = convertTemperature((double) (Float)connectionManager.deviceProperties.get("SCALE_LOW2"), _InputUnits, 0);
        _InputHi2 = convertTemperature((double) (Float)connectionManager.deviceProperties.get("SCALE_HIGH2"), _InputUnits, 0);
        // Get the setpoint and deadband values
        _AlarmSP = convertTemperature((double) (Float)connectionManager.deviceProperties.get("SETPOINT"), _InputUnits, 0);  // converted to C
        _AlarmDB = (double) (Float)connectionManager.deviceProperties.get("DEADBAND");
        if (_InputUnits == 1)     // If temperature is in fahrenheit, convert deadband
            _AlarmDB = (_AlarmDB * 5) / 9;

        _Name = (String)connectionManager.deviceProperties.get("TAGNAME");

        tempInteger = (Integer)connectionManager.deviceProperties.get("ALARM_ENABLE");
        _AlarmEn = (byte)tempInteger;
        tempInteger = (Integer)connectionManager.deviceProperties.get("ALARM_REVERSE");
        tempInteger = (tempInteger << 2) + _AlarmEn;
        _BreakDirection = (Short)connectionManager.deviceProperties.get("BREAK_DIRECTION");

        _IOUT1_Type = (Byte)(connectionManager.deviceProperties.get("IOUT_TYPE_CH1"));
        _VOUT1_Type = (Byte)(connectionManager.deviceProperties.get("VOUT_TYPE_CH1"));
        _IOUT1_Low = (double) ((Float)connectionManager.deviceProperties.get("SCALE_IOUT_LOW"));
        _IOUT1_High = (double) ((Float)connectionManager.deviceProperties.get("SCALE_IOUT_HIGH"));
        _VOUT1_Low = (double) ((Float)connectionManager.deviceProperties.get("SCALE_VOUT_LOW"));
        _VOUT1_High = (double) ((Float)connectionManager.deviceProperties.get("SCALE_VOUT_HIGH"));

        _IOUT2_Type = (Byte)(connectionManager.deviceProperties.get("IOUT_TYPE_CH2"));
        _VOUT2_Type = (Byte)(connectionManager.deviceProperties.get("VOUT_TYPE_CH2"));
        _IOUT2_Low = (double) ((Float)connectionManager.deviceProperties.get("SCALE_IOUT_LOW2"));
        _IOUT2_High = (double) ((Float)connectionManager.deviceProperties.get("SCALE_IOUT_HIGH2"));
        _VOUT2_Low = (double) ((Float)connectionManager.deviceProperties.get("SCALE_VOUT_LOW2"));
        _VOUT2_High = (double) ((Float)connectionManager.deviceProperties.get("SCALE_VOUT_HIGH2"));

        _InputType = (Byte)(connectionManager.deviceProperties.get("INPUT_TYPE"));

        // Write the config model
        accessEEPROM.clear();
        accessEEPROM.put(_Model);
        accessEEPROM.put(_InputType);
        accessEEPROM.put((byte)0);
        accessEEPROM.put((byte)0);
        accessEEPROM.put((byte)0);

        // Write the Output Type
        accessEEPROM.put((byte)(connectionManager.deviceProperties.get("OUTPUT_TYPE")));

        accessEEPROM.put((byte)0);
        accessEEPROM.put((byte)0);
        accessEEPROM.put((byte)0);

        //Write the Scaling Factors.  Convert to milli format
        int _InputLo_int = roundToMilli(_InputLo);
        int _InputHi_int = roundToMilli(_InputHi);
        int _OutputHi_int = roundToMilli(_OutputHi);
        int _OutputLo_int = roundToMilli(_OutputLo);
        int _InputLo2_int = roundToMilli(_InputLo2);
        int _InputHi2_int = roundToMilli(_InputHi2);
        int _AlarmSP_int = roundToMilli(_AlarmSP);
        int _AlarmDB_int = roundToMilli(_AlarmDB);
        int _IOUT1_Low_int = roundToMilli(_IOUT1_Low * 2);
        int _IOUT1_High_int = roundToMilli(_IOUT1_High * 2);
        int _VOUT1_Low_int = roundToMilli(_VOUT1_Low * 2);
        int _VOUT1_High_int = roundToMilli(_VOUT1_High * 2);

        int _IOUT2_Low_int = roundToMilli(_IOUT2_Low * 2);
        int _IOUT2_High_int = roundToMilli(_IOUT2_High * 2);
        int _VOUT2_Low_int = roundToMilli(_VOUT2_Low * 2);
        int _VOUT2_High_int = roundToMilli(_VOUT2_High * 2);

        accessEEPROM.putInt(Integer.reverseBytes(_InputHi_int));
        accessEEPROM.putInt(Integer.reverseBytes(_InputLo_int));
        accessEEPROM.putInt(Integer.reverseBytes(_OutputHi_int));
        accessEEPROM.putInt(Integer.reverseBytes(_OutputLo_int));

        // Write in the tag name (up to 16 bytes of UTF-8)
        accessEEPROM.position(28);
        byte[] _NameBytes = _Name.getBytes(Charset.forName("UTF-8"));
        int _NameLength = Math.min(_NameBytes.length, 16);
        while (_NameLength > 0 && _NameLength < _NameBytes.length && (_NameBytes[_NameLength] & 0xC0) == 0x80)
            _NameLength--;
        for (int i = 0; i < 16; i++){
            if (_NameLength > i)
                accessEEPROM.put(_NameBytes[i]);
            else
                accessEEPROM.put((byte) 0);
        }

        accessEEPROM.put((byte)tempInteger);
        accessEEPROM.put((byte)0);
        accessEEPROM.put((byte)0);
        accessEEPROM.put((byte)0);
        // Setpoint and Deadband values
        accessEEPROM.putInt(Integer.reverseBytes(_AlarmSP_int));
        accessEEPROM.putInt(Integer.reverseBytes(_AlarmDB_int));

        // Break Direction, followed by 7 reserved bytes
        accessEEPROM.put((byte)_BreakDirection);
        accessEEPROM.put((byte)0);
        accessEEPROM.put((byte)0);
        accessEEPROM.put((byte)0);
        accessEEPROM.put((byte)0);
        accessEEPROM.put((byte)0);
        accessEEPROM.put((byte)0);
        accessEEPROM.put((byte)0);

        // Input 2 Scaling
        accessEEPROM.position(0x78);
        accessEEPROM.putInt(Integer.reverseBytes(_InputHi2_int));
        accessEEPROM.putInt(Integer.reverseBytes(_InputLo2_int));

        accessEEPROM.position(0x80);
        accessEEPROM.put(_IOUT1_Type);
        accessEEPROM.put((byte)0);
        accessEEPROM.put((byte)0);
        accessEEPROM.put((byte)0);
        accessEEPROM.position(0x84);
        accessEEPROM.put(_VOUT1_Type);
        accessEEPROM.put((byte)0);
        accessEEPROM.put((byte)0);
        accessEEPROM.put((byte)0);

        accessEEPROM.putInt(Integer.reverseBytes(_IOUT1_High_int));
        accessEEPROM.putInt(Integer.reverseBytes(_IOUT1_Low_int));
        accessEEPROM.putInt(Integer.reverseBytes(_VOUT1_High_int));
        accessEEPROM.putInt(Integer.reverseBytes(_VOUT1_Low_int));

        accessEEPROM.position(0x98);
        accessEEPROM.put(_IOUT2_Type);
        accessEEPROM.put((byte)0);
        accessEEPROM.put((byte)0);
        accessEEPROM.put((byte)0);
        accessEEPROM.position(0x9C);
        accessEEPROM.put(_VOUT2_Type);
        accessEEPROM.put((byte)0);
        accessEEPROM.put((byte)0);
        accessEEPROM.put((byte)0);

        accessEEPROM.putInt(Integer.reverseBytes(_IOUT2_High_int));
        accessEEPROM.putInt(Integer.reverseBytes(_IOUT2_Low_int));
        accessEEPROM.putInt(Integer.reverseBytes(_VOUT2_High_int));
        accessEEPROM.putInt(Integer.reverseBytes(_VOUT2_Low_int));

        accessEEPROM.put((byte)0xAA);
        accessEEPROM.put((byte)0x55);
        accessEEPROM.order(ByteOrder.LITTLE_ENDIAN);
        bbuffer = new byte[accessEEPROM.capacity()];
        accessEEPROM.rewind();
        accessEEPROM.get(bbuffer, 0, bbuffer.length);
        connectionManager.writeEepromCommand(0x1F400, bbuffer);

		return true;
	}

    public float readProcessValue(){

        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        ByteBuffer accessEEPROM = connectionManager.readInputsCommand();

        accessEEPROM.order(ByteOrder.BIG_ENDIAN);
        accessEEPROM.position(3);
        return (float)(accessEEPROM.getInt()/1000.0);

    }

}
