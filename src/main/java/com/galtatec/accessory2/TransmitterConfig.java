package com.galtatec.accessory2;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TransmitterConfig {

    private ConnectionManager connectionManager;

    private double scaleRaw(Byte inputType, Short raw){

        double returnVal;

        // base scaling from integer value
        returnVal = raw.shortValue() * 10.0;

        return returnVal;
    }

    // need this convert double to integer signed value
    private int toMilliUnits(Double x){

        if (x < 0){
            x += -0.0005;
        }
        else {
            x += 0.0005;
        }
        x = (x * 1000);
        return (int) x.doubleValue();
    }

    public float readFloatValue(byte[] eepromData) {
        float returnVal;
        ByteBuffer buf = ByteBuffer.wrap(eepromData);
        buf.order(ByteOrder.BIG_ENDIAN);

        buf.position(3);                  // buffer starts in middle of original data

        // command codes are offset by 0x55
        if (eepromData[1] - 0x55 == 2) {

            buf.position(3);
            returnVal = (float) (buf.getInt() / 1000.0);
        }
        else{
            returnVal = 0.0f;
        }

        return returnVal;
    }


    public void requestConfig(){
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        connectionManager.readEepromCommand(0x1F400, 120);
    }

    public void setOutputLevel(boolean enable, int level){
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        connectionManager.setOutputLevelForCalCommand(enable, level);
    }


    public DataPacket decodeConfig(byte []data){

        DataPacket response;
        int i;
        byte testByte;

        ByteBuffer buf;
        final int NEW_DEVICE_CODE = 0x02;

        String tagName;
        byte []tagNameArray = new byte[16];
        byte []modelNumber  = new byte[4];
        double scaledMax,scaledMin,outMax,outMin;

        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        // command codes are offset by 0x55
        switch(data[1] - 0x55){

            case 0:

                buf= ByteBuffer.wrap(data);
                buf.order(ByteOrder.LITTLE_ENDIAN);

                // device properties for puck model
                buf.position(15);
                // grab modelNumber[] chars from buf[]
                for (i=0; i<modelNumber.length; i++){
                    modelNumber[i] = data[i + 3];
                }
                connectionManager.deviceProperties.put("CONFIG_MODEL", modelNumber);

                // input type
                connectionManager.deviceProperties.put("INPUT_TYPE", data[7]);

                // output type
                connectionManager.deviceProperties.put("OUTPUT_TYPE", data[11]);

                // scale high
                scaledMax = (double) buf.getInt();

                // scale low
                scaledMin = (double) buf.getInt();

                // output high
                outMax = (double) buf.getInt();

                // output low
                outMin = (double) buf.getInt();

                // scale low
                connectionManager.deviceProperties.put("SCALE_LOW", (float) (scaledMin/1000.0));

                // scale high
                connectionManager.deviceProperties.put("SCALE_HIGH", (float) (scaledMax/1000.0));

                // output low
                connectionManager.deviceProperties.put("SCALE_OUT_LOW", (float) (outMin/1000.0));

                // output high
                connectionManager.deviceProperties.put("SCALE_OUT_HIGH", (float) (outMax/1000.0));

                // tag name
                for(i=0; i<16; i++) {
                    // check for last char in tag string
                    if (data[i + 31] < 32) {
                        break;
                    }
                    // store char in tag array
                    tagNameArray[i] = data[i + 31];
                }

                // clean up any UTF stuff to format string
                try {
                    tagName = new String(tagNameArray,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    tagName = "";
                    e.printStackTrace();
                }

                // cleaned up tag based on detected \0 characters
                tagName = tagName.toString().replaceAll("\\u0000", "");

                connectionManager.deviceProperties.put("TAGNAME", tagName);

                // alarm enable and reverse bits
                buf.position(47);
                i = buf.get();
                connectionManager.deviceProperties.put("ALARM_ENABLE",  (i & 1));
                connectionManager.deviceProperties.put("ALARM_REVERSE", (i & 0b100) >> 2);

                // must update buffer to skip unused bytes
                buf.position(51);
                // setpoint and deadband in engineering units
                outMax = ((double) (buf.getInt()))/1000.0;

                outMin = ((double) (buf.getInt()))/1000.0;

                connectionManager.deviceProperties.put("SETPOINT", (float) outMax);
                connectionManager.deviceProperties.put("DEADBAND", (float) outMin);

                byte carrier_type1 = 0;
                byte carrier_output_type = 0;
                byte carrier_reverse1 = 0;
                byte carrier_type2 = 0;
                byte carrier_reverse2 = 0;

                carrier_type1 = (byte) (data[83] & 0b00000111); // grab first 3 bits as integer
                carrier_output_type = data[84];              // get this value as an integer
                carrier_reverse1 = (byte) (data[85] & 0b00000001); // get direction from lsb
                carrier_type2 = (byte) (data[103] & 0b00000111); // grab first 3 bits as integer
                carrier_reverse2 = (byte) (data[105] & 0b00000001); // get direction from lsb

                if ((carrier_type1 > 0 && carrier_type1 < 5) || (carrier_type2 > 0 && carrier_type2 < 5)){
                    connectionManager.deviceProperties.put("CARRIER_ATTACHED", true);
                }
                else{
                    connectionManager.deviceProperties.put("CARRIER_ATTACHED", false);
                }

                // prevent insanity when carrier is not attached to puck
                if (carrier_type1 < 0 || carrier_type1 > 4){
                    carrier_type1 = 0;
                }
                if (carrier_type2 < 0 || carrier_type2 > 4){
                    carrier_type2 = 0;
                }

                if((Boolean) connectionManager.deviceProperties.get("CARRIER_ATTACHED")){
                    // advance buffer position to byte 87 for input 1
                    buf.position(87);

                    // setpoint_hi
                    outMax = (double) buf.getInt();

                    // setpoint_lo
                    outMin = (double) buf.getInt();

                    // deadband_hi
                    scaledMax = (double) buf.getInt();

                    // deadband_lo
                    scaledMin = (double) buf.getInt();

                    // carrier_output_type
                    connectionManager.deviceProperties.put("OUTPUT_TYPE_UBTA", carrier_output_type);

                    // carrier 1 settings
                    connectionManager.deviceProperties.put("TA1_TYPE", carrier_type1);
                    connectionManager.deviceProperties.put("TA1_REVERSE",  carrier_reverse1);
                    connectionManager.deviceProperties.put("TA1_SETPOINT_HI", (float) (outMax/1000));
                    connectionManager.deviceProperties.put("TA1_SETPOINT_LO", (float) (outMin/1000));
                    connectionManager.deviceProperties.put("TA1_DEADBAND_HI", (float) (scaledMax/1000));
                    connectionManager.deviceProperties.put("TA1_DEADBAND_LO", (float) (scaledMin/1000));

                    // advance buffer position to byte 107 for input 2
                    buf.position(107);

                    // setpoint_hi
                    outMax = (double) buf.getInt();

                    // setpoint_lo
                    outMin = (double) buf.getInt();

                    // deadband_hi
                    scaledMax = (double) buf.getInt();

                    // deadband_lo
                    scaledMin = (double) buf.getInt();

                    // carrier 2 settings
                    connectionManager.deviceProperties.put("TA2_TYPE", carrier_type2);
                    connectionManager.deviceProperties.put("TA2_REVERSE",  carrier_reverse2);
                    connectionManager.deviceProperties.put("TA2_SETPOINT_HI", (float) (outMax/1000));
                    connectionManager.deviceProperties.put("TA2_SETPOINT_LO", (float) (outMin/1000));
                    connectionManager.deviceProperties.put("TA2_DEADBAND_HI", (float) (scaledMax/1000));
                    connectionManager.deviceProperties.put("TA2_DEADBAND_LO", (float) (scaledMin/1000));

                }
                else{ // no carrier attached, fill in default items
                    connectionManager.deviceProperties.put("OUTPUT_TYPE_UBTA", (byte) 0);
                    connectionManager.deviceProperties.put("TA1_TYPE", (byte) 0);
                    connectionManager.deviceProperties.put("TA1_REVERSE",  (byte)0);
                    connectionManager.deviceProperties.put("TA1_SETPOINT_HI", 0.0f);
                    connectionManager.deviceProperties.put("TA1_SETPOINT_LO", 0.0f);
                    connectionManager.deviceProperties.put("TA1_DEADBAND_HI", 0.0f);
                    connectionManager.deviceProperties.put("TA1_DEADBAND_LO", 0.0f);
                    connectionManager.deviceProperties.put("TA2_TYPE", (byte) 0);
                    connectionManager.deviceProperties.put("TA2_REVERSE",  (byte)0);
                    connectionManager.deviceProperties.put("TA2_SETPOINT_HI", 0.0f);
                    connectionManager.deviceProperties.put("TA2_SETPOINT_LO", 0.0f);
                    connectionManager.deviceProperties.put("TA2_DEADBAND_HI", 0.0f);
                    connectionManager.deviceProperties.put("TA2_DEADBAND_LO", 0.0f);
                }

                response = new DataPacket(1,0);
                break;

            case 19: // device status

                testByte = data[2];

                if (testByte == NEW_DEVICE_CODE){
                    response = new DataPacket(2,19);
                }
                else{
                    response = new DataPacket(1,19);
                }
                break;

            case 1:
            case 5:
            case 6:
            case 7:
            case 11:
            case 12:
            case 18:


                response = new DataPacket(data[2], data[1] - 0x55);
                break;

            default:
                response = new DataPacket(2, data[1] - 0x55);
                break;
        }

        return response;
    }

    public void loadDefaults(){

        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        ByteBuffer buffer = ByteBuffer.allocate(100);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // clear buffer position to load test values
        buffer.position(0);

        connectionManager.deviceProperties.put("INPUT_TYPE", buffer.get());
        connectionManager.deviceProperties.put("FILTER_LEVEL", buffer.get());
        buffer.get(); // skip over byte 3
        buffer.position(3);

        connectionManager.deviceProperties.put("OUTPUT_TYPE", buffer.get());

        short scaledMax = buffer.getShort();
        short scaledMin = buffer.getShort();
        short outMax = buffer.getShort();
        short outMin = buffer.getShort();

        double valueMax = scaleRaw((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), scaledMax);
        double valueMin = scaleRaw((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), scaledMin);
        double valueOutMin = scaleRaw((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), outMin);
        double valueOutMax = scaleRaw((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"), outMax);

        connectionManager.deviceProperties.put("SCALE_LOW", (float) valueMin);
        connectionManager.deviceProperties.put("SCALE_HIGH", (float) valueMax);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW", (float) valueOutMin);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH", (float) valueOutMax);

        connectionManager.deviceProperties.put("ALARM_ENABLE", 0);
        connectionManager.deviceProperties.put("ALARM_REVERSE", 0);

        connectionManager.deviceProperties.put("SETPOINT", (float) valueMax);
        connectionManager.deviceProperties.put("DEADBAND", (float) valueMax);

        connectionManager.deviceProperties.put("TAGNAME", "");

        connectionManager.deviceProperties.put("CARRIER_ATTACHED", false);
        // no carrier by default
        connectionManager.deviceProperties.put("OUTPUT_TYPE_UBTA", (byte) 0);
        connectionManager.deviceProperties.put("TA1_TYPE", (byte) 0);
        connectionManager.deviceProperties.put("TA1_REVERSE",  (byte)0);
        connectionManager.deviceProperties.put("TA1_SETPOINT_HI", 0.0f);
        connectionManager.deviceProperties.put("TA1_SETPOINT_LO", 0.0f);
        connectionManager.deviceProperties.put("TA1_DEADBAND_HI", 0.0f);
        connectionManager.deviceProperties.put("TA1_DEADBAND_LO", 0.0f);
        connectionManager.deviceProperties.put("TA2_TYPE", (byte) 0);
        connectionManager.deviceProperties.put("TA2_REVERSE",  (byte)0);
        connectionManager.deviceProperties.put("TA2_SETPOINT_HI", 0.0f);
        connectionManager.deviceProperties.put("TA2_SETPOINT_LO", 0.0f);
        connectionManager.deviceProperties.put("TA2_DEADBAND_HI", 0.0f);
        connectionManager.deviceProperties.put("TA2_DEADBAND_LO", 0.0f);
    }

    public boolean sendConfig(){

        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        ByteBuffer buffer ;
        String tagName;
        byte[] buf;
        byte [] modelNumber;
        double scaleMin,scaleMax, outMin, outMax, setPoint, deadBand;
        int alarmReverse,alarmEnable;
        byte inputType;


        // create 120 byte buffer for config data
        buffer = ByteBuffer.allocate(120);
        buf = new byte[buffer.capacity()];

        modelNumber = (byte[]) connectionManager.deviceProperties.get("CONFIG_MODEL");

        scaleMin = (double) ((float) connectionManager.deviceProperties.get("SCALE_LOW"));
        scaleMax = (double) ((float) connectionManager.deviceProperties.get("SCALE_HIGH"));
        outMax = (double) ((float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH"));
        outMin = (double) ((float) connectionManager.deviceProperties.get("SCALE_OUT_LOW"));
        setPoint = (double) ((float) connectionManager.deviceProperties.get("SETPOINT"));
        deadBand = (double) ((float) connectionManager.deviceProperties.get("DEADBAND"));

        tagName = (String) connectionManager.deviceProperties.get("TAGNAME");

        alarmEnable =  (Integer) connectionManager.deviceProperties.get("ALARM_ENABLE");

        alarmReverse = (Integer) connectionManager.deviceProperties.get("ALARM_REVERSE");

        inputType = (Byte)  connectionManager.deviceProperties.get("INPUT_TYPE");

        // reset buffer position
        buffer.clear();

        buffer.put(modelNumber);

        buffer.put(inputType);
        buffer.put( (byte) 0);
        buffer.put( (byte) 0);
        buffer.put( (byte) 0);
        buffer.put( (byte) connectionManager.deviceProperties.get("OUTPUT_TYPE"));

        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 0);

        // convert values to integer thousandths
        int imax = toMilliUnits( scaleMax);
        int imin = toMilliUnits( scaleMin);
        int iOutMax = toMilliUnits(outMax);
        int iOutMin = toMilliUnits(outMin);
        int iSetPoint = toMilliUnits(setPoint);
        int iDeadBand = toMilliUnits(deadBand);

        // append value bytes in little endian order
        buffer.putInt(Integer.reverseBytes(imax));
        buffer.putInt(Integer.reverseBytes(imin));
        buffer.putInt(Integer.reverseBytes(iOutMax));
        buffer.putInt(Integer.reverseBytes(iOutMin));

        // append tag name value bytes
        for (int i=0; i<16; i++) {
            if (tagName.length() > i){
                buffer.put( (byte) tagName.charAt(i));
            }
            else{
                buffer.put((byte) 0);
            }
        }

        // alarm options
        int tempByte = 0;
        tempByte += ((alarmReverse <<  2) + alarmEnable);
        buffer.put((byte)(tempByte));
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 0);

        // setpoint / deadband values interface
        buffer.putInt(Integer.reverseBytes(iSetPoint));
        buffer.putInt(Integer.reverseBytes(iDeadBand));

        // carrier settings start at byte 80
        buffer.position(80);

        buffer.put( (byte) connectionManager.deviceProperties.get("TA1_TYPE"));
        buffer.put( (byte) connectionManager.deviceProperties.get("OUTPUT_TYPE_UBTA"));
        buffer.put( (byte)  connectionManager.deviceProperties.get("TA1_REVERSE"));
        buffer.put( (byte) 0);

        double setPointHi = (double) ((float) connectionManager.deviceProperties.get("TA1_SETPOINT_HI"));
        double setPointLo = (double) ((float) connectionManager.deviceProperties.get("TA1_SETPOINT_LO"));
        double deadBandHi = (double) ((float) connectionManager.deviceProperties.get("TA1_DEADBAND_HI"));
        double deadBandLo = (double) ((float) connectionManager.deviceProperties.get("TA1_DEADBAND_LO"));

        setPointHi = (double) toMilliUnits(setPointHi);
        setPointLo = (double) toMilliUnits(setPointLo);
        deadBandHi = (double) toMilliUnits(deadBandHi);
        deadBandLo = (double) toMilliUnits(deadBandLo);

        // append value bytes
        buffer.putInt(Integer.reverseBytes((int) setPointHi));
        buffer.putInt(Integer.reverseBytes(((int) setPointLo)));
        buffer.putInt(Integer.reverseBytes((int) deadBandHi));
        buffer.putInt(Integer.reverseBytes(((int) deadBandLo)));

        // carrier 2 type and reverse
        buffer.put((byte)  connectionManager.deviceProperties.get("TA2_TYPE"));
        buffer.put( (byte) 0);
        buffer.put( (byte) connectionManager.deviceProperties.get("TA2_REVERSE"));
        buffer.put( (byte) 0);

        setPointHi = (double) ((float) connectionManager.deviceProperties.get("TA2_SETPOINT_HI"));
        setPointLo = (double) ((float) connectionManager.deviceProperties.get("TA2_SETPOINT_LO"));
        deadBandHi = (double) ((float) connectionManager.deviceProperties.get("TA2_DEADBAND_HI"));
        deadBandLo = (double) ((float) connectionManager.deviceProperties.get("TA2_DEADBAND_LO"));

        setPointHi = (double) toMilliUnits(setPointHi);
        setPointLo = (double) toMilliUnits(setPointLo);
        deadBandHi = (double) toMilliUnits(deadBandHi);
        deadBandLo = (double) toMilliUnits(deadBandLo);

        // append value bytes
        buffer.putInt(Integer.reverseBytes((int) setPointHi));
        buffer.putInt(Integer.reverseBytes((int) setPointLo));
        buffer.putInt(Integer.reverseBytes((int) deadBandHi));
        buffer.putInt(Integer.reverseBytes((int) deadBandLo));


        // reset buffer to update raw data
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.rewind();

        // write into buffer array
        buf = new byte[buffer.capacity()];

        buffer.get(buf, 0, buf.length);

        connectionManager.writeEepromCommand(0x1F400, buf);

        return true;
    }

    public void readInputs(){

        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        connectionManager.readInputsCommand();

    }
}
