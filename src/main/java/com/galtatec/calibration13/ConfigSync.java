package com.galtatec.calibration13;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ConfigSync {

	private ConnectionManager mConnect;


	private String status = "";

	public void readConfig(){

		byte[] buffTagname = new byte[16];
		byte[] config_model = new byte[4];

		int buffOffset;

		mConnect = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

		ByteBuffer buffConfigFromDevice = mConnect.readEepromCommand(0x1F400, 64);
		buffConfigFromDevice.order(ByteOrder.LITTLE_ENDIAN);

		buffOffset = 3;
		buffConfigFromDevice.position(buffOffset);

		for (int i = 0; i < config_model.length; ++i) {
			config_model[i] = buffConfigFromDevice.get();
		}

		mConnect.deviceProperties.put("CONFIG_MODEL", config_model);


		// read input type
		buffOffset =  7;
		buffConfigFromDevice.position(buffOffset);
		byte bInputType = buffConfigFromDevice.get();
		mConnect.deviceProperties.put("INPUT_TYPE", bInputType);

		// read output type
		buffOffset = 11;
		buffConfigFromDevice.position(buffOffset);
		byte bOutputType = buffConfigFromDevice.get();
		mConnect.deviceProperties.put("OUTPUT_TYPE", bOutputType);

		// read input and output scale low and high values
		buffOffset = 15;
		buffConfigFromDevice.position(buffOffset);
		double scaleHigh, scaleLow, outScaleHigh, outScaleLow, setpoint, deadband;

		scaleHigh = buffConfigFromDevice.getInt();
		scaleLow = buffConfigFromDevice.getInt();

		outScaleHigh = buffConfigFromDevice.getInt();
		outScaleLow = buffConfigFromDevice.getInt();



		mConnect.deviceProperties.put("SCALE_LOW", (float)(scaleLow/1000.0));
		mConnect.deviceProperties.put("SCALE_HIGH", (float)(scaleHigh/1000.0));
		mConnect.deviceProperties.put("SCALE_OUT_LOW", (float)(outScaleLow/1000.0));
		mConnect.deviceProperties.put("SCALE_OUT_HIGH", (float)(outScaleHigh/1000.0));

		// read tagname and other settings
		buffOffset = 31;
		String line = "";
		buffConfigFromDevice.position(buffOffset);

		for (int i = 0; i < 16; ++i) {
			buffTagname[i] = buffConfigFromDevice.get();
		}
		try {
			line = new String(buffTagname, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String sVal = line.toString();
		sVal = sVal.replaceAll("\\u0000","");

		mConnect.deviceProperties.put("TAGNAME", sVal);


		buffOffset = 47;
		buffConfigFromDevice.position(buffOffset);
		byte bAlarmConfig = buffConfigFromDevice.get();
		mConnect.deviceProperties.put("ALARM_ENABLE", (bAlarmConfig & 1));
		mConnect.deviceProperties.put("ALARM_REVERSE", (bAlarmConfig & 4) >> 2);

		// add setpoint and deadband
		buffOffset = 51;
		buffConfigFromDevice.position(buffOffset);
		setpoint = buffConfigFromDevice.getInt()/1000.0;
		deadband = buffConfigFromDevice.getInt()/1000.0;
		mConnect.deviceProperties.put("SETPOINT", (float) setpoint);
		mConnect.deviceProperties.put("DEADBAND", (float) deadband);

		buffOffset = 59;
		buffConfigFromDevice.position(buffOffset);
		short sTemp = (short)buffConfigFromDevice.get();
		mConnect.deviceProperties.put("BREAK_DIRECTION", sTemp);
		sTemp = (short)buffConfigFromDevice.get();
		mConnect.deviceProperties.put("LINEARIZE", sTemp);

		// read second scale and output channel configuration
		ByteBuffer buffConfigFromDevice2 = mConnect.readEepromCommand(0x1F478, 56);
		buffConfigFromDevice2.order(ByteOrder.LITTLE_ENDIAN);
		buffOffset = 3;
		double dCh2ScaleHigh, dCh2ScaleLow;
		buffConfigFromDevice2.position(buffOffset);
		dCh2ScaleHigh = buffConfigFromDevice2.getInt();
		dCh2ScaleLow = buffConfigFromDevice2.getInt();

		mConnect.deviceProperties.put("SCALE_LOW2", (float)(dCh2ScaleLow/1000.0));
		mConnect.deviceProperties.put("SCALE_HIGH2", (float)(dCh2ScaleHigh/1000.0));


		byte byData;

		buffOffset =  11;
		buffConfigFromDevice2.position(buffOffset);
		byData = buffConfigFromDevice2.get();
		mConnect.deviceProperties.put("IOUT_TYPE_CH1", byData);

		buffOffset =  15;
		buffConfigFromDevice2.position(buffOffset);
		byData = buffConfigFromDevice2.get();
		mConnect.deviceProperties.put("VOUT_TYPE_CH1", byData);

		double dIoutHigh, dIoutLow, dVoutHigh, dVoutLow;
		buffOffset = 19;
		buffConfigFromDevice2.position(buffOffset);
		dIoutHigh = buffConfigFromDevice2.getInt();
		dIoutLow = buffConfigFromDevice2.getInt();
		dVoutHigh = buffConfigFromDevice2.getInt();
		dVoutLow = buffConfigFromDevice2.getInt();

		mConnect.deviceProperties.put("SCALE_IOUT_LOW", (float)(dIoutLow/2000.0));
		mConnect.deviceProperties.put("SCALE_IOUT_HIGH", (float)(dIoutHigh/2000.0));
		mConnect.deviceProperties.put("SCALE_VOUT_LOW", (float)(dVoutLow/2000.0));
		mConnect.deviceProperties.put("SCALE_VOUT_HIGH", (float)(dVoutHigh/2000.0));

		buffOffset =  35;
		buffConfigFromDevice2.position(buffOffset);
		byData = buffConfigFromDevice2.get();
		mConnect.deviceProperties.put("IOUT_TYPE_CH2", byData);

		buffOffset =  39;
		buffConfigFromDevice2.position(buffOffset);
		byData = buffConfigFromDevice2.get();
		mConnect.deviceProperties.put("VOUT_TYPE_CH2", byData);

		double dIoutHigh2, dIoutLow2, dVoutHigh2, dVoutLow2;
		buffOffset = 43;
		buffConfigFromDevice2.position(buffOffset);
		dIoutHigh2 = buffConfigFromDevice2.getInt();
		dIoutLow2 = buffConfigFromDevice2.getInt();
		dVoutHigh2 = buffConfigFromDevice2.getInt();
		dVoutLow2 = buffConfigFromDevice2.getInt();

		mConnect.deviceProperties.put("SCALE_IOUT_LOW2", (float)(dIoutLow2/2000.0));
		mConnect.deviceProperties.put("SCALE_IOUT_HIGH2", (float)(dIoutHigh2/2000.0));
		mConnect.deviceProperties.put("SCALE_VOUT_LOW2", (float)(dVoutLow2/2000.0));
		mConnect.deviceProperties.put("SCALE_VOUT_HIGH2", (float)(dVoutHigh2/2000.0));

	}

	public void writeWord(int reg, int val)
	{
		mConnect = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
		mConnect.setOutputForCalCommand(reg, val);
	}

	public boolean writeConfig() {

		boolean returnValue = true;

		mConnect = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

		ByteBuffer bb = ByteBuffer.allocate(200);
        byte[] mBuffer = new byte[bb.capacity()];

        byte []config_model = (byte[])mConnect.deviceProperties.get("CONFIG_MODEL");
        String tagname = (String) mConnect.deviceProperties.get("TAGNAME");

        double scaleLow = (float) mConnect.deviceProperties.get("SCALE_LOW");
        double scaleHigh = (float) mConnect.deviceProperties.get("SCALE_HIGH");
        double scaleCh1OutHigh = (float) mConnect.deviceProperties.get("SCALE_OUT_HIGH");
        double scaleCh1OutLow = (float) mConnect.deviceProperties.get("SCALE_OUT_LOW");
        double scaleCh2Low = (float) mConnect.deviceProperties.get("SCALE_LOW2");
        double scaleCh2High = (float) mConnect.deviceProperties.get("SCALE_HIGH2");
        double setpoint = (float) mConnect.deviceProperties.get("SETPOINT");
        double deadband = (float) mConnect.deviceProperties.get("DEADBAND");

        // alarm configuration
        String tagName =  (String) mConnect.deviceProperties.get("TAGNAME");
        int alarmEnable = (int)mConnect.deviceProperties.get("ALARM_ENABLE");
        int alarmReverse = (int)mConnect.deviceProperties.get("ALARM_REVERSE");			
		short breakDirection =  (Short)mConnect.deviceProperties.get("BREAK_DIRECTION");
		short linearize = (Short)mConnect.deviceProperties.get("LINEARIZE");

		// output ch1 configuration
		byte ioutTypeCh1 = (byte) mConnect.deviceProperties.get("IOUT_TYPE_CH1");
		byte voutTypeCh1 = (byte) mConnect.deviceProperties.get("VOUT_TYPE_CH1");
		double ioutLow = (float)mConnect.deviceProperties.get("SCALE_IOUT_LOW");
		double ioutHigh = (float)mConnect.deviceProperties.get("SCALE_IOUT_HIGH");
		double voutLow = (float)mConnect.deviceProperties.get("SCALE_VOUT_LOW");
		double voutHigh = (float)mConnect.deviceProperties.get("SCALE_VOUT_HIGH");

		// output ch2 configuration
		byte ioutTypeCh2 = (byte) mConnect.deviceProperties.get("IOUT_TYPE_CH2");
		byte voutTypeCh2 = (byte) mConnect.deviceProperties.get("VOUT_TYPE_CH2");
		double ioutLowCh2 = (float)mConnect.deviceProperties.get("SCALE_IOUT_LOW2");
		double ioutHighCh2 = (float)mConnect.deviceProperties.get("SCALE_IOUT_HIGH2");
		double voutLowCh2 = (float)mConnect.deviceProperties.get("SCALE_VOUT_LOW2");
		double voutHighCh2 = (float)mConnect.deviceProperties.get("SCALE_VOUT_HIGH2");

		
		byte inputType = (byte) mConnect.deviceProperties.get("INPUT_TYPE");

		bb.clear();
		bb.put(config_model);
		bb.put(inputType);
		bb.put((byte)0);
		bb.put((byte)0);
		bb.put((byte)0);
		bb.put((byte)mConnect.deviceProperties.get("OUTPUT_TYPE"));
		bb.put((byte)0);
		bb.put((byte)0);
		bb.put((byte)0);

		int iScaleLow = scaleToInt(scaleLow);
		int iScaleHigh = scaleToInt(scaleHigh);
		int iScaleCh1OutHigh = scaleToInt(scaleCh1OutHigh);
		int iScaleCh1OutLow = scaleToInt(scaleCh1OutLow);

		int iScaleCh2Low = scaleToInt(scaleCh2Low);
		int iScaleCh2High = scaleToInt(scaleCh2High);

		int iSetpoint = scaleToInt(setpoint);
		int iDeadband = scaleToInt(deadband);

		int iIoutLow = scaleToInt(ioutLow) * 2;
		int iIoutHigh = scaleToInt(ioutHigh) * 2;
		int iVoutLow = scaleToInt(voutLow) * 2;
		int iVoutHigh = scaleToInt(voutHigh) * 2;

		// output ch2 configuration
		int iIoutLowCh2 = scaleToInt(ioutLowCh2) * 2;
		int iIoutHighCh2 = scaleToInt(ioutHighCh2) * 2;
		int iVoutLowCh2 = scaleToInt(voutLowCh2) * 2;
		int iVoutHighCh2 = scaleToInt(voutHighCh2) * 2;

		
		bb.putInt(Integer.reverseBytes(iScaleHigh)); // scale high
		bb.putInt(Integer.reverseBytes(iScaleLow)); // scale low
		bb.putInt(Integer.reverseBytes( iScaleCh1OutHigh));	// output scaleHigh
		bb.putInt(Integer.reverseBytes(iScaleCh1OutLow));	// output scaleLow

		bb.position(28); // tagname at offset=31
		for (int i = 0; i < 16; ++i) { // tagname
			if(tagName.length() > i) {
				bb.put((byte) tagName.charAt(i));
			}
			else{
				bb.put((byte) 0);
			}
		}

	
		byte alarmConfig = (byte) (0 + (alarmEnable + (alarmReverse << 2)));
		bb.put(alarmConfig);
		bb.put((byte)0);
		bb.put((byte)0);
		bb.put((byte)0);
		bb.putInt(Integer.reverseBytes(iSetpoint));	// setpoint
		bb.putInt(Integer.reverseBytes(iDeadband));	// deadband
		bb.put((byte)breakDirection);
		bb.put((byte)linearize);
		bb.put((byte)0);
		bb.put((byte)0);
		bb.put((byte)0);
		bb.put((byte)0);
		bb.put((byte)0);
		bb.put((byte)0);
		bb.put((byte)1);
		bb.put((byte)0);
		bb.put((byte)0);
		bb.put((byte)0);

		bb.position(120); // 0x1F478 = 128120
		bb.putInt(Integer.reverseBytes(iScaleCh2High)); // scale high
		bb.putInt(Integer.reverseBytes(iScaleCh2Low)); // scale low

		// output channel types and scales
		bb.position(128);
		bb.put(ioutTypeCh1);
		bb.put((byte)0);
		bb.put((byte)0);
		bb.put((byte)0);

		bb.position(132);	
		bb.put(voutTypeCh1);
		bb.put((byte)0);
		bb.put((byte)0);
		bb.put((byte)0);

		// 1st position = 136
		bb.putInt(Integer.reverseBytes(iIoutHigh)); // scale high
		bb.putInt(Integer.reverseBytes(iIoutLow)); // scale low		
		bb.putInt(Integer.reverseBytes(iVoutHigh)); // scale high
		bb.putInt(Integer.reverseBytes(iVoutLow)); // scale low

		
		bb.position(152);
		bb.put(ioutTypeCh2);
		bb.put((byte)0);
		bb.put((byte)0);
		bb.put((byte)0);


		bb.position(156);	
		bb.put(voutTypeCh2);
		bb.put((byte)0);
		bb.put((byte)0);
		bb.put((byte)0);

		// 1st position = 160
		// CH 2
		bb.putInt(Integer.reverseBytes(iIoutHighCh2)); // scale high
		bb.putInt(Integer.reverseBytes(iIoutLowCh2)); // scale low		
		bb.putInt(Integer.reverseBytes(iVoutHighCh2)); // scale high
		bb.putInt(Integer.reverseBytes(iVoutLowCh2)); // scale low

		bb.put((byte)0xAA); // magic word
		bb.put((byte)0x55); // magic word

		bb.order(ByteOrder.LITTLE_ENDIAN);

		byte[] mBuff = new byte[bb.capacity()];
		bb.rewind();
		bb.get(mBuff, 0, mBuff.length);

		mConnect.writeEepromCommand(0x1F400, mBuff);

		return returnValue;
	}

	public float readValue() {

		mConnect = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

		ByteBuffer buffConfigFromDevice = mConnect.readInputsCommand();
		buffConfigFromDevice.order(ByteOrder.BIG_ENDIAN);

		int buffOffset = 3;
		buffConfigFromDevice.position(buffOffset);

		return (float) (buffConfigFromDevice.getInt() / 1e3);
	}

	 // rounds half away from zero to three decimals and scales by 1000
	 private int scaleToInt(Double dScale) {

		 Double dVal = 0.0;
		 if (dScale < 0) {
			 dVal = dScale - 0.0005; 
		 }
		 else {
		    dVal = dScale + 0.0005;
		 }
		 dVal = dVal * 1e3;
		 return dVal.intValue();
	}

}
