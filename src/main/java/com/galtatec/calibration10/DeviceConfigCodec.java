package com.galtatec.calibration10;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Handles reading and writing the device configuration blocks.
 */
public class DeviceConfigCodec {

    private ConnectionManager connectionManager;
    private String firmware = "";

    /**
     * Read configuration from the device.
     * Parses input type, output type, scale, tag name, alarms, and dual-channel settings.
     */
    public void readConfig() {
        byte[] onboardTagArray = new byte[16];
        byte[] configModel = new byte[4];

        // read the first configuration block into a byte buffer
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        ByteBuffer bb = connectionManager.readEepromCommand(0x01F400, 64); //read 64 byte block
        bb.order(ByteOrder.LITTLE_ENDIAN);

        //read  block model number & store
        ((Buffer) bb).position(3);
        for(int i = 0; i < configModel.length; i++)
            configModel[i] = bb.get();
        connectionManager.deviceProperties.put("CONFIG_MODEL",configModel);

        // INPUT_TYPE is stored with a firmware-dependent offset removed (5 or 6)
        ((Buffer) bb).position(0x07);
        byte inputType = bb.get();
        if ((connectionManager.deviceProperties.get("uBFIRMWARE")) != null) {
            firmware = (String) connectionManager.deviceProperties.get("uBFIRMWARE");
            String firmwarePrefix = firmware.substring(0, 8);
            boolean is267A = firmware.equals("9300-267A");
            if (firmwarePrefix.equals("9300-270") | is267A) {
                inputType = (byte) (inputType - 5);
            } else {
                inputType = (byte) (inputType - 6);
            }
            connectionManager.deviceProperties.put("INPUT_TYPE", inputType);

        }
        else { //just set to 0, everything else will show up as 0 too
            connectionManager.deviceProperties.put("INPUT_TYPE", (byte)0);
        }

        //read output type & store as byte
        ((Buffer) bb).position(0x0B);
        byte outputType = bb.get();
        connectionManager.deviceProperties.put("OUTPUT_TYPE", outputType);

        //read scaling values into storage as floats & re-scale - doubles avoid overflow
        ((Buffer) bb).position(0x0F);
        double scaleHigh = bb.getInt();
        double scaleLow = bb.getInt();
        double scaleOutHigh = bb.getInt();
        double scaleOutLow = bb.getInt();
        connectionManager.deviceProperties.put("SCALE_LOW", (float) (scaleLow/1000.0));
        connectionManager.deviceProperties.put("SCALE_HIGH", (float) (scaleHigh/1000.0));
        connectionManager.deviceProperties.put("SCALE_OUT_LOW", (float) (scaleOutLow/1000.0));
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH", (float) (scaleOutHigh/1000.0));

        //read tag name into byte array
        ((Buffer) bb).position(0x1F);
        for(int i = 0; i < onboardTagArray.length; i++)
            onboardTagArray[i] = bb.get();
        String onboardTag;
        try {
            onboardTag = new String(onboardTagArray, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            onboardTag = "";
        }
        String noNullTag = onboardTag.toString().replaceAll("\\u0000", "");
        connectionManager.deviceProperties.put("TAGNAME",noNullTag);

        // read alarm setting
        ((Buffer) bb).position(0x2F);
        byte onboardAlarms = bb.get();
        int alarmEnable = onboardAlarms & 0b0001;
        int alarmReverse = (onboardAlarms & 0b0100) >> 2;
        connectionManager.deviceProperties.put("ALARM_ENABLE",alarmEnable);
        connectionManager.deviceProperties.put("ALARM_REVERSE",alarmReverse);


        // read setpoint and deadband values and re-scale
        ((Buffer) bb).position(0x0033);
        double setpoint = bb.getInt();
        setpoint = setpoint /1000.0;
        double deadband = bb.getInt();
        deadband = deadband /1000.0;
        connectionManager.deviceProperties.put("SETPOINT", (float) setpoint);
        connectionManager.deviceProperties.put("DEADBAND", (float) deadband);

        // read 56 bytes (0x38) from the 0x1F478 block, parse dual channel parameters
        bb = connectionManager.readEepromCommand(0x1F478, 56); // read 56 byte block
        bb.order(ByteOrder.LITTLE_ENDIAN);

        //read scale values into storage as floats & re-scale - doubles avoid overflow
        ((Buffer) bb).position(0x0003);
        double b_scaleHigh = bb.getInt();
        double b_scaleLow = bb.getInt();
        connectionManager.deviceProperties.put("SCALE_LOW2", (float) (b_scaleLow/1000.0));
        connectionManager.deviceProperties.put("SCALE_HIGH2", (float) (b_scaleHigh/1000.0));

        // Read Iout1 & Vout1 Types
        ((Buffer) bb).position(0x000B);
        byte iOut1 = bb.get();
        connectionManager.deviceProperties.put("IOUT_TYPE_CH1", iOut1);
        ((Buffer) bb).position(0x000F);
        byte vOut1 = bb.get();
        connectionManager.deviceProperties.put("VOUT_TYPE_CH1", vOut1);

        // Read Iout1 and Vout1 Scale values
        ((Buffer) bb).position(0x0013);
        double iOutHigh1 = bb.getInt();
        double iOutLow1 = bb.getInt();
        double vOutHigh1 = bb.getInt();
        double vOutLow1 = bb.getInt();
        connectionManager.deviceProperties.put("SCALE_IOUT_LOW", (float) (iOutLow1/2000.0));
        connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", (float) (iOutHigh1/2000.0));
        connectionManager.deviceProperties.put("SCALE_VOUT_LOW", (float) (vOutLow1/2000.0));
        connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", (float) (vOutHigh1/2000.0));

        // Read Iout2 & Vout2 Types
        ((Buffer) bb).position(0x0023);
        byte iOut2 = bb.get();
        connectionManager.deviceProperties.put("IOUT_TYPE_CH2", iOut2);
        ((Buffer) bb).position(0x0027);
        byte vOut2 = bb.get();
        connectionManager.deviceProperties.put("VOUT_TYPE_CH2", vOut2);

        // read Iout2 and Vout2 Scales from memory
        ((Buffer) bb).position(0x002B);
        double iOutHigh2 = bb.getInt();
        double iOutLow2 = bb.getInt();
        double vOutHigh2 = bb.getInt();
        double vOutLow2 = bb.getInt();

        connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", (float) (iOutLow2/2000.0));
        connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", (float) (iOutHigh2/2000.0));
        connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", (float) (vOutLow2/2000.0));
        connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", (float) (vOutHigh2/2000.0));

    }

    /**
     * Sets the output of the given channel to a level for calibration.
     */
    public void writeRegister(int channel, int level) {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        connectionManager.setOutputForCalCommand(channel, level);
    }

    /**
     * Write configuration to the device.
     * Encodes scale values, tag name, alarms, setpoint, deadband, and dual-channel
     * settings into a ByteBuffer and sends via ConnectionManager.
     */
    public boolean writeConfig() {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        ByteBuffer bb = ByteBuffer.allocate(200);
        byte[] writeBuf = new byte[bb.capacity()];

        // load stored configuration values
        byte[] model = (byte[]) connectionManager.deviceProperties.get("CONFIG_MODEL");
        String onboardTag = (String) connectionManager.deviceProperties.get("TAGNAME");
        double scaleLow = (float) connectionManager.deviceProperties.get("SCALE_LOW");
        double scaleHigh = (float) connectionManager.deviceProperties.get("SCALE_HIGH");
        double scaleOutHigh = (float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
        double scaleOutLow = (float) connectionManager.deviceProperties.get("SCALE_OUT_LOW");
        double scaleLow2 = (float) connectionManager.deviceProperties.get("SCALE_LOW2");
        double scaleHigh2 = (float) connectionManager.deviceProperties.get("SCALE_HIGH2");
        double setpoint = (float) connectionManager.deviceProperties.get("SETPOINT");
        double deadband = (float) connectionManager.deviceProperties.get("DEADBAND");
        String noNullTag = (String) connectionManager.deviceProperties.get("TAGNAME");
        int alarmEnable = (int) connectionManager.deviceProperties.get("ALARM_ENABLE");
        int alarmReverse = (int) connectionManager.deviceProperties.get("ALARM_REVERSE");
        byte iOut1 = (byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
        byte vOut1 = (byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH1");
        double iOutLow1 = (float) connectionManager.deviceProperties.get("SCALE_IOUT_LOW");
        double iOutHigh1 = (float) connectionManager.deviceProperties.get("SCALE_IOUT_HIGH");
        double vOutLow1 = (float) connectionManager.deviceProperties.get("SCALE_VOUT_LOW");
        double vOutHigh1 = (float) connectionManager.deviceProperties.get("SCALE_VOUT_HIGH");
        byte iOut2 = (byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
        byte vOut2 = (byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH2");
        double iOutLow2 = (float) connectionManager.deviceProperties.get("SCALE_IOUT_LOW2");
        double iOutHigh2 = (float) connectionManager.deviceProperties.get("SCALE_IOUT_HIGH2");
        double vOutLow2 = (float) connectionManager.deviceProperties.get("SCALE_VOUT_LOW2");
        double vOutHigh2 = (float) connectionManager.deviceProperties.get("SCALE_VOUT_HIGH2");

        // add back the firmware-dependent input type offset (5 or 6)
        byte storedInputType = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        if ((connectionManager.deviceProperties.get("uBFIRMWARE")) != null) {
            firmware = (String) connectionManager.deviceProperties.get("uBFIRMWARE");
        }
        String firmwarePrefix = firmware.length() >= 8 ? firmware.substring(0, 8) : firmware;
        boolean is267A = firmware.equals("9300-267A");
        byte deviceInputType = firmwarePrefix.equals("9300-270") | is267A
                ? (byte) (storedInputType + 5)
                : (byte) (storedInputType + 6);

        // write model number to write buffer
        ((Buffer) bb).clear();
        bb.put(model);

        // write input type & 3 reserve bytes
        bb.put(deviceInputType);
        bb.put((byte) 0);
        bb.put((byte) 0);
        bb.put((byte) 0);
        bb.put((byte) connectionManager.deviceProperties.get("OUTPUT_TYPE")); // output type
        bb.put((byte) 0); // reserve 3 bytes after
        bb.put((byte) 0);
        bb.put((byte) 0);

        // convert stored values to scaled integers
        int scaleLowDeci = toScaledInt(scaleLow)*1;
        int scaleHighDeci = toScaledInt(scaleHigh)*1;
        int scaleOutHighDeci = toScaledInt(scaleOutHigh)*1;
        int scaleOutLowDeci = toScaledInt(scaleOutLow)*1;
        int scaleLowDeci2 = toScaledInt(scaleLow2)*1;
        int scaleHighDeci2 = toScaledInt(scaleHigh2)*1;
        int setpointDeci = toScaledInt(setpoint)*1;
        int deadbandDeci = toScaledInt(deadband)*1;

        int iOutLowDeci1 = toScaledInt(iOutLow1*2);
        int iOutHighDeci1 = toScaledInt(iOutHigh1*2);
        int vOutLowDeci1 = toScaledInt(vOutLow1*2);
        int vOutHighDeci1= toScaledInt(vOutHigh1*2);


        int iOutLowDeci2 = toScaledInt(iOutLow2*2);
        int iOutHighDeci2 = toScaledInt(iOutHigh2*2);
        int vOutLowDeci2 = toScaledInt(vOutLow2*2);
        int vOutHighDeci2 = toScaledInt(vOutHigh2*2);

        // write scale values
        bb.putInt(Integer.reverseBytes(scaleHighDeci));
        bb.putInt(Integer.reverseBytes(scaleLowDeci));
        bb.putInt(Integer.reverseBytes(scaleOutHighDeci));
        bb.putInt(Integer.reverseBytes(scaleOutLowDeci));

        // write tag name - starts at 0x1C
        ((Buffer) bb).position(28);
        byte[] tagBytes = noNullTag.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < 16; i++) {
            if (tagBytes.length > i) {
                bb.put(tagBytes[i]);
            } else {
                bb.put((byte) 0);
            }
        }

        // write alarm enable (bit 0) & reversed (bit 2) settings
        byte alarmConfiguration = 0b00000000;
        alarmConfiguration += alarmEnable;
        alarmReverse = alarmReverse << 2;
        alarmConfiguration += alarmReverse;
        bb.put(alarmConfiguration);
        bb.put((byte) 0); // reserved x 3
        bb.put((byte) 0);
        bb.put((byte) 0);

        // write setpoint and deadband to buffer
        bb.putInt(Integer.reverseBytes(setpointDeci)); // setpoint
        bb.putInt(Integer.reverseBytes(deadbandDeci)); // deadband

        // write reserved bytes as 0
        bb.put((byte) 0);
        bb.put((byte) 0);
        bb.put((byte) 0);
        bb.put((byte) 0);
        bb.put((byte) 0);
        bb.put((byte) 0);
        bb.put((byte) 0);
        bb.put((byte) 0);

        // data of the 0x1F478 block starts at 0x78
        ((Buffer) bb).position(0x78);
        // Write Scale High 2 & Scale Low 2
        bb.putInt(Integer.reverseBytes(scaleHighDeci2));
        bb.putInt(Integer.reverseBytes(scaleLowDeci2));

        // Write Iout 1 Type followed by 3 zero bytes
        ((Buffer) bb).position(0x80); // move to Iout1 Type
        byte ioutCond1 = iOut1;
        byte ioutCond2 = (byte) 0;
        byte ioutCond3 = (byte) 0;
        byte ioutCond4 = (byte) 0;
        bb.put(ioutCond1);// Iout 1 Type
        bb.put(ioutCond2);
        bb.put(ioutCond3);
        bb.put(ioutCond4);

        // Write Vout 1 Type followed by 3 zero bytes
        byte voutCond1 = vOut1;
        byte voutCond2 = (byte) 0;
        byte voutCond3 = (byte) 0;
        byte voutCond4 = (byte) 0;
        bb.put(voutCond1);// Vout 1 Type
        bb.put(voutCond2);
        bb.put(voutCond3);
        bb.put(voutCond4);

        // write Iout1 & Vout1 Full Scale Values, high then low
        bb.putInt(Integer.reverseBytes(iOutHighDeci1));
        bb.putInt(Integer.reverseBytes(iOutLowDeci1));
        bb.putInt(Integer.reverseBytes(vOutHighDeci1));
        bb.putInt(Integer.reverseBytes(vOutLowDeci1));

        // Write Iout 2 Type followed by 3 zero bytes
        ((Buffer) bb).position(0x98);
        byte ioutCond21 = iOut2;
        byte ioutCond22 = (byte) 0;
        byte ioutCond23 = (byte) 0;
        byte ioutCond24 = (byte) 0;
        bb.put(ioutCond21);
        bb.put(ioutCond22);
        bb.put(ioutCond23);
        bb.put(ioutCond24);

        // Write Vout 2 Type followed by 3 zero bytes
        byte voutCond21 = vOut2;
        byte voutCond22 = (byte) 0;
        byte voutCond23 = (byte) 0;
        byte voutCond24 = (byte) 0;
        bb.put(voutCond21);
        bb.put(voutCond22);
        bb.put(voutCond23);
        bb.put(voutCond24);

        // write Iout2 & Vout2 Full Scale Values, high then low
        bb.putInt(Integer.reverseBytes(iOutHighDeci2));
        bb.putInt(Integer.reverseBytes(iOutLowDeci2));
        bb.putInt(Integer.reverseBytes(vOutHighDeci2));
        bb.putInt(Integer.reverseBytes(vOutLowDeci2));

        // write trailer bytes
        bb.put((byte) 0xAA);
        bb.put((byte) 0x55);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        // create new byte array with data to write
        byte [] writeB = new byte[bb.capacity()];
        ((Buffer) bb).rewind(); // go back to the beginning of the buffer
        bb.get(writeB, 0, writeB.length); //write buffer to array

        connectionManager.writeEepromCommand(0x01F400, writeB);

        // always reports success
        return true;
    }

    /**
     * Read the current live measurement value from the device.
     *
     * @return the current measurement value as a float in user units
     */
    public float readCurrentValue() {
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

        ByteBuffer bb = connectionManager.readInputsCommand();
        bb.order(ByteOrder.BIG_ENDIAN); // set byte order

        // value starts at offset 3
        ((Buffer) bb).position(3);

        // read 4 byte currentValue and scale
        int currentValue = bb.getInt();
        double currentValueScale = (double) currentValue/1000.0;

        return (float) currentValueScale;

    }

    /**
     * Multiply value by 1000 for decimal shift (preserving 3 decimal places), rounding half away from zero.
     */
    private int toScaledInt(double value) {
        if (value < 0) {
            value -= 0.0005;
        } else {
            value += 0.0005;
        }
        return (int) (value * 1000);
    }
}
