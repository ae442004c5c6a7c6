package com.galtatec.calibration11;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class DeviceConfig {

    private String tagName = "";
    private ConnectionManager connectionManager;

    private int scaleToInt(Double scale){
        return (int) ((scale < 0 ? scale - 0.0005 : scale + 0.0005) * 1000);
    }

    public void loadConfig(){
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        ByteBuffer returnBuffer;
        returnBuffer = connectionManager.readEepromCommand(0x1F400, 0x40);
        byte[] unPack;

        returnBuffer.order(ByteOrder.LITTLE_ENDIAN);

        ((Buffer) returnBuffer).position(3);
        unPack = new byte[4];
        for(int i = 0; i < unPack.length; i++){
            unPack[i] = returnBuffer.get();
        }
        connectionManager.deviceProperties.put("CONFIG_MODEL", unPack);

        ((Buffer) returnBuffer).position(7);
        byte inputByte;
        inputByte = returnBuffer.get();
        connectionManager.deviceProperties.put("INPUT_TYPE", inputByte);

        ((Buffer) returnBuffer).position(11);
        byte outputByte;
        outputByte = returnBuffer.get();
        connectionManager.deviceProperties.put("OUTPUT_TYPE", outputByte);

        ((Buffer) returnBuffer).position(15);
        double rawScaleHigh;
        double rawScaleLow;
        double rawOutHigh;
        double rawOutLow;

        rawScaleHigh = returnBuffer.getInt();
        rawScaleLow = returnBuffer.getInt();
        rawOutHigh = returnBuffer.getInt();
        rawOutLow = returnBuffer.getInt();

        connectionManager.deviceProperties.put("SCALE_LOW", (float)(rawScaleLow / 1000));
        connectionManager.deviceProperties.put("SCALE_HIGH", (float)(rawScaleHigh / 1000));
        connectionManager.deviceProperties.put("SCALE_OUT_LOW", (float)(rawOutLow / 1000));
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH", (float)(rawOutHigh / 1000));

        ((Buffer) returnBuffer).position(31);
        unPack = new byte[16];
        for(int i = 0; i < unPack.length; i++){
            unPack[i] = returnBuffer.get();
        }
        String unpackString = "";
        try {
            unpackString = new String(unPack, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        unpackString = unpackString.toString().replaceAll("\\u0000", "");
        connectionManager.deviceProperties.put("TAGNAME", unpackString);

        ((Buffer) returnBuffer).position(47);
        byte alarmFlags = returnBuffer.get();
        connectionManager.deviceProperties.put("ALARM_ENABLE", alarmFlags & 1);
        connectionManager.deviceProperties.put("ALARM_REVERSE", (alarmFlags & 4) >> 2);

        ((Buffer) returnBuffer).position(51);
        double rawSetPoint;
        double rawDeadBand;
        rawSetPoint = (double)returnBuffer.getInt()/1000;
        rawDeadBand = (double)returnBuffer.getInt()/1000;

        connectionManager.deviceProperties.put("SETPOINT", (float)rawSetPoint);
        connectionManager.deviceProperties.put("DEADBAND", (float)rawDeadBand);


        returnBuffer = connectionManager.readEepromCommand(0x1F478, 0x38);
        returnBuffer.order(ByteOrder.LITTLE_ENDIAN);
        double rawScaleLow2;
        double rawScaleHigh2;
        ((Buffer) returnBuffer).position(3);
        rawScaleHigh2 = returnBuffer.getInt();
        rawScaleLow2 = returnBuffer.getInt();
        connectionManager.deviceProperties.put("SCALE_LOW2", (float)(rawScaleLow2/1000));
        connectionManager.deviceProperties.put("SCALE_HIGH2", (float)(rawScaleHigh2/1000));
        ((Buffer) returnBuffer).position(11);
        byte ioutType;
        ioutType = returnBuffer.get();
        connectionManager.deviceProperties.put("IOUT_TYPE_CH1", ioutType);
        ((Buffer) returnBuffer).position(15);
        byte voutType;
        voutType = returnBuffer.get();
        connectionManager.deviceProperties.put("VOUT_TYPE_CH1", voutType);
        ((Buffer) returnBuffer).position(19);
        double rawIoutScaleHigh;
        double rawIoutScaleLow;
        double rawVoutScaleHigh;
        double rawVoutScaleLow;
        rawIoutScaleHigh = returnBuffer.getInt();
        rawIoutScaleLow = returnBuffer.getInt();
        rawVoutScaleHigh = returnBuffer.getInt();
        rawVoutScaleLow = returnBuffer.getInt();
        connectionManager.deviceProperties.put("SCALE_IOUT_LOW", (float)(rawIoutScaleLow/2000));
        connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", (float)(rawIoutScaleHigh/2000));
        connectionManager.deviceProperties.put("SCALE_VOUT_LOW", (float)(rawVoutScaleLow/2000));
        connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", (float)(rawVoutScaleHigh/2000));
        ((Buffer) returnBuffer).position(35);
        ioutType = returnBuffer.get();
        connectionManager.deviceProperties.put("IOUT_TYPE_CH2", ioutType);
        ((Buffer) returnBuffer).position(39);
        voutType = returnBuffer.get();
        connectionManager.deviceProperties.put("VOUT_TYPE_CH2", voutType);
        ((Buffer) returnBuffer).position(43);
        rawIoutScaleHigh = returnBuffer.getInt();
        rawIoutScaleLow = returnBuffer.getInt();
        rawVoutScaleHigh = returnBuffer.getInt();
        rawVoutScaleLow = returnBuffer.getInt();
        connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", (float)(rawIoutScaleLow/2000));
        connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", (float)(rawIoutScaleHigh/2000));
        connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", (float)(rawVoutScaleLow/2000));
        connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", (float)(rawVoutScaleHigh/2000));
    }

    public void writeRegister(int registerID, int registerValue){
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        connectionManager.setOutputForCalCommand(registerID, registerValue);
    }

    public boolean saveConfig(){

        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        ByteBuffer masterBuffer;


        //Pull from Hash the required parameters
        String tagName;

        int alarmEnable;
        int alarmReverse;

        byte ioutTypeCH1;
        byte voutTypeCH1;
        int ioutScaleHighCH1;
        int ioutScaleLowCH1;
        int voutScaleHighCH1;
        int voutScaleLowCH1;

        byte ioutTypeCH2;
        byte voutTypeCH2;
        int ioutScaleHighCH2;
        int ioutScaleLowCH2;
        int voutScaleHighCH2;
        int voutScaleLowCH2;

        byte inputType;


        //Parameter Setup
        byte[] modelNumber;
        modelNumber = (byte[]) connectionManager.deviceProperties.get("CONFIG_MODEL");
        tagName = (String) connectionManager.deviceProperties.get("TAGNAME");
        double scaleLow = (float)connectionManager.deviceProperties.get("SCALE_LOW");
        double scaleHigh = (float)connectionManager.deviceProperties.get("SCALE_HIGH");
        double outHigh = (float)connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
        double outLow = (float)connectionManager.deviceProperties.get("SCALE_OUT_LOW");
        double scaleLow2 = (float)connectionManager.deviceProperties.get("SCALE_LOW2");
        double scaleHigh2 = (float)connectionManager.deviceProperties.get("SCALE_HIGH2");

        double setpoint = (float)connectionManager.deviceProperties.get("SETPOINT");
        double deadband = (float)connectionManager.deviceProperties.get("DEADBAND");

        tagName = (String) connectionManager.deviceProperties.get("TAGNAME");
        alarmEnable = (int) connectionManager.deviceProperties.get("ALARM_ENABLE");
        alarmReverse = (int) connectionManager.deviceProperties.get("ALARM_REVERSE");

        ioutTypeCH1 = (byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
        voutTypeCH1 = (byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH1");
        ioutScaleLowCH1 = scaleToInt((double)(float)connectionManager.deviceProperties.get("SCALE_IOUT_LOW") * 2);
        ioutScaleHighCH1= scaleToInt((double)(float)connectionManager.deviceProperties.get("SCALE_IOUT_HIGH") * 2);
        voutScaleLowCH1 = scaleToInt((double)(float)connectionManager.deviceProperties.get("SCALE_VOUT_LOW") * 2);
        voutScaleHighCH1= scaleToInt((double)(float)connectionManager.deviceProperties.get("SCALE_VOUT_HIGH") * 2);

        ioutTypeCH2 = (byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
        voutTypeCH2 = (byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH2");
        ioutScaleLowCH2 = scaleToInt((double)(float)connectionManager.deviceProperties.get("SCALE_IOUT_LOW2") * 2);
        ioutScaleHighCH2= scaleToInt((double)(float)connectionManager.deviceProperties.get("SCALE_IOUT_HIGH2") * 2);
        voutScaleLowCH2 = scaleToInt((double)(float)connectionManager.deviceProperties.get("SCALE_VOUT_LOW2") * 2);
        voutScaleHighCH2= scaleToInt((double)(float)connectionManager.deviceProperties.get("SCALE_VOUT_HIGH2") * 2);

        inputType = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");


        masterBuffer = ByteBuffer.allocate(0xC8);
        byte[] tempCheckArray = new byte[masterBuffer.capacity()];

        //----- Populate Header
        ((Buffer) masterBuffer).clear();

        masterBuffer.put(modelNumber);
        masterBuffer.put(inputType);
        masterBuffer.put((byte)0);
        masterBuffer.put((byte)0);
        masterBuffer.put((byte)0);
        masterBuffer.put((byte)connectionManager.deviceProperties.get("OUTPUT_TYPE"));
        masterBuffer.put((byte)0);
        masterBuffer.put((byte)0);
        masterBuffer.put((byte)0);
        masterBuffer.putInt(Integer.reverseBytes(scaleToInt(scaleHigh)));
        masterBuffer.putInt(Integer.reverseBytes(scaleToInt(scaleLow)));
        masterBuffer.putInt(Integer.reverseBytes(scaleToInt(outHigh)));
        masterBuffer.putInt(Integer.reverseBytes(scaleToInt(outLow)));
        ((Buffer) masterBuffer).position(28);

        byte[] tagBytes = tagName.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < 0x10; i++) {
            if (tagBytes.length > i) {
                masterBuffer.put(tagBytes[i]);
            } else {
                masterBuffer.put((byte) 0);
            }
        }

        int alarms = 0;
        alarms += ((alarmReverse << 2) + alarmEnable);
        masterBuffer.put((byte)alarms);
        masterBuffer.put((byte)0);
        masterBuffer.put((byte)0);
        masterBuffer.put((byte)0);

        masterBuffer.putInt(Integer.reverseBytes(scaleToInt(setpoint)));
        masterBuffer.putInt(Integer.reverseBytes(scaleToInt(deadband)));

        masterBuffer.put((byte)0x00);
        masterBuffer.put((byte)0x00);
        masterBuffer.put((byte)0x00);
        masterBuffer.put((byte)0x00);

        masterBuffer.put((byte)0x00);
        masterBuffer.put((byte)0x00);
        masterBuffer.put((byte)0x00);
        masterBuffer.put((byte)0x00);

        ((Buffer) masterBuffer).position(0x78);
        masterBuffer.putInt(Integer.reverseBytes(scaleToInt(scaleHigh2)));
        masterBuffer.putInt(Integer.reverseBytes(scaleToInt(scaleLow2)));

        ((Buffer) masterBuffer).position(0x80);
        masterBuffer.put(ioutTypeCH1);
        masterBuffer.put((byte)0x00);
        masterBuffer.put((byte)0x00);
        masterBuffer.put((byte)0x00);
        ((Buffer) masterBuffer).position(0x84);
        masterBuffer.put(voutTypeCH1);
        masterBuffer.put((byte)0x00);
        masterBuffer.put((byte)0x00);
        masterBuffer.put((byte)0x00);
        masterBuffer.putInt(Integer.reverseBytes(ioutScaleHighCH1));
        masterBuffer.putInt(Integer.reverseBytes(ioutScaleLowCH1));
        masterBuffer.putInt(Integer.reverseBytes(voutScaleHighCH1));
        masterBuffer.putInt(Integer.reverseBytes(voutScaleLowCH1));

        ((Buffer) masterBuffer).position(0x98);
        masterBuffer.put(ioutTypeCH2);
        masterBuffer.put((byte)0x00);
        masterBuffer.put((byte)0x00);
        masterBuffer.put((byte)0x00);
        ((Buffer) masterBuffer).position(0x9C);
        masterBuffer.put(voutTypeCH2);
        masterBuffer.put((byte)0x00);
        masterBuffer.put((byte)0x00);
        masterBuffer.put((byte)0x00);
        masterBuffer.putInt(Integer.reverseBytes(ioutScaleHighCH2));
        masterBuffer.putInt(Integer.reverseBytes(ioutScaleLowCH2));
        masterBuffer.putInt(Integer.reverseBytes(voutScaleHighCH2));
        masterBuffer.putInt(Integer.reverseBytes(voutScaleLowCH2));

        masterBuffer.put((byte) 0xAA);
        masterBuffer.put((byte) 0x55);
        masterBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byte[] outputBytes = new byte[masterBuffer.capacity()];

        ((Buffer) masterBuffer).rewind();
        masterBuffer.get(outputBytes, 0, outputBytes.length);

        connectionManager.writeEepromCommand(0x1F400, outputBytes);

        return true;
    }

    public float readLiveValue(){
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        ByteBuffer returnBuffer;
        returnBuffer = connectionManager.readInputsCommand();

        returnBuffer.order(ByteOrder.BIG_ENDIAN);

        ((Buffer) returnBuffer).position(3);
        return (float) (returnBuffer.getInt()/1000.0);
    }
}
