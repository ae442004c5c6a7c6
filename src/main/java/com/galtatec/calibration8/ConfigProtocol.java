package com.galtatec.calibration8;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/***************************************************************************************************
 * Use this class to convert the device configuration to a byte array to write to the EEPROM and
 * to write to the EEPROM.
 */
public class ConfigProtocol {

    private double scaleInput(Byte type, Short adcSteps){
        return adcSteps * 10.0;
    }

    private ConnectionManager connection;

    private int roundToMilli(Double value){
        // This method will round float values to the thousandths place.
        if (value < 0)
            return (int) ((value - .0005) * 1000);
        else
            return (int) ((value + .0005) * 1000);
    }

    // This method will parse the response from the device to a readInputs command.
    public float parseReading(byte[] bArray){
        float value=0;
        int intnum;
        ByteBuffer rBuffer = ByteBuffer.wrap(bArray);

        rBuffer.order(ByteOrder.BIG_ENDIAN);
        rBuffer.position(3); //Skip message tag and op
        switch(bArray[1]-0x55){
            case 0x02:
                rBuffer.position(3); //Skip status and Op Code
                intnum = rBuffer.getInt();
                value = (float) ((double)intnum/1000);
                break;
        }
        return value;
    }

    //Send a request to the device to obtain configuration information
    public void requestConfig()
    {
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        connection.readEepromCommand(0x1f400,0x3f);
    }

    public void setOutputLevel(boolean streaming, int outputLevel){
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        connection.setOutputLevelForCalCommand(streaming,outputLevel);
    }

    /************************************************************************
     * This method will parse the messages received from the
     * device.  It will put the values from the message into the
     * deviceProperties hashmap.  It returns the command included in the message.
     **/
    public BleResponse parseMessage(byte[] bArray){
        byte[] tagName = new byte[16];
        byte[] modNum = new byte[4];
        byte[] modNumF = new byte[9];
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        switch((bArray[1]-0x55) & 0xff) {
            //0x01 Reset Response
            //0x07 Config Response
            //0x12 Configure Results Response
            case 0x01:
            case 0x07:
            case 0x0b:
            case 0x0c:
            case 0x12:
                return new BleResponse(bArray[2],bArray[1]-0x55);

            //0x00 READ_EEPROM response
            case 0x00:
                double high; // should probably be floats
                double low;
                double sOH;
                double sOL;
                ByteBuffer readBuffer=ByteBuffer.wrap(bArray);
                readBuffer.order(ByteOrder.LITTLE_ENDIAN);

                // read model Number
                readBuffer.position(15); //scaling values start at byte 15
                for (int i = 0; i < modNum.length; i++){
                    modNum[i] = bArray[i+3];
                }
                connection.deviceProperties.put("CONFIG_MODEL",modNum);
                connection.deviceProperties.put("INPUT_TYPE",bArray[7]);
                connection.deviceProperties.put("OUTPUT_TYPE",bArray[11]);
                high = readBuffer.getInt();
                low = readBuffer.getInt();
                sOH = readBuffer.getInt();
                sOL = readBuffer.getInt();
                connection.deviceProperties.put("SCALE_LOW",(float)(low/1000));
                connection.deviceProperties.put("SCALE_HIGH",(float)(high/1000));
                connection.deviceProperties.put("SCALE_OUT_LOW",(float)(sOL/1000));
                connection.deviceProperties.put("SCALE_OUT_HIGH",(float)(sOH/1000));

                for (int i = 0; i < 16; i++){
                    if (bArray[i+31]<32) //if control character, end of string
                        i=16;
                    else
                        tagName[i] = bArray[i+31];
                }
                String s = "";
                try {
                    s = new String(tagName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String output = s.toString().replaceAll("\\u0000","");

                connection.deviceProperties.put("TAGNAME",output);
                int alarms;
                readBuffer.position(47); //advance to alarm config byte
                alarms = readBuffer.get();
                connection.deviceProperties.put("ALARM_ENABLE",(alarms & 0x01));
                connection.deviceProperties.put("ALARM_REVERSE",((alarms & 0x04)>>2));
                readBuffer.position(51);
                high = (double) readBuffer.getInt()/1000;
                low = (double) readBuffer.getInt()/1000;
                sOH = (double) readBuffer.getInt()/1000;
                connection.deviceProperties.put("SETPOINT",(float)high);
                connection.deviceProperties.put("DEADBAND",(float)low);
                connection.deviceProperties.put("OUTPUT_RATE",(float)sOH);
                return new BleResponse(1,0);

            //0x05 Calibrate Input Response
            //0x06 Cal Output Response
            case 0x05:
            case 0x06:
                return new BleResponse(bArray[2],bArray[1]-0x55);

            //0x10 Get device info response
            case 0x10:
                for (int i = 0; i < modNumF.length; i++){
                    modNumF[i] = bArray[i + 2];
                }
                connection.deviceProperties.put("FIRMWARE_NUMBER",modNumF);

                if (bArray[11] == 0x01) // if microbridge present
                    return new BleResponse(0x01,0x10);
                else
                    return new BleResponse(0x02,0x10);

            //0x13 Set Output Response
            case 0x13:
                if (bArray[2] == 0x02) {
                    return new BleResponse(0x02,0x13); //failed
                }else
                    return new BleResponse(0x01,0x13); //sent

            //Fail message (Hexadecimal ff)
            case 0xff:
                return new BleResponse(0x02,0xff);
        }
        return new BleResponse(0x02,(bArray[1]-0x55) & 0xff); //Should only return this if none of these cases was hit
    }

    // Set the configureDevice variables to default values
    public void setDefaults(){
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        // The buffer is zero filled, so every value read from it is 0.
        ByteBuffer buffer = ByteBuffer.allocate(100);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.position(0);
        connection.deviceProperties.put("INPUT_TYPE",buffer.get()); // Input Type
        connection.deviceProperties.put("FILTER_LEVEL",buffer.get()); // Filter Level
        buffer.get(); // Unused byte
        buffer.position(0x03);
        connection.deviceProperties.put("OUTPUT_TYPE",buffer.get());

        short h = buffer.getShort();
        short l = buffer.getShort();
        short sOH = buffer.getShort();
        short sOL = buffer.getShort();
        double lowscale = scaleInput(((Byte) connection.deviceProperties.get("INPUT_TYPE")), l);
        double highscale = scaleInput(((Byte) connection.deviceProperties.get("INPUT_TYPE")), h);
        double soLscale = scaleInput(((Byte) connection.deviceProperties.get("INPUT_TYPE")), sOL);
        double soHscale = scaleInput(((Byte) connection.deviceProperties.get("INPUT_TYPE")), sOH);
        connection.deviceProperties.put("CONFIG_MODEL",new byte[] {0x75,0x42,0x34,0x35});
        connection.deviceProperties.put("SCALE_LOW",(float)lowscale);
        connection.deviceProperties.put("SCALE_HIGH",(float)highscale);
        connection.deviceProperties.put("SCALE_OUT_LOW",(float)soLscale);
        connection.deviceProperties.put("SCALE_OUT_HIGH",(float)soHscale);

        connection.deviceProperties.put("ALARM_ENABLE",0);
        connection.deviceProperties.put("ALARM_REVERSE",0);
        connection.deviceProperties.put("SETPOINT",(float)highscale);
        connection.deviceProperties.put("DEADBAND",(float)highscale);
        connection.deviceProperties.put("TAGNAME","");
        connection.deviceProperties.put("OUTPUT_RATE",(float).5);
    }

    //update the microbridge with the new user configuration settings
    public boolean sendConfig(){
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        ByteBuffer buffer = ByteBuffer.allocate(63);
        byte mod[] = new byte[buffer.capacity()];

        byte configModel[] = (byte[]) connection.deviceProperties.get("CONFIG_MODEL");
        double maxvalue =  (float)connection.deviceProperties.get("SCALE_HIGH");
        double minvalue =  (float)connection.deviceProperties.get("SCALE_LOW");
        double scaleOutHigh =  (float)connection.deviceProperties.get("SCALE_OUT_HIGH");
        double scaleOutLow = (float)connection.deviceProperties.get("SCALE_OUT_LOW");
        double setpoint = (float)connection.deviceProperties.get("SETPOINT");
        double deadband = (float)connection.deviceProperties.get("DEADBAND");
        String tagName = (String)connection.deviceProperties.get("TAGNAME");
        int alarmOn = (int)connection.deviceProperties.get("ALARM_ENABLE");
        int reverse = (int)connection.deviceProperties.get("ALARM_REVERSE");
        byte inputType = (Byte)connection.deviceProperties.get("INPUT_TYPE");
        double streamRate = (float)connection.deviceProperties.get("OUTPUT_RATE");
        byte outputType = (Byte)connection.deviceProperties.get("OUTPUT_TYPE");

        buffer.clear();
        // put model number, a packed ASCII string
        buffer.put(configModel);
        // put input type
        buffer.put(inputType);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00); //Unused byte
        buffer.put((byte) 0x00);

        //put output type
        buffer.put(outputType);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);

        int myhigh = roundToMilli(maxvalue);
        int mylow = roundToMilli(minvalue);
        int mySOH = roundToMilli(scaleOutHigh);
        int mySOL = roundToMilli(scaleOutLow);
        int mySetpoint = roundToMilli(setpoint);
        int myDeadband = roundToMilli(deadband);
        int mystream = roundToMilli(streamRate);
        buffer.putInt(Integer.reverseBytes(myhigh));
        buffer.putInt(Integer.reverseBytes(mylow));
        buffer.putInt(Integer.reverseBytes(mySOH));
        buffer.putInt(Integer.reverseBytes(mySOL));

        for (int i=0;i<16;i++){
            if (tagName.length() > i)
                buffer.put((byte)tagName.charAt(i));
            else
                buffer.put((byte)0x00);
        }

        // Alarm config byte: bit 0 enables the alarm, bit 2 selects reverse acting.
        byte alarmByte = 0x00;
        alarmByte += alarmOn + (reverse << 2);
        buffer.put(alarmByte);
        // Pad with 0x00
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);
        buffer.putInt(Integer.reverseBytes((mySetpoint)));
        buffer.putInt(Integer.reverseBytes((myDeadband)));
        buffer.putInt(Integer.reverseBytes(mystream));


        // Set byte order to LITTLE_ENDIAN
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // transfer bytes from this buffer into the given array
        byte[] buffByte = new byte[buffer.capacity()];
        // Need to rewind the buffer before transferring to the byte array
        buffer.rewind();
        buffer.get(buffByte, 0, buffByte.length);
        connection.writeEepromCommand(0x1f400,buffByte); // Write config to microbridge

        return true;
    }

    public void readInputs(){
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        connection.readInputsCommand();
    }

}
