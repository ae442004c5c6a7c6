package com.galtatec.calibration9;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ModuleConfigCodec {

    private ConnectionManager connectionManager;

    //used to multiply raw values by 10; the input type is not used
    private double scaleRaw(Byte input, Short raw) {
        return raw * 10d;
    }

    //used to round values to the nearest thousandth decimal place
    private int roundToMilli(Double withDec) { //values are multiplied by 1000 in
        double rounded;//all codecs to retain 3 digits after decimal

        //add or subtract (for negative values) .0005 to reach the thousandth value
        //casting to integer will then drop extra decimal places rather than rounding
        if(withDec < 0) {//up, which would not effectively round to thousandth
            rounded = withDec - .0005;
        } else {
            rounded = withDec + .0005;
        }
        rounded = rounded * 1000; //multiply by 1000 (internal codec multiplication)
        return (int)rounded;
    }

    //used to parse the data of a response command
    public float parseScaledFloat(byte[] respBuffer) {
        float dataValue = 0;
        ByteBuffer byteBuf = ByteBuffer.wrap(respBuffer);

        byteBuf.order(ByteOrder.BIG_ENDIAN);
        byteBuf.position(3);

        int respType = respBuffer[1] - 85;

        switch (respType) {
            case 2:
                byteBuf.position(3);
                dataValue = (float)(byteBuf.getInt()/1000.0);//divide by 1000 to reduce reading to 3 digits after decimal
                break;
        }

        return dataValue;
    }

    //     *********SERIAL COMMAND AREA *******************
    public void requestConfig() {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        connectionManager.readEepromCommand(128000, 0x2C);
    }

    public void setOutputLevel(boolean enable, int level) {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        connectionManager.setOutputLevelForCalCommand(enable, level);
    }

    //*******RESPONSE AREA***********
    public ResponseFrame parseResponse(byte[] respBuffer) {

        ResponseFrame response;
        int code;//response code
        String tagName = "";
        byte[] model_array = new byte[4];
        byte[] nameArray = new byte[16]; //character array to hold tagname resp.
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        int respType = (respBuffer[1] - 0x55) & 0xFF;

        switch (respType) {
            case 0://get config
                ByteBuffer byteBuffer = ByteBuffer.wrap(respBuffer);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);//change byte order to little endian

                byteBuffer.position(15); //move to 15th byte in array
                for (int i = 0; i < model_array.length; i++) {
                    model_array[i] = respBuffer[i+3];
                }
                //puts config parameters into Map
                connectionManager.deviceProperties.put("CONFIG_MODEL", model_array);//entering 4 letter config model
                connectionManager.deviceProperties.put("INPUT_TYPE", respBuffer[7]);//parse response for input type
                connectionManager.deviceProperties.put("OUTPUT_TYPE", respBuffer[11]);//parse response for output type

                //dividing scaled values by 1000 to restore 3 digits after decimal
                double scaleHighMarker = byteBuffer.getInt();
                double scaleLowMarker = byteBuffer.getInt();
                double scaleOutHighMarker = byteBuffer.getInt();
                double scaleOutLowMarker = byteBuffer.getInt();

                //loading scale params into Map
                connectionManager.deviceProperties.put("SCALE_LOW", (float)(scaleLowMarker/1000));
                connectionManager.deviceProperties.put("SCALE_HIGH", (float)(scaleHighMarker/1000));
                connectionManager.deviceProperties.put("SCALE_OUT_LOW", (float)(scaleOutLowMarker/1000));
                connectionManager.deviceProperties.put("SCALE_OUT_HIGH", (float)(scaleOutHighMarker/1000));

                int c = 0;
                while (c < 16) {
                    if (respBuffer[c + 31] < 0x20) {//terminate building array if char is below
                        //the ASCII printable range
                        break;
                    }
                    nameArray[c] = respBuffer[c + 31];
                    c++;
                }
                try {
                    tagName = new String (nameArray, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace ();

                }

                tagName = tagName.toString().replaceAll("\\u0000", "");//regex remove all nulls

                connectionManager.deviceProperties.put("TAGNAME", tagName);//entering tagname in map

                response = new ResponseFrame(1,0);//success
                break;
            case 1://update params resp
                code = respBuffer[2];
                response = new ResponseFrame(code, respBuffer[1] - 0x55);
                break;
            case 7://ping response
                code = respBuffer[2];
                response = new ResponseFrame(code, respBuffer[1] - 0x55);
                break;
            case 5://finished setting point
            case 6://read area
                code = respBuffer[2];
                response = new ResponseFrame(code, respBuffer[1] - 0x55);
                break;
            case 11://pulse ready response
                code = respBuffer[2];
                response = new ResponseFrame(code, respBuffer[1] - 0x55);
                break;
            case 12://single ready response
                code = respBuffer[2];
                response = new ResponseFrame(code, respBuffer[1] - 0x55);
                break;
            case 18://execute pulse response
                code = respBuffer[2];
                response = new ResponseFrame(code, respBuffer[1] - 0x55);
                break;
            case 19://finished pulse/single reads
                if(respBuffer[2] == 2) {
                    response = new ResponseFrame(2, 0x13);
                } else {
                    response = new ResponseFrame(1, 0x13);
                }

                break;
            case 255:
                response = new ResponseFrame(2, 0xff);
                break;
            default:
                response = new ResponseFrame(2, respBuffer[1] - 0x55);
        }
        return response;
    }

    public void loadDefaults() {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        byte[] configModel;
        byte[] frameByte = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
        ByteBuffer byteBuf = ByteBuffer.allocate(100);
        byteBuf.order(ByteOrder.LITTLE_ENDIAN);
        byteBuf.position(0);

        connectionManager.deviceProperties.put("INPUT_TYPE", byteBuf.get());//input type parsed response
        connectionManager.deviceProperties.put("FILTER_LEVEL", byteBuf.get());//filter level parsed response
        byteBuf.get();//skip byte
        byteBuf.position(3);
        connectionManager.deviceProperties.put("OUTPUT_TYPE", byteBuf.get());//parse response for output type
        short scaleHighMarker = byteBuf.getShort();
        short scaleLowMarker = byteBuf.getShort();
        short scaleOutHighMarker = byteBuf.getShort();
        short scaleOutLowMarker = byteBuf.getShort();

        double maxInRangeLowDefault = scaleRaw((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"), scaleLowMarker);
        double maxInRangeHighDefault = scaleRaw((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"), scaleHighMarker);
        double maxOutRangeLowDefault = scaleRaw((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"), scaleOutLowMarker);
        double maxOutRangeHighDefault = scaleRaw((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"), scaleOutHighMarker);

        configModel =  new byte[] {0x75, 0x42, 0x34, 0x39};
        connectionManager.deviceProperties.put("CONFIG_MODEL", configModel);//model: uB49 DEFAULT CONFIG
        connectionManager.deviceProperties.put("SCALE_LOW", (float) maxInRangeLowDefault);
        connectionManager.deviceProperties.put("SCALE_HIGH", (float) maxInRangeHighDefault);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW", (float) maxOutRangeLowDefault);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH", (float) maxOutRangeHighDefault);
        connectionManager.deviceProperties.put("TAGNAME", "");
    }

    public boolean sendConfig() {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        //reads the config map values and creates the config frame in a byte
        //buffer for sending out over serial/USB connections
        ByteBuffer byteBuffer = ByteBuffer.allocate(44);//allocating space for 44 byte command array
        byte[] bytes = new byte[byteBuffer.capacity()];

        //getting applicable config params from Map
        byte[] model = (byte[])connectionManager.deviceProperties.get("CONFIG_MODEL");
        double scaleLowMarker = (Float)connectionManager.deviceProperties.get("SCALE_LOW");
        double scaleHighMarker = (Float)connectionManager.deviceProperties.get("SCALE_HIGH");
        double scaleOutHighMarker = (Float)connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
        double scaleOutLowMarker = (Float)connectionManager.deviceProperties.get("SCALE_OUT_LOW");
        String tagString = (String)connectionManager.deviceProperties.get("TAGNAME");
        byte inputType = (Byte)connectionManager.deviceProperties.get("INPUT_TYPE");

        byteBuffer.clear();

        byteBuffer.put(model);//putting first 4 bytes of frame ie the model type
        byteBuffer.put(inputType);//input type byte
        byteBuffer.put((byte)0x00);//padding byte
        byteBuffer.put((byte)0x00);//padding byte
        byteBuffer.put((byte)0x00);//padding byte
        byteBuffer.put((byte)connectionManager.deviceProperties.get("OUTPUT_TYPE"));//loading output type byte value
        byteBuffer.put((byte)0x00);//padding byte
        byteBuffer.put((byte)0x00);//padding byte
        byteBuffer.put((byte)0x00);//padding byte

        //used to convert a double to integer with rounding after 3 digits after decimal
        int scaleLowMarkerEndian = roundToMilli(scaleLowMarker);
        int scaleHighMarkerEndian = roundToMilli(scaleHighMarker);
        int scaleOutHighMarkerEndian = roundToMilli(scaleOutHighMarker);
        int scaleOutLowMarkerEndian = roundToMilli(scaleOutLowMarker);

        //buffer is big endian here, so values are run through reverseBytes
        //to be written in little endian order
        byteBuffer.putInt(Integer.reverseBytes(scaleHighMarkerEndian));//scale high
        byteBuffer.putInt(Integer.reverseBytes(scaleLowMarkerEndian));//scale low
        byteBuffer.putInt(Integer.reverseBytes(scaleOutHighMarkerEndian));//scale output high
        byteBuffer.putInt(Integer.reverseBytes(scaleOutLowMarkerEndian));//scale output low

        //terminates tagname at 16 bytes, padding with null values
        for(int j = 0; j < 16; j++) {
            if(tagString.length() > j) {
                byteBuffer.put((byte)tagString.charAt(j));
            } else {
                byteBuffer.put((byte) 0x00);
            }
        }

        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byte[] frameBuf = new byte[byteBuffer.capacity()];

        byteBuffer.rewind();//move buffer position to 0
        byteBuffer.get(frameBuf, 0, frameBuf.length);//get all buffer bytes then send
        connectionManager.writeEepromCommand(128000,frameBuf);

        return true;
    }

    public void readInputs() {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        connectionManager.readInputsCommand();
    }
}
