package com.galtatec.agility.diagnostic;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ModuleConfigurator {

    private ConnectionManager connection;
    private String tag = "";

    private int toScaledInt(Double value) {
        int scaled;
        if (value < 0)
            scaled = (int) ((value - .0005) * 1000);    // scale for rounding to nearest integer
        else
            scaled = (int) ((value + .0005) * 1000);
        return scaled;
    }

    /**
     *  Calls ConnectionManager methods to read data from module and update the local module configuration.
     *  Module configuration is saved in the ConnectionManager's key-value map
     */
    public void loadConfig() {
        // Read configuration data off the module and save it to the local key/value map
        byte[] tagname = new byte[16];
        byte[] model = new byte[4];
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        ByteBuffer buf = connection.readEepromCommand(128000, 64);     // read 64 bytes config data starting at 0x01F400
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.position(3);
        for (int i=0; i<model.length; i++)
            model[i] = buf.get();
        connection.deviceProperties.put("CONFIG_MODEL", model);

        buf.position(7);
        byte input = buf.get();
        connection.deviceProperties.put("INPUT_TYPE", input);

        buf.position(11);
        byte output = buf.get();
        connection.deviceProperties.put("OUTPUT_TYPE", output);

        buf.position(15);
        double scaleHigh =  buf.getInt();
        double scaleLow =  buf.getInt();
        double scaleOutHigh =  buf.getInt();
        double scaleOutLow =  buf.getInt();
        connection.deviceProperties.put("SCALE_LOW", (float) (scaleLow/1000.0));     // store scale factors in local memory
        connection.deviceProperties.put("SCALE_HIGH", (float)(scaleHigh/1000.0));
        connection.deviceProperties.put("SCALE_OUT_LOW", (float)(scaleOutLow/1000.0));
        connection.deviceProperties.put("SCALE_OUT_HIGH", (float)(scaleOutHigh/1000.0));

        buf.position(31);
        for (int i=0; i<16; i++)
            tagname[i] = buf.get();
        String convertedTag = "";
        try {
            convertedTag = new String(tagname, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String trimmedTag = convertedTag.toString().replaceAll("\\u0000","");     // trim null characters off tag
        connection.deviceProperties.put("TAGNAME", trimmedTag);

        buf.position(47);
        byte alarm =  buf.get();
        connection.deviceProperties.put("ALARM_ENABLE", alarm & 0x01);          // ALARM_ENABLE = bit 0
        connection.deviceProperties.put("ALARM_REVERSE", (alarm & 0x04) >> 2);  // ALARM_REVERSE = bit 2
        buf.position(51);
        double setp =  buf.getInt();
        double dead =  buf.getInt();
        connection.deviceProperties.put("SETPOINT", (float) (setp/1000.0));     // store setpoint and deadband in local memory
        connection.deviceProperties.put("DEADBAND", (float)(dead/1000.0));

        // second block of parameters
        buf = connection.readEepromCommand(128120, 56);     // read 56 bytes config data starting at 0x01F478
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.position(3);
        double scaleHigh2 =  buf.getInt();
        double scaleLow2 =  buf.getInt();
        connection.deviceProperties.put("SCALE_LOW2", (float) (scaleLow2/1000.0));     // store scale factors in local memory
        connection.deviceProperties.put("SCALE_HIGH2", (float)(scaleHigh2/1000.0));

        buf.position(11);
        byte iout_type_ch1 =  buf.get();
        connection.deviceProperties.put("IOUT_TYPE_CH1", iout_type_ch1);

        buf.position(15);
        byte vout_type_ch1 =  buf.get();
        connection.deviceProperties.put("VOUT_TYPE_CH1", vout_type_ch1);

        buf.position(19);
        double iouth_ch1 =  buf.getInt();
        double ioutl_ch1 =  buf.getInt();
        double vouth_ch1 =  buf.getInt();
        double voutl_ch1 =  buf.getInt();
        connection.deviceProperties.put("SCALE_IOUT_LOW", (float)(ioutl_ch1/2000.0));     // store scale factors in memory (they arrive scaled by 2000)
        connection.deviceProperties.put("SCALE_IOUT_HIGH", (float)(iouth_ch1/2000.0));
        connection.deviceProperties.put("SCALE_VOUT_LOW", (float)(voutl_ch1/2000.0));
        connection.deviceProperties.put("SCALE_VOUT_HIGH", (float)(vouth_ch1/2000.0));

        buf.position(35);
        byte iout_type_ch2 =  buf.get();
        connection.deviceProperties.put("IOUT_TYPE_CH2", iout_type_ch2);

        buf.position(39);
        byte vout_type_ch2 =  buf.get();
        connection.deviceProperties.put("VOUT_TYPE_CH2", vout_type_ch2);

        buf.position(43);
        double iouth_ch2 =  buf.getInt();
        double ioutl_ch2 =  buf.getInt();
        double vouth_ch2 =  buf.getInt();
        double voutl_ch2 =  buf.getInt();
        connection.deviceProperties.put("SCALE_IOUT_LOW2", (float)(ioutl_ch2/2000.0));     // values arrive scaled by 2000
        connection.deviceProperties.put("SCALE_IOUT_HIGH2", (float)(iouth_ch2/2000.0));
        connection.deviceProperties.put("SCALE_VOUT_LOW2", (float)(voutl_ch2/2000.0));
        connection.deviceProperties.put("SCALE_VOUT_HIGH2", (float)(vouth_ch2/2000.0));
    }


    /**
     * Writes a single value to the given module address.
     */
    public void sendCommand(int address, int data) {
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        connection.setOutputForCalCommand(address, data);
    }


    /**
     *  Write config data to memory.  Always returns true.
     *  Calls ConnectionManager method to bulk write a byte[] to memory
     */
    public boolean saveConfig() {
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        // create byte buffer to bulk write to memory
        ByteBuffer buf = ByteBuffer.allocate(200);
        byte[] arr = new byte[buf.capacity()];

        byte[] model = (byte[]) connection.deviceProperties.get("CONFIG_MODEL");
        String tag = (String) connection.deviceProperties.get("TAGNAME");
        double scale_low = (float) connection.deviceProperties.get("SCALE_LOW");
        double scale_high = (float) connection.deviceProperties.get("SCALE_HIGH");
        double scale_out_high = (float) connection.deviceProperties.get("SCALE_OUT_HIGH");
        double scale_out_low = (float) connection.deviceProperties.get("SCALE_OUT_LOW");

        double scale_low_B = (float) connection.deviceProperties.get("SCALE_LOW2");
        double scale_high_B = (float) connection.deviceProperties.get("SCALE_HIGH2");

        double setpoint = (float) connection.deviceProperties.get("SETPOINT");
        double deadband = (float) connection.deviceProperties.get("DEADBAND");
        String tagname = (String) connection.deviceProperties.get("TAGNAME");
        int alarm_enable = (int) connection.deviceProperties.get("ALARM_ENABLE");
        int alarm_reverse = (int) connection.deviceProperties.get("ALARM_REVERSE");

        byte iout_type_ch1 = (byte) connection.deviceProperties.get("IOUT_TYPE_CH1");
        byte vout_type_ch1 = (byte) connection.deviceProperties.get("VOUT_TYPE_CH1");
        double scale_iout_low_ch1 = (float) connection.deviceProperties.get("SCALE_IOUT_LOW");
        double scale_iout_high_ch1 = (float) connection.deviceProperties.get("SCALE_IOUT_HIGH");
        double scale_vout_low_ch1 = (float) connection.deviceProperties.get("SCALE_VOUT_LOW");
        double scale_vout_high_ch1 = (float) connection.deviceProperties.get("SCALE_VOUT_HIGH");

        byte iout_type_ch2 = (byte) connection.deviceProperties.get("IOUT_TYPE_CH2");
        byte vout_type_ch2 = (byte) connection.deviceProperties.get("VOUT_TYPE_CH2");
        double scale_iout_low_ch2 = (float) connection.deviceProperties.get("SCALE_IOUT_LOW2");
        double scale_iout_high_ch2 = (float) connection.deviceProperties.get("SCALE_IOUT_HIGH2");
        double scale_vout_low_ch2 = (float) connection.deviceProperties.get("SCALE_VOUT_LOW2");
        double scale_vout_high_ch2 = (float) connection.deviceProperties.get("SCALE_VOUT_HIGH2");

        byte input_type = (byte) connection.deviceProperties.get("INPUT_TYPE");

        buf.clear();
        buf.put(model);
        buf.put(input_type);
        buf.put((byte) (0));
        buf.put((byte) (0));
        buf.put((byte) (0));
        buf.put((byte) connection.deviceProperties.get("OUTPUT_TYPE"));
        buf.put((byte) (0));
        buf.put((byte) (0));
        buf.put((byte) (0));

        int scale_low_raw = toScaledInt(scale_low);                           // integer scale_low scaled 1000X
        int scale_high_raw = toScaledInt(scale_high);
        int scale_out_high_raw = toScaledInt(scale_out_high);
        int scale_out_low_raw = toScaledInt(scale_out_low);
        int scale_low_B_raw = toScaledInt(scale_low_B);                           // integer scale_low_B scaled 1000X
        int scale_high_B_raw = toScaledInt(scale_high_B);
        int setpoint_raw = toScaledInt(setpoint);
        int deadband_raw = toScaledInt(deadband);
        int iout_low_ch1_raw = toScaledInt(scale_iout_low_ch1 * 2);   // output scale values are stored scaled 2000X
        int iout_high_ch1_raw = toScaledInt(scale_iout_high_ch1 * 2);
        int vout_low_ch1_raw = toScaledInt(scale_vout_low_ch1 * 2);
        int vout_high_ch1_raw = toScaledInt(scale_vout_high_ch1 * 2);
        int iout_low_ch2_raw = toScaledInt(scale_iout_low_ch2 * 2);
        int iout_high_ch2_raw = toScaledInt(scale_iout_high_ch2 * 2);
        int vout_low_ch2_raw = toScaledInt(scale_vout_low_ch2 * 2);
        int vout_high_ch2_raw = toScaledInt(scale_vout_high_ch2 * 2);

        // write the integers in reversed byte order (little endian)

        scale_low_raw = Integer.reverseBytes(scale_low_raw);
        scale_high_raw = Integer.reverseBytes(scale_high_raw);
        scale_out_high_raw = Integer.reverseBytes(scale_out_high_raw);
        scale_out_low_raw = Integer.reverseBytes(scale_out_low_raw);
        scale_low_B_raw = Integer.reverseBytes(scale_low_B_raw);
        scale_high_B_raw = Integer.reverseBytes(scale_high_B_raw);
        setpoint_raw = Integer.reverseBytes(setpoint_raw);
        deadband_raw = Integer.reverseBytes(deadband_raw);
        iout_low_ch1_raw = Integer.reverseBytes(iout_low_ch1_raw);
        iout_high_ch1_raw = Integer.reverseBytes(iout_high_ch1_raw);
        vout_low_ch1_raw = Integer.reverseBytes(vout_low_ch1_raw);
        vout_high_ch1_raw = Integer.reverseBytes(vout_high_ch1_raw);
        iout_low_ch2_raw = Integer.reverseBytes(iout_low_ch2_raw);
        iout_high_ch2_raw = Integer.reverseBytes(iout_high_ch2_raw);
        vout_low_ch2_raw = Integer.reverseBytes(vout_low_ch2_raw);
        vout_high_ch2_raw = Integer.reverseBytes(vout_high_ch2_raw);

        buf.putInt(scale_high_raw); buf.putInt(scale_low_raw); buf.putInt(scale_out_high_raw); buf.putInt(scale_out_low_raw);
        buf.position(28);
        for (int ii=0; ii<16; ii++) {
            if (tagname.length() > ii)
                buf.put((byte) tagname.charAt(ii));       // puts the ascii code for each character in tagname
            else
                buf.put((byte) (0));
        }

        int alrm_acc = 0;
        alrm_acc += alarm_enable + (alarm_reverse << 2);   // alarm_reverse offset bit 2, alarm_enable in bit 0
        buf.put((byte) alrm_acc);
        buf.put((byte) (0)); buf.put((byte)(0)); buf.put((byte) (0));
        buf.putInt(setpoint_raw); buf.putInt(deadband_raw);
        buf.put((byte) (0)); buf.put((byte) (0)); buf.put((byte) (0)); buf.put((byte) (0));
        buf.put((byte) (0)); buf.put((byte) (0)); buf.put((byte) (0)); buf.put((byte) (0));

        ///////////////////////////////
        // Second block parameters   //
        ///////////////////////////////
        buf.position(120); buf.putInt(scale_high_B_raw); buf.putInt(scale_low_B_raw);
        buf.position(128); buf.put(iout_type_ch1);
        buf.put((byte) (0)); buf.put((byte) (0)); buf.put((byte) (0));
        buf.position(132); buf.put(vout_type_ch1);
        buf.put((byte) (0)); buf.put((byte) (0)); buf.put((byte) (0));
        buf.putInt(iout_high_ch1_raw); buf.putInt(iout_low_ch1_raw); buf.putInt(vout_high_ch1_raw); buf.putInt(vout_low_ch1_raw);
        buf.position(152); buf.put(iout_type_ch2);
        buf.put((byte) (0)); buf.put((byte) (0)); buf.put((byte) (0));
        buf.position(156); buf.put(vout_type_ch2);
        buf.put((byte) (0)); buf.put((byte) (0)); buf.put((byte) (0));
        buf.putInt(iout_high_ch2_raw); buf.putInt(iout_low_ch2_raw); buf.putInt(vout_high_ch2_raw); buf.putInt(vout_low_ch2_raw);
        ////////////////////////////////////
        buf.put((byte) (0xAA)); buf.put((byte) (0x55));               // put end-of-config mark bytes in the buffer
        buf.order(ByteOrder.LITTLE_ENDIAN);

        arr = new byte[buf.capacity()];
        buf.rewind();                                                 // move position back to the beginning
        buf.get(arr, 0, arr.length);                                  // move data out of ByteBuffer into byte[]

        connection.writeEepromCommand(128000, arr);

        return true;
    }

    /**
     *  Reads the live value from the module.
     */
    public float readLiveValue() {
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        ByteBuffer buf = connection.readInputsCommand();

        buf.order(ByteOrder.BIG_ENDIAN);
        buf.position(3);
        double value =  buf.getInt();

        return (float) (value/1000.0);
    }

}
