package com.galtatec.agility3;

import android.util.Log;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;
import com.galtatec.calibration8.BleResponse;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class BleConfigCodec {

    private ConnectionManager connection;

    private double toScaledValue(Byte inputType, Short rawValue) {
        short raw = rawValue;
        return raw * 10.0;
    }

    private int toThousandths(Double scaledValue) {
        double value = scaledValue;
        if (value < 0)
            value -= 0.0005;
        else
            value += 0.0005;
        return (int) (value * 1000);
    }

    public float readFloatValue(byte[] bytes)
    {
        float value = 0;
        if (bytes == null || bytes.length < 7)
            return value;
        ByteBuffer buff = ByteBuffer.wrap(bytes);
        buff.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buff).position(3);

        switch (bytes[1] - (byte) 0x55){
            case 0x02:
                ((Buffer) buff).position(3);
                value = (float) (buff.getInt() / 1000.0);
                break;
        }
        return value;
    }

    public void requestConfig() {
        connection = (ConnectionManager)ActivityMain.getAppContext().getApplicationContext();
        connection.readEepromCommand(0x1F400, 44);
    }

    public void setOutputLevel(boolean enable, int level){
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        connection.setOutputLevelForCalCommand(enable, level);
    }

    public BleResponse parseResponse(byte[] message)
    {
        byte[] tagText = new byte[16];
        byte[] modelNumber = new byte[4];

        connection = (ConnectionManager)ActivityMain.getAppContext().getApplicationContext();
        BleResponse status;

        if (message == null || message.length < 3)
            return new BleResponse(2, 0xff);

        switch ((message[1] - (byte) 0x55) & 0xff){
            case 0x00:
                if (message.length < 31) {
                    status = new BleResponse(2, 0xff);
                    break;
                }
                int i = 0;
                ByteBuffer buff = ByteBuffer.wrap(message);
                Log.i("BLEData", Arrays.toString(message));
                buff.order(ByteOrder.LITTLE_ENDIAN);
                ((Buffer) buff).position(15);
                for (i = 0; i < modelNumber.length; ++i)
                    modelNumber[i] = message[i+3];
                connection.deviceProperties.put("CONFIG_MODEL", modelNumber);
                connection.deviceProperties.put("INPUT_TYPE", message[7]);
                connection.deviceProperties.put("OUTPUT_TYPE", message[11]);

                double sein = buff.getInt();
                double slin = buff.getInt();
                double sehout = buff.getInt();
                double slout = buff.getInt();
                connection.deviceProperties.put("SCALE_LOW", (float) (slin/1000.0));
                connection.deviceProperties.put("SCALE_HIGH", (float) (sein/1000.0));
                connection.deviceProperties.put("SCALE_OUT_LOW", (float) (slout/1000.0));
                connection.deviceProperties.put("SCALE_OUT_HIGH", (float) (sehout/1000.0));

                // The tag name ends at the first control character
                for (i=0; i < 16 && 31 + i < message.length; ++i)
                {
                    if (message[31+i] < 0x20){ i = 16; }
                    else tagText[i] = message[31+i];
                }

                String tagname = "";
                try { tagname = new String(tagText, "UTF-8"); }
                catch (UnsupportedEncodingException e) { e.printStackTrace(); }

                tagname = tagname.toString().replaceAll("\\u0000", "");
                connection.deviceProperties.put("TAGNAME", tagname);
                status = new BleResponse(1, 0);

                break;
            case 0x13:
                if(message[2] == 2)
                    status = new BleResponse(2, 0x13);
                else status = new BleResponse(1, 0x13);
                break;
            case 0x01:
                status = new BleResponse(message[2], message[1] - (byte) 0x55);
                break;
            case 0x05:
            case 0x06:
                status = new BleResponse(message[2], message[1] - (byte) 0x55);
                break;
            case 0x07:
            case 0x0b:
            case 0x0c:
            case 0x12:
                status = new BleResponse(message[2], message[1] - (byte) 0x55);
                break;
            case 0xff:
                status = new BleResponse(2, 0xff);
                break;
            default:
                status = new BleResponse(2, message[1] - (byte) 0x55);
                break;
        }
        return status;
    }

    public void readConfigDefaults() {
        connection = (ConnectionManager)ActivityMain.getAppContext().getApplicationContext();

        int bufferSize = 100;

        byte[] rawValue = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0 };

        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        short inputHigh, inputLow, outputHigh, outputLow = 0;
        double sein, slin, sehout, slout = 0;

        ((Buffer) buffer).position(0);
        connection.deviceProperties.put("INPUT_TYPE", buffer.get());
        connection.deviceProperties.put("FILTER_LEVEL", buffer.get());
        buffer.get();
        ((Buffer) buffer).position(3);
        connection.deviceProperties.put("OUTPUT_TYPE", buffer.get());
        inputHigh = buffer.getShort();
        inputLow = buffer.getShort();
        outputHigh = buffer.getShort();
        outputLow = buffer.getShort();

        slin = toScaledValue((Byte) connection.deviceProperties.get("INPUT_TYPE"), inputLow);
        sein = toScaledValue((Byte) connection.deviceProperties.get("INPUT_TYPE"), inputHigh);
        slout = toScaledValue((Byte) connection.deviceProperties.get("INPUT_TYPE"), outputLow);
        sehout = toScaledValue((Byte) connection.deviceProperties.get("INPUT_TYPE"), outputHigh);
        connection.deviceProperties.put("CONFIG_MODEL", new byte[] {0x75, 0x42, 0x33, 0x39});
        connection.deviceProperties.put("SCALE_LOW", (float) slin);
        connection.deviceProperties.put("SCALE_HIGH", (float) sein);
        connection.deviceProperties.put("SCALE_OUT_LOW", (float) slout);
        connection.deviceProperties.put("SCALE_OUT_HIGH", (float) sehout);
        connection.deviceProperties.put("TAGNAME", "");
    }

    public boolean writeConfig() {
        connection = (ConnectionManager)ActivityMain.getAppContext().getApplicationContext();

        ByteBuffer buffer = ByteBuffer.allocate(44);
        byte[] bytes = new byte[buffer.capacity()];
        byte[] modelNumber = (byte[]) connection.deviceProperties.get("CONFIG_MODEL");
        double slin = (float) connection.deviceProperties.get("SCALE_LOW");
        double sein = (float) connection.deviceProperties.get("SCALE_HIGH");
        double sehout = (float) connection.deviceProperties.get("SCALE_OUT_HIGH");
        double slout = (float) connection.deviceProperties.get("SCALE_OUT_LOW");
        String txTagName = (String) connection.deviceProperties.get("TAGNAME");
        byte inputType = (byte) connection.deviceProperties.get("INPUT_TYPE");

        ((Buffer) buffer).clear();
        buffer.put(modelNumber);
        buffer.put(inputType);
        buffer.put((byte)0);
        buffer.put((byte)0);
        buffer.put((byte)0);
        buffer.put((byte)connection.deviceProperties.get("OUTPUT_TYPE"));
        buffer.put((byte)0);
        buffer.put((byte)0);
        buffer.put((byte)0);
        int ein = toThousandths(sein);
        int lin = toThousandths(slin);
        int hout = toThousandths(sehout);
        int lout = toThousandths(slout);
        buffer.putInt(Integer.reverseBytes(ein));
        buffer.putInt(Integer.reverseBytes(lin));
        buffer.putInt(Integer.reverseBytes(hout));
        buffer.putInt(Integer.reverseBytes(lout));

        // Tag name padded with zeros to 16 bytes
        for (int i = 0; i < 16; ++i)
        {
            if (txTagName.length() > i)
                buffer.put((byte)txTagName.charAt(i));
            else buffer.put((byte)0);
        }

        buffer.order(ByteOrder.LITTLE_ENDIAN);
        bytes = new byte[buffer.capacity()];
        ((Buffer) buffer).rewind();
        buffer.get(bytes, 0, bytes.length);
        Log.i("WriteConfig",Arrays.toString(bytes));

        connection.writeEepromCommand(0x1F400, bytes);

        return true;
    }

    public void readInputs()
    {
        connection = (ConnectionManager)ActivityMain.getAppContext().getApplicationContext();
        connection.readInputsCommand();
        return;
    }
}
