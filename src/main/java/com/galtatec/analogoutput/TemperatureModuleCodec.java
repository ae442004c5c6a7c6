package com.galtatec.analogoutput;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TemperatureModuleCodec {

    private ConnectionManager connection;

    private double scaleRaw(final Byte inputType, final Short raw) {
        return raw * 10.0;
    }

    private int toScaledInt(final Double value) {
        final double scaled = value < 0 ? value - 0.0005 : value + 0.0005;
        return (int) (scaled * 1000);
    }

    // Units: 0 = Celsius, 1 = Fahrenheit, 2 = Kelvin.
    public double convertTemperature(double inputValue, final int inputUnit, final int outputUnit) {
        switch (inputUnit) {
            case 0:
                switch (outputUnit) {
                    case 1:
                        inputValue = 1.8 * inputValue + 32;
                        break;
                    case 2:
                        inputValue = inputValue + 273.15;
                        break;
                }
                break;
            case 1:
                switch (outputUnit) {
                    case 0:
                        inputValue = (inputValue - 32) * (5.0 / 9.0);
                        break;
                    case 2:
                        inputValue = 5.0 / 9.0 * (inputValue + 459.67);
                        break;
                }
                break;
            case 2:
                switch (outputUnit) {
                    case 0:
                        inputValue = inputValue - 273.15;
                        break;
                    case 1:
                        inputValue = 1.8 * inputValue - 459.67;
                        break;
                }
                break;
        }
        return inputValue;
    }

    public float parseReading(final byte[] packet) {
        float value;
        final ByteBuffer buf = ByteBuffer.wrap(packet);
        buf.order(ByteOrder.BIG_ENDIAN);
        buf.position(3);
        if (packet[1] - 85 == 2) {
            final double reading = buf.getInt() / 1000.0;
            final short temperatureUnit = (Short) this.connection.deviceProperties.get("TEMPERATURE_UNIT");
            value = (float) (temperatureUnit == 1 ? this.convertTemperature(reading, 0, temperatureUnit) : reading);
        }
        else {
            value = 0.0f;
        }
        return value;
    }

    public void requestConfig() {
        this.connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        this.connection.readEepromCommand(128000, 120);
    }

    public void setOutputLevel(final boolean enabled, final int level) {
        this.connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        this.connection.setOutputLevelForCalCommand(enabled, level);
    }

    public CalMessage parseConfig(final byte[] packet) {
        CalMessage result;
        final byte[] nameBytes = new byte[16];
        final byte[] model = new byte[4];
        this.connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        switch (packet[1] - 85) {
            case 0:
                int j = 0;
                final ByteBuffer buf = ByteBuffer.wrap(packet);
                buf.order(ByteOrder.LITTLE_ENDIAN);
                buf.position(15);
                final short temperatureUnit = (Short) this.connection.deviceProperties.get("TEMPERATURE_UNIT");
                for (int i = 0; i < model.length; ++i) {
                    model[i] = packet[i + 3];
                }
                this.connection.deviceProperties.put("CONFIG_MODEL", model);
                this.connection.deviceProperties.put("INPUT_TYPE", packet[7]);
                this.connection.deviceProperties.put("OUTPUT_TYPE", packet[11]);
                final double rawScaleHigh = buf.getInt();
                final double rawScaleLow = buf.getInt();
                final double rawScaleOutHigh = buf.getInt();
                final double rawScaleOutLow = buf.getInt();
                final double scaleHigh = this.convertTemperature(rawScaleHigh / 100.0, 0, temperatureUnit);
                final double scaleLow = this.convertTemperature(rawScaleLow / 100.0, 0, temperatureUnit);
                this.connection.deviceProperties.put("SCALE_LOW", (float) scaleLow);
                this.connection.deviceProperties.put("SCALE_HIGH", (float) scaleHigh);
                this.connection.deviceProperties.put("SCALE_OUT_LOW", (float) (rawScaleOutLow / 1000.0));
                this.connection.deviceProperties.put("SCALE_OUT_HIGH", (float) (rawScaleOutHigh / 1000.0));
                for (int k = 0; k < 16; ++k) {
                    if (packet[k + 31] < 32) {
                        k = 16;
                    }
                    else {
                        nameBytes[j] = packet[k + 31];
                        ++j;
                    }
                }

                String decoded;
                try {
                    decoded = new String(nameBytes, "UTF-8");
                }
                catch (final UnsupportedEncodingException e) {
                    e.printStackTrace();
                    decoded = "";
                }
                final String tagName = decoded.toString().replaceAll("\\u0000", "");
                this.connection.deviceProperties.put("TAGNAME", tagName);
                buf.position(47);
                final byte alarmByte = buf.get();
                this.connection.deviceProperties.put("ALARM_ENABLE", alarmByte & 0x1);
                this.connection.deviceProperties.put("ALARM_REVERSE", (alarmByte & 0x4) >> 2);
                buf.position(51);
                final double rawSp = buf.getInt() / 1000.0;
                final double sp = this.convertTemperature(rawSp, 0, temperatureUnit);
                final double rawDb = buf.getInt() / 1000.0;
                final double db = (temperatureUnit == 1) ? (rawDb * 9.0 / 5.0) : rawDb;
                this.connection.deviceProperties.put("SETPOINT", (float) sp);
                this.connection.deviceProperties.put("DEADBAND", (float) db);
                final short breakDirection = (short) buf.get();
                this.connection.deviceProperties.put("BREAK_DIRECTION", breakDirection);
                final short linearize = (short) buf.get();
                this.connection.deviceProperties.put("LINEARIZE", linearize);
                final byte ta1Type = (byte) (packet[0x53] & 0x7);
                final byte outputTypeUbta = (byte) (packet[84] & 0xFF);
                final byte ta1Reverse = (byte) (packet[0x55] & 0x1);
                final byte ta2Type = (byte) (packet[0x67] & 0x7);
                final byte ta2Reverse = (byte) (packet[0x69] & 0x1);
                if ((ta1Type > 0 && ta1Type < 5) || (ta2Type > 0 && ta2Type < 5)) {
                    this.connection.deviceProperties.put("CARRIER_ATTACHED", true);
                }
                else {
                    this.connection.deviceProperties.put("CARRIER_ATTACHED", false);
                }
                final byte ta1TypeUsed = (ta1Type < 0 || ta1Type > 4) ? 0 : ta1Type;
                final byte ta2TypeUsed = (ta2Type < 0 || ta2Type > 4) ? 0 : ta2Type;
                if ((boolean) this.connection.deviceProperties.get("CARRIER_ATTACHED")) {
                    buf.position(87);
                    final double ta1SetHi = buf.getInt();
                    final double ta1SetLo = buf.getInt();
                    final double ta1DbHi = buf.getInt();
                    final double ta1DbLo = buf.getInt();
                    this.connection.deviceProperties.put("OUTPUT_TYPE_UBTA", outputTypeUbta);
                    this.connection.deviceProperties.put("TA1_TYPE", ta1TypeUsed);
                    this.connection.deviceProperties.put("TA1_REVERSE", ta1Reverse);
                    this.connection.deviceProperties.put("TA1_SETPOINT_HI", (float) this.convertTemperature(ta1SetHi / 1000.0, 0, temperatureUnit));
                    this.connection.deviceProperties.put("TA1_SETPOINT_LO", (float) this.convertTemperature(ta1SetLo / 1000.0, 0, temperatureUnit));
                    this.connection.deviceProperties.put("TA1_DEADBAND_HI", (float) ((temperatureUnit == 1) ? (ta1DbHi / 1000.0 * 9.0 / 5.0) : (ta1DbHi / 1000.0)));
                    this.connection.deviceProperties.put("TA1_DEADBAND_LO", (float) ((temperatureUnit == 1) ? (ta1DbLo / 1000.0 * 9.0 / 5.0) : (ta1DbLo / 1000.0)));
                    buf.position(107);
                    final double ta2SetHi = buf.getInt();
                    final double ta2SetLo = buf.getInt();
                    final double ta2DbHi = buf.getInt();
                    final double ta2DbLo = buf.getInt();
                    this.connection.deviceProperties.put("TA2_TYPE", ta2TypeUsed);
                    this.connection.deviceProperties.put("TA2_REVERSE", ta2Reverse);
                    this.connection.deviceProperties.put("TA2_SETPOINT_HI", (float) this.convertTemperature(ta2SetHi / 1000.0, 0, temperatureUnit));
                    this.connection.deviceProperties.put("TA2_SETPOINT_LO", (float) this.convertTemperature(ta2SetLo / 1000.0, 0, temperatureUnit));
                    this.connection.deviceProperties.put("TA2_DEADBAND_HI", (float) ((temperatureUnit == 1) ? (ta2DbHi / 1000.0 * 9.0 / 5.0) : (ta2DbHi / 1000.0)));
                    this.connection.deviceProperties.put("TA2_DEADBAND_LO", (float) ((temperatureUnit == 1) ? (ta2DbLo / 1000.0 * 9.0 / 5.0) : (ta2DbLo / 1000.0)));
                }
                result = new CalMessage(1, 0);
                break;
            case 1:
            case 7:
            case 11:
            case 12:
            case 18:
                if (packet[2] == 1) {
                    result = new CalMessage(1, packet[1] - 85);
                }
                else {
                    result = new CalMessage(2, packet[1] - 85);
                }
                break;
            case 5:
            case 6:
                if (packet[2] == 1) {
                    result = new CalMessage(1, packet[1] - 85);
                    break;
                }
                if (packet[2] == 2) {
                    result = new CalMessage(2, packet[1] - 85);
                    break;
                }
                if (packet[2] == 3) {
                    result = new CalMessage(3, packet[1] - 85);
                    break;
                }
                // Any other status falls through to the case 19 handling.
            case 19:
                if (packet[2] == 2) {
                    result = new CalMessage(1, 19);
                }
                else {
                    result = new CalMessage(2, 19);
                }
                break;
            default:
                result = new CalMessage(2, packet[1] - 85);
                break;
        }
        return result;
    }

    public void loadDefaults() {
        this.connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        final ByteBuffer buf = ByteBuffer.allocate(100);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.position(0);
        this.connection.deviceProperties.put("INPUT_TYPE", buf.get());
        this.connection.deviceProperties.put("FILTER_LEVEL", buf.get());
        buf.get();
        buf.position(3);
        this.connection.deviceProperties.put("OUTPUT_TYPE", buf.get());
        final short rawScaleHigh = buf.getShort();
        final short rawScaleLow = buf.getShort();
        final short rawScaleOutHigh = buf.getShort();
        final short rawScaleOutLow = buf.getShort();
        final double scaleLow = this.scaleRaw((Byte) this.connection.deviceProperties.get("INPUT_TYPE"), rawScaleLow);
        final double scaleHigh = this.scaleRaw((Byte) this.connection.deviceProperties.get("INPUT_TYPE"), rawScaleHigh);
        final double scaleOutLow = this.scaleRaw((Byte) this.connection.deviceProperties.get("INPUT_TYPE"), rawScaleOutLow);
        final double scaleOutHigh = this.scaleRaw((Byte) this.connection.deviceProperties.get("INPUT_TYPE"), rawScaleOutHigh);
        this.connection.deviceProperties.put("CONFIG_MODEL", new byte[] { 0x75, 0x42, 0x34, 0x37 });
        this.connection.deviceProperties.put("SCALE_LOW", (float) scaleLow);
        this.connection.deviceProperties.put("SCALE_HIGH", (float) scaleHigh);
        this.connection.deviceProperties.put("SCALE_OUT_LOW", (float) scaleOutLow);
        this.connection.deviceProperties.put("SCALE_OUT_HIGH", (float) scaleOutHigh);
        this.connection.deviceProperties.put("ALARM_ENABLE", 0);
        this.connection.deviceProperties.put("ALARM_REVERSE", 0);
        this.connection.deviceProperties.put("SETPOINT", (float) scaleHigh);
        this.connection.deviceProperties.put("DEADBAND", (float) scaleHigh);
        this.connection.deviceProperties.put("TAGNAME", "");
        this.connection.deviceProperties.put("BREAK_DIRECTION", (short) 0);
        this.connection.deviceProperties.put("TEMPERATURE_UNIT", (short) 0);
        this.connection.deviceProperties.put("LINEARIZE", (short) 0);
        this.connection.deviceProperties.put("EXCITATION", 0.0f);
        this.connection.deviceProperties.put("CJC", (short) 0);
        this.connection.deviceProperties.put("CARRIER_ATTACHED", false);
        this.connection.deviceProperties.put("OUTPUT_TYPE_UBTA", (byte) 0);
        this.connection.deviceProperties.put("TA1_TYPE", (byte) 0);
        this.connection.deviceProperties.put("TA1_REVERSE", (byte) 0);
        this.connection.deviceProperties.put("TA1_SETPOINT_HI", 0.0f);
        this.connection.deviceProperties.put("TA1_SETPOINT_LO", 0.0f);
        this.connection.deviceProperties.put("TA1_DEADBAND_HI", 0.0f);
        this.connection.deviceProperties.put("TA1_DEADBAND_LO", 0.0f);
        this.connection.deviceProperties.put("TA2_TYPE", (byte) 0);
        this.connection.deviceProperties.put("TA2_REVERSE", (byte) 0);
        this.connection.deviceProperties.put("TA2_SETPOINT_HI", 0.0f);
        this.connection.deviceProperties.put("TA2_SETPOINT_LO", 0.0f);
        this.connection.deviceProperties.put("TA2_DEADBAND_HI", 0.0f);
        this.connection.deviceProperties.put("TA2_DEADBAND_LO", 0.0f);
    }

    public boolean sendExcitation() {
        this.connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        final ByteBuffer buf = ByteBuffer.allocate(4);
        final byte[] array = new byte[buf.capacity()];
        final double excitation = (float) this.connection.deviceProperties.get("EXCITATION");
        buf.clear();
        buf.putInt(Integer.reverseBytes((int) excitation));
        final byte[] config = new byte[buf.capacity()];
        buf.rewind();
        buf.get(config, 0, config.length);
        this.connection.writeEepromCommand(124928, config);
        return true;
    }

    public boolean sendConfig() {
        this.connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        final ByteBuffer buf = ByteBuffer.allocate(120);
        final byte[] array = new byte[buf.capacity()];
        final String deviceName = (String) this.connection.deviceProperties.get("DEVICE_NAME");
        final short temperatureUnit = (Short) this.connection.deviceProperties.get("TEMPERATURE_UNIT");
        final byte[] confModel = (byte[]) this.connection.deviceProperties.get("CONFIG_MODEL");
        final double scaleLow = this.convertTemperature(((Float) this.connection.deviceProperties.get("SCALE_LOW")).floatValue(), temperatureUnit, 0);
        final double scaleHigh = this.convertTemperature(((Float) this.connection.deviceProperties.get("SCALE_HIGH")).floatValue(), temperatureUnit, 0);
        final double scaleOutHigh = ((Float) this.connection.deviceProperties.get("SCALE_OUT_HIGH")).floatValue();
        final double scaleOutLow = ((Float) this.connection.deviceProperties.get("SCALE_OUT_LOW")).floatValue();
        final double setpoint = this.convertTemperature(((Float) this.connection.deviceProperties.get("SETPOINT")).floatValue(), temperatureUnit, 0);
        final double deadband = ((Float) this.connection.deviceProperties.get("DEADBAND")).floatValue();
        final double deadbandF = (temperatureUnit == 1) ? (deadband * 5.0 / 9.0) : deadband;
        final String tagName = (String) this.connection.deviceProperties.get("TAGNAME");
        int alarmByte = 0;
        alarmByte += (int) this.connection.deviceProperties.get("ALARM_ENABLE");
        alarmByte += (int) this.connection.deviceProperties.get("ALARM_REVERSE") << 2;
        final short breakDirection = (short) this.connection.deviceProperties.get("BREAK_DIRECTION");
        final byte inputType = (byte) this.connection.deviceProperties.get("INPUT_TYPE");
        buf.clear();
        buf.put(confModel);
        buf.put(inputType);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put(((Byte) this.connection.deviceProperties.get("OUTPUT_TYPE")).byteValue());
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        final int scaleLoStep = this.toScaledInt((Double) (scaleLow / 10.0));
        final int scaleHiStep = this.toScaledInt((Double) (scaleHigh / 10.0));
        final int outHiStep = this.toScaledInt((Double) scaleOutHigh);
        final int outLoStep = this.toScaledInt((Double) scaleOutLow);
        final int spStep = this.toScaledInt((Double) setpoint);
        final int dbStep = this.toScaledInt((Double) deadbandF);
        buf.putInt(Integer.reverseBytes(scaleHiStep));
        buf.putInt(Integer.reverseBytes(scaleLoStep));
        buf.putInt(Integer.reverseBytes(outHiStep));
        buf.putInt(Integer.reverseBytes(outLoStep));
        for (int i = 0; i < 16; ++i) {
            if (tagName.length() > i) {
                buf.put((byte) tagName.charAt(i));
            }
            else {
                buf.put((byte) 0);
            }
        }
        buf.put((byte) alarmByte);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.putInt(Integer.reverseBytes(spStep));
        buf.putInt(Integer.reverseBytes(dbStep));
        buf.put((byte) breakDirection);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        if (deviceName.startsWith("uB47")) {
            buf.put((byte) 1);
        }
        else {
            buf.put((byte) 0);
        }
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 1);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.position(80);
        buf.put((byte) this.connection.deviceProperties.get("TA1_TYPE"));
        buf.put((byte) this.connection.deviceProperties.get("OUTPUT_TYPE_UBTA"));
        buf.put((byte) this.connection.deviceProperties.get("TA1_REVERSE"));
        buf.put((byte) 0);
        final double ta1SetHi = ((Float) this.connection.deviceProperties.get("TA1_SETPOINT_HI")).floatValue();
        final double ta1SetLo = ((Float) this.connection.deviceProperties.get("TA1_SETPOINT_LO")).floatValue();
        final double ta1DbHi = ((Float) this.connection.deviceProperties.get("TA1_DEADBAND_HI")).floatValue();
        final double ta1DbLo = ((Float) this.connection.deviceProperties.get("TA1_DEADBAND_LO")).floatValue();
        final double ta1SetHiF = this.convertTemperature(ta1SetHi, temperatureUnit, 0);
        final double ta1SetLoF = this.convertTemperature(ta1SetLo, temperatureUnit, 0);
        final double ta1DbHiF = (temperatureUnit == 1) ? (ta1DbHi * 5.0 / 9.0) : ta1DbHi;
        final double ta1DbLoF = (temperatureUnit == 1) ? (ta1DbLo * 5.0 / 9.0) : ta1DbLo;
        final int ta1SetHiStep = this.toScaledInt((Double) ta1SetHiF);
        final int ta1SetLoStep = this.toScaledInt((Double) ta1SetLoF);
        final int ta1DbHiStep = this.toScaledInt((Double) ta1DbHiF);
        final int ta1DbLoStep = this.toScaledInt((Double) ta1DbLoF);
        buf.putInt(Integer.reverseBytes(ta1SetHiStep));
        buf.putInt(Integer.reverseBytes(ta1SetLoStep));
        buf.putInt(Integer.reverseBytes(ta1DbHiStep));
        buf.putInt(Integer.reverseBytes(ta1DbLoStep));
        buf.put((byte) this.connection.deviceProperties.get("TA2_TYPE"));
        buf.put((byte) 0);
        buf.put((byte) this.connection.deviceProperties.get("TA2_REVERSE"));
        buf.put((byte) 0);
        final double ta2SetHi = ((Float) this.connection.deviceProperties.get("TA2_SETPOINT_HI")).floatValue();
        final double ta2SetLo = ((Float) this.connection.deviceProperties.get("TA2_SETPOINT_LO")).floatValue();
        final double ta2DbHi = ((Float) this.connection.deviceProperties.get("TA2_DEADBAND_HI")).floatValue();
        final double ta2DbLo = ((Float) this.connection.deviceProperties.get("TA2_DEADBAND_LO")).floatValue();
        final double ta2SetHiF = this.convertTemperature(ta2SetHi, temperatureUnit, 0);
        final double ta2SetLoF = this.convertTemperature(ta2SetLo, temperatureUnit, 0);
        final double ta2DbHiF = (temperatureUnit == 1) ? (ta2DbHi * 5.0 / 9.0) : ta2DbHi;
        final double ta2DbLoF = (temperatureUnit == 1) ? (ta2DbLo * 5.0 / 9.0) : ta2DbLo;
        final int ta2SetHiStep = this.toScaledInt((Double) ta2SetHiF);
        final int ta2SetLoStep = this.toScaledInt((Double) ta2SetLoF);
        final int ta2DbHiStep = this.toScaledInt((Double) ta2DbHiF);
        final int ta2DbLoStep = this.toScaledInt((Double) ta2DbLoF);
        buf.putInt(Integer.reverseBytes(ta2SetHiStep));
        buf.putInt(Integer.reverseBytes(ta2SetLoStep));
        buf.putInt(Integer.reverseBytes(ta2DbHiStep));
        buf.putInt(Integer.reverseBytes(ta2DbLoStep));
        buf.order(ByteOrder.LITTLE_ENDIAN);
        final byte[] config = new byte[buf.capacity()];
        buf.rewind();
        buf.get(config, 0, config.length);
        this.connection.writeEepromCommand(128000, config);
        return true;
    }

    public void readInputs() {
        this.connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        this.connection.readInputsCommand();
    }
}
