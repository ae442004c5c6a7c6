package com.galtatec.calibration6;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ConfigProtocol {
    private ConnectionManager connectionManager;
    private String firmware = "";
    private double scaleRawValue(Byte inputType, Short raw) { //scale a raw value by 10, independent of the input type
                return raw * 10;
    }

    private int toFixedPoint(Double d) {
        if (d < 0) {
            return (int) ((d - 0.0005) * 1000.0);
        } else {
            return (int) ((d + 0.0005) * 1000.0);
        }
    }

    public float decodeFloat(byte[] inputArray)
    {
        //take inputArray bytes 3 to 6 convert back to a float (value*10000)
        ByteBuffer input = ByteBuffer.wrap(inputArray);
        input.order(ByteOrder.BIG_ENDIAN);
        float ch_value = 0;

        byte respID = (byte) (inputArray[1] - 85);
        if(respID == 2) {
            input.position(3);
            double rawValue = input.getInt();
            ch_value = (float) (rawValue / 10000.0);
        }
        return ch_value;
    }

    public void requestConfig(){
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        connectionManager.readEepromCommand(0x01F400, 120);
    }
    public void setOutputLevel(boolean enable, int level){
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        connectionManager.setOutputLevelForCalCommand(enable, level);
    }
    public CalibrationResult parseResponse(byte[] data) {
        CalibrationResult result;
        byte[] tagNameBytes = new byte[16];
        byte[] model_number = new byte[4];

        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        int respID = (data[1] - 85) & 0xFF;
        switch (respID) {
            case 0: // LOAD CONFIG
                //UPDATE CONFIG_MODEL INPUT_TYPE OUTPUT_TYPE SCALE_LOW SCALE_HIGH TAGNAME alarms and carrier settings
                ByteBuffer input = ByteBuffer.wrap(data);
                input.order(ByteOrder.LITTLE_ENDIAN);

                input.position(15); //data starts here
                for (int i = 0; i < model_number.length; i++) model_number[i] = data[i + 3];
                    connectionManager.deviceProperties.put("CONFIG_MODEL", model_number);
                if(connectionManager.deviceProperties.get("FIRMWARE")!= null) {
                    firmware = (String) connectionManager.deviceProperties.get("FIRMWARE");
                    String firmware_class = firmware.substring(0, 8);
                    boolean is1701 = firmware.equals("9300-267A");
                    boolean is1703_1707 = firmware_class.equals("9300-270");
                    if (is1701 | is1703_1707) {
                        byte input_type = data[7];
                        connectionManager.deviceProperties.put("INPUT_TYPE", (byte) (input_type - 5));
                    } else {
                        byte input_type = data[7];
                        connectionManager.deviceProperties.put("INPUT_TYPE", (byte) (input_type - 6));

                   }
                }
                byte output_type = data[11];
                connectionManager.deviceProperties.put("OUTPUT_TYPE", output_type);
                double scale_h = input.getInt();
                double scale_l = input.getInt();
                double scale_h_o = input.getInt();
                double scale_l_o = input.getInt();
                connectionManager.deviceProperties.put("SCALE_LOW", (float) (scale_l / 1000));
                connectionManager.deviceProperties.put("SCALE_HIGH", (float) (scale_h / 1000));
                connectionManager.deviceProperties.put("SCALE_OUT_LOW", (float) (scale_l_o / 1000));
                connectionManager.deviceProperties.put("SCALE_OUT_HIGH", (float) (scale_h_o / 1000));

                for (int i = 0; i < 16; i++) {
                    if (data[i + 31] < 32) {
                        i = 16;
                    } else {
                        tagNameBytes[i] = data[i + 31];
                    }
                }
                String tempStr;
                try {
                    tempStr = new String(tagNameBytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    tempStr = "";
                }
                String newStr = tempStr.toString();
                //removing the null padding
                newStr = newStr.replaceAll("\\u0000", "");
                connectionManager.deviceProperties.put("TAGNAME", newStr);

                input.position(47);
                byte digital_config = input.get();
                connectionManager.deviceProperties.put("ALARM_ENABLE", (digital_config & 0x01));
                connectionManager.deviceProperties.put("ALARM_REVERSE",  ((digital_config & 0x04) >> 2));
                input.position(51);
                double alarm_level1 = (input.getInt()/ 1000.0);
                double alarm_level2 = (input.getInt()/ 1000.0);

                connectionManager.deviceProperties.put("SETPOINT", (float) (alarm_level1));
                connectionManager.deviceProperties.put("DEADBAND", (float) (alarm_level2));
                byte outputcard = (byte) (data[83] & 0x07);
                byte output_type_bta = data[84];
                byte bta1_reverse = (byte) (data[85] & 0x01);
                byte outputcard2 = (byte) (data[103] & 0x07);
                byte bta2_reverse = (byte) (data[105] & 0x01);
                if ((outputcard > 0 && outputcard < 5) || (outputcard2 > 0 && outputcard2 < 5)) {
                    connectionManager.deviceProperties.put("CARRIER_ATTACHED", true);
                } else {
                    connectionManager.deviceProperties.put("CARRIER_ATTACHED", false);
                }
                byte bta1_output_type = 0;
                byte bta2_output_type = 0;
                if (outputcard >= 0 && outputcard <= 4) bta1_output_type = outputcard;
                if (outputcard2 >= 0 && outputcard2 <= 4) bta2_output_type = outputcard2;

                if ((boolean) connectionManager.deviceProperties.get("CARRIER_ATTACHED") == true) {
                    input.position(87); //position of the first carrier configuration
                    double bta1_SP_H = input.getInt();
                    double bta1_SP_L = input.getInt();
                    double bta1_DB_H = input.getInt();
                    double bta1_DB_L = input.getInt();
                    connectionManager.deviceProperties.put("OUTPUT_TYPE_UBTA", output_type_bta);
                    connectionManager.deviceProperties.put("TA1_TYPE", bta1_output_type);
                    connectionManager.deviceProperties.put("TA1_REVERSE", bta1_reverse);
                    connectionManager.deviceProperties.put("TA1_SETPOINT_HI", (float) (bta1_SP_H/ 1000.0));
                    connectionManager.deviceProperties.put("TA1_SETPOINT_LO", (float) (bta1_SP_L/ 1000.0));
                    connectionManager.deviceProperties.put("TA1_DEADBAND_HI", (float) (bta1_DB_H/ 1000.0));
                    connectionManager.deviceProperties.put("TA1_DEADBAND_LO", (float) (bta1_DB_L/ 1000.0));

                    input.position(107); //position of the second carrier configuration
                    double bta2_SP_H = input.getInt();
                    double bta2_SP_L = input.getInt();
                    double bta2_DB_H = input.getInt();
                    double bta2_DB_L = input.getInt();
                    connectionManager.deviceProperties.put("TA2_TYPE", bta2_output_type);
                    connectionManager.deviceProperties.put("TA2_REVERSE", bta2_reverse);
                    connectionManager.deviceProperties.put("TA2_SETPOINT_HI", (float) (bta2_SP_H/ 1000.0));
                    connectionManager.deviceProperties.put("TA2_SETPOINT_LO", (float) (bta2_SP_L/ 1000.0));
                    connectionManager.deviceProperties.put("TA2_DEADBAND_HI", (float) (bta2_DB_H/ 1000.0));
                    connectionManager.deviceProperties.put("TA2_DEADBAND_LO", (float) (bta2_DB_L/ 1000.0));
                }
                result = new CalibrationResult(1, 0);
                break;
            case 1:
            case 18:
            case 5:
            case 6:
            case 7:
            case 11:
            case 12:
                result = new CalibrationResult(data[2], respID);
                break;
            case 19:
                result = data[2] == 2 ? new CalibrationResult(2, 19) : new CalibrationResult(1, 19);
                break;
            case 0xFF:
                result = new CalibrationResult(2, 0xFF);
                break;
            default:
                result = new CalibrationResult(2, respID);
                break;
        }
        return result;
    }

    public void loadDefaults(){
     connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        byte[] data = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        ByteBuffer input = ByteBuffer.allocate(100);
        input.order(ByteOrder.LITTLE_ENDIAN);
        input.position(0);
        connectionManager.deviceProperties.put("INPUT_TYPE", input.get());
        connectionManager.deviceProperties.put("FILTER_LEVEL", input.get());
        input.get(); // reserved
        input.position(3);
        byte output_type = input.get(); // signed
        connectionManager.deviceProperties.put("OUTPUT_TYPE", output_type);
        short scale_l = input.getShort();
        short scale_h = input.getShort();
        short scale_l_o = input.getShort();
        short scale_h_o = input.getShort();

        double lowScale = scaleRawValue((byte) connectionManager.deviceProperties.get("INPUT_TYPE"), scale_h);
        double highScale = scaleRawValue((byte) connectionManager.deviceProperties.get("INPUT_TYPE"), scale_l);
        double lowScale_o = scaleRawValue((byte) connectionManager.deviceProperties.get("INPUT_TYPE"), scale_h_o);
        double highScale_o = scaleRawValue((byte) connectionManager.deviceProperties.get("INPUT_TYPE"), scale_l_o);
        byte[] model_number = new byte[]{(byte) 0x75, 0x42, 0x33, 0x30};
        connectionManager.deviceProperties.put("CONFIG_MODEL", model_number);

        connectionManager.deviceProperties.put("SCALE_LOW", (float) lowScale);
        connectionManager.deviceProperties.put("SCALE_HIGH", (float) highScale);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW", (float) lowScale_o);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH", (float) highScale_o);
        connectionManager.deviceProperties.put("ALARM_ENABLE", 0);
        connectionManager.deviceProperties.put("ALARM_REVERSE", 0);
        connectionManager.deviceProperties.put("SETPOINT", (float) (highScale));
        connectionManager.deviceProperties.put("DEADBAND", (float) highScale);
        connectionManager.deviceProperties.put("TAGNAME", "");
        connectionManager.deviceProperties.put("CARRIER_ATTACHED",false);
        connectionManager.deviceProperties.put("OUTPUT_TYPE_UBTA", (byte) 0);
        connectionManager.deviceProperties.put("TA1_TYPE", (byte) 0);
        connectionManager.deviceProperties.put("TA1_REVERSE", (byte) 0);
        connectionManager.deviceProperties.put("TA1_SETPOINT_HI",  0.0f);
        connectionManager.deviceProperties.put("TA1_SETPOINT_LO",  0.0f);
        connectionManager.deviceProperties.put("TA1_DEADBAND_HI",  0.0f);
        connectionManager.deviceProperties.put("TA1_DEADBAND_LO",  0.0f);

        connectionManager.deviceProperties.put("TA2_TYPE", (byte) 0);
        connectionManager.deviceProperties.put("TA2_REVERSE", (byte) 0);
        connectionManager.deviceProperties.put("TA2_SETPOINT_HI",  0.0f);
        connectionManager.deviceProperties.put("TA2_SETPOINT_LO",  0.0f);
        connectionManager.deviceProperties.put("TA2_DEADBAND_HI",  0.0f);
        connectionManager.deviceProperties.put("TA2_DEADBAND_LO",  0.0f);
    }

    public boolean sendConfig( ) {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        ByteBuffer input = ByteBuffer.allocate(120);
        byte[] data = new byte[input.capacity()];
        byte[] model =  (byte[])connectionManager.deviceProperties.get("CONFIG_MODEL");
        double scale_l = (float)connectionManager.deviceProperties.get("SCALE_LOW");
        double scale_h = (float)connectionManager.deviceProperties.get("SCALE_HIGH");
        double scale_h_o = (float)connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
        double scale_l_o = (float)connectionManager.deviceProperties.get("SCALE_OUT_LOW");
        double deadband = (float)connectionManager.deviceProperties.get("DEADBAND");
        double setpoint = (float)connectionManager.deviceProperties.get("SETPOINT");
        String tagname = (String)connectionManager.deviceProperties.get("TAGNAME");
        int alarmEnable = (int)connectionManager.deviceProperties.get("ALARM_ENABLE");
        int alarmReversed = (int)connectionManager.deviceProperties.get("ALARM_REVERSE");
        byte inputType = (byte)connectionManager.deviceProperties.get("INPUT_TYPE");
        if(connectionManager.deviceProperties.get("FIRMWARE") != null) {
            firmware = (String) connectionManager.deviceProperties.get("FIRMWARE");
            String firmware_class = firmware.substring(0, 8);
            boolean is1701 = firmware.equals("9300-267A");
            boolean is1703_1707 = firmware_class.equals("9300-270");
            if(is1701|is1703_1707){
                inputType += 5;
            } else{
                inputType += 6;
            }
        }

        input.clear();input.put(model);input.put(inputType);
        input.put((byte)0);input.put((byte)0);input.put((byte)0);
        input.put((byte)connectionManager.deviceProperties.get("OUTPUT_TYPE"));
        input.put((byte)0);input.put((byte)0);input.put((byte)0);
        int localOutHigh = toFixedPoint(scale_h_o);
        int localOutLow = toFixedPoint(scale_l_o);
        int localHigh = toFixedPoint(scale_h);
        int localLow = toFixedPoint(scale_l);
        input.putInt(Integer.reverseBytes(localHigh));
        input.putInt(Integer.reverseBytes(localLow));
        input.putInt(Integer.reverseBytes(localOutHigh));
        input.putInt(Integer.reverseBytes(localOutLow));
        for (int i = 0; i < 31 - 15; i++) {
            //handle smaller tagnames than max length
            if(tagname.length()>i) input.put((byte) tagname.charAt(i));
            else input.put((byte) 0);
        }
        input.put((byte) (0+alarmEnable+(alarmReversed<<2)));
        input.put((byte) 0); input.put((byte) 0); input.put((byte) 0);
        int localSetpoint = toFixedPoint(setpoint);
        int localDeadband = toFixedPoint(deadband);
        input.putInt(Integer.reverseBytes(localSetpoint));
        input.putInt(Integer.reverseBytes(localDeadband));
        input.put((byte) 0);input.put((byte) 0);input.put((byte) 0);input.put((byte) 0);
        input.put((byte) 0);input.put((byte) 0);input.put((byte) 0);input.put((byte) 0);
        input.position(80);
        input.put((byte)connectionManager.deviceProperties.get("TA1_TYPE"));
        input.put((byte)connectionManager.deviceProperties.get("OUTPUT_TYPE_UBTA"));
        input.put((byte)connectionManager.deviceProperties.get("TA1_REVERSE"));
        input.put((byte)0);
        double ta1Setpoint_hi= (float)connectionManager.deviceProperties.get("TA1_SETPOINT_HI");
        double ta1Setpoint_lo = (float)connectionManager.deviceProperties.get("TA1_SETPOINT_LO");
        double ta1Deadband_hi= (float)connectionManager.deviceProperties.get("TA1_DEADBAND_HI");
        double ta1Deadband_lo= (float)connectionManager.deviceProperties.get("TA1_DEADBAND_LO");
        int TA1Setpoint_hi = toFixedPoint(ta1Setpoint_hi);
        int TA1Setpoint_lo = toFixedPoint(ta1Setpoint_lo);
        int TA1Deadband_hi = toFixedPoint(ta1Deadband_hi);
        int TA1Deadband_lo = toFixedPoint(ta1Deadband_lo);
        input.putInt(Integer.reverseBytes(TA1Setpoint_hi));
        input.putInt(Integer.reverseBytes(TA1Setpoint_lo));
        input.putInt(Integer.reverseBytes(TA1Deadband_hi));
        input.putInt(Integer.reverseBytes(TA1Deadband_lo));

        input.put((byte)connectionManager.deviceProperties.get("TA2_TYPE"));
        input.put((byte)0);
        input.put((byte)connectionManager.deviceProperties.get("TA2_REVERSE"));
        input.put((byte)0);
        double ta2Setpoint_hi= (float)connectionManager.deviceProperties.get("TA2_SETPOINT_HI");
        double ta2Setpoint_lo = (float)connectionManager.deviceProperties.get("TA2_SETPOINT_LO");
        double ta2Deadband_hi= (float)connectionManager.deviceProperties.get("TA2_DEADBAND_HI");
        double ta2Deadband_lo= (float)connectionManager.deviceProperties.get("TA2_DEADBAND_LO");
        int TA2Setpoint_hi = toFixedPoint(ta2Setpoint_hi);
        int TA2Setpoint_lo = toFixedPoint(ta2Setpoint_lo);
        int TA2Deadband_hi = toFixedPoint(ta2Deadband_hi);
        int TA2Deadband_lo = toFixedPoint(ta2Deadband_lo);
        input.putInt(Integer.reverseBytes(TA2Setpoint_hi));
        input.putInt(Integer.reverseBytes(TA2Setpoint_lo));
        input.putInt(Integer.reverseBytes(TA2Deadband_hi));
        input.putInt(Integer.reverseBytes(TA2Deadband_lo));

        input.order(ByteOrder.LITTLE_ENDIAN);
        data = new byte[input.capacity()];
        input.rewind();
        input.get(data, 0, data.length); //ensure you don't write more than capacity bytes
        connectionManager.writeEepromCommand(0x01F400, data); //write the config data to the eeprom
        return true;

    }
    public void readInputs(){
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        connectionManager.readInputsCommand();
    }
}
