package com.galtatec.calibration14;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DeviceConfigSync {
    private ConnectionManager connectionManager;
    private String message="";

    private int toScaledInt(Double input) {
        return (int) (1000 * (input < 0 ? input - 0.0005 : input + 0.0005));
    }

    public double convertTemperature(double current_val, int current_units, int new_units) {
        switch(current_units){
            case 0: //current units in Celcius
                switch(new_units){
                    case 1:  current_val=current_val*1.8 + 32;
                        break; //in Fahrenheit
                    case 2:  current_val=current_val+273.15;
                        break; //in Kelvin
                }
                break;
            case 1: //current units in Fahrenheit
                switch(new_units){
                    case 0:  current_val=(current_val-32)*(5.0/9);
                        break; //in Celcius
                    case 2:  current_val=(current_val+459.67)*(5.0/9);
                        break; //in Kelvin
                }
                break;
            case 2: //current units in Kelvin
                switch(new_units){
                    case 0:  current_val=current_val-273.15;
                        break; //in Celcius
                    case 1:  current_val=current_val*1.8-459.67;
                        break; //in Fahrenheit
                }
                break;
        }
        return current_val;
    }
    //_________________________________________________________________
    public void loadConfig() { //Read device configuration from EEPROM into the device properties
        short current_units;

        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        ByteBuffer buffer = connectionManager.readEepromCommand(128000,64); //read eeprom 64 bytes at offset 128000
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).position(3);

        if(connectionManager.deviceProperties.get("TEMPERATURE_UNIT")!=null) {
            current_units=(Short) connectionManager.deviceProperties.get("TEMPERATURE_UNIT");
        } else {
            current_units=0;
            connectionManager.deviceProperties.put("TEMPERATURE_UNIT", (short) (current_units+0));
        }

        byte[] deviceName = new byte[4];
        for (int i=0; i < deviceName.length; i++) {
            deviceName[i] = buffer.get();
        }
        connectionManager.deviceProperties.put("CONFIG_MODEL",deviceName);

        ((Buffer) buffer).position(7); //0x07
        byte Input = buffer.get();
        connectionManager.deviceProperties.put("INPUT_TYPE",Input);

        ((Buffer) buffer).position(11); //0x0B
        byte Output = buffer.get();
        connectionManager.deviceProperties.put("OUTPUT_TYPE",Output);

        ((Buffer) buffer).position(15); //0x0F
        double scale_hi = (double) buffer.getInt();
        double scale_low = (double) buffer.getInt();
        double out_scale_hi = (double) buffer.getInt();
        double out_scale_low = (double) buffer.getInt();

        scale_hi=convertTemperature(scale_hi/100,0,current_units);
        scale_low=convertTemperature(scale_low/100,0,current_units);

        connectionManager.deviceProperties.put("SCALE_LOW",(float) scale_low);
        connectionManager.deviceProperties.put("SCALE_HIGH",(float) scale_hi);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW",(float) (out_scale_low/1000));
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH",(float) (out_scale_hi/1000));

        ((Buffer) buffer).position(31);
        byte[] Tag = new byte[16];
        for (int i=0; i < Tag.length; i++) {
            Tag[i] = buffer.get();
        }
        String strTag=null;
        try {
            strTag = new String(Tag, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            strTag = "";
        }
        String myString = strTag.toString().replaceAll("\\u0000", "");
        connectionManager.deviceProperties.put("TAGNAME",myString);

        ((Buffer) buffer).position(47);
        byte alarmByte=buffer.get();
        connectionManager.deviceProperties.put("ALARM_ENABLE",alarmByte&1);
        connectionManager.deviceProperties.put("ALARM_REVERSE",(alarmByte&4)>>2);

        ((Buffer) buffer).position(51);
        double setpoint=(double) buffer.getInt()/1000;
        double deadband=(double) buffer.getInt()/1000;

        double setpoint_shown=convertTemperature(setpoint,0,current_units);
        connectionManager.deviceProperties.put("SETPOINT",(float) setpoint_shown);

        double deadband_shown=deadband;
        if(current_units==1){ //current units is Fahrenheit
            deadband_shown=deadband*9/5;
        }
        connectionManager.deviceProperties.put("DEADBAND",(float) deadband_shown);

        ((Buffer) buffer).position(59);
        short direction=(short) buffer.get();
        connectionManager.deviceProperties.put("BREAK_DIRECTION",direction);
        short linearize=(short) buffer.get();
        connectionManager.deviceProperties.put("LINEARIZE",linearize);

        ByteBuffer buffer2 = connectionManager.readEepromCommand(128120,56); //read eeprom 56 bytes at offset 128120
        buffer2.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer2).position(3);

        double scale_hi2 = (double) buffer2.getInt();
        double scale_low2 = (double) buffer2.getInt();

        scale_hi2=convertTemperature(scale_hi2/100,0,current_units);
        scale_low2=convertTemperature(scale_low2/100,0,current_units);

        connectionManager.deviceProperties.put("SCALE_LOW2",(float) scale_low2);
        connectionManager.deviceProperties.put("SCALE_HIGH2",(float) scale_hi2);

        ((Buffer) buffer2).position(11); //0x0B
        byte ioutTypeCh1 = buffer2.get();
        connectionManager.deviceProperties.put("IOUT_TYPE_CH1",ioutTypeCh1);
        ((Buffer) buffer2).position(15); //0x0F
        byte voutTypeCh1 = buffer2.get();
        connectionManager.deviceProperties.put("VOUT_TYPE_CH1",voutTypeCh1);

        ((Buffer) buffer2).position(19); //0x13
        double IoutScaleHi = (double) buffer2.getInt();
        double IoutScaleLow = (double) buffer2.getInt();
        double VoutScaleHi = (double) buffer2.getInt();
        double VoutScaleLow = (double) buffer2.getInt();
        connectionManager.deviceProperties.put("SCALE_IOUT_LOW",(float) (IoutScaleLow/2000));
        connectionManager.deviceProperties.put("SCALE_IOUT_HIGH",(float) (IoutScaleHi/2000));
        connectionManager.deviceProperties.put("SCALE_VOUT_LOW",(float) (VoutScaleLow/2000));
        connectionManager.deviceProperties.put("SCALE_VOUT_HIGH",(float) (VoutScaleHi/2000));

        ((Buffer) buffer2).position(35);
        byte ioutTypeCh2 = buffer2.get();
        connectionManager.deviceProperties.put("IOUT_TYPE_CH2",ioutTypeCh2);
        ((Buffer) buffer2).position(39);
        byte voutTypeCh2 = buffer2.get();
        connectionManager.deviceProperties.put("VOUT_TYPE_CH2",voutTypeCh2);

        ((Buffer) buffer2).position(43);
        double IoutScaleHiCh2 = (double) buffer2.getInt();
        double IoutScaleLowCh2 = (double) buffer2.getInt();
        double VoutScaleHiCh2 = (double) buffer2.getInt();
        double VoutScaleLowCh2 = (double) buffer2.getInt();
        connectionManager.deviceProperties.put("SCALE_IOUT_LOW2",(float) (IoutScaleLowCh2/2000));
        connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2",(float) (IoutScaleHiCh2/2000));
        connectionManager.deviceProperties.put("SCALE_VOUT_LOW2",(float) (VoutScaleLowCh2/2000));
        connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2",(float) (VoutScaleHiCh2/2000));

    }
    //_________________________________________________________________
    public void writeRegister(int channel, int level) {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        this.connectionManager.setOutputForCalCommand(channel,level);
    }
    //_________________________________________________________________
    public boolean saveConfig() {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        ByteBuffer buffer=ByteBuffer.allocate(200);

        byte[] blank = new byte[buffer.capacity()];

        short current_units= (Short) connectionManager.deviceProperties.get("TEMPERATURE_UNIT");
        byte[] deviceName = (byte[]) connectionManager.deviceProperties.get("CONFIG_MODEL"); //4 bytes - model string
        String strTag = (String) connectionManager.deviceProperties.get("TAGNAME"); //16 bytes - tagname
        double scale_low = convertTemperature((Float)connectionManager.deviceProperties.get("SCALE_LOW"),current_units,0);
        double scale_hi = convertTemperature((Float)connectionManager.deviceProperties.get("SCALE_HIGH"),current_units,0);
        double out_scale_hi = (Float)connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
        double out_scale_low = (Float)connectionManager.deviceProperties.get("SCALE_OUT_LOW");
        double scale_low2 = convertTemperature((Float)connectionManager.deviceProperties.get("SCALE_LOW2"),current_units,0);
        double scale_hi2 = convertTemperature((Float)connectionManager.deviceProperties.get("SCALE_HIGH2"),current_units,0);
        double setpoint = convertTemperature((Float)connectionManager.deviceProperties.get("SETPOINT"),current_units,0);
        double deadband= (Float)connectionManager.deviceProperties.get("DEADBAND");
        if(current_units==1){ //current units is Fahrenheit
            deadband=deadband*5/9;
        }
        String shortTag = (String) connectionManager.deviceProperties.get("TAGNAME");
        int alarm_enable = (Integer) connectionManager.deviceProperties.get("ALARM_ENABLE");
        int alarm_inverse = (Integer) connectionManager.deviceProperties.get("ALARM_REVERSE");
        short break_dir= (Short) connectionManager.deviceProperties.get("BREAK_DIRECTION");

        byte ioutTypeCh1 = (Byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
        byte voutTypeCh1 = (Byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH1");
        double IoutScaleLow = (Float)connectionManager.deviceProperties.get("SCALE_IOUT_LOW");
        double IoutScaleHi = (Float)connectionManager.deviceProperties.get("SCALE_IOUT_HIGH");
        double VoutScaleLow = (Float)connectionManager.deviceProperties.get("SCALE_VOUT_LOW");
        double VoutScaleHi = (Float)connectionManager.deviceProperties.get("SCALE_VOUT_HIGH");

        byte ioutTypeCh2 = (Byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
        byte voutTypeCh2 = (Byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH2");
        double IoutScaleLowCh2 = (Float)connectionManager.deviceProperties.get("SCALE_IOUT_LOW2");
        double IoutScaleHiCh2 = (Float)connectionManager.deviceProperties.get("SCALE_IOUT_HIGH2");
        double VoutScaleLowCh2 = (Float)connectionManager.deviceProperties.get("SCALE_VOUT_LOW2");
        double VoutScaleHiCh2 = (Float)connectionManager.deviceProperties.get("SCALE_VOUT_HIGH2");

        byte Input = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE");

        ((Buffer) buffer).clear();
        buffer.put(deviceName);//device 4 bytes
        buffer.put(Input);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((Byte) connectionManager.deviceProperties.get("OUTPUT_TYPE"));
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 0);

        scale_low=scale_low/10;
        scale_hi=scale_hi/10;
        scale_low=toScaledInt(scale_low);
        scale_hi=toScaledInt(scale_hi);
        out_scale_hi=toScaledInt(out_scale_hi);
        out_scale_low=toScaledInt(out_scale_low);
        scale_low2=scale_low2/10;
        scale_hi2=scale_hi2/10;
        scale_low2=toScaledInt(scale_low2);
        scale_hi2=toScaledInt(scale_hi2);

        setpoint=toScaledInt(setpoint);
        deadband=toScaledInt(deadband);
        IoutScaleLow=2 * toScaledInt(IoutScaleLow);
        IoutScaleHi=2 * toScaledInt(IoutScaleHi);
        VoutScaleLow=2 * toScaledInt(VoutScaleLow);
        VoutScaleHi=2 * toScaledInt(VoutScaleHi);
        IoutScaleLowCh2=2 * toScaledInt(IoutScaleLowCh2);
        IoutScaleHiCh2=2 * toScaledInt(IoutScaleHiCh2);
        VoutScaleLowCh2=2 * toScaledInt(VoutScaleLowCh2);
        VoutScaleHiCh2=2 * toScaledInt(VoutScaleHiCh2);

        buffer.putInt(Integer.reverseBytes((int) scale_hi)); //12 - 15
        buffer.putInt(Integer.reverseBytes((int) scale_low)); //16 - 19
        buffer.putInt(Integer.reverseBytes((int) out_scale_hi)); //20 - 23 *1000
        buffer.putInt(Integer.reverseBytes((int) out_scale_low)); //24 - 27 *1000

        ((Buffer) buffer).position(28);
        for(int i=0; i<16; i++){ //Increment through the tagname or write blank zeroes so we don't write over other data
            if(shortTag.length()>i){
                buffer.put((byte) shortTag.charAt(i));
            } else {
                buffer.put((byte) 0);
            }
        }

        buffer.put((byte) (0+((alarm_inverse<<2)+alarm_enable))); //bit 0=enable, bit 2=reverse
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.putInt(Integer.reverseBytes((int) setpoint)); // *1000
        buffer.putInt(Integer.reverseBytes((int) deadband)); // *1000
        buffer.put((byte) break_dir);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 1);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 1);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 0);

        //2nd channel scale values
        ((Buffer) buffer).position(120);
        buffer.putInt(Integer.reverseBytes((int) scale_hi2));
        buffer.putInt(Integer.reverseBytes((int) scale_low2));

        ((Buffer) buffer).position(128);
        buffer.put(ioutTypeCh1);
        buffer.put((byte) 0x00);	//select is 4 bytes for list
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);

        ((Buffer) buffer).position(132);
        buffer.put(voutTypeCh1);
        buffer.put((byte) 0x00);	//select is 4 bytes for list
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);

        buffer.putInt(Integer.reverseBytes((int) IoutScaleHi));
        buffer.putInt(Integer.reverseBytes((int) IoutScaleLow));
        buffer.putInt(Integer.reverseBytes((int) VoutScaleHi));
        buffer.putInt(Integer.reverseBytes((int) VoutScaleLow));

        ((Buffer) buffer).position(152);
        buffer.put(ioutTypeCh2);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 0);

        ((Buffer) buffer).position(156);
        buffer.put(voutTypeCh2);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 0);

        buffer.putInt(Integer.reverseBytes((int) IoutScaleHiCh2));
        buffer.putInt(Integer.reverseBytes((int) IoutScaleLowCh2));
        buffer.putInt(Integer.reverseBytes((int) VoutScaleHiCh2));
        buffer.putInt(Integer.reverseBytes((int) VoutScaleLowCh2));

        buffer.put((byte) 0xAA); //config word 0x55AA, little-endian
        buffer.put((byte) 0x55);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        byte[] bytArray = new byte[buffer.capacity()];
        ((Buffer) buffer).rewind();
        buffer.get(bytArray, 0, bytArray.length);

        connectionManager.writeEepromCommand(128000,bytArray); //write at eeprom offset 128000
        return true;
    }
    //_________________________________________________________________
    public float readReading() {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        ByteBuffer buffer = connectionManager.readInputsCommand();
        buffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).position(3);

        return (float) (buffer.getInt()/100.0);
    }
}
