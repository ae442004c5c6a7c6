package com.galtatec.accessory3;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ConfigProtocol {

    private ConnectionManager connection;
    //------------------------------------------------------------------------//
    private double scaleRaw(Byte type, Short raw){
        double output;

        output = 10.0 * (double) raw.shortValue();

        return output;
    }
    //------------------------------------------------------------------------//
    private int toFixedPoint(Double flt){

        int output;
        double tmp;

        // round to 3 digits and move decimal
        tmp = flt.doubleValue();
        if (tmp < 0.0) tmp -= 0.0005;
        else tmp += 0.0005;

        tmp *= 1000.0;
        output = (int) tmp;

        return output;
    }
    //------------------------------------------------------------------------//
    public float parseReading(byte[] msg){

        float reading = (float) 0.0;
        double value;
        ByteBuffer bb = ByteBuffer.wrap(msg);
        int msgType;

        bb.order(ByteOrder.BIG_ENDIAN);
        bb.position(3);

        // extract message type
        msgType = 85;
        msgType = msg[1] - msgType;

        if (msgType == 2){
            bb.position(3);
            value = bb.getInt();
            value /= 10000.0;
            reading = (float) value;
        }
        return reading;
    }
    //------------------------------------------------------------------------//
    public void requestConfig(){

        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        connection.readEepromCommand(0x01F400, 120);
    }
    //------------------------------------------------------------------------//
    public void setOutputLevel(boolean enable, int level){

        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        connection.setOutputLevelForCalCommand(enable, level);
    }
    //------------------------------------------------------------------------//
    public ConfigResponse parseConfig(byte[] msg){

        ConfigResponse response;
        byte status;
        ByteBuffer bb;
        byte[] name = new byte[16];

        double sLow;
        double sHigh;
        double sOLow;
        double sOHigh;
        double setpoint;
        double deadband;
        byte[] module = new byte[4];

        // trip amp values
        byte output_ubta = 0;
        byte tank_alarm_type_1 = 0;
        byte tank_alarm_reverse_1 = 0;
        byte tank_alarm_type_2 = 0;
        byte tank_alarm_reverse_2 = 0;
        double ta1SetpointHi;                 // from internal units to engineering units
        double ta1SetpointLo;                 // from internal units to engineering units
        double ta1DeadbandHi;                 // from internal units to engineering units
        double ta1DeadbandLo;                 // from internal units to engineering units
        double ta2SetpointHi;                 // from internal units to engineering units
        double ta2SetpointLo;                 // from internal units to engineering units
        double ta2DeadbandHi;                 // from internal units to engineering units
        double ta2DeadbandLo;                 // from internal units to engineering units

        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        // extract message type
        int msgType = msg[1];
        msgType = (msgType - 85) & 0xFF;

        switch(msgType){
            case 0:
                bb = ByteBuffer.wrap(msg);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.position(15);

                for (int i = 0; i < module.length; i++){
                    module[i] = msg[i+3];
                }
                connection.deviceProperties.put("CONFIG_MODEL", module);
                connection.deviceProperties.put("INPUT_TYPE", msg[7]);
                connection.deviceProperties.put("OUTPUT_TYPE", msg[11]);
                sHigh = (double) bb.getInt();
                sLow = (double) bb.getInt();
                sOHigh = (double) bb.getInt();
                sOLow = (double) bb.getInt();
                connection.deviceProperties.put("SCALE_LOW", (float) (sLow/1000.0));
                connection.deviceProperties.put("SCALE_HIGH", (float) (sHigh/1000.0));
                connection.deviceProperties.put("SCALE_OUT_LOW", (float) (sOLow/1000.0));
                connection.deviceProperties.put("SCALE_OUT_HIGH", (float) (sOHigh/1000.0));

                for (int i = 0; i < name.length; i++){

                    if (msg[i + 31] < 32){
                        break;
                    }
                    else{
                        name[i] = msg[i+31];
                    }
                }

                String nm = "";
                try {
                    nm = new String(name, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                nm = nm.toString();
                nm = nm.replaceAll("\\u0000", "");

                connection.deviceProperties.put("TAGNAME", nm);

                bb.position(47);

                byte alarm = bb.get();
                connection.deviceProperties.put("ALARM_ENABLE", (alarm & 0x01));
                connection.deviceProperties.put("ALARM_REVERSE", (alarm & 0x04) >> 2);

                bb.position(51);
                setpoint = bb.getInt()/1000.0;
                deadband = bb.getInt()/1000.0;
                connection.deviceProperties.put("SETPOINT", (float) setpoint);
                connection.deviceProperties.put("DEADBAND", (float) deadband);

                short breakDirection = (short) bb.get();
                connection.deviceProperties.put("BREAK_DIRECTION", breakDirection);

                short linearize = (short) bb.get();
                connection.deviceProperties.put("LINEARIZE", linearize);

                tank_alarm_type_1 = (byte) (msg[83] & 0x07);
                output_ubta = msg[84];
                tank_alarm_reverse_1 = (byte) (msg[85] & 0x01);
                tank_alarm_type_2 = (byte) (msg[103] & 0x07);
                tank_alarm_reverse_2 = (byte) (msg[105] & 0x01);
                if ( (tank_alarm_type_1 > 0 && tank_alarm_type_1 < 5) ||
                        (tank_alarm_type_2 > 0 && tank_alarm_type_2 < 5) ){
                    connection.deviceProperties.put("CARRIER_ATTACHED", true);
                }
                else{
                    connection.deviceProperties.put("CARRIER_ATTACHED", false);
                }

                if (tank_alarm_type_1 < 0 || tank_alarm_type_1 > 4) tank_alarm_type_1 = 0;
                if (tank_alarm_type_2 < 0 || tank_alarm_type_2 > 4) tank_alarm_type_2 = 0;

                if ((boolean) connection.deviceProperties.get("CARRIER_ATTACHED")){
                    bb.position(87);
                    ta1SetpointHi = (double) (bb.getInt());
                    ta1SetpointLo = (double) (bb.getInt());
                    ta1DeadbandHi = (double) (bb.getInt());
                    ta1DeadbandLo = (double) (bb.getInt());
                    connection.deviceProperties.put("OUTPUT_TYPE_UBTA", output_ubta);
                    connection.deviceProperties.put("TA1_TYPE", tank_alarm_type_1);
                    connection.deviceProperties.put("TA1_REVERSE", tank_alarm_reverse_1);
                    connection.deviceProperties.put("TA1_SETPOINT_HI",
                            (float) (ta1SetpointHi/1000.0));
                    connection.deviceProperties.put("TA1_SETPOINT_LO",
                            ((float)(ta1SetpointLo/1000.0)));
                    connection.deviceProperties.put("TA1_DEADBAND_HI",
                            (float) (ta1DeadbandHi/1000.0));
                    connection.deviceProperties.put("TA1_DEADBAND_LO",
                            ((float)(ta1DeadbandLo/1000.0)));

                    bb.position(107);
                    ta2SetpointHi = (double) (bb.getInt());
                    ta2SetpointLo = (double) (bb.getInt());
                    ta2DeadbandHi = (double) (bb.getInt());
                    ta2DeadbandLo = (double) (bb.getInt());
                    connection.deviceProperties.put("TA2_TYPE", tank_alarm_type_2);
                    connection.deviceProperties.put("TA2_REVERSE", tank_alarm_reverse_2);
                    connection.deviceProperties.put("TA2_SETPOINT_HI",
                            (float) (ta2SetpointHi/1000.0));
                    connection.deviceProperties.put("TA2_SETPOINT_LO",
                            ((float)(ta2SetpointLo/1000.0)));
                    connection.deviceProperties.put("TA2_DEADBAND_HI",
                            (float) (ta2DeadbandHi/1000.0));
                    connection.deviceProperties.put("TA2_DEADBAND_LO",
                            ((float)(ta2DeadbandLo/1000.0)));
                }
                else{ // no carrier attached, fill in default items
                    connection.deviceProperties.put("OUTPUT_TYPE_UBTA", (byte) 0);
                    connection.deviceProperties.put("TA1_TYPE", (byte) 0);
                    connection.deviceProperties.put("TA1_REVERSE", (byte) 0);
                    connection.deviceProperties.put("TA1_SETPOINT_HI", 0.0f);
                    connection.deviceProperties.put("TA1_SETPOINT_LO", 0.0f);
                    connection.deviceProperties.put("TA1_DEADBAND_HI", 0.0f);
                    connection.deviceProperties.put("TA1_DEADBAND_LO", 0.0f);
                    connection.deviceProperties.put("TA2_TYPE", (byte) 0);
                    connection.deviceProperties.put("TA2_REVERSE", (byte) 0);
                    connection.deviceProperties.put("TA2_SETPOINT_HI", 0.0f);
                    connection.deviceProperties.put("TA2_SETPOINT_LO", 0.0f);
                    connection.deviceProperties.put("TA2_DEADBAND_HI", 0.0f);
                    connection.deviceProperties.put("TA2_DEADBAND_LO", 0.0f);
                }

                response = new ConfigResponse(1, 0);
                break;

            case 11:
            case 18:
                response = new ConfigResponse( msg[2], msg[1] - 85);
                break;

            case 12:
                response = new ConfigResponse( msg[2], msg[1] - 85);
                break;

            case 255:
                response = new ConfigResponse(2, 0xFF);
                break;

            case 19:
                if ( msg[2] == 2) response = new ConfigResponse(2, 19);
                else response = new ConfigResponse(1, 19);
                break;

            case 1:
            case 7:
                status = msg[2];
                response = new ConfigResponse(status, msg[1] - 85);
                break;

            case 5:                 // 0x5A parameter writes
            case 6:                 // 0x5B parameter writes
                status = msg[2];
                response = new ConfigResponse(status, msg[1] - 85);
                break;

            default:
                response = new ConfigResponse(2, msg[1] - 85);
                break;
        }
        return response;
    }
    //------------------------------------------------------------------------//
    public void loadDefaults(){

        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        byte[] array = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00};

        ByteBuffer bb = ByteBuffer.allocate(100);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        byte inputType;
        byte temp = 0x00;
        byte filter_level = 0x00;
        byte outputType = 0x00;

        short smax = 0;
        short smin = 0;
        short soMax = 0;
        short soMin = 0;

        double sLow;
        double sHigh;
        double sOLow;
        double sOHigh;
        double setpt;
        double deadBand;

        bb.position(0);
        inputType = bb.get();
        connection.deviceProperties.put("INPUT_TYPE", inputType);

        filter_level = bb.get();
        connection.deviceProperties.put("FILTER_LEVEL", filter_level);

        temp = bb.get();

        bb.position(3);
        outputType = bb.get();
        connection.deviceProperties.put("OUTPUT_TYPE", outputType);

        smax = bb.getShort();
        smin = bb.getShort();
        soMax = bb.getShort();
        soMin = bb.getShort();

        sLow = scaleRaw((Byte) connection.deviceProperties.get("INPUT_TYPE"), smin);
        sHigh = scaleRaw((Byte) connection.deviceProperties.get("INPUT_TYPE"), smax);
        sOLow = scaleRaw((Byte) connection.deviceProperties.get("INPUT_TYPE"), soMin);
        sOHigh = scaleRaw((Byte) connection.deviceProperties.get("INPUT_TYPE"), soMax);

        connection.deviceProperties.put("CONFIG_MODEL", new byte[]{0x75, 0x42, 0x33, 0x37});
        connection.deviceProperties.put("SCALE_LOW", (float) sLow);
        connection.deviceProperties.put("SCALE_HIGH", (float) sHigh);
        connection.deviceProperties.put("SCALE_OUT_LOW", (float) sOLow);
        connection.deviceProperties.put("SCALE_OUT_HIGH", (float) sOHigh);
        connection.deviceProperties.put("ALARM_ENABLE", 0);
        connection.deviceProperties.put("ALARM_REVERSE", 0);

        setpt = sHigh;
        deadBand = sHigh;

        connection.deviceProperties.put("SETPOINT", (float) setpt);
        connection.deviceProperties.put("DEADBAND", (float) deadBand);

        connection.deviceProperties.put("TAGNAME", "");
        connection.deviceProperties.put("BREAK_DIRECTION", (short) 0);
        connection.deviceProperties.put("LINEARIZE", (short) 0);
        connection.deviceProperties.put("EXCITATION", 0.0f);
        connection.deviceProperties.put("CJC", (short) 0);
        connection.deviceProperties.put("CARRIER_ATTACHED", false);

        // uBTA
        connection.deviceProperties.put("OUTPUT_TYPE_UBTA", (byte) 0);
        connection.deviceProperties.put("TA1_TYPE", (byte) 0);
        connection.deviceProperties.put("TA1_REVERSE", (byte) 0);
        connection.deviceProperties.put("TA1_SETPOINT_HI", 0.0f);
        connection.deviceProperties.put("TA1_SETPOINT_LO", 0.0f);
        connection.deviceProperties.put("TA1_DEADBAND_HI", 0.0f);
        connection.deviceProperties.put("TA1_DEADBAND_LO", 0.0f);
        connection.deviceProperties.put("TA2_TYPE", (byte) 0);
        connection.deviceProperties.put("TA2_REVERSE", (byte) 0);
        connection.deviceProperties.put("TA2_SETPOINT_HI", 0.0f);
        connection.deviceProperties.put("TA2_SETPOINT_LO", 0.0f);
        connection.deviceProperties.put("TA2_DEADBAND_HI", 0.0f);
        connection.deviceProperties.put("TA2_DEADBAND_LO", 0.0f);
    }
    //------------------------------------------------------------------------//
    public boolean sendConfig(){

        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        boolean success = true;
        int i = 0;
        byte dat;
        ByteBuffer bb = ByteBuffer.allocate(0x78);

        byte[] array = new byte[bb.capacity()];
        byte[] byteArrayLE;

        String devName = (String) connection.deviceProperties.get("DEVICE_NAME");
        byte[] moduleName = (byte[]) connection.deviceProperties.get("CONFIG_MODEL");
        double sLow = ((float) connection.deviceProperties.get("SCALE_LOW"));
        double sHigh = ((float) connection.deviceProperties.get("SCALE_HIGH"));
        double sOHigh = ((float) connection.deviceProperties.get("SCALE_OUT_HIGH"));
        double sOLow = ((float) connection.deviceProperties.get("SCALE_OUT_LOW"));
        double setpt = ((float) connection.deviceProperties.get("SETPOINT"));
        double deadBand = ((float) connection.deviceProperties.get("DEADBAND"));

        String tagName = (String) connection.deviceProperties.get("TAGNAME");
        int iAlarmEnable = ((int) connection.deviceProperties.get("ALARM_ENABLE"));
        int iAlarmReverse = ((int) connection.deviceProperties.get("ALARM_REVERSE"));
        short brkDir = ((short) connection.deviceProperties.get("BREAK_DIRECTION"));

        byte inputType = (byte) connection.deviceProperties.get("INPUT_TYPE");

        int iSlow;
        int iSHigh;
        int iOSLow;
        int iOSHigh;
        int iSetPoint;
        int iDeadband;

        bb.clear();

        bb.put(moduleName);         // 4 bytes model name
        bb.put(inputType);          // 1 byte hardware config
        bb.put((byte) 0);           // 3 bytes skip
        bb.put((byte) 0);
        bb.put((byte) 0);
        bb.put((byte) connection.deviceProperties.get("OUTPUT_TYPE"));          // 1 byte hardware config
        bb.put((byte) 0);           // 3 bytes skip
        bb.put((byte) 0);
        bb.put((byte) 0);

        iSlow = toFixedPoint(sLow);
        iSHigh = toFixedPoint(sHigh);
        iOSHigh = toFixedPoint(sOHigh);
        iOSLow = toFixedPoint(sOLow);
        iSetPoint = toFixedPoint(setpt);
        iDeadband = toFixedPoint(deadBand);

        bb.putInt(Integer.reverseBytes(iSHigh));
        bb.putInt(Integer.reverseBytes(iSlow));
        bb.putInt(Integer.reverseBytes(iOSHigh));
        bb.putInt(Integer.reverseBytes(iOSLow));

        for (i = 0; i < 16; i++){

            if (tagName.length() > i){
                bb.put((byte) tagName.charAt(i));
            }
            else bb.put((byte) 0);
        }

        dat = (byte)(iAlarmEnable + (iAlarmReverse << 2));
        bb.put(dat);   // alarm status byte 0 false 4 reverse
        bb.put((byte) 0);
        bb.put((byte) 0);
        bb.put((byte) 0);
        bb.putInt(Integer.reverseBytes(iSetPoint));
        bb.putInt(Integer.reverseBytes(iDeadband));
        bb.put((byte) brkDir);
        bb.put((byte) 0);
        bb.put((byte) 0);
        bb.put((byte) 0);
        if (devName.startsWith("uB47")) bb.put((byte) 1);
        else bb.put((byte) 0);
        bb.put((byte) 0);
        bb.put((byte) 0);
        bb.put((byte) 0);
        bb.put((byte) 1);
        bb.put((byte) 0);
        bb.put((byte) 0);
        bb.put((byte) 0);

        bb.position(0x50);

        // ubta
        byte tankAlarmType1 = (byte) connection.deviceProperties.get("TA1_TYPE");
        byte outputTypeUBTA = (byte) connection.deviceProperties.get("OUTPUT_TYPE_UBTA");
        byte tankAlarmReverse1 = (byte) connection.deviceProperties.get("TA1_REVERSE"); ;
        bb.put(tankAlarmType1);
        bb.put(outputTypeUBTA);
        bb.put(tankAlarmReverse1);
        bb.put((byte) (0x00));
        //--------------------------//
        double ta1SetpointHi = ((float) connection.deviceProperties.get("TA1_SETPOINT_HI"));
        double ta1SetpointLo = ((float) connection.deviceProperties.get("TA1_SETPOINT_LO"));
        double ta1DeadbandHi = ((float) connection.deviceProperties.get("TA1_DEADBAND_HI"));
        double ta1DeadbandLo = ((float) connection.deviceProperties.get("TA1_DEADBAND_LO"));
        int itaSetpointHi;                 // from engineering units to internal units
        int itaSetpointLo;                 // from engineering units to internal units
        int itaDeadbandHi;                 // from engineering units to internal units
        int itaDeadbandLo;                 // from engineering units to internal units

        itaSetpointHi = toFixedPoint(ta1SetpointHi);
        itaSetpointLo = toFixedPoint(ta1SetpointLo);
        itaDeadbandHi = toFixedPoint(ta1DeadbandHi);
        itaDeadbandLo = toFixedPoint(ta1DeadbandLo);

        bb.putInt(Integer.reverseBytes(itaSetpointHi));
        bb.putInt(Integer.reverseBytes(itaSetpointLo));
        bb.putInt(Integer.reverseBytes(itaDeadbandHi));
        bb.putInt(Integer.reverseBytes(itaDeadbandLo));

        //--------------------------//
        byte tankAlarmType2 = (byte) connection.deviceProperties.get("TA2_TYPE");
        byte tankAlarmReverse2 = (byte) connection.deviceProperties.get("TA2_REVERSE"); ;
        bb.put(tankAlarmType2);
        bb.put((byte) (0x00));
        bb.put(tankAlarmReverse2);
        bb.put(((byte) 0x00));
        //----------------------------------------
        double ta2SetpointHi = ((float) connection.deviceProperties.get("TA2_SETPOINT_HI"));
        double ta2SetpointLo = ((float) connection.deviceProperties.get("TA2_SETPOINT_LO"));
        double ta2DeadbandHi = ((float) connection.deviceProperties.get("TA2_DEADBAND_HI"));
        double ta2DeadbandLo = ((float) connection.deviceProperties.get("TA2_DEADBAND_LO"));
        int itaSetpointHi2;                 // from engineering units to internal units
        int itaSetpointLo2;                 // from engineering units to internal units
        int itaDeadbandHi2;                 // from engineering units to internal units
        int itaDeadbandLo2;                 // from engineering units to internal units
        itaSetpointHi2 = toFixedPoint(ta2SetpointHi);
        itaSetpointLo2 = toFixedPoint(ta2SetpointLo);
        itaDeadbandHi2 = toFixedPoint(ta2DeadbandHi);
        itaDeadbandLo2 = toFixedPoint(ta2DeadbandLo);

        bb.putInt(Integer.reverseBytes(itaSetpointHi2));
        bb.putInt(Integer.reverseBytes(itaSetpointLo2));
        bb.putInt(Integer.reverseBytes(itaDeadbandHi2));
        bb.putInt(Integer.reverseBytes(itaDeadbandLo2));

        // use little-endian for output
        bb.order(ByteOrder.LITTLE_ENDIAN);

        byteArrayLE = new byte[bb.capacity()];

        bb.rewind();
        bb.get(byteArrayLE, 0, byteArrayLE.length);
        connection.writeEepromCommand(128000, byteArrayLE);
        return success;
    }
    //------------------------------------------------------------------------//
    public void readInputs(){

        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        // start gathering inputs anew
        connection.readInputsCommand();
    }
}
